/*
 * Builds a tessellation control shader and a tessellation evaluation shader for an ocean mesh,
 * based on the outputs of an existing vertex shader and, if present, the inputs of the stage that
 * follows. create analyses the vertex outputs and drops those the next stage never reads, except
 * the ones tessellation needs. It then requires the base position and waviness outputs and
 * generates both shaders from the filtered interface. The control shader passes every varying
 * through unchanged and picks edge levels by camera distance. The evaluation shader blends the
 * four patch corners, re-displaces the blended base position with the injected wave functions, and
 * projects the result. The vertex-side helpers prepareVertexInterface and
 * initializeUnassignedVertexOutputs rewrite the vertex source so its interface matches what these
 * stages expect.
 */
package net.draverix.physics.ocean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.draverix.glsl.GlslInterfaceAnalysis;
import net.draverix.glsl.GlslInterfaceAnalyzer;
import net.draverix.glsl.GlslInterfaceBlock;
import net.draverix.glsl.GlslShaderInterface;
import net.draverix.glsl.GlslStructDefinition;
import net.draverix.glsl.GlslVarying;
import net.draverix.opengl.GL32Compat;
import net.draverix.physics.StarterClient;
import net.draverix.util.GLSLModifier;

import org.lwjgl.opengl.GL;

public final class OceanTessellation {
    /**
     * The vertex output names here are shared with the injected vertex code. BASE_POSITION and
     * WAVINESS must exist or create throws, and MODEL_VIEW_PROJECTION is declared as a uniform in
     * the evaluation shader.
     */
    public static final String BASE_POSITION = "physics_tessellationPosition";
    public static final String WAVINESS = "physics_localWaviness";
    public static final String FFT_POSITION = "physics_fftPosition";
    public static final String MODEL_VIEW_PROJECTION = "physics_tessellationModelViewProjection";

    /**
     * Prefix for the per-control-point copies written by the control shader. controlName turns
     * "physics_localWaviness" into "physics_tessControl_physics_localWaviness".
     */
    private static final String CONTROL_PREFIX = "physics_tessControl_";
    /**
     * Near-range target spacing: an edge of length 1.0 divided by 0.25 asks for 4 segments, before
     * clamping to MAX_LEVEL.
     */
    private static final float NEAR_VERTEX_SPACING = 0.25F;
    /**
     * The full-detail band ends here or at half the far distance, whichever is smaller, so a far
     * distance of 40 puts the near limit at 20.
     */
    private static final float NEAR_LOD_DISTANCE = 32.0F;
    /**
     * Upper clamp for every edge level, so no edge is split into more than 8 segments.
     */
    private static final float MAX_LEVEL = 8.0F;

    private OceanTessellation() {
    }

    /**
     * Null input gives null. Otherwise the analyzer demotes the FFT_POSITION output to a global
     * variable, so the vertex stage no longer exports it as an interface variable.
     */
    public static String prepareVertexInterface(String vertexSource) {
        if (vertexSource == null) {
            return null;
        }
        GlslInterfaceAnalyzer analyzer = new GlslInterfaceAnalyzer();
        return analyzer.demoteOutputToGlobalVariable(vertexSource, FFT_POSITION);
    }

    /**
     * Returns null for null input, and returns the source unchanged when nothing needs a zero
     * initializer.
     */
    public static String initializeUnassignedVertexOutputs(String vertexSource, String downstreamSource) {
        if (vertexSource == null) {
            return null;
        }
        GlslInterfaceAnalyzer analyzer = new GlslInterfaceAnalyzer();
        GlslInterfaceAnalysis producer = analyzer.analyzeOutputsWithUsage(vertexSource);
        // Without a downstream source the consumer is null, and appendCompatibilityInitializer
        // then skips the consumer check, so every otherwise eligible output is treated as
        // consumed.
        GlslInterfaceAnalysis consumer = downstreamSource == null
                ? null
                : analyzer.analyzeInputsWithUsage(downstreamSource);

        StringBuilder initializers = new StringBuilder();
        for (GlslVarying varying : producer.shaderInterface().variables()) {
            appendCompatibilityInitializer(
                    initializers, producer, consumer, varying, varying.name());
        }
        for (GlslInterfaceBlock block : producer.shaderInterface().blocks()) {
            // Members of instance-array blocks would need per-element references, so those blocks
            // are skipped and never get initializers.
            if (!block.instanceArrayDimensions().isEmpty()) {
                continue;
            }
            String instance = block.instanceName();
            for (GlslVarying member : block.members()) {
                // Members of an anonymous block (null or blank instance name) are referenced by
                // their bare name. Members of a named block are qualified, as in "inst.member".
                String reference = instance == null || instance.isBlank()
                        ? member.name()
                        : instance + "." + member.name();
                appendCompatibilityInitializer(
                        initializers, producer, consumer, member, reference);
            }
        }
        if (initializers.length() == 0) {
            return vertexSource;
        }
        // The collected assignments go at the start of main, so any later assignment in the shader
        // body still overrides them.
        return GLSLModifier.insertAtFunctionStart(
                vertexSource, "main", initializers.toString());
    }

