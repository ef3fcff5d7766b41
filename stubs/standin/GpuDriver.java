// Stand-in for a GPU and its Vulkan driver: a device with queue families given in letters (G graphics,
// C compute, T transfer, P presents), answering QueueMixin's two native calls.
package standin;

import static org.lwjgl.system.APIUtil.*;
import static org.lwjgl.system.MemoryUtil.*;
import static org.lwjgl.system.Pointer.POINTER_SIZE;
import static org.lwjgl.system.libffi.LibFFI.*;
import static org.lwjgl.vulkan.VK10.*;

import java.util.*;
import java.util.function.BiConsumer;

import org.lwjgl.system.*;
import org.lwjgl.system.libffi.*;
import org.lwjgl.vulkan.*;

public final class GpuDriver {
    private static final Map<Long, String[]> DEVICES = new HashMap<>();

    private static long closure(BiConsumer<Long, Long> body, FFIType result, FFIType... params) {
        FFICIF cif = apiCreateCIF(FFI_DEFAULT_ABI, result, params);
        return new CallbackI() {
            public FFICIF getCallInterface() { return cif; }
            public void callback(long ret, long args) { body.accept(ret, args); }
        }.address();
    }

    private static long arg(long args, int index) {
        return memGetAddress(memGetAddress(args + index * POINTER_SIZE));
    }

    private static final long QUEUE_FAMILY_PROPERTIES = closure((ret, args) -> {
        String[] families = DEVICES.get(arg(args, 0));
        long count = arg(args, 1), properties = arg(args, 2);
        if (properties == NULL) {
            memPutInt(count, families.length);
        }
        // Unlike a Vulkan driver, this ignores the count passed in, writes every family, fills
        // only queueFlags and leaves the count unchanged.
        for (int i = 0; properties != NULL && i < families.length; i++) {
            int flags = (families[i].contains("G") ? VK_QUEUE_GRAPHICS_BIT : 0)
                    | (families[i].contains("C") ? VK_QUEUE_COMPUTE_BIT : 0)
                    | (families[i].contains("T") ? VK_QUEUE_TRANSFER_BIT : 0);
            memPutInt(properties + i * VkQueueFamilyProperties.SIZEOF + VkQueueFamilyProperties.QUEUEFLAGS, flags);
        }
    }, ffi_type_void, ffi_type_pointer, ffi_type_pointer, ffi_type_pointer);

    private static final long SURFACE_SUPPORT = closure((ret, args) -> {
        // The surface argument is ignored, whereas a real driver answers for the given surface.
        String family = DEVICES.get(arg(args, 0))[memGetInt(memGetAddress(args + POINTER_SIZE))];
        memPutInt(arg(args, 3), family.contains("P") ? VK_TRUE : VK_FALSE);
        apiClosureRet(ret, VK_SUCCESS);
    }, ffi_type_sint32, ffi_type_pointer, ffi_type_uint32, ffi_type_uint64, ffi_type_pointer);

    private static final long GET_INSTANCE_PROC_ADDR = closure((ret, args) -> apiClosureRetP(ret, switch (memASCII(arg(args, 1))) {
        case "vkGetPhysicalDeviceQueueFamilyProperties" -> QUEUE_FAMILY_PROPERTIES;
        case "vkGetPhysicalDeviceSurfaceSupportKHR" -> SURFACE_SUPPORT;
        // VK.create insists on these; the mod never calls them.
        case "vkCreateInstance", "vkEnumerateInstanceExtensionProperties", "vkEnumerateInstanceLayerProperties" -> -1L;
        default -> NULL;
    }), ffi_type_pointer, ffi_type_pointer, ffi_type_pointer);

    static {
        Configuration.VULKAN_EXPLICIT_INIT.set(true);
        VK.create(name -> GET_INSTANCE_PROC_ADDR); // asked for vkGetInstanceProcAddr alone
    }

    public static synchronized VkPhysicalDevice device(String... families) {
        long handle = DEVICES.size() + 1L;
        DEVICES.put(handle, families);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default()
                    .ppEnabledExtensionNames(stack.pointers(stack.ASCII("VK_KHR_surface")));
            return new VkPhysicalDevice(handle, new VkInstance(handle, info));
        }
    }
}
