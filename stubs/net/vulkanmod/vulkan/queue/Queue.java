// Stand-in for the Vulkan renderer mod's Queue. findQueueFamilies is what QueueMixin overwrites.
package net.vulkanmod.vulkan.queue;

import org.lwjgl.vulkan.VkPhysicalDevice;

public class Queue {
    public static QueueFamilyIndices findQueueFamilies(VkPhysicalDevice device) {
        throw new UnsupportedOperationException("QueueMixin was not applied");
    }

    public static class QueueFamilyIndices {
        public int graphicsFamily;
        public int presentFamily;
        public int computeFamily;
        public int transferFamily;
    }
}