    /**
     * Adds one "reference = zero;" line only for a non-internal output that the next stage both
     * declares and references while the vertex shader never references it. It logs a warning
     * whether or not a zero value could be produced.
     */
    private static void appendCompatibilityInitializer(
            StringBuilder initializers,
            GlslInterfaceAnalysis producer,
            GlslInterfaceAnalysis consumer,
            GlslVarying varying,
            String reference
    ) {
        if (isInternal(varying.name())) {
            return;
        }
        // An output the next stage doesn't declare, or declares but never reads, needs no value.
        if (consumer != null && (!consumer.declares(varying.name())
                || !consumer.isReferenced(varying.name()))) {
            return;
        }
        // Any reference in the producer counts as handled, so only outputs that main and the rest
        // of the vertex source never touch get an initializer.
        if (producer.isReferenced(varying.name())) {
            return;
        }
        Optional<String> zeroValue = varying.zeroValueExpression();
        // Types with no zero expression are left unassigned and only logged, and they add nothing
        // to the builder.
        if (zeroValue.isEmpty()) {
            StarterClient.logger.warn(
                    "Ocean tessellation compatibility could not initialize unassigned "
                            + "vertex output '{}' of type '{}'",
                    varying.name(), varying.type());
            return;
        }
        initializers.append(reference)
                .append(" = ")
                .append(zeroValue.get())
                .append(";\n");
        StarterClient.logger.warn(
                "The ocean vertex output '{}' is never assigned but is consumed by the " +
                        "next stage; initialized before tessellation",
                varying.name());
    }

    /**
     * Returns null when tessellation is off or there is no vertex source, so callers must handle a
     * missing Stages.
     */
    public static Stages createIfEnabled(
            String vertexSource,
            String downstreamSource,
            boolean fft,
            boolean enabled
    ) {
        return enabled && vertexSource != null
                ? create(vertexSource, downstreamSource, fft)
                : null;
    }

    /**
     * Throws IllegalArgumentException if either required internal output is missing after
     * filtering, and IllegalStateException from tessellationPreamble when the driver lacks
     * tessellation support.
     */
    public static Stages create(String vertexSource, String downstreamSource, boolean fft) {
        GlslInterfaceAnalyzer analyzer = new GlslInterfaceAnalyzer();
        GlslInterfaceAnalysis producer = analyzer.analyzeOutputsWithUsage(vertexSource);
        GlslInterfaceAnalysis consumer = downstreamSource == null
                ? null
                : analyzer.analyzeInputsWithUsage(downstreamSource);
        GlslShaderInterface shaderInterface = producer.shaderInterface();
        // Evaluated on the unfiltered interface before retainRequiredOutputs. The evaluation
        // shader must create FFT_POSITION itself only when the next stage reads it but the vertex
        // shader does not export it, for example after prepareVertexInterface demoted it.
        boolean synthesizeFftPosition = consumer != null
                && consumer.declares(FFT_POSITION)
                && consumer.isReferenced(FFT_POSITION)
                && shaderInterface.variables().stream()
                        .noneMatch(output -> output.name().equals(FFT_POSITION));
        shaderInterface = retainRequiredOutputs(shaderInterface, consumer);
        for (String diagnostic : shaderInterface.diagnostics()) {
            StarterClient.logger.warn("Ocean GLSL interface analysis: {}", diagnostic);
        }

        // These two are always retained by retainRequiredOutputs when present, so a failure here
        // means the vertex shader never declared them.
        requireInternalOutput(shaderInterface, BASE_POSITION);
        requireInternalOutput(shaderInterface, WAVINESS);
        return new Stages(
                createControl(shaderInterface),
                createEvaluation(shaderInterface, fft, synthesizeFftPosition));
    }

