// Stand-in for the game's renderer: turns a render pipeline into backend create info (a mixin target here).
package com.mojang.blaze3d.pipeline;

public class PipelineBuilder {
}
