/*
 * Checks two graphics-layer mixins by calling their handlers through reflection, without the mixin
 * runtime. The first test draws an ocean of one water block twice through a real OceanRenderer.
 * Both rounds run with ocean tessellation switched on; the first uses no shader pack, and the
 * second uses a proxied Iris pipeline whose ocean program has a tessellation control stage. Inside
 * RenderPass.draw it records what the encoder's primitive handler returns for triangles and for
 * lines, and the vertex count. Global switches are set before the loop and put back in a finally
 * block. The second test checks which texture-array argument sets the device handler cancels,
 * accepts or rejects.
 */
package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import com.mojang.renderpearl.api.commands.RenderPass;
import net.draverix.config.ConfigClient;
import net.draverix.mixins.iris.MixinExtendedShaderAccessor;
import net.draverix.physics.StarterClient;
import net.draverix.physics.ocean.PhysicsExtendedPipeline;
import net.draverix.physics.PhysicsWorld;
import net.draverix.render.HiddenGlContext;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4fStack;
import net.draverix.render.OceanRenderer;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL40C;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** No mixin runtime here: the handlers are run as their injections would run them. */
class OceanGlMixinsTest {
    /** A shader pack's ocean program with a tessellation control stage. */
    static class TessellatingOceanProgram extends ExtendedShader implements MixinExtendedShaderAccessor {
        /**
         * The only source entry is an empty TESS_CONTROL stage, and the second drawing round
         * relies on this program alone to carry tessellation.
         */
        @Override
        public Map<PatchShaderType, String> physicsmod$getSources() {
            return Map.of(PatchShaderType.TESS_CONTROL, "");
        }
    }

    @Test
    void trianglesBecomePatchesOnlyWhileTheOceanIsDrawnWithAPacksTessellatingProgram() throws Exception {
        // The handler is looked up by name and by its single int parameter, then made accessible
        // so the test can call it directly.
        Method patch = MixinGlCommandEncoder.class.getDeclaredMethod("physicsmod$patchPrimitive", int.class);
        patch.setAccessible(true);
        // An empty anonymous subclass is enough to get an instance to call the handler on.
        MixinGlCommandEncoder encoder = new MixinGlCommandEncoder() {
        };
        // Puts one water block at the origin and ticks the ocean world once, so the renderer has a
        // water top to prepare.
        ClientLevel level = new ClientLevel(0, 16);
        level.setBlock(new BlockPos(0, 0, 0), Blocks.WATER.defaultBlockState(), 3);
        PhysicsWorld physics = new PhysicsWorld(level);
        physics.getOceanWorld().tick();
        // A GL context has to be current before the ocean shaders are reloaded with tessellation
        // switched on.
        HiddenGlContext.makeCurrent();
        ConfigClient.oceanTessellation = true;
        OceanRenderer.reloadOceanShaders();
        // One row per drawing round, holding the mode returned for GL_TRIANGLES, the mode returned
        // for GL_LINES, and the vertex count passed to draw.
        Object[][] modes = new Object[2][3];
        try {
            // The loop runs twice, and the end of the first pass switches Iris on with the
            // tessellating program, so row 0 records the no-pack draw and row 1 the pack draw.
            for (Object[] drawn : modes) {
                OceanRenderer renderer = new OceanRenderer();
                renderer.prepare(physics, level, new Matrix4fStack(2), Vec3.ZERO, null);
                // The patch handler is queried from inside draw, so it is asked while the ocean is
                // actually being drawn.
                renderer.renderPrepared(new RenderPass("ocean", null, List.of(), null) {
                    @Override
                    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
                        try {
                            drawn[0] = patch.invoke(encoder, GL11C.GL_TRIANGLES);
                            drawn[1] = patch.invoke(encoder, GL11C.GL_LINES);
                            drawn[2] = vertexCount;
                        } catch (ReflectiveOperationException error) {
                            // draw cannot throw checked exceptions, so reflection failures are
                            // rethrown as an AssertionError to fail the test.
                            throw new AssertionError(error);
                        }
                    }
                });
                renderer.close();
                // Then with a pack whose ocean program carries tessellation stages.
                StarterClient.iris = true;
                // The proxy answers every call on the pipeline interface with a fresh
                // TessellatingOceanProgram.
                Iris.getPipelineManager().setPipeline(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PhysicsExtendedPipeline.class},
                    (proxy, method, args) -> new TessellatingOceanProgram()));
            }
        } finally {
            // Resets the Iris flag, pipeline, tessellation setting and shaders even when an
            // assertion inside the loop fails, so later tests start from defaults.
            StarterClient.iris = false;
            Iris.getPipelineManager().setPipeline(null);
            ConfigClient.oceanTessellation = false;
            OceanRenderer.reloadOceanShaders();
        }
        // Without a pack, triangles stay triangles and the water top takes 6 vertices, which is
        // two triangles of 3.
        assertArrayEquals(new Object[] {GL11C.GL_TRIANGLES, GL11C.GL_LINES, 6}, modes[0], "no pack: two triangles, drawn as such");
        assertEquals(GL40C.GL_PATCHES, modes[1][0]);
        assertEquals(GL11C.GL_LINES, modes[1][1]);
        // With the pack, the same water top becomes a single patch, so the vertex count falls from
        // 6 to 4.
        assertEquals(4, modes[1][2], "one patch of 4 control points (OceanTessellation's) for the water top");
        // Once the ocean draw has finished, triangles pass through unchanged again.
        assertEquals(GL11C.GL_TRIANGLES, patch.invoke(encoder, GL11C.GL_TRIANGLES));
    }

    @Test
    void textureArraysAreCheckedByTheirOwnRules() throws Exception {
        // The handler takes five ints plus the CallbackInfo of the injection it would normally run
        // in.
        Method verify = MixinGpuDevice.class.getDeclaredMethod("physicsmod$verifyTextureArray",
            int.class, int.class, int.class, int.class, int.class, CallbackInfo.class);
        verify.setAccessible(true);
        MixinGpuDevice device = new MixinGpuDevice() {
        };
        // The CallbackInfo is cancellable, so isCancelled shows whether the handler took over the
        // vanilla check.
        CallbackInfo plain = new CallbackInfo("verifyTextureCreationArgs", true);
        verify.invoke(device, 0x4, 16, 16, 4, 1, plain);
        assertFalse(plain.isCancelled());
        CallbackInfo array = new CallbackInfo("verifyTextureCreationArgs", true);
        verify.invoke(device, 0x200, 64, 64, 4, 7, array);
        assertTrue(array.isCancelled());
        // Each of the three rows differs from the accepted row {0x200, 64, 64, 4, 7} in one place:
        // the first value is 0x210, the fourth is 0, or the last is 8.
        for (int[] args : new int[][] {{0x210, 64, 64, 4, 1}, {0x200, 64, 64, 0, 1}, {0x200, 64, 64, 4, 8}}) {
            InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> verify.invoke(device, args[0], args[1], args[2], args[3], args[4], new CallbackInfo("verifyTextureCreationArgs", true)));
            // Reflection wraps whatever the handler throws, so the test checks the cause.
            assertInstanceOf(IllegalArgumentException.class, thrown.getCause());
        }
    }
}