    /**
     * With no downstream analysis nothing is filtered. Otherwise a plain output survives if it is
     * tessellation-required or read downstream, and a block survives if any one of its members is
     * read downstream.
     */
    private static GlslShaderInterface retainRequiredOutputs(
            GlslShaderInterface shaderInterface,
            GlslInterfaceAnalysis downstream
    ) {
        if (downstream == null) {
            return shaderInterface;
        }
        List<GlslVarying> retainedOutputs = new ArrayList<>();
        List<String> droppedOutputs = new ArrayList<>();
        for (GlslVarying varying : shaderInterface.outputs()) {
            if (!isTessellationRequired(varying.name())
                    && (!downstream.declares(varying.name())
                            || !downstream.isReferenced(varying.name()))) {
                droppedOutputs.add(varying.name());
            } else {
                retainedOutputs.add(varying);
            }
        }
        List<GlslInterfaceBlock> retainedBlocks = new ArrayList<>();
        for (GlslInterfaceBlock block : shaderInterface.outputBlocks()) {
            boolean used = false;
            for (GlslVarying member : block.members()) {
                if (downstream.declares(member.name())
                        && downstream.isReferenced(member.name())) {
                    used = true;
                    break;
                }
            }
            if (used) {
                retainedBlocks.add(block);
            }
        }
        if (!droppedOutputs.isEmpty()) {
            StarterClient.logger.info(
                    "Ocean tessellation is not forwarding statically unused vertex "
                            + "outputs: {}", String.join(", ", droppedOutputs));
        }
        // Struct definitions and diagnostics are carried over unchanged. Only the output and block
        // lists shrink.
        return new GlslShaderInterface(
                List.copyOf(retainedOutputs),
                List.copyOf(retainedBlocks),
                shaderInterface.structDefinitions(),
                shaderInterface.diagnostics());
    }

    /**
     * physics_localPosition is kept even when unused downstream, because the evaluation shader
     * interpolates its control copy to compute gl_Position.
     */
    private static boolean isTessellationRequired(String name) {
        return name.equals(BASE_POSITION)
                || name.equals("physics_localPosition")
                || name.equals(WAVINESS);
    }

    /**
     * Checks the filtered outputs list by exact name.
     */
    private static void requireInternalOutput(GlslShaderInterface shaderInterface, String name) {
        if (shaderInterface.outputs().stream().noneMatch(output -> output.name().equals(name))) {
            throw new IllegalArgumentException("Injected ocean vertex output is missing: " + name);
        }
    }

