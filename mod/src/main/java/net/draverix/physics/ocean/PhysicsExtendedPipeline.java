/*
 * Declares what a rendering pipeline exposes to the physics code: Iris ExtendedShader lookup by
 * ShaderKey, a main and a shadow shader each for ocean, FFT ocean, liquid and smoke, and one flag
 * per effect saying whether its shadow pass renders.
 */
package net.draverix.physics.ocean;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;

public interface PhysicsExtendedPipeline {
    ExtendedShader physicsmod$getMappedShader(ShaderKey key);

    ExtendedShader physicsmod$getOceanShader();

    ExtendedShader physicsmod$getOceanShadowShader();

    ExtendedShader physicsmod$getOceanFftShader();

    ExtendedShader physicsmod$getOceanFftShadowShader();

    ExtendedShader physicsmod$getLiquidShader();

    ExtendedShader physicsmod$getLiquidShadowShader();

    ExtendedShader physicsmod$getSmokeShader();

    ExtendedShader physicsmod$getSmokeShadowShader();

    /**
     * Each flag below decides whether the matching shadow-shader getter's effect is drawn into the
     * shadow pass.
     */
    boolean physicsmod$renderOceanShadow();

    boolean physicsmod$renderLiquidShadow();

    boolean physicsmod$renderSmokeShadow();
}
