// Stand-in for the Vulkan renderer mod's Vulkan class: only the surface handle that the renderer holds.
// Nothing here makes a window, so the handle is whatever the host sets.
package net.vulkanmod.vulkan;

public class Vulkan {
    public static long surface;

    public static long getSurface() {
        return surface;
    }
}