    /**
     * Writes a four-vertex control shader. Each invocation copies its own control point, and
     * invocation 0 alone sets the tessellation levels for the patch.
     */
    private static String createControl(GlslShaderInterface shaderInterface) {
        StringBuilder source = new StringBuilder(4096);
        source.append(tessellationPreamble())
                .append(arraysOfArraysExtension(shaderInterface))
                .append("layout(vertices = 4) out;\n")
                .append("invariant gl_TessLevelOuter, gl_TessLevelInner;\n");
        appendRequiredStructDefinitions(source, shaderInterface);
        // The chunk offsets and the tessellation distance come from this std140 block. The
        // edge-level function adds the model offset to a midpoint to measure its distance from the
        // camera.
        source.append("layout(std140) uniform PhysicsOceanChunk {\n")
                .append("    float physics_modelOffsetX;\n")
                .append("    float physics_modelOffsetY;\n")
                .append("    float physics_modelOffsetZ;\n")
                .append("    float physics_waveOffsetX;\n")
                .append("    float physics_waveOffsetZ;\n")
                .append("    float physics_tessellationDistance;\n")
                .append("};\n\n");

        // Each vertex output becomes an unsized per-vertex input array under its own name, plus a
        // per-vertex output array under its prefixed control name.
        for (GlslVarying varying : shaderInterface.outputs()) {
            source.append(declaration(varying, "in", varying.name(), true, false));
            source.append(declaration(varying, "out", controlName(varying.name()), true, true));
        }
        for (int i = 0; i < shaderInterface.outputBlocks().size(); i++) {
            GlslInterfaceBlock block = shaderInterface.outputBlocks().get(i);
            appendBlock(source, block, "in", block.blockName(), blockInputName(i), true, false);
            appendBlock(source, block, "out", controlBlockName(block, i), blockControlName(i), true, true);
        }

        // Generated GLSL: distance uses the edge midpoint, so an edge shared by two patches gets
        // the same level from both. Worked example: a length-1 edge with far distance 64 has
        // nearDistance 32 and nearLevel 4. At distance 48, smoothstep gives 0.5, so the level is
        // mix(4, 1, 0.5) = 2.5, rounded to 3. At 64 or beyond it is 1.
        source.append("\nfloat physics_tessellationEdgeLevel(vec3 a, vec3 b) {\n")
                .append("    precise vec3 midpoint = (a + b) * 0.5 ")
                .append("+ vec3(physics_modelOffsetX, physics_modelOffsetY, ")
                .append("physics_modelOffsetZ);\n")
                .append("    float cameraDistance = length(midpoint);\n")
                .append("    float farDistance = max(physics_tessellationDistance, 1.0);\n")
                .append("    if (cameraDistance >= farDistance) return 1.0;\n")
                .append("    float nearDistance = min(").append(glsl(NEAR_LOD_DISTANCE))
                .append(", farDistance * 0.5);\n")
                .append("    float lod = smoothstep(nearDistance, farDistance, cameraDistance);\n")
                .append("    float nearLevel = clamp(length(b - a) / ")
                .append(glsl(NEAR_VERTEX_SPACING)).append(", 1.0, ")
                .append(glsl(MAX_LEVEL)).append(");\n")
                .append("    float continuousLevel = mix(nearLevel, 1.0, lod);\n")
                .append("    return clamp(floor(continuousLevel + 0.5), 1.0, ")
                .append(glsl(MAX_LEVEL)).append(");\n")
                .append("}\n\nvoid main() {\n")
                .append("    gl_out[gl_InvocationID].gl_Position = ")
                .append("gl_in[gl_InvocationID].gl_Position;\n");

        // Plain varyings are copied without change; all blending happens in the evaluation stage.
        for (GlslVarying varying : shaderInterface.outputs()) {
            source.append("    ").append(controlName(varying.name()))
                    .append("[gl_InvocationID] = ").append(varying.name())
                    .append("[gl_InvocationID];\n");
        }
        for (int i = 0; i < shaderInterface.outputBlocks().size(); i++) {
            GlslInterfaceBlock block = shaderInterface.outputBlocks().get(i);
            // Instance-array blocks are copied element by element inside nested loops. The repeat
            // below closes exactly one brace per loop that appendInstanceLoops opened.
            String instance = appendInstanceLoops(source, block);
            for (GlslVarying member : block.members()) {
                source.append("    ").append(blockControlName(i))
                        .append("[gl_InvocationID]").append(instance).append('.').append(member.name())
                        .append(" = ").append(blockInputName(i))
                        .append("[gl_InvocationID]").append(instance).append('.').append(member.name())
                        .append(";\n");
            }
            source.append("    }\n".repeat(block.instanceArrayDimensions().size()));
        }

        String base = BASE_POSITION;
        // The index pairs follow the quad domain: outer 0 is u = 0 (corners 3 and 2), outer 1 is v
        // = 0 (3 and 0), outer 2 is u = 1 (0 and 1), outer 3 is v = 1 (2 and 1). Corner 0 sits at
        // (1,0), 1 at (1,1), 2 at (0,1), 3 at (0,0). Each inner level takes the larger of the two
        // outer edges that run in its own direction.
        source.append("    if (gl_InvocationID == 0) {\n")
                .append("        gl_TessLevelOuter[0] = physics_tessellationEdgeLevel(")
                .append(base).append("[3], ").append(base).append("[2]);\n")
                .append("        gl_TessLevelOuter[1] = physics_tessellationEdgeLevel(")
                .append(base).append("[3], ").append(base).append("[0]);\n")
                .append("        gl_TessLevelOuter[2] = physics_tessellationEdgeLevel(")
                .append(base).append("[0], ").append(base).append("[1]);\n")
                .append("        gl_TessLevelOuter[3] = physics_tessellationEdgeLevel(")
                .append(base).append("[2], ").append(base).append("[1]);\n")
                .append("        gl_TessLevelInner[0] = max(gl_TessLevelOuter[1], gl_TessLevelOuter[3]);\n")
                .append("        gl_TessLevelInner[1] = max(gl_TessLevelOuter[0], gl_TessLevelOuter[2]);\n")
                .append("    }\n")
                .append("}\n");
        return finishTessellationSource(source);
    }

