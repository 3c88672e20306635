/*
 * Drives the Iris shadow-pass mixins with a stub MainRenderer that logs each draw together with
 * the Iris pipeline's phase at that moment. The first test runs the shadow-renderer handlers in
 * the order a shadow pass calls them: prepare sets the renderer's view-projection to Iris's shadow
 * matrices, draw logs this mod's geometry in the ENTITIES phase ahead of the wrapped feature
 * drawing, restore puts back the main camera's stored matrices, and the cloth start and end
 * handlers toggle PhysicsMod.clothSkipRenderQueue. The second test checks that the
 * world-render-pass handler keeps a physics-named pipeline and leaves others to Iris.
 */
package net.draverix.mixins.iris;

import static org.junit.jupiter.api.Assertions.*;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.draverix.physics.PhysicsMod;
import net.draverix.render.MainRenderer;
import net.irisshaders.iris.pipeline.IrisRenderPipeline;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No mixin runtime here: the handlers are run as the injections would run them. */
class ShadowPassMixinsTest {
    /**
     * Each entry records what was drawn plus the pipeline phase at that moment, so the order and
     * phase can be checked together.
     */
    private final List<String> drawn = new ArrayList<>();
    private final IrisRenderingPipeline pipeline = new IrisRenderingPipeline();
    /**
     * Only the two draw methods are overridden, so matrix handling still runs in the real
     * MainRenderer code.
     */
    private final MainRenderer renderer = new MainRenderer() {
        @Override
        public void renderAll(ClientLevel level, ChunkSectionLayer layer, RenderPass pass) {
            drawn.add("renderAll " + pipeline.getPhase());
        }

        @Override
        public void renderStaticCloth(ClientLevel level, RenderPass pass) {
            drawn.add("cloth " + pipeline.getPhase());
        }
    };

    /** The level renderer as Iris and this mod's mixins leave it. */
    private class LevelRenderer implements net.irisshaders.iris.mixin.LevelRendererAccessor, net.draverix.minecraft.LevelRendererAccessor {
        /**
         * Both accessor interfaces are implemented on one object, as the level renderer would
         * provide them with Iris and this mod's mixins applied.
         */
        @Override
        public MainRenderer physicsmod$getMainRenderer() {
            return renderer;
        }

        @Override
        public ClientLevel physicsmod$getLevel() {
            // Each call returns a new empty level, so the draws cannot depend on level contents.
            return new ClientLevel(0, 16);
        }
    }

    /**
     * Finds the handler by name alone and calls it on the given target, which for the shadow
     * mixins is the instance whose fields were set below.
     */
    private static Object call(Class<?> mixin, Object target, String name, Object... args) throws Exception {
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    void theModsGeometryIsDrawnInTheShadowPassAsEntities() throws Exception {
        MixinIrisShadowRenderer shadows = new MixinIrisShadowRenderer();
        // Sets the mixin's pipeline and submitNodeStorage fields, as the shadow renderer it would
        // be applied to would hold them.
        for (String name : List.of("pipeline", "submitNodeStorage")) {
            Field field = MixinIrisShadowRenderer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(shadows, name.equals("pipeline") ? pipeline : new SubmitNodeStorage());
        }
        LevelRenderer levelRenderer = new LevelRenderer();
        // MODELVIEW and PROJECTION are static shadow matrices, so setting them here is what
        // prepare reads.
        ShadowRenderer.MODELVIEW.translation(0, -64, 0);
        ShadowRenderer.PROJECTION.ortho(-80, 80, -80, 80, 0, 256);
        CameraRenderState main = new CameraRenderState();
        main.pos = new Vec3(1, 70, 1);

        call(MixinIrisShadowRenderer.class, shadows, "physicsmod$prepareShadowGeometry", levelRenderer, new Camera(), main, false, null);
        // The expected matrix is built on a copy because mul changes its receiver and would
        // otherwise alter PROJECTION.
        assertEquals(new Matrix4f(ShadowRenderer.PROJECTION).mul(ShadowRenderer.MODELVIEW), renderer.getViewProjectionMatrix());
        Operation<Void> features = args -> {
            drawn.add("features " + pipeline.getPhase());
            return null;
        };
        // The handler draws all geometry and cloth in the ENTITIES phase, then runs the wrapped
        // feature call after the phase has returned to NONE.
        call(MixinIrisShadowRenderer.class, shadows, "physicsmod$drawShadowGeometry", null, null, features, levelRenderer);
        assertEquals(List.of("renderAll ENTITIES", "cloth ENTITIES", "features NONE"), drawn);

        // Stores a main-camera view matrix first, so restore has a matrix different from the
        // shadow one to put back.
        renderer.storeViewMatrix(new Matrix4f().translation(0, -70, 0));
        call(MixinIrisShadowRenderer.class, shadows, "physicsmod$restoreMainCamera", levelRenderer, null, main, null);
        // After restore, the view-projection is the stored projection times the stored view, not
        // the shadow matrices.
        assertEquals(new Matrix4f(renderer.getStoredProjectionMatrix()).mul(renderer.getStoredViewMatrix()), renderer.getViewProjectionMatrix());

        // clothSkipRenderQueue is false between the start and end handlers and true again once end
        // has run.
        call(MixinIrisShadowRenderer.class, shadows, "physicsmod$enableClothRendererStart", null, null, null, null, null);
        assertFalse(PhysicsMod.clothSkipRenderQueue);
        call(MixinIrisShadowRenderer.class, shadows, "physicsmod$enableClothRendererEnd", null, null, null, null, null);
        assertTrue(PhysicsMod.clothSkipRenderQueue);
    }

    @Test
    void irisKeepsThePhysicsPipelinesItWouldOverride() throws Exception {
        MixinWorldRenderPass pass = new MixinWorldRenderPass() {
        };
        List<Object> kept = new ArrayList<>();
        // physics_fire_flame is a physics pipeline name, and gbuffers_entities is an ordinary Iris
        // program name.
        for (String name : List.of("physics_fire_flame", "gbuffers_entities")) {
            ExtendedShader shader = new ExtendedShader();
            Field field = ExtendedShader.class.getDeclaredField("name");
            field.setAccessible(true);
            field.set(shader, name);
            FrontendRenderPipeline pipeline = new FrontendRenderPipeline(new IrisRenderPipeline(shader));
            CallbackInfoReturnable<FrontendRenderPipeline> info = new CallbackInfoReturnable<>("overridePipeline", true);
            call(MixinWorldRenderPass.class, pass, "physicsmod$keepCustomShader", pipeline, info);
            // Records true when the handler cancelled and returned the given pipeline unchanged,
            // and "overridden" when it let Iris's override go ahead.
            kept.add(info.isCancelled() ? info.getReturnValue() == pipeline : "overridden");
        }
        assertEquals(List.of(true, "overridden"), kept);
    }
}
