/*
 * Exposes the private sources map of Iris ExtendedShader, keyed by patch shader type; @Pseudo lets
 * the target class be absent at build time.
 */
package net.draverix.mixins.iris;

import java.util.Map;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(ExtendedShader.class)
public interface MixinExtendedShaderAccessor {

	@Accessor("sources")
	Map<PatchShaderType, String> physicsmod$getSources();

}