    /**
     * Writes the evaluation shader. It declares the control copies as inputs and redeclares every
     * non-internal output. It interpolates those outputs, then recomputes the displaced position
     * and gl_Position.
     */
    private static String createEvaluation(
            GlslShaderInterface shaderInterface,
            boolean fft,
            boolean synthesizeFftPosition
    ) {
        StringBuilder source = new StringBuilder(16384);
        source.append(tessellationPreamble())
                .append(arraysOfArraysExtension(shaderInterface))
                .append("layout(quads, equal_spacing, ccw) in;\n")
                .append("invariant gl_Position;\n")
                .append("uniform mat4 ").append(MODEL_VIEW_PROJECTION).append(";\n");
        appendRequiredStructDefinitions(source, shaderInterface);
        // The generated main calls physics_fftOffset, physics_rippleVertexHeight,
        // physics_waveHeight, PHYSICS_ITERATIONS_OFFSET and physics_gameTime. This class declares
        // none of them, so they must come from the inserted ocean source for compilation to
        // succeed.
        source.append('\n')
                .append(ShaderInjectionOcean.getTessellationOceanSource(fft)).append('\n');

        for (GlslVarying varying : shaderInterface.outputs()) {
            source.append(declaration(varying, "in", controlName(varying.name()), true, false));
            // BASE_POSITION is read as a control input only and never passed on to the next stage.
            if (!isInternal(varying.name())) {
                source.append(declaration(varying, "out", varying.name(), false, true));
            }
        }
        for (int i = 0; i < shaderInterface.outputBlocks().size(); i++) {
            GlslInterfaceBlock block = shaderInterface.outputBlocks().get(i);
            appendBlock(source, block, "in", controlBlockName(block, i), blockControlName(i), true, false);
            appendBlock(source, block, "out", block.blockName(), blockOutputName(block, i), false, true);
        }
        if (synthesizeFftPosition) {
            source.append("out vec2 ").append(FFT_POSITION).append(";\n");
        }

        // Generated GLSL: bilinear weights for corners 0..3 that always sum to 1. At the patch
        // centre (u = v = 0.5) each weight is 0.25, and at gl_TessCoord (1,0) only corner 0 has
        // weight 1.
        source.append("\nvoid main() {\n")
                .append("    float physics_tessU = gl_TessCoord.x;\n")
                .append("    float physics_tessV = gl_TessCoord.y;\n")
                .append("    vec4 physics_tessWeights = vec4(\n")
                .append("        physics_tessU * (1.0 - physics_tessV),\n")
                .append("        physics_tessU * physics_tessV,\n")
                .append("        (1.0 - physics_tessU) * physics_tessV,\n")
                .append("        (1.0 - physics_tessU) * (1.0 - physics_tessV));\n");

        for (GlslVarying varying : shaderInterface.outputs()) {
            if (isInternal(varying.name())) {
                continue;
            }
            // This generic blend also writes physics_localPosition, WAVINESS and FFT_POSITION when
            // they are outputs. The explicit assignments further down must come after this loop so
            // that they overwrite those values.
            appendInterpolation(source, varying, varying.name(), controlName(varying.name()) + "[%d]", "    ");
        }
        for (int i = 0; i < shaderInterface.outputBlocks().size(); i++) {
            GlslInterfaceBlock block = shaderInterface.outputBlocks().get(i);
            String output = blockOutputReference(block, i);
            String instance = appendInstanceLoops(source, block);
            for (GlslVarying member : block.members()) {
                appendInterpolation(source, member, output + instance + "." + member.name(),
                        blockControlName(i) + "[%d]" + instance + "." + member.name(), "    ");
            }
            source.append("    }\n".repeat(block.instanceArrayDimensions().size()));
        }

        // "precise" keeps the position arithmetic from being reordered, so shared patch edges
        // compute bit-identical positions; finishTessellationSource removes the keyword on non-4.0
        // contexts.
        source.append("    precise vec3 physics_tessellationBase = ")
                .append(interpolationExpression(controlName(BASE_POSITION) + "[%d]", false))
                .append(";\n");
        if (synthesizeFftPosition) {
            source.append("    ").append(FFT_POSITION)
                    .append(" = physics_tessellationBase.xz;\n");
        }
        source.append("    float physics_tessellationFactor = ")
                .append(interpolationExpression(controlName(WAVINESS) + "[%d]", false))
                .append(";\n");
        source.append("    precise vec4 physics_tessellationClip = ")
                .append(interpolationExpression("gl_in[%d].gl_Position", false))
                .append(";\n");
        source.append("    vec3 physics_tessellationFinal;\n");
        // The FFT path adds a 3D offset. The other path changes only height, and it skips the
        // ripple term when waviness is negative.
        if (fft) {
            source.append("    physics_tessellationFinal = physics_tessellationBase + ")
                    .append("physics_fftOffset(physics_tessellationBase.xz, ")
                    .append("physics_tessellationFactor);\n");
        } else {
            source.append("    float physics_tessellationRipple = ")
                    .append("physics_tessellationFactor < 0.0 ? 0.0 : ")
                    .append("physics_rippleVertexHeight(physics_tessellationBase.xz);\n")
                    .append("    physics_tessellationFinal = vec3(physics_tessellationBase.x, ")
                    .append("physics_tessellationBase.y + physics_tessellationRipple + ")
                    .append("physics_waveHeight(physics_tessellationBase.xz, ")
                    .append("PHYSICS_ITERATIONS_OFFSET, physics_tessellationFactor, ")
                    .append("physics_gameTime), physics_tessellationBase.z);\n");
        }
        if (hasOutput(shaderInterface, "physics_localPosition")) {
            source.append("    physics_localPosition = physics_tessellationFinal;\n");
        }
        if (hasOutput(shaderInterface, WAVINESS)) {
            source.append("    ").append(WAVINESS)
                    .append(" = physics_tessellationFactor;\n");
        }
        if (fft && hasOutput(shaderInterface, FFT_POSITION)) {
            source.append("    ").append(FFT_POSITION)
                    .append(" = physics_tessellationBase.xz;\n");
        }
        // When a local position exists, only the difference between the displaced point and the
        // coarsely blended local position is projected, with w = 0 so it adds no translation. That
        // difference is added to the blended clip position from the vertex stage. Otherwise the
        // displaced point is projected directly.
        if (hasOutput(shaderInterface, "physics_localPosition")) {
            source.append("    precise vec3 physics_tessellationCoarseFinal = ")
                    .append(interpolationExpression(controlName("physics_localPosition") + "[%d]", false))
                    .append(";\n");
            source.append("    gl_Position = physics_tessellationClip + ")
                    .append(MODEL_VIEW_PROJECTION)
                    .append(" * vec4(physics_tessellationFinal - ")
                    .append("physics_tessellationCoarseFinal, 0.0);\n");
        } else {
            source.append("    gl_Position = ").append(MODEL_VIEW_PROJECTION)
                    .append(" * vec4(physics_tessellationFinal, 1.0);\n");
        }
        source.append("}\n");
        return finishTessellationSource(source);
    }

