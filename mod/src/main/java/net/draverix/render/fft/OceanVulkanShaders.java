/*
 * Prepares compute shader source for a push-constant backend. It loads a kernel with its includes
 * expanded and fills in the FFT size and pass count. It removes loose uniform declarations in
 * favor of one push-constant block, and rewrites image bindings into set 0 shifted up by three.
 */
package net.draverix.render.fft;

import java.util.regex.Pattern;

final class OceanVulkanShaders {
    /**
     * Byte size reserved for the block below; its last member ends at offset 68.
     */
    static final int PUSH_BYTES = 80;
    static final String PUSH_CONSTANTS = """
        layout(push_constant) uniform OceanCompute {
            layout(offset = 0) int uSize;
            layout(offset = 4) int uCascades;
            layout(offset = 8) float uTime;
            layout(offset = 12) bool uVertical;
            layout(offset = 16) vec4 uDomainSizes;
            layout(offset = 32) vec4 uHeightScales;
            layout(offset = 48) float uWindSpeed;
            layout(offset = 52) float uTurbulence;
            layout(offset = 56) float uWindRotation;
            layout(offset = 60) float uFoamStrength;
            layout(offset = 64) float uFoamLifetime;
        };
        """;

    private static final Pattern UNIFORM = Pattern.compile(
            "(?m)^uniform (?:int|float|bool|vec4) u\\w+;\\s*$");
    private static final Pattern IMAGE = Pattern.compile(
            "layout\\((rgba16f|rg16f), binding = ([0-3])\\)");

    private OceanVulkanShaders() {
    }

    static String load(String kernel, int resolution) {
        // Only 64, 128 and 256 are accepted; FFT_PASSES becomes log2 of the size, for example 7
        // for 128.
        if (resolution != 64 && resolution != 128 && resolution != 256) {
            throw new IllegalArgumentException("Unsupported FFT resolution: " + resolution);
        }
        String source = ShaderSource.load("/assets/physicsmod/shaders/fft_ocean/" + kernel + ".comp")
                .replace("{{FFT_SIZE}}", Integer.toString(resolution))
                .replace("{{FFT_PASSES}}", Integer.toString(Integer.numberOfTrailingZeros(resolution)));
        // Deletes whole-line declarations such as "uniform float uTime;", since those values come
        // from the push-constant block instead.
        source = UNIFORM.matcher(source).replaceAll("");
        // Image bindings 0 to 3 become 3 to 6 in set 0 (binding 2 becomes 5), and rg16f images are
        // redeclared as rgba16f.
        source = IMAGE.matcher(source).replaceAll(match ->
                "layout(rgba16f, set = 0, binding = "
                        + (3 + Integer.parseInt(match.group(2))) + ")");
        // The push-constant block is inserted right after the version line, which loses its core
        // profile word.
        return source.replace("#version 450 core", "#version 450\n" + PUSH_CONSTANTS);
    }
}
