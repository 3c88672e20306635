/*
 * Checks the mod's render pipelines and GLSL shader sources without a running game. Two tests read
 * the pipelines through pipelines(), which forces the pipeline classes to load so PhysicsPipelines
 * holds their keys. One test runs the precompile mixin handler by reflection and checks where and
 * which keys it adds. Another compiles each .vsh and .fsh under the shader folder with
 * glslangValidator. The last searches the shader text for the declarations each pipeline's bind
 * groups and vertex attributes need.
 */
package net.draverix.render.shader;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.draverix.mixins.MixinRenderPipelines;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.physics.smoke.volumetric.SmokeVolumePipelines;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ShadersTest {
    /**
     * This relative path resolves against the test's working directory, so the tests expect to run
     * from the mod module.
     */
    private static final Path SHADERS = Path.of("src/main/resources/assets/physicsmod/shaders");

    /** The mod's pipelines, registered as their classes load. */
    private static List<RenderPipeline> pipelines() throws Exception {
        // Class.forName initialises each class, running the static code that registers its
        // pipelines; merely referencing the class literal would not run it.
        Class.forName(FirePipelines.class.getName());
        Class.forName("net.draverix.physics.smoke.pixelated.PixelSmokePipelines");
        Class.forName(SmokeVolumePipelines.class.getName());
        // Each precompile key pairs a pipeline with a subpass; only the pipelines are kept, so a
        // pipeline listed under two subpasses appears twice.
        return PhysicsPipelines.pipelinesToPrecompile().stream().map(PipelineCache.Key::pipeline).toList();
    }

    @Test
    void thePipelinesArePrecompiledAfterTheGamesOwn() throws Exception {
        List<RenderPipeline> pipelines = pipelines();
        // No mixin runtime here: the handler is run as the injection would run it.
        Method handler = MixinRenderPipelines.class.getDeclaredMethod("physicsmod$precompilePipelines", Stream.class);
        handler.setAccessible(true);
        // This key stands for the game's own pipelines: the test checks it stays first and is
        // followed only by the mod's keys.
        PipelineCache.Key vanilla = new PipelineCache.Key(null, null);
        @SuppressWarnings("unchecked")
        List<PipelineCache.Key> keys = ((Stream<PipelineCache.Key>) handler.invoke(null, Stream.of(vanilla))).toList();
        assertEquals(vanilla, keys.get(0));
        assertEquals(Set.of("pipeline/physics_fire_flame", "pipeline/physics_fire_spark", "pipeline/physics_fire_composite",
                "pipeline/physics_fire_copy", "pipeline/physics_pixel_smoke", "pipeline/physics_pixel_smoke_fire",
                "pipeline/physics_smoke_copy_blend", "pipeline/physics_volumetric_smoke"), keys.stream().skip(1).map(k -> k.pipeline().getLocation()).collect(Collectors.toSet()));
        // The handler must add exactly as many keys as PhysicsPipelines lists, so none are dropped
        // and none are added twice.
        assertEquals(pipelines.size(), keys.size() - 1);
        // The flame pipeline must be keyed with the first subpass of the fire particle layout, not
        // with a null subpass.
        assertTrue(keys.contains(new PipelineCache.Key(FirePipelines.FLAME, PhysicsRenderPassLayouts.FIRE_PARTICLES.subpass(0))));
    }

    @Test
    void everyShaderCompiles() throws Exception {
        // assumeTrue skips the test rather than failing it when the validator cannot be run.
        Assumptions.assumeTrue(tool(), "glslangValidator is not installed: shaders not checked (Debian package glslang-tools)");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(SHADERS)) {
            // The FFT ocean kernels (placeholders filled at load) are compiled and run by FftOceanGpuTest.
            files = walk.filter(Files::isRegularFile).filter(file -> !file.startsWith(SHADERS.resolve("fft_ocean"))).toList();
        }
        // An empty walk would let the loop pass with nothing checked, for example if SHADERS
        // pointed at the wrong folder.
        assertFalse(files.isEmpty());
        for (Path file : files) {
            String name = file.getFileName().toString();
            // The stage comes only from the extension; any other file in the folder gives null and
            // fails the assertion below.
            String stage = name.endsWith(".vsh") ? "vert" : name.endsWith(".fsh") ? "frag" : null;
            assertNotNull(stage, "shader stage of " + name);
            // -S forces the stage from the extension. Merging stderr into stdout puts the
            // compiler's errors in the failure message.
            Process process = new ProcessBuilder("glslangValidator", "-S", stage, file.toString()).redirectErrorStream(true).start();
            // The output is drained before waitFor; a process whose output pipe fills up could
            // otherwise block and never exit.
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.waitFor(), name + ":\n" + output);
        }
    }

    @Test
    void theShadersDeclareWhatThePipelinesBind() throws Exception {
        for (RenderPipeline pipeline : pipelines()) {
            String vertex = source(pipeline.getVertexShader(), ".vsh");
            String both = vertex + source(pipeline.getFragmentShader(), ".fsh");
            for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
                for (BindGroupLayout.Entry entry : layout.entries()) {
                    // A switch expression over an enum without a default must cover every
                    // constant, so a new entry type stops this from compiling until a declaration
                    // form is added.
                    String declaration = switch (entry.type()) {
                        // The match is plain text, so the spacing must be exact: "uniform Name {"
                        // matches, "uniform Name{" does not.
                        case UNIFORM_BUFFER -> "uniform " + entry.name() + " {";
                        case TEXEL_BUFFER -> "uniform samplerBuffer " + entry.name() + ";";
                        case COMBINED_IMAGE_SAMPLER -> "uniform sampler2D " + entry.name() + ";";
                    };
                    // A declaration may sit in either stage, since both sources are joined before
                    // the search.
                    assertTrue(both.contains(declaration), pipeline + ": " + declaration);
                }
            }
            // Only vertex binding 0 is checked, and only against the vertex source. get(0) gives
            // null for a pipeline without that binding. The pattern accepts any type word, for
            // example "in vec3 Position;".
            for (VertexFormatElement element : pipeline.getVertexBindings().get(0).getElements())
                assertTrue(Pattern.compile("\\bin \\w+ " + element.name() + ";").matcher(vertex).find(), pipeline + ": attribute " + element.name());
        }
    }

    /**
     * A shader id with path p in the physicsmod namespace maps to SHADERS/p plus the extension;
     * any other namespace fails the assertion before any read.
     */
    private static String source(Identifier shader, String extension) throws IOException {
        assertEquals("physicsmod", shader.getNamespace());
        return Files.readString(SHADERS.resolve(shader.getPath() + extension));
    }

    /**
     * Starting the process throws IOException when glslangValidator is not on the PATH, which
     * counts as not installed; a nonzero exit also gives false.
     */
    private static boolean tool() {
        try {
            return new ProcessBuilder("glslangValidator", "--version").start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