    /**
     * Needs an OpenGL context current on the calling thread, because GL.getCapabilities reads the
     * capabilities of that context. A 4.0 context gets the core 4.00 header; otherwise version 150
     * is used with the tessellation extension required.
     */
    private static String tessellationPreamble() {
        if (!GL32Compat.supportsTessellationShaders()) {
            throw new IllegalStateException("Ocean tessellation requires OpenGL 4.0 or GL_ARB_tessellation_shader");
        }
        if (GL.getCapabilities().OpenGL40) {
            return "#version 400 compatibility\n";
        }
        return "#version 150\n" +
                "#extension GL_ARB_tessellation_shader : require\n";
    }

    /** A block declared as an instance array is one more array level per control point. */
    private static String arraysOfArraysExtension(GlslShaderInterface shaderInterface) {
        // The per-vertex [] combined with the block's own instance array dimensions forms an array
        // of arrays, which needs this extension in the targeted GLSL versions.
        return shaderInterface.outputBlocks().stream().anyMatch(block -> !block.instanceArrayDimensions().isEmpty())
                ? "#extension GL_ARB_arrays_of_arrays : require\n"
                : "";
    }

    /** Opens a loop over each instance array dimension of the block and returns the index suffix of an instance. */
    private static String appendInstanceLoops(StringBuilder source, GlslInterfaceBlock block) {
        // Example: dimensions [2, 3] open two loops and return
        // "[physics_tessInstance0][physics_tessInstance1]". The caller must append one closing
        // brace per dimension.
        StringBuilder suffix = new StringBuilder();
        for (int i = 0; i < block.instanceArrayDimensions().size(); i++) {
            String index = "physics_tessInstance" + i;
            source.append("    for (int ").append(index).append(" = 0; ").append(index).append(" < ")
                    .append(block.instanceArrayDimensions().get(i)).append("; ++").append(index).append(") {\n");
            suffix.append('[').append(index).append(']');
        }
        return suffix.toString();
    }

    /**
     * Applies the ocean uniform-block rewrite to the whole generated stage. "precise" is a GLSL
     * 4.00 keyword, so it is stripped when the version 150 header was chosen.
     */
    private static String finishTessellationSource(StringBuilder source) {
        String result = ShaderInjectionOcean.rewriteDirectUniformBlocks(source.toString());
        return GL.getCapabilities().OpenGL40
                ? result
                : result.replace("precise ", "");
    }

    private static boolean hasOutput(GlslShaderInterface shaderInterface, String name) {
        return shaderInterface.outputs().stream().anyMatch(output -> output.name().equals(name));
    }

    /**
     * Emits each struct used by an output or block member once, with its dependencies first, in
     * the order types are first used. Types with no definition, such as vec3, emit nothing, and a
     * blank line follows only if something was written.
     */
    private static void appendRequiredStructDefinitions(
            StringBuilder source,
            GlslShaderInterface shaderInterface
    ) {
        Map<String, GlslStructDefinition> definitions = new LinkedHashMap<>();
        for (GlslStructDefinition definition : shaderInterface.structDefinitions()) {
            // putIfAbsent keeps the first definition when a name appears twice.
            definitions.putIfAbsent(definition.name(), definition);
        }

        LinkedHashSet<String> required = new LinkedHashSet<>();
        for (GlslVarying varying : shaderInterface.outputs()) {
            required.add(varying.type());
        }
        for (GlslInterfaceBlock block : shaderInterface.outputBlocks()) {
            for (GlslVarying member : block.members()) {
                required.add(member.type());
            }
        }

        LinkedHashSet<String> emitted = new LinkedHashSet<>();
        LinkedHashSet<String> visiting = new LinkedHashSet<>();
        for (String type : required) {
            appendStructDefinition(source, type, definitions, emitted, visiting);
        }
        if (!emitted.isEmpty()) {
            source.append('\n');
        }
    }

