/*
 * Declares accessors a rendering pipeline exposes for four pairs of main and shadow class_5944
 * values (smoke, ocean FFT, ocean, liquid), plus two flags saying whether ocean and liquid shadows
 * are rendered.
 */
package net.draverix.physics.ocean;

import net.minecraft.class_5944;

public interface PhysicsExtendedPipeline {

    class_5944 physicsmod$getSmokeShader();

    class_5944 physicsmod$getSmokeShadowShader();

    class_5944 physicsmod$getOceanFftShader();

    class_5944 physicsmod$getOceanFftShadowShader();

    class_5944 physicsmod$getOceanShader();

    class_5944 physicsmod$getOceanShadowShader();

    class_5944 physicsmod$getLiquidShader();

    class_5944 physicsmod$getLiquidShadowShader();

    boolean physicsmod$renderOceanShadow();

    boolean physicsmod$renderLiquidShadow();

}
