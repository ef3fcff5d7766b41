// Stand-in for the Vulkan renderer mod's Initializer: only the logger that QueueMixin writes to.
package net.vulkanmod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Initializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("VulkanMod");
}
