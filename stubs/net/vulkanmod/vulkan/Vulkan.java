// Stand-in for the Vulkan renderer mod's Vulkan class: the surface handle it holds (no window is made here).
package net.vulkanmod.vulkan;

public class Vulkan {
    public static long surface;

    public static long getSurface() {
        return surface;
    }
}
