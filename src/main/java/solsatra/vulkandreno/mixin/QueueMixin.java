/*
 * Replaces the queue-family lookup in the Vulkan backend's Queue class. It scans the device's
 * queue families once, taking the first family that supports graphics and the first that supports
 * present. For compute and transfer it prefers families that lack graphics. After the scan,
 * fallbacks fill an unset present, compute or transfer slot from the graphics family. Validation
 * then throws if graphics, present or compute are still unset, and the final choice is logged. The
 * property buffer and the present-support int live on one MemoryStack frame opened here, so they
 * are valid only inside that try block.
 */
package solsatra.vulkandreno.mixin;

import static org.lwjgl.vulkan.KHRSurface.vkGetPhysicalDeviceSurfaceSupportKHR;
import static org.lwjgl.vulkan.VK10.VK_FALSE;
import static org.lwjgl.vulkan.VK10.VK_QUEUE_COMPUTE_BIT;
import static org.lwjgl.vulkan.VK10.VK_QUEUE_GRAPHICS_BIT;
import static org.lwjgl.vulkan.VK10.VK_QUEUE_TRANSFER_BIT;
import static org.lwjgl.vulkan.VK10.VK_TRUE;
import static org.lwjgl.vulkan.VK10.vkGetPhysicalDeviceQueueFamilyProperties;

import java.nio.IntBuffer;

