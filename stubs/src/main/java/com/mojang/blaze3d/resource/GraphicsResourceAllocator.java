// Stand-in for the game's renderer: hands out frame resources (a type here).
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
