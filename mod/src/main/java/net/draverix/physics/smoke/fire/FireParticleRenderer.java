/*
 * Renders the fire particle simulation into off-screen targets, then adds the result onto a render
 * pass supplied by the caller. prepare sizes three targets to the main render target and uploads
 * the per-frame uniform block and per-type instance data. It then draws every particle type into
 * an HDR color target and a weighted-depth target in one pass, and tone-maps the HDR target into
 * the composite target. render, called later with the caller's pass, draws the composite with a
 * fullscreen triangle and clears the prepared flag, so each prepare is drawn at most once. The
 * composite and depth views are also exposed to callers.
 */
package net.draverix.physics.smoke.fire;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Optional;
import java.util.OptionalDouble;

import net.draverix.compat.Iris;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.render.InstancedRenderer;
import net.draverix.render.SimpleColorRenderTarget;
import net.draverix.render.VertexWriter;
import net.draverix.render.shader.PhysicsRenderPassLayouts;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class FireParticleRenderer implements AutoCloseable {
    /**
     * std140 size of the frame block: two mat4 of 64 bytes each plus four 16-byte vectors, 192
     * bytes in all. Its put order must stay in step with updateFrameUniform and the shader block.
     */
    private static final int FRAME_UBO_SIZE = new Std140SizeCalculator()
        .putMat4f().putMat4f().putVec4().putVec4().putIVec4().putVec4().get();

    private final GpuDevice device;
    /**
     * One instanced renderer per fire type. The constructor fills it for every enum value, so get
     * never returns null until close clears the map.
     */
    private final EnumMap<FireParticleType, InstancedRenderer> renderers =
        new EnumMap<>(FireParticleType.class);
    /**
     * Particles accumulate color here at full window size, and the tone-map pass reads it as its
     * only input.
     */
    private final SimpleColorRenderTarget fireHdr = new SimpleColorRenderTarget("Physics Fire HDR", GpuFormat.RGBA16_FLOAT);
    /**
     * Second attachment of the particle pass, exposed through depthTextureView.
     */
    private final SimpleColorRenderTarget fireDepth = new SimpleColorRenderTarget("Physics Fire Weighted Depth", GpuFormat.RG16_FLOAT);
    /**
     * Tone-mapped output, which render copies and colorTextureView exposes.
     */
    private final SimpleColorRenderTarget composite = new SimpleColorRenderTarget("Physics Fire Composite", GpuFormat.RGBA16_FLOAT);
    private GpuBuffer frameUniform;
    private GpuBuffer fullscreenVertexBuffer;
    private GpuSampler linearClamp;
    private GpuSampler linearRepeat;
    private GpuSampler nearestClamp;
    /**
     * Set only at the end of a successful prepare; render draws nothing while it is false.
     */
    private boolean prepared;

    public FireParticleRenderer() {
        this.device = RenderSystem.getDevice();
        for (FireParticleType type : FireParticleType.values()) {
            renderers.put(type, new InstancedRenderer(
                "Physics Fire " + type.name(),
                FirePipelines.QUAD_FORMAT,
                FirePipelines.INSTANCE_FORMAT,
                new FireQuadWriter()));
        }
        // Sized from FRAME_UBO_SIZE; updateFrameUniform rewrites its contents each frame.
        this.frameUniform = device.createBuffer(() -> "Physics Fire Frame UBO",
            136,
            FRAME_UBO_SIZE);
        this.fullscreenVertexBuffer = createFullscreenTriangle();
        // Clamped linear sampling is used for mask, motion, gradient and render-target reads, and
        // repeating linear for the tiling noise textures. Scene depth uses nearest sampling, so
        // depth values are not blended across texels.
        this.linearClamp = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
            FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
        this.linearRepeat = device.createSampler(AddressMode.REPEAT, AddressMode.REPEAT,
            FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
        this.nearestClamp = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
            FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
    }

    public boolean prepare(FireParticleSimulation simulation, Matrix4f viewMatrix, Matrix4f projectionMatrix,
                           Vec3 renderCameraPosition) {
        // Cleared first so that any early return below leaves render a no-op instead of drawing a
        // stale composite.
        clearPrepared();
        if (simulation == null || !ConfigClient.areAnyFireVfxEnabled() || !hasRenderableParticles(simulation)) {
            return false;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // A missing or zero-sized main target would give zero-sized attachments, so nothing is
        // prepared.
        if (main == null || main.width <= 0 || main.height <= 0) {
            return false;
        }
        // All three targets follow the main target size. For example, after a resize to 1920x1080,
        // each is ensured at 1920x1080 before drawing.
        fireHdr.ensureSize(main.width, main.height);
        fireDepth.ensureSize(main.width, main.height);
        composite.ensureSize(main.width, main.height);
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        // An explicit camera position takes priority, and the main camera is the fallback.
        Vec3 cameraPosition = renderCameraPosition != null
            ? renderCameraPosition : camera.position();
        // The same interpolation fraction feeds both the shader time and the instance data, which
        // keeps the two in step.
        float renderPercent = simulation.renderPercent();
        updateFrameUniform(viewMatrix, projectionMatrix, simulation.renderTime(renderPercent));
        updateInstances(simulation, cameraPosition, renderPercent);

        // The particle pass must run before tone mapping, because the tone-map pass samples the
        // fireHdr target that the particle pass writes.
        CommandEncoder encoder = device.createCommandEncoder();
        renderParticles(encoder, main);
        renderToneMappedFire(encoder);
        prepared = true;
        return true;
    }

    public void render(RenderPass pass) {
        if (!prepared) {
            return;
        }
        // The copy pipeline blends additively, so the composite is added onto whatever the
        // caller's pass already holds. It is compiled for that pass's active subpass.
        pass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.COPY, pass.activeSubpass()));
        pass.setUniform("physics_texture", composite.textureView(), linearClamp);
        pass.setVertexBuffer(0, fullscreenVertexBuffer.slice());
        // The three vertices of the oversized triangle cover the whole screen.
        pass.draw(3, 1, 0, 0);
        // Reset after drawing, so a later render without a new prepare draws nothing.
        clearPrepared();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void clearPrepared() {
        prepared = false;
    }

    public GpuTextureView colorTextureView() {
        return composite.textureView();
    }

    public GpuTextureView depthTextureView() {
        return fireDepth.textureView();
    }

    /**
     * Every type is rewritten each frame. Types with no particles get EMPTY_WRITER and a count of
     * 0 rather than being skipped, so each renderer is handed this frame's count even when it is
     * zero.
     */
    private void updateInstances(FireParticleSimulation simulation, Vec3 cameraPosition, float renderPercent) {
        for (FireParticleType type : FireParticleType.values()) {
            InstancedRenderer renderer = renderers.get(type);
            int count = simulation.particleCount(type);
            if (count <= 0) {
                renderer.writeInstanceData(EMPTY_WRITER, 0);
            } else {
                renderer.writeInstanceData(
                    new FireInstanceWriter(simulation, type, cameraPosition, renderPercent), count);
            }
        }
    }

    private void renderParticles(CommandEncoder encoder, RenderTarget main) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        GpuTextureView mainDepth = main.getDepthTextureView();
        RenderPassDescriptor.Builder descriptor = RenderPassDescriptor.builder(
            () -> "Physics Fire Particles And Depth", PhysicsRenderPassLayouts.FIRE_PARTICLES);
        // The attachment order, HDR color then weighted depth, matches color targets 0 and 1 in
        // FirePipelines.particlePipeline. Both attachments are cleared to zero each frame.
        descriptor.withAttachment(fireHdr.textureView(), new Vector4f(0.0F));
        descriptor.withAttachment(fireDepth.textureView(), new Vector4f(0.0F));
        try (RenderPass pass = encoder.createRenderPass(descriptor.build(new RenderPass.RenderArea(
            0, 0, main.width, main.height)))) {
            // Both flame types share the FLAME pipeline and differ only in their mask and motion
            // textures. Within the pass the draw order is flames, long flames, sparks, then slow
            // embers.
            drawFlame(pass, textures, mainDepth, FireParticleType.FLAMES,
                PhysicsMod.FIRE_COMPACT_MASK_TEXTURE, PhysicsMod.FIRE_COMPACT_MOTION_TEXTURE);
            drawFlame(pass, textures, mainDepth, FireParticleType.FLAMES_LONG,
                PhysicsMod.FIRE_TALL_MASK_TEXTURE, PhysicsMod.FIRE_TALL_MOTION_TEXTURE);
            drawSpark(pass, textures, mainDepth, FireParticleType.SPARKS);
            drawSpark(pass, textures, mainDepth, FireParticleType.SLOW_EMBERS);
        }
    }

    private void drawFlame(RenderPass pass, TextureManager textures, GpuTextureView depth,
                           FireParticleType type, Identifier mask, Identifier motion) {
        InstancedRenderer renderer = renderers.get(type);
        // A type with no instances skips all binding and drawing.
        if (renderer.getRenderCount() <= 0) {
            return;
        }
        pass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.FLAME, pass.activeSubpass()));
        // These uniform names must equal the ones declared in FirePipelines' bind group layouts.
        pass.setUniform(FirePipelines.FRAME_UNIFORM, frameUniform);
        pass.setUniform("physics_fireMask", view(textures, mask), linearClamp);
        pass.setUniform("physics_fireMotion", view(textures, motion), linearClamp);
        pass.setUniform("physics_fireNoise", view(textures, PhysicsMod.FIRE_FLOW_NOISE_TEXTURE), linearRepeat);
        pass.setUniform("physics_fireDistortion", view(textures, PhysicsMod.FIRE_DISTORTION_TEXTURE), linearRepeat);
        pass.setUniform("physics_fireDissolve", view(textures, PhysicsMod.FIRE_DISSOLVE_TEXTURE), linearRepeat);
        pass.setUniform("physics_fireGradient", view(textures, PhysicsMod.FIRE_COLOR_GRADIENT_TEXTURE), linearClamp);
        // The main target's depth is bound as a sampled texture, not as an attachment of this
        // pass.
        pass.setUniform("physics_sceneDepth", depth, nearestClamp);
        renderer.render(pass, FirePipelines.INSTANCE_BUFFER);
    }

    private void drawSpark(RenderPass pass, TextureManager textures, GpuTextureView depth, FireParticleType type) {
        InstancedRenderer renderer = renderers.get(type);
        if (renderer.getRenderCount() <= 0) {
            return;
        }
        pass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.SPARK, pass.activeSubpass()));
        pass.setUniform(FirePipelines.FRAME_UNIFORM, frameUniform);
        // Sparks and slow embers share one pipeline and the ember mask, and differ only in their
        // instance data.
        pass.setUniform("physics_fireMask", view(textures, PhysicsMod.FIRE_EMBER_MASK_TEXTURE), linearClamp);
        pass.setUniform("physics_sceneDepth", depth, nearestClamp);
        renderer.render(pass, FirePipelines.INSTANCE_BUFFER);
    }

    private void renderToneMappedFire(CommandEncoder encoder) {
        // The composite target is cleared to zero and then fully overwritten by the COMPOSITE
        // pipeline, which has no blend function.
        try (RenderPass pass = encoder.createRenderPass(() -> "Physics Fire Tone Map",
            PhysicsRenderPassLayouts.HDR_COLOR, composite.textureView(), Optional.of(new Vector4f(0.0F)))) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.COMPOSITE, pass.activeSubpass()));
            pass.setUniform("physics_fireHdr", fireHdr.textureView(), linearClamp);
            pass.setVertexBuffer(0, fullscreenVertexBuffer.slice());
            pass.draw(3, 1, 0, 0);
        }
    }

    private void updateFrameUniform(Matrix4f view, Matrix4f projection, float time) {
        // An off-heap scratch buffer, freed in the finally block even if building or uploading
        // throws.
        ByteBuffer buffer = MemoryUtil.memAlloc(FRAME_UBO_SIZE);
        try {
            // The layout is view, projection, a vec4 with time in w, the clamped settings, integer
            // flags, then a constant vec4. For example, a fireParticleScale of 10 is sent as 4 and
            // a fireOpacityPower of 0 as 0.05. Iris.isExtending is called only when
            // StarterClient.iris() is true.
            Std140Builder builder = Std140Builder.intoBuffer(buffer)
                .putMat4f(view).putMat4f(projection)
                .putVec4(0.0F, 0.0F, 0.0F, time)
                .putVec4(clamp(ConfigClient.fireParticleScale, 0.25F, 4.0F),
                    clamp(ConfigClient.fireOpacityPower, 0.05F, 4.0F),
                    clamp(ConfigClient.fireEmissionPower, 0.0F, 8.0F),
                    clamp(ConfigClient.fireParticleAmount, 0.0F, 4.0F))
                .putIVec4(device.getDeviceInfo().isZZeroToOne() ? 1 : 0,
                    projectionUsesReverseZ(projection) ? 1 : 0,
                    StarterClient.iris() && Iris.isExtending() ? 1 : 0,
                    ConfigClient.pixelatedFireAndSmoke ? 1 : 0)
                .putVec4(0.1F, 0.0F, 0.0F, 0.0F);
            ByteBuffer data = builder.get();
            // Only the written bytes are uploaded, through a fresh command encoder.
            device.createCommandEncoder().writeToBuffer(frameUniform.slice(0L, data.remaining()), data);
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    private static GpuTextureView view(TextureManager manager, Identifier texture) {
        return manager.getTexture(texture).textureView();
    }

    /**
     * Returns true at the first type with a positive count. An empty simulation lets prepare
     * return before it touches any render target.
     */
    private static boolean hasRenderableParticles(FireParticleSimulation simulation) {
        for (FireParticleType type : FireParticleType.values()) {
            if (simulation.particleCount(type) > 0) {
                return true;
            }
        }
        return false;
    }

    private GpuBuffer createFullscreenTriangle() {
        // 3 vertices x 3 floats x 4 bytes = 36 bytes, which matches DefaultVertexFormat.POSITION
        // used by the COMPOSITE and COPY pipelines.
        ByteBuffer data = MemoryUtil.memAlloc(36);
        try {
            // The corners (-1,-1), (3,-1) and (-1,3) form one triangle whose clipped part covers
            // clip space from -1 to 1 on both axes, so no second triangle is needed.
            data.putFloat(-1.0F).putFloat(-1.0F).putFloat(0.0F);
            data.putFloat(3.0F).putFloat(-1.0F).putFloat(0.0F);
            data.putFloat(-1.0F).putFloat(3.0F).putFloat(0.0F);
            // flip sets the limit to 36, so createBuffer reads exactly the bytes written.
            data.flip();
            return device.createBuffer(() -> "Physics Fire Fullscreen Triangle",
                40, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    @Override
    public void close() {
        // Cleared first so that a render after close does nothing.
        clearPrepared();
        fireHdr.destroy();
        fireDepth.destroy();
        composite.destroy();
        for (InstancedRenderer renderer : renderers.values()) {
            renderer.destroy();
        }
        renderers.clear();
        // The null checks here, and the nulling below, let a second close skip these resources.
        if (frameUniform != null) frameUniform.close();
        if (fullscreenVertexBuffer != null) fullscreenVertexBuffer.close();
        if (linearClamp != null) linearClamp.close();
        if (linearRepeat != null) linearRepeat.close();
        if (nearestClamp != null) nearestClamp.close();
        frameUniform = null;
        fullscreenVertexBuffer = null;
        linearClamp = null;
        linearRepeat = null;
        nearestClamp = null;
    }

    /**
     * Writes nothing and reports zero instances. It is shared by every type that has no particles.
     */
    private static final VertexWriter EMPTY_WRITER = new VertexWriter() {
        @Override
        public void write(ByteBuffer buffer) {
        }

        @Override
        public int count() {
            return 0;
        }
    };

    /**
     * Defers copying from the simulation until the renderer calls write. count stays 0 until then,
     * and afterwards holds whatever fillInstances returned, which can differ from the count passed
     * to writeInstanceData.
     */
    private static final class FireInstanceWriter implements VertexWriter {
        private final FireParticleSimulation simulation;
        private final FireParticleType type;
        private final Vec3 camera;
        private final float renderPercent;
        private int count;

        private FireInstanceWriter(FireParticleSimulation simulation, FireParticleType type,
                                   Vec3 camera, float renderPercent) {
            this.simulation = simulation;
            this.type = type;
            this.camera = camera;
            this.renderPercent = renderPercent;
        }

        @Override
        public void write(ByteBuffer buffer) {
            // The simulation writes straight to the buffer's native address at its current
            // position, so the ByteBuffer position is not advanced by this call.
            count = simulation.fillInstances(type, camera, renderPercent, MemoryUtil.memAddress(buffer));
        }

        @Override
        public int count() {
            return count;
        }
    }

    /**
     * A unit quad centred on the origin, made of two triangles. Each of the six vertices is xyz
     * position then uv, matching QUAD_FORMAT; 6 x 5 floats = 120 bytes.
     */
    private static final class FireQuadWriter implements VertexWriter {
        private static final float[] VERTICES = {
            -0.5F, -0.5F, 0.0F, 0.0F, 0.0F,
             0.5F, -0.5F, 0.0F, 1.0F, 0.0F,
             0.5F,  0.5F, 0.0F, 1.0F, 1.0F,
            -0.5F, -0.5F, 0.0F, 0.0F, 0.0F,
             0.5F,  0.5F, 0.0F, 1.0F, 1.0F,
            -0.5F,  0.5F, 0.0F, 0.0F, 1.0F
        };

        @Override
        public void write(ByteBuffer buffer) {
            for (float value : VERTICES) {
                buffer.putFloat(value);
            }
        }

        @Override
        public int count() {
            return 6;
        }
    }

    /**
     * Bounds the value to [min, max]. For example, clamp(5, 0.25, 4) = 4 and clamp(0.1, 0.25, 4) =
     * 0.25.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A positive m32 means reverse Z. When m32 is within 1e-6 of zero, a positive m22 decides
     * instead. Because && binds tighter than ||, the m22 test applies only in that near-zero case.
     */
    private static boolean projectionUsesReverseZ(Matrix4f projection) {
        return projection.m32() > 0.0F || Math.abs(projection.m32()) < 1.0e-6F && projection.m22() > 0.0F;
    }
}