    /**
     * Depth-first emission. For "struct A { B b; }" B is written before A. The visiting set stops
     * recursion on a cycle instead of looping forever, and a name already in it returns at once.
     */
    private static void appendStructDefinition(
            StringBuilder source,
            String name,
            Map<String, GlslStructDefinition> definitions,
            Set<String> emitted,
            Set<String> visiting
    ) {
        if (emitted.contains(name) || !visiting.add(name)) {
            return;
        }
        GlslStructDefinition definition = definitions.get(name);
        if (definition != null) {
            for (String dependency : definition.dependencies()) {
                appendStructDefinition(source, dependency, definitions, emitted, visiting);
            }
            source.append(definition.declaration()).append('\n');
            emitted.add(name);
        }
        // Removed after processing so that a later, unrelated path may still visit this name if it
        // was not emitted.
        visiting.remove(name);
    }

    private static boolean isInternal(String name) {
        return name.equals(BASE_POSITION);
    }

    /**
     * Example: a "vec3 foo" with perVertexArray and array suffix "[4]" becomes "in vec3
     * foo[][4];", with the per-vertex dimension outermost. The single line is also passed through
     * the uniform-block rewrite.
     */
    private static String declaration(GlslVarying varying, String storage, String name, boolean perVertexArray, boolean output) {
        StringBuilder source = new StringBuilder();
        appendPrefix(source, varying.layout(), varying.qualifiers(),
                varying.isFlat(), varying.invariant(), storage, output);
        source.append(varying.type()).append(' ').append(name);
        if (perVertexArray) {
            source.append("[]");
        }
        source.append(varying.arraySuffix()).append(";\n");
        return ShaderInjectionOcean.rewriteDirectUniformBlocks(source.toString());
    }

    private static void appendBlock(
            StringBuilder source,
            GlslInterfaceBlock block,
            String storage,
            String blockName,
            String instanceName,
            boolean perVertexArray,
            boolean output
    ) {
        // A block counts as flat only when "flat" is among its own qualifiers; members carry their
        // own flat state below.
        boolean blockFlat = block.qualifiers().contains("flat");
        appendPrefix(source, block.layout(), block.qualifiers(), blockFlat,
                block.invariant(), storage, output);
        source.append(blockName).append(" {\n");
        for (GlslVarying member : block.members()) {
            source.append("    ");
            appendMemberPrefix(source, member.qualifiers(), member.isFlat());
            source.append(member.type()).append(' ').append(member.name())
                    .append(member.arraySuffix()).append(";\n");
        }
        source.append("} ").append(instanceName);
        if (perVertexArray) {
            source.append("[]");
        }
        // The per-vertex [] comes before the block's own instance array suffix, matching the loop
        // suffix order used when copying elements.
        source.append(block.instanceArraySuffix()).append(";\n");
    }

    private static void appendPrefix(
            StringBuilder source,
            String layout,
            List<String> qualifiers,
            boolean flat,
            boolean invariant,
            String storage,
            boolean output
    ) {
        if (!layout.isBlank()) {
            source.append(layout).append(' ');
        }
        // The order written is layout, invariant, qualifier words and then storage, e.g.
        // "layout(location = 1) invariant flat out ".
        if (invariant) {
            source.append("invariant ");
        }
        appendQualifierWords(source, qualifiers, flat);
        source.append(storage).append(' ');
    }

    private static void appendMemberPrefix(StringBuilder source, List<String> qualifiers, boolean flat) {
        appendQualifierWords(source, qualifiers, flat);
    }

    private static void appendQualifierWords(StringBuilder source, List<String> qualifiers, boolean flat) {
        // "flat " is added only when the qualifier list does not already contain it, so it is
        // never written twice.
        if (flat && !qualifiers.contains("flat")) {
            source.append("flat ");
        }
        for (String qualifier : qualifiers) {
            source.append(qualifier).append(' ');
        }
    }

