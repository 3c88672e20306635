/*
 * Ocean ripple simulation program, built by the Shader base class from the vertex and fragment
 * resource paths below.
 */
package net.draverix.render.shader;

import net.draverix.opengl.Shader;

public class OceanRippleSimulationShader extends Shader {
    public static final String VERTEX_SHADER = "/assets/physicsmod/shaders/core/ocean_ripple_simulate.vsh";
    public static final String FRAGMENT_SHADER = "/assets/physicsmod/shaders/core/ocean_ripple_simulate.fsh";

    public OceanRippleSimulationShader() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
