// Stand-in for the Vulkan renderer mod's Queue: the family indices and the selection method that
// QueueMixin overwrites. Its own body computes nothing, so a run without the mixin fails loudly.
package net.vulkanmod.vulkan.queue;

import org.lwjgl.vulkan.VkPhysicalDevice;

public class Queue {
    public static QueueFamilyIndices findQueueFamilies(VkPhysicalDevice device) {
        throw new UnsupportedOperationException("Queue.findQueueFamilies is overwritten by the QueueMixin mod; the mixin was not applied");
    }

    public static class QueueFamilyIndices {
        public int graphicsFamily;
        public int presentFamily;
        public int computeFamily;
        public int transferFamily;
    }
}
