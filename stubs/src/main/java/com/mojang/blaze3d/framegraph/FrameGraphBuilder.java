// Stand-in for the game's renderer: builds the passes of one frame (a type here).
package com.mojang.blaze3d.framegraph;

public class FrameGraphBuilder {
}
