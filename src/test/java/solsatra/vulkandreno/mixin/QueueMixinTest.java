/*
 * Checks which queue family indices the mixin-patched Queue.findQueueFamilies picks on fake GPUs.
 * Each test builds a device with GpuDriver, calls the method through ModLoader's class loader and
 * reads back the four chosen indices.
 */
package solsatra.vulkandreno.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VkPhysicalDevice;

import standin.GpuDriver;
import standin.ModLoader;

class QueueMixinTest {
    /** Graphics, present, compute and transfer family, from Queue as the mod loader loads it. */
    private static int[] select(String... families) throws Throwable {
        // Loading through ModLoader's loader applies the mixins; the unpatched body would throw
        // UnsupportedOperationException.
        Class<?> queue = Class.forName("net.vulkanmod.vulkan.queue.Queue", true, ModLoader.loader());
        try {
            Object indices = queue.getMethod("findQueueFamilies", VkPhysicalDevice.class).invoke(null, GpuDriver.device(families));
            int[] selected = new int[4];
            String[] fields = {"graphicsFamily", "presentFamily", "computeFamily", "transferFamily"};
            for (int i = 0; i < 4; i++) {
                // The result's class comes from the mixin loader, so fields are read by name; a
                // cast to the test's own QueueFamilyIndices would fail.
                selected[i] = indices.getClass().getField(fields[i]).getInt(indices);
            }
            return selected;
        } catch (InvocationTargetException e) {
            // Unwrapped so assertThrows sees the method's own exception and message.
            throw e.getCause();
        }
    }

    @Test
    void lastFamilyWithoutGraphicsWinsComputeAndTransfer() throws Throwable {
        // Families 1 and 2 both offer transfer without graphics, and the later one, 2, is picked.
        assertArrayEquals(new int[] {0, 0, 1, 2}, select("GCTP", "CT", "T"));
    }

    @Test
    void presentComesFromItsOwnFamilyElseFromGraphics() throws Throwable {
        assertEquals(1, select("GCT", "TP")[1]);
        assertEquals(0, select("GCT", "CT")[1]);
    }

    @Test
    void missingComputeOrTransferFallsBackToGraphics() throws Throwable {
        assertArrayEquals(new int[] {1, 1, 1, 0}, select("T", "GTP"));
        assertArrayEquals(new int[] {0, 0, 1, 0}, select("GCP", "C"));
    }

    @Test
    void noGraphicsFamilyFails() {
        assertEquals("Unable to find queue family with graphics support.",
                assertThrows(RuntimeException.class, () -> select("CTP", "T")).getMessage());
    }
}
