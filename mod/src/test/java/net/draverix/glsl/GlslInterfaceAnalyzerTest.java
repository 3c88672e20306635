/*
 * Exercises GlslInterfaceAnalyzer on shader source text. The analyzer lists a shader's out or in
 * variables with type, qualifiers, layout and array sizes, collects interface blocks and structs,
 * counts the uses of each variable in the body, and can rewrite one output as a plain global. The
 * shared vertex source packs in the cases that a line-by-line reader could get wrong: an out
 * inside a comment, a struct, a named block, and layout and precision qualifiers.
 */
package net.draverix.glsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class GlslInterfaceAnalyzerTest {
    /**
     * The comment line holds "out vec4" text that must not become an output, and the struct and
     * block members must not show up as top-level outputs.
     */
    private static final String VERTEX = """
            #version 330 core
            // comment with out vec4 ignored;
            struct Light { vec3 color; float power; };
            in vec3 Position;
            out vec2 texCoord0;
            flat out highp ivec2 cell;
            layout(location = 3) out vec4 tint[2];
            out VertexData { vec3 normal; flat int id; } vs_out;
            void main() {
                texCoord0 = Position.xy;
                texCoord0 *= 2.0;
                tint[0] = vec4(1.0);
                vs_out.normal = vec3(0.0);
            }
            """;

    @Test
    void analysesOutputsBlocksStructsAndReferences() {
        GlslInterfaceAnalysis analysis = new GlslInterfaceAnalyzer().analyzeOutputsWithUsage(VERTEX);
        GlslShaderInterface shaderInterface = analysis.shaderInterface();

        List<GlslVarying> outputs = shaderInterface.variables();
        // Outputs keep declaration order; Position is an in and is left out, and vs_out is
        // reported separately as a block.
        assertEquals(List.of("texCoord0", "cell", "tint"), outputs.stream().map(GlslVarying::name).toList());
        assertEquals("vec2", outputs.get(0).type());
        assertEquals("ivec2", outputs.get(1).type());
        // Qualifiers keep their source order, including the precision qualifier highp, and isFlat
        // is true when flat is among them.
        assertEquals(List.of("flat", "highp"), outputs.get(1).qualifiers());
        assertTrue(outputs.get(1).isFlat());
        assertEquals(List.of("2"), outputs.get(2).arrayDimensions());
        // The layout comes back with its inner spaces removed: "location = 3" becomes
        // "location=3".
        assertEquals("layout(location=3)", outputs.get(2).layout());

        GlslInterfaceBlock block = shaderInterface.blocks().get(0);
        assertEquals("VertexData", block.blockName());
        assertEquals("vs_out", block.instanceName());
        assertEquals(List.of("normal", "id"), block.members().stream().map(GlslVarying::name).toList());
        assertEquals(List.of("flat"), block.members().get(1).qualifiers());

        assertEquals("Light", shaderInterface.structDefinitions().get(0).name());
        // texCoord0 is counted once for each of its two assignments in main and not for its
        // declaration; tint[0] counts as one use of tint.
        assertEquals(2, analysis.referenceCount("texCoord0"));
        assertEquals(1, analysis.referenceCount("tint"));
        assertFalse(analysis.isReferenced("cell"));
        // declares also finds block members, so normal is found even though it is used only as
        // vs_out.normal.
        assertTrue(analysis.declares("normal"));
        assertTrue(shaderInterface.diagnostics().isEmpty(), shaderInterface.diagnostics().toString());
    }

    @Test
    void analysesInputsOfAFragmentShader() {
        GlslShaderInterface inputs = new GlslInterfaceAnalyzer().analyzeInputs(
                "in vec2 texCoord0;\nout vec4 fragColor;\nvoid main() { fragColor = vec4(texCoord0, 0.0, 1.0); }");
        assertEquals(List.of("texCoord0"), inputs.variables().stream().map(GlslVarying::name).toList());
    }

    @Test
    void demotesOneOutputToAGlobal() {
        String demoted = new GlslInterfaceAnalyzer().demoteOutputToGlobalVariable(VERTEX, "texCoord0");
        // Four spaces replace "out ", so the line reads "    vec2 texCoord0;" and the source keeps
        // its length, as the last assert checks; positions taken from the original text still line
        // up.
        assertTrue(demoted.contains("    vec2 texCoord0;"), demoted);
        GlslShaderInterface after = new GlslInterfaceAnalyzer().analyzeOutputs(demoted);
        assertFalse(after.variables().stream().anyMatch(variable -> variable.name().equals("texCoord0")));
        assertEquals(VERTEX.length(), demoted.length());
    }

    @Test
    void rejectsDemotionFromAMultiDeclaratorStatement() {
        // One statement declares both a and b, so b cannot be demoted alone; a blank name is
        // rejected too.
        String source = "out vec3 a, b;\nvoid main() { a = b; }";
        assertThrows(IllegalArgumentException.class,
                () -> new GlslInterfaceAnalyzer().demoteOutputToGlobalVariable(source, "b"));
        assertThrows(IllegalArgumentException.class,
                () -> new GlslInterfaceAnalyzer().demoteOutputToGlobalVariable(source, " "));
    }
}
