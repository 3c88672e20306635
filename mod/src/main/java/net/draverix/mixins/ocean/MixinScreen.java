/*
 * Raises PhysicsMod.stopOceanDisplacement for the span of a screen's render-state extraction,
 * which includes tooltips and subtitles.
 */
package net.draverix.mixins.ocean;

import net.draverix.physics.PhysicsMod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class MixinScreen {
	@Inject(at = @At("HEAD"), method = "extractRenderStateWithTooltipAndSubtitles")
	public void physicsmod$renderHead(GuiGraphicsExtractor graphics, CallbackInfo ci) {
		// Set at HEAD, so everything extracted for the screen sees the flag as true.
		PhysicsMod.stopOceanDisplacement = true;
	}

	@Inject(at = @At("TAIL"), method = "extractRenderStateWithTooltipAndSubtitles")
	public void physicsmod$renderTail(GuiGraphicsExtractor graphics, CallbackInfo ci) {
		// Cleared at TAIL, so rendering after the screen sees displacement enabled again.
		PhysicsMod.stopOceanDisplacement = false;
	}
}
