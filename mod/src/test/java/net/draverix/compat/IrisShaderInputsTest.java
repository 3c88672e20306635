/*
 * Tests the patching of a shader-pack program for a physics vertex format, and GLSLModifier's
 * rewriting on its own, then compiles the patched stages with glslangValidator when that tool is
 * installed. The pack vertex shader declares inputs the format lacks, the fragment shader shares
 * its normal-matrix expression, and the assertions look for exact rewritten text.
 */
package net.draverix.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.draverix.util.GLSLModifier;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IrisShaderInputsTest {
    /**
     * Declares inputs the physics format has (vaPosition, vaUV0, vaUV2), some it lacks but uses
     * (vaColor, iris_Normal, mc_Entity) and one it neither has nor uses (at_tangent).
     */
    private static final String PACK_VERTEX = """
            #version 330 core
            uniform Transforms { mat4 ModelViewMat; mat4 ProjMat; } iris_transforms;
            in vec3 vaPosition;
            in vec2 vaUV0;
            in ivec2 vaUV2;
            in vec4 vaColor;
            in vec3 iris_Normal;
            in vec2 mc_Entity;
            in vec4 at_tangent;
            out vec4 color;
            out vec3 normal;
            flat out ivec2 light;
            void main() {
                gl_Position = iris_transforms.ProjMat * iris_transforms.ModelViewMat * vec4(vaPosition, 1.0);
                color = vaColor * vaUV0.x + mc_Entity.x;
                light = vaUV2;
                normal = transpose(inverse( mat3(iris_transforms.ModelViewMat) )) * iris_Normal;
            }
            """;
    private static final String PACK_FRAGMENT = """
            #version 330 core
            uniform Transforms { mat4 ModelViewMat; mat4 ProjMat; } iris_transforms;
            in vec4 color;
            in vec3 normal;
            out vec4 fragColor;
            void main() {
                fragColor = color + vec4(transpose(inverse(mat3(iris_transforms.ModelViewMat))) * normal, 0.0);
            }
            """;

    /** A physics quad: position and uv as floats, light as unsigned ints; no colour, normal or Iris attributes. */
    private static final VertexFormat PHYSICS_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("DummyPad", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV2", GpuFormat.R32_UINT).build();

    @TempDir
    Path dir;

    @Test
    void aPackProgramIsPatchedForAPhysicsFormat() throws Exception {
        // Both stages go through one call, and the result is keyed by stage like the input.
        Map<PatchShaderType, String> patched = IrisShaderInputs.patch(
                Map.of(PatchShaderType.VERTEX, PACK_VERTEX, PatchShaderType.FRAGMENT, PACK_FRAGMENT), List.of(PHYSICS_FORMAT));
        String vertex = patched.get(PatchShaderType.VERTEX);

        // Unused and without an attribute: dropped. Missing but used: read from the block.
        assertFalse(vertex.contains("in vec4 at_tangent"), vertex);
        assertFalse(vertex.contains("in vec4 vaColor"), vertex);
        // mc_Entity is declared vec2, so the block value is cut to .xy and converted to the
        // declared type.
        assertTrue(vertex.contains("color = (vec4(physics_draw_Color)) * vaUV0.x + (vec2(physics_draw_mc_Entity.xy)).x;"), vertex);
        assertTrue(vertex.contains("(vec3(physics_draw_Normal.xyz))"), vertex);
        // The format's unsigned light components: the input takes their type, its uses the declared one.
        assertTrue(vertex.contains("in uvec2 vaUV2;") && vertex.contains("light = (ivec2(vaUV2));"), vertex);
        // Inputs the format supplies with matching types are left as declared.
        assertTrue(vertex.contains("in vec3 vaPosition;") && vertex.contains("in vec2 vaUV0;"), vertex);
        for (String source : patched.values()) {
            // The block comes right after the #version line, and each stage's normal-matrix
            // expression becomes a choice on the flags: the uploaded matrix when set, the shader's
            // own expression otherwise.
            assertTrue(source.startsWith("#version 330 core\nlayout(std140) uniform PhysicsIrisDraw {"), source);
            assertTrue(source.contains("(physics_draw_Flags.x != 0 ? mat3(physics_draw_NormalMatrix) : transpose(inverse(mat3(iris_transforms.ModelViewMat))))"), source);
        }
        // Compiling checks that the whole patched text is valid GLSL, beyond the substrings
        // asserted above.
        compiles(vertex, "vert");
        compiles(patched.get(PatchShaderType.FRAGMENT), "frag");
    }

    @Test
    void declarationsWithSeveralNamesAndFunctionStarts() {
        // b is dropped, c is dropped with its use replaced, and d keeps its declaration with a new
        // type while its use is replaced, so in vec4 a, b, c; is written again as in vec4 a;.
        String source = "in vec4 a, b, c;\nin float d;\nvoid main() { gl_Position = a + c * d; }\n";
        String rewritten = GLSLModifier.rewriteVertexInputs(source, Map.of(
                "b", new GLSLModifier.InputRewrite(null, null),
                "c", new GLSLModifier.InputRewrite(null, "vec4(1.0)"),
                "d", new GLSLModifier.InputRewrite("int", "float(d)")));
        assertEquals("in vec4 a;\nin int d;\nvoid main() { gl_Position = a + (vec4(1.0)) * (float(d)); }\n", rewritten);
        // The code goes on a new line right after main's opening brace.
        assertEquals("void f();\nvoid main(void) {\nx = 1; }", GLSLModifier.insertAtFunctionStart("void f();\nvoid main(void) { }", "main", "x = 1;"));
        // A prototype alone is no definition, so f is not found.
        assertThrows(IllegalArgumentException.class, () -> GLSLModifier.insertAtFunctionStart("void f();", "f", "x = 1;"));
    }

    private void compiles(String source, String stage) throws IOException, InterruptedException {
        // Without the validator the compile check is skipped rather than failed.
        Assumptions.assumeTrue(glslang(), "glslangValidator is not installed (Debian package glslang-tools)");
        Path file = Files.writeString(dir.resolve("patched." + stage), source);
        Process process = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The source and the validator's merged output form the failure message.
        assertEquals(0, process.waitFor(), source + "\n" + output);
    }

    public static boolean glslang() {
        try {
            // True only when the validator starts and exits with 0; a missing executable throws
            // IOException and gives false.
            return new ProcessBuilder("glslangValidator", "--version").start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
