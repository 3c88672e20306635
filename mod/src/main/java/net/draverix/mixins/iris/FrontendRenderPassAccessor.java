/*
 * Exposes the private uniforms map of FrontendRenderPass through a Mixin accessor, so other code
 * can read or change it directly.
 */
package net.draverix.mixins.iris;

import com.mojang.renderpearl.frontend.FrontendRenderPass;

import java.util.HashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FrontendRenderPass.class)
public interface FrontendRenderPassAccessor {

    @Accessor("uniforms")
    HashMap<String, Object> physicsmod$getUniforms();

}
