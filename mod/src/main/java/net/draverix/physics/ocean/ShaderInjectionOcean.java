/*
 * Builds the GLSL text for the ocean's tessellation evaluation stage and rewrites shader sources
 * so their uniform blocks use std140. getTessellationOceanSource always returns the shared
 * PhysicsOcean block, the ripple sampler and a summed-sine wave height, followed by either the FFT
 * block with its displacement sampling or a stub. Both versions define the same physics_fftOffset,
 * so calling GLSL can use it whether FFT is on or off. rewriteDirectUniformBlocks is a separate
 * text pass over any source.
 */
package net.draverix.physics.ocean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GLSL the ocean's tessellation evaluation stage draws its surface with: the ocean block (see
 * OceanUniform), the FFT ocean block and displacement texture (see FftOceanUniform), the ripple
 * height texture, and the functions that move a surface point.
 */
public final class ShaderInjectionOcean {
	/**
	 * In multiline mode ^ matches at each line start, so "  uniform Foo {" becomes "
	 * layout(std140) uniform Foo {", with group 1 keeping the indent and group 2 the name and
	 * brace; a line with a qualifier before uniform does not match.
	 */
	private static final Pattern DIRECT_UNIFORM_BLOCK = Pattern.compile("(?m)^(\\s*)uniform(\\s+\\w+\\s*\\{)");

	/**
	 * Each wave turns about 2.39996 radians from the one before, and has 0.6 of its height and 1.7
	 * times its frequency; with height 1 and scale 1 the first three are 1, 0.6, 0.36 high at
	 * frequencies 1, 1.7, 2.89. The max guard keeps a zero scale from dividing by zero.
	 */
	private static final String SOURCE = """
		#define PHYSICS_ITERATIONS_OFFSET 0
		layout(std140) uniform PhysicsOcean {
		    float physics_oceanTime;
		    float physics_gameTime;
		    int physics_iterationsNormal;
		    float physics_oceanHeight;
		    float physics_waveHorizontalScale;
		    float physics_rippleRange;
		    float physics_foamAmount;
		    float physics_foamOpacity;
		};
		uniform sampler2D physics_rippleHeight;

		float physics_rippleVertexHeight(vec2 position) {
		    if (physics_rippleRange <= 0.0) return 0.0;
		    return texture(physics_rippleHeight, position / (2.0 * physics_rippleRange) + 0.5).r;
		}

		float physics_waveHeight(vec2 position, int iterationsOffset, float waviness, float time) {
		    float height = 0.0;
		    float amplitude = physics_oceanHeight;
		    float frequency = 1.0 / max(physics_waveHorizontalScale, 0.001);
		    for (int i = 0; i < physics_iterationsNormal + iterationsOffset; i++) {
		        float angle = float(i) * 2.39996;
		        vec2 direction = vec2(cos(angle), sin(angle));
		        height += amplitude * sin(dot(direction, position) * frequency + time * sqrt(9.81 * frequency));
		        amplitude *= 0.6;
		        frequency *= 1.7;
		    }
		    return height * clamp(waviness, 0.0, 1.0);
		}
		""";

	/**
	 * Each cascade samples its own layer of the displacement array. The sum is scaled by area,
	 * displacement, weather and waviness clamped to 0..1. physics_fftDomainSizes is a vec4, so it
	 * holds sizes only for cascades 0 to 3.
	 */
	private static final String FFT_SOURCE = """
		layout(std140) uniform PhysicsFftOcean {
		    vec4 physics_fftDomainSizes;
		    vec4 physics_fftVisibleAreas;
		    float physics_fftAreaScale;
		    float physics_fftDisplacementScale;
		    float physics_fftTime;
		    float physics_fftWeather;
		    float physics_fftFoamContrast;
		    float physics_fftFoamTextureScale;
		    float physics_fftFoamOpacity;
		    float physics_fftPadding;
		    int physics_fftFoam;
		    int physics_fftCascades;
		    int physics_fftEnabled;
		    int physics_fftPadding2;
		};
		uniform sampler2DArray physics_fft_displacement;

		vec3 physics_fftOffset(vec2 position, float waviness) {
		    vec3 offset = vec3(0.0);
		    for (int cascade = 0; cascade < physics_fftCascades; cascade++) {
		        vec2 uv = position / (physics_fftDomainSizes[cascade] * physics_fftAreaScale);
		        offset += texture(physics_fft_displacement, vec3(uv, float(cascade))).xyz;
		    }
		    return offset * physics_fftAreaScale * physics_fftDisplacementScale * physics_fftWeather
		        * clamp(waviness, 0.0, 1.0);
		}
		""";

	/**
	 * Has the same signature as the FFT version and returns no displacement.
	 */
	private static final String NO_FFT_SOURCE = """
		vec3 physics_fftOffset(vec2 position, float waviness) {
		    return vec3(0.0);
		}
		""";

	private ShaderInjectionOcean() {
	}

	public static String getTessellationOceanSource(boolean fft) {
		return SOURCE + (fft ? FFT_SOURCE : NO_FFT_SOURCE);
	}

	/** Gives each uniform block declared without a layout the std140 layout, which the mod's uniform data is packed in. */
	public static String rewriteDirectUniformBlocks(String source) {
		Matcher matcher = DIRECT_UNIFORM_BLOCK.matcher(source);
		return matcher.replaceAll("$1layout(std140) uniform$2");
	}
}