import net.vulkanmod.Initializer;
import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.queue.Queue;
import net.vulkanmod.vulkan.queue.Queue.QueueFamilyIndices;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = Queue.class, remap = false)
public abstract class QueueMixin {
    /**
     * The whole target body is replaced, so this signature must match Queue.findQueueFamilies for
     * the overwrite to apply.
     */
    @Overwrite(remap = false)
    public static QueueFamilyIndices findQueueFamilies(VkPhysicalDevice device) {
        QueueFamilyIndices indices = new QueueFamilyIndices();
        // -1 means "not chosen yet"; every first-match test, fallback and validation check below
        // depends on this value.
        indices.graphicsFamily = -1;
        indices.presentFamily = -1;
        indices.computeFamily = -1;
        indices.transferFamily = -1;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkQueueFamilyProperties.Buffer queueFamilies = getQueueFamilies(device, stack);
            // A single int is reused for every family's present query instead of allocating one
            // per iteration.
            IntBuffer presentSupport = stack.ints(VK_FALSE);

            for (int i = 0; i < queueFamilies.capacity(); i++) {
                int queueFlags = queueFamilies.get(i).queueFlags();
                boolean hasGraphics = (queueFlags & VK_QUEUE_GRAPHICS_BIT) != 0;
                boolean hasCompute = (queueFlags & VK_QUEUE_COMPUTE_BIT) != 0;
                boolean hasTransfer = (queueFlags & VK_QUEUE_TRANSFER_BIT) != 0;
                boolean hasPresent = supportsPresent(device, i, presentSupport);

                // Only the first matching family is kept for graphics and present, because later
                // matches are ignored once the index is set.
                if (hasGraphics && indices.graphicsFamily == -1) {
                    indices.graphicsFamily = i;
                }

                if (hasPresent && indices.presentFamily == -1) {
                    indices.presentFamily = i;
                }

                if (hasCompute && indices.computeFamily == -1) {
                    indices.computeFamily = i;
                }

                if (hasTransfer && indices.transferFamily == -1) {
                    indices.transferFamily = i;
                }

                // This overrides the first-match choice whenever a later compute family lacks
                // graphics, so the last such family wins. Example: with families 0
                // (graphics+compute+transfer), 1 (compute+transfer) and 2 (transfer), compute goes
                // 0 then 1, and transfer goes 0, then 1, then 2.
                if (hasCompute && !hasGraphics) {
                    indices.computeFamily = i; // prefer dedicated compute
                }

                if (hasTransfer && !hasGraphics) {
                    indices.transferFamily = i; // prefer dedicated transfer (!graphics)
                }
            }

            // The fallbacks copy graphicsFamily, which is still -1 if no family had graphics;
            // validateFamilies then throws on graphics first.
            applyPresentFallback(indices);
            applyComputeFallback(indices, queueFamilies);
            if (indices.transferFamily == -1) {
                indices.transferFamily = indices.graphicsFamily;
                Initializer.LOGGER.warn("No dedicated transfer queue found; falling back to graphics queue");
            }
            validateFamilies(indices);
            logSelection(indices);

            return indices;

        }
    }

    private static VkQueueFamilyProperties.Buffer getQueueFamilies(VkPhysicalDevice device, MemoryStack stack) {
        // Two-call pattern: the first call, with a null buffer, only writes the family count,
        // which sizes the stack allocation filled by the second call.
        IntBuffer queueFamilyCount = stack.ints(0);
        vkGetPhysicalDeviceQueueFamilyProperties(device, queueFamilyCount, null);

        VkQueueFamilyProperties.Buffer queueFamilies = VkQueueFamilyProperties.malloc(queueFamilyCount.get(0), stack);
        vkGetPhysicalDeviceQueueFamilyProperties(device, queueFamilyCount, queueFamilies);
        return queueFamilies;
    }

    private static boolean supportsPresent(VkPhysicalDevice device, int familyIndex, IntBuffer presentSupport) {
        // Cleared before each call so the value read back comes only from this family's query.
        presentSupport.put(0, VK_FALSE);
        // Needs the window surface from Vulkan.getSurface() to exist already, since support is
        // checked against that surface.
        vkGetPhysicalDeviceSurfaceSupportKHR(device, familyIndex, Vulkan.getSurface(), presentSupport);
        return presentSupport.get(0) == VK_TRUE;
    }

    private static void applyPresentFallback(QueueFamilyIndices indices) {
        if (indices.presentFamily == -1) {
            indices.presentFamily = indices.graphicsFamily;
            Initializer.LOGGER.warn("Using graphics queue as present fallback");
        }
    }

    private static void applyComputeFallback(QueueFamilyIndices indices, VkQueueFamilyProperties.Buffer queueFamilies) {
        if (indices.computeFamily != -1) {
            return;
        }

        for (int i = 0; i < queueFamilies.capacity(); i++) {
            int queueFlags = queueFamilies.get(i).queueFlags();
            if ((queueFlags & VK_QUEUE_COMPUTE_BIT) != 0) {
                indices.computeFamily = i;
                return;
            }
        }

        indices.computeFamily = indices.graphicsFamily;
        Initializer.LOGGER.warn("No dedicated compute queue found; falling back to graphics queue");
    }

    /**
     * Starts from the first transfer-capable family and switches to any transfer family without
     * graphics. It stops at the first dedicated one that is not the compute family. Example: 0
     * (graphics+transfer), 1 (compute+transfer, chosen as compute), 2 (transfer) gives 0, then 1,
     * then 2, where it stops.
     */
    private static void applyTransferFallback(QueueFamilyIndices indices, VkQueueFamilyProperties.Buffer queueFamilies) {
    if (indices.transferFamily != -1) {
        return;
    }

    int transferIndex = -1;
    for (int i = 0; i < queueFamilies.capacity(); i++) {
        int queueFlags = queueFamilies.get(i).queueFlags();
        if (( queueFlags & VK_QUEUE_TRANSFER_BIT) != 0) {
            if(transferIndex == -1) {
                transferIndex = i;
                }
            boolean isDedicatedTransfer = (queueFlags & VK_QUEUE_GRAPHICS_BIT) == 0;
            if (isDedicatedTransfer) {
                transferIndex = i;
                if(i != indices.computeFamily){
                    break;
                }
            }
            
        }
    }

    if (transferIndex != -1) {
        indices.transferFamily = transferIndex;
        Initializer.LOGGER.warn("Using transfer queue family {}", indices.transferFamily);
    } else {
        indices.transferFamily = indices.graphicsFamily;
        Initializer.LOGGER.warn("No dedicated transfer queue found; falling back to graphics queue family {}", indices.graphicsFamily);
    }
    }

    /**
     * Transfer is not checked here because by this point it is either a found index or a copy of
     * graphicsFamily, which the first check covers.
     */
    private static void validateFamilies(QueueFamilyIndices indices) {
        if (indices.graphicsFamily == -1) {
            throw new RuntimeException("Unable to find queue family with graphics support.");
        }
        if (indices.presentFamily == -1) {
            throw new RuntimeException("Unable to find queue family with present support.");
        }
        if (indices.computeFamily == -1) {
            throw new RuntimeException("Unable to find queue family with compute support.");
        }
    }

    /**
     * Logged at warn level, so the selection appears even when info logging is off.
     */
    private static void logSelection(QueueFamilyIndices indices) {
        Initializer.LOGGER.warn("Queue families selected -> graphics: {}, present: {}, transfer: {}, compute: {}",
                indices.graphicsFamily, indices.presentFamily, indices.transferFamily, indices.computeFamily);
    }
}
