/*
 * While PhysicsMod.sodiumCatch is set and Sodium is present, reads each vertex's UV out of the raw
 * vertex buffer and writes the sprite-mapped UV into the current physics model's mesh.
 */
package net.draverix.mixins.sodium;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.draverix.compat.Sodium;
import net.draverix.physics.Mesh;
import net.draverix.physics.Model;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.render.PhysicsFeatureRenderDispatcher;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.UvMapping;

import org.joml.Vector2f;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 2010 orders this injector against other mixins on the same class; require=0 lets
 * loading go on if the method is not found.
 */
@Pseudo
@Mixin(value = SpriteCoordinateExpander.class, priority = 2010)
public class MixinVertexTransform {

	@Inject(at = @At("HEAD"), method = "transform", require=0, remap=false)
	private static void physicsmod$transformSprite(long pointer, int count, VertexFormat format, UvMapping uvMapping, CallbackInfo ci) {
		if (PhysicsMod.sodiumCatch && StarterClient.sodium) {
			//Here we can add the blockentity uv coordinates
			Model model = PhysicsFeatureRenderDispatcher.BlockEntityGroup.currentConsumer.getModel();

			// With no model in the current consumer there is nothing to fill, and the original
			// transform runs unchanged.
			if (model == null) return;

			Mesh mesh = model.mesh;

			int counter = 0;
			// Byte offset of the texture element within one vertex, taken from the format.
			long offsetUV = Sodium.getTextureElementOffset(format);
			long stride = format.getVertexSize();
			// Fills mesh UVs starting at sodiumUVOffset, stopping at the end of the list or after
			// count vertices. Example: offset 4, size 10, count 3 fills indices 4, 5 and 6.
			for (int i = mesh.sodiumUVOffset; i < mesh.uvs.size() && counter < count; i++) {
				Vector2f uv = mesh.uvs.get(i);
				float u = MemoryUtil.memGetFloat( pointer+ offsetUV );
				// V sits 4 bytes after U because each component is a 32-bit float.
				float v = MemoryUtil.memGetFloat( pointer + offsetUV + 4 );
				uv.x = uvMapping.getU(u);
				uv.y = uvMapping.getV(v);
				// Moves the pointer one vertex forward, using the format's vertex size.
				pointer += stride;
				counter++;
			}
			// The offset jumps to the list end whatever number was copied, so the next call starts
			// after the existing UVs.
			mesh.sodiumUVOffset = mesh.uvs.size();
		}
	}
}