    /**
     * Flat and non-smooth types such as ints take corner 0's value unchanged. Smooth numeric types
     * get the weighted four-corner sum, element by element for sized arrays.
     */
    private static void appendInterpolation(
            StringBuilder source,
            GlslVarying varying,
            String output,
            String inputPattern,
            String indent
    ) {
        if (varying.arrayDimensions().isEmpty()) {
            source.append(indent).append(output).append(" = ")
                    .append(varying.isFlat() || !varying.isSmoothNumericType()
                            ? inputAt(inputPattern, 0)
                            : interpolationExpression(inputPattern, varying.isDoublePrecision()))
                    .append(";\n");
            return;
        }

        // An unsized dimension gives no loop bound, so such arrays, like flat or non-numeric ones,
        // are copied whole from corner 0.
        if (varying.arrayDimensions().stream().anyMatch(String::isBlank)
                || varying.isFlat()
                || !varying.isSmoothNumericType()) {
            source.append(indent).append(output).append(" = ")
                    .append(inputAt(inputPattern, 0)).append(";\n");
            return;
        }

        // Example: dimensions [2, 3] give nested loops over physics_tessIndex0 and
        // physics_tessIndex1 and assign output[i0][i1] from the weighted inputs at the same
        // indices. The indent grows by four spaces per level and shrinks by four per closing
        // brace.
        ArrayList<String> indices = new ArrayList<>();
        String nestedIndent = indent;
        for (int i = 0; i < varying.arrayDimensions().size(); i++) {
            String index = "physics_tessIndex" + i;
            indices.add(index);
            source.append(nestedIndent).append("for (int ").append(index)
                    .append(" = 0; ").append(index).append(" < ")
                    .append(varying.arrayDimensions().get(i)).append("; ++")
                    .append(index).append(") {\n");
            nestedIndent += "    ";
        }
        String suffix = indices.stream()
                .map(index -> "[" + index + "]")
                .reduce("", String::concat);
        source.append(nestedIndent).append(output).append(suffix).append(" = ")
                .append(interpolationExpression(inputPattern, varying.isDoublePrecision(), suffix))
                .append(";\n");
        for (int i = varying.arrayDimensions().size() - 1; i >= 0; i--) {
            nestedIndent = nestedIndent.substring(0, nestedIndent.length() - 4);
            source.append(nestedIndent).append("}\n");
        }
    }

    private static String interpolationExpression(String inputPattern, boolean doublePrecision) {
        return interpolationExpression(inputPattern, doublePrecision, "");
    }

    private static String interpolationExpression(
            String inputPattern,
            boolean doublePrecision,
            String suffix
    ) {
        // Double-precision varyings cast the float weights to double so that each product keeps a
        // single precision.
        String cast = doublePrecision ? "double" : "float";
        // The suffix follows each corner index, e.g. pattern "c[%d]" with suffix "[i]" gives
        // "c[0][i] * float(physics_tessWeights.x) + …" across all four corners.
        return inputAt(inputPattern, 0) + suffix + " * " + cast + "(physics_tessWeights.x) + "
                + inputAt(inputPattern, 1) + suffix + " * " + cast + "(physics_tessWeights.y) + "
                + inputAt(inputPattern, 2) + suffix + " * " + cast + "(physics_tessWeights.z) + "
                + inputAt(inputPattern, 3) + suffix + " * " + cast + "(physics_tessWeights.w)";
    }

    private static String inputAt(String pattern, int vertex) {
        // Every "%d" is replaced, so "gl_in[%d].gl_Position" with vertex 2 becomes
        // "gl_in[2].gl_Position".
        return pattern.replace("%d", Integer.toString(vertex));
    }

    private static String blockOutputName(GlslInterfaceBlock block, int index) {
        // Only a null instance name gets a generated name such as "physics_tessOutputBlock0"; a
        // non-null name is reused as it is.
        return block.instanceName() == null
                ? "physics_tessOutputBlock" + index
                : block.instanceName();
    }

    private static String blockOutputReference(GlslInterfaceBlock block, int index) {
        return blockOutputName(block, index);
    }

    private static String blockInputName(int index) {
        return "physics_tessVertexBlock" + index;
    }

    private static String blockControlName(int index) {
        return "physics_tessControlBlock" + index;
    }

    private static String controlBlockName(GlslInterfaceBlock block, int index) {
        // Control blocks get a distinct block name, e.g. index 1 with block "Data" gives
        // "PhysicsTessControl1_Data", so the in and out blocks of the control stage don't share a
        // name.
        return "PhysicsTessControl" + index + "_" + safe(block.blockName());
    }

    private static String controlName(String name) {
        return CONTROL_PREFIX + safe(name);
    }

    private static String safe(String name) {
        // Maps every character outside letters, digits and underscore to "_", so "a.b[0]" becomes
        // "a_b_0_".
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static String glsl(float value) {
        // Float.toString always writes a decimal point for these constants ("0.25", "32.0",
        // "8.0"), so the result reads as a GLSL float literal.
        return Float.toString(value);
    }

    /**
     * The pair of generated sources, control first and evaluation second, both already passed
     * through finishTessellationSource.
     */
    public record Stages(String controlSource, String evaluationSource) {
    }
}
