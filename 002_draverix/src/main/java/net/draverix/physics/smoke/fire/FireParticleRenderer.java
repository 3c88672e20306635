/*
 * Draws the fire simulation's particles into offscreen HDR and depth-like float targets, tone maps
 * the HDR result into a composite target, and can add that composite onto the main framebuffer.
 * render checks there is something to draw and resizes all three targets to the main target. It
 * then uploads the per-frame uniform, refills every particle type's instance data, and records
 * three passes in order: particles, tone map, blit. When the blit is deferred, the caller reads
 * colorTextureView and depthTextureView, or calls compositeToMainTarget later. The GPU objects
 * created in the constructor stay owned here until close.
 */
package net.draverix.physics.smoke.fire;

import java.util.EnumMap;

import net.draverix.compat.Iris;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.render.gl.AddressMode;
import net.draverix.render.gl.ColorTarget;
import net.draverix.render.gl.CommandEncoder;
import net.draverix.render.gl.FilterMode;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuDevice;
import net.draverix.render.gl.GpuFormat;
import net.draverix.render.gl.GpuSampler;
import net.draverix.render.gl.GpuTextureView;
import net.draverix.render.gl.InstancedRenderer;
import net.draverix.render.gl.MainTarget;
import net.draverix.render.gl.RenderPass;
import net.draverix.render.gl.RenderPassDescriptor;
import net.draverix.render.gl.Std140Builder;
import net.draverix.render.gl.Std140SizeCalculator;
import net.draverix.render.gl.VertexWriter;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class FireParticleRenderer implements AutoCloseable {
    /**
     * The put calls must mirror, in the same order, the writes in updateFrameUniform: two
     * matrices, two vec4s, an ivec4, then a vec4. Any field added there must be added here too, or
     * the scratch buffer and the uniform buffer will be too small.
     */
    private static final int FRAME_UBO_SIZE = new Std140SizeCalculator()
            .putMat4f().putMat4f().putVec4().putVec4().putIVec4().putVec4().get();

    private final GpuDevice device;
    /**
     * Holds one renderer per particle type. The constructor fills every key, so lookups never
     * return null until close clears the map.
     */
    private final EnumMap<FireParticleType, InstancedRenderer> renderers = new EnumMap<>(FireParticleType.class);
    /**
     * Particles are drawn into this target before any tone mapping, so values above 1.0 are kept.
     */
    private final ColorTarget fireHdr = new ColorTarget("Physics Fire HDR", GpuFormat.RGBA16_FLOAT);
    /**
     * This is a two-channel float colour attachment written in the same pass as fireHdr. It is
     * exposed through depthTextureView.
     */
    private final ColorTarget fireDepth = new ColorTarget("Physics Fire Weighted Depth", GpuFormat.RG16_FLOAT);
    /**
     * Holds the tone-mapped result that is either blitted onto the main target or handed out
     * through colorTextureView.
     */
    private final ColorTarget composite = new ColorTarget("Physics Fire Composite", GpuFormat.RGBA16_FLOAT);
    private GpuBuffer frameUniform;
    private GpuBuffer fullscreenVertexBuffer;
    private GpuSampler linearClamp;
    private GpuSampler linearRepeat;
    private GpuSampler nearestClamp;

    /**
     * Every particle type gets its own instance storage but shares the same quad layout and the
     * same vertex writer type.
     */
    public FireParticleRenderer() {
        device = GpuDevice.INSTANCE;
        for (FireParticleType type : FireParticleType.values()) {
            renderers.put(type, new InstancedRenderer(
                    "Physics Fire " + type.name(),
                    FirePipelines.QUAD_FORMAT,
                    FirePipelines.INSTANCE_FORMAT,
                    new FireQuadWriter()));
        }
        // Created with copy-destination usage so that updateFrameUniform can overwrite it each
        // frame.
        frameUniform = device.createBuffer(() -> "Physics Fire Frame UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, FRAME_UBO_SIZE);
        fullscreenVertexBuffer = createFullscreenTriangle();
        // linearClamp serves masks, motion, the gradient and the HDR read-back. linearRepeat
        // serves the tiling noise, distortion and dissolve textures. nearestClamp reads scene
        // depth, so depth values are not blended across texels.
        linearClamp = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR, FilterMode.LINEAR, 1, java.util.OptionalDouble.empty());
        linearRepeat = device.createSampler(AddressMode.REPEAT, AddressMode.REPEAT,
                FilterMode.LINEAR, FilterMode.LINEAR, 1, java.util.OptionalDouble.empty());
        nearestClamp = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST, FilterMode.NEAREST, 1, java.util.OptionalDouble.empty());
    }

    /**
     * Returns true only when all passes were recorded. With deferCompositeToSmoke set, the main
     * target is left untouched, so the caller must composite the result itself or call
     * compositeToMainTarget.
     */
    public boolean render(FireParticleSimulation simulation, Matrix4f viewMatrix, Matrix4f projectionMatrix,
            Vec3 renderCameraPosition, boolean deferCompositeToSmoke
    ) {
        // Returns before any GPU work when the simulation is null, every fire effect is disabled,
        // or every particle type is empty.
        if (simulation == null || !ConfigClient.areAnyFireVfxEnabled() || !hasRenderableParticles(simulation)) {
            return false;
        }
        MainTarget mainTarget = MainTarget.get();
        if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) {
            return false;
        }
        // The targets follow the main target's size each frame, so a window resize takes effect on
        // the next render.
        fireHdr.ensureSize(mainTarget.width, mainTarget.height);
        fireDepth.ensureSize(mainTarget.width, mainTarget.height);
        composite.ensureSize(mainTarget.width, mainTarget.height);

        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // A null override falls back to the main camera's position.
        final Vec3 cameraPosition = renderCameraPosition == null ? camera.getPosition() : renderCameraPosition;
        // The same partial-tick value drives both the shader time and the instance positions, so
        // the animation and the movement stay in step.
        float renderPercent = simulation.renderPercent();
        updateFrameUniform(viewMatrix, projectionMatrix, simulation.renderTime(renderPercent));
        // This must run before renderParticles, because the draw methods skip any type whose
        // render count is zero.
        updateInstances(simulation, cameraPosition, renderPercent);

        // One encoder records all passes in the order they depend on each other: the particles
        // fill fireHdr, the tone map reads fireHdr into composite, and the blit reads composite.
        CommandEncoder commandEncoder = device.createCommandEncoder();
        renderParticles(commandEncoder, mainTarget);
        renderToneMappedFire(commandEncoder);
        if (!deferCompositeToSmoke) {
            copyToMainTarget(commandEncoder, mainTarget);
        }
        return true;
    }

    public GpuTextureView colorTextureView() {
        return composite.textureView();
    }

    public GpuTextureView depthTextureView() {
        return fireDepth.textureView();
    }

    /**
     * Reuses whatever composite holds from the last render. Nothing here checks that render has
     * run.
     */
    public void compositeToMainTarget() {
        MainTarget mainTarget = MainTarget.get();
        if (mainTarget != null && mainTarget.width > 0 && mainTarget.height > 0) {
            copyToMainTarget(device.createCommandEncoder(), mainTarget);
        }
    }

    /**
     * Every type is rewritten each frame, and empty types get a zero count. Without this, a type
     * that emptied out would keep drawing last frame's instances.
     */
    private void updateInstances(FireParticleSimulation simulation, Vec3 cameraPosition, float renderPercent) {
        for (FireParticleType type : FireParticleType.values()) {
            InstancedRenderer renderer = renderers.get(type);
            int count = simulation.particleCount(type);
            if (count <= 0) {
                renderer.writeInstanceData(EMPTY_WRITER, 0);
            } else {
                renderer.writeInstanceData(new FireInstanceWriter(simulation, type, cameraPosition, renderPercent), count);
            }
        }
    }

    /**
     * Both attachments are cleared to zero and written together in one pass. The draw order is
     * compact flames, tall flames, sparks, then slow embers.
     */
    private void renderParticles(CommandEncoder commandEncoder, MainTarget mainTarget) {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        GpuTextureView mainDepth = mainTarget.getDepthTextureView();
        RenderPassDescriptor passDescriptor = RenderPassDescriptor.create(() -> "Physics Fire Particles And Depth")
                .withColorAttachment(fireHdr.textureView(), java.util.Optional.of(new Vector4f(0.0F)))
                .withColorAttachment(fireDepth.textureView(), java.util.Optional.of(new Vector4f(0.0F)))
                .withRenderArea(new RenderPass.RenderArea(0, 0, mainTarget.width, mainTarget.height));
        try (RenderPass pass = commandEncoder.createRenderPass(passDescriptor)) {
            drawFlame(pass, textureManager, mainDepth, FireParticleType.FLAMES,
                    PhysicsMod.FIRE_COMPACT_MASK_TEXTURE, PhysicsMod.FIRE_COMPACT_MOTION_TEXTURE);
            drawFlame(pass, textureManager, mainDepth, FireParticleType.FLAMES_LONG,
                    PhysicsMod.FIRE_TALL_MASK_TEXTURE, PhysicsMod.FIRE_TALL_MOTION_TEXTURE);
            drawSpark(pass, textureManager, mainDepth, FireParticleType.SPARKS);
            drawSpark(pass, textureManager, mainDepth, FireParticleType.SLOW_EMBERS);
        }
    }

    private void drawFlame(RenderPass pass, TextureManager textureManager,
            GpuTextureView mainDepth, FireParticleType type, ResourceLocation mask, ResourceLocation motion
    ) {
        InstancedRenderer renderer = renderers.get(type);
        // Empty types return before binding anything, so an empty type costs no state changes.
        if (renderer.getRenderCount() <= 0) {
            return;
        }
        pass.setPipeline(FirePipelines.FLAME);
        pass.setUniform(FirePipelines.FRAME_UNIFORM, frameUniform);
        pass.bindTexture("physics_fireMask", view(textureManager, mask), linearClamp);
        pass.bindTexture("physics_fireMotion", view(textureManager, motion), linearClamp);
        // The noise, distortion and dissolve textures use the repeat sampler, so coordinates
        // outside 0..1 wrap around instead of clamping to the edge.
        pass.bindTexture("physics_fireNoise", view(textureManager, PhysicsMod.FIRE_FLOW_NOISE_TEXTURE), linearRepeat);
        pass.bindTexture("physics_fireDistortion", view(textureManager, PhysicsMod.FIRE_DISTORTION_TEXTURE), linearRepeat);
        pass.bindTexture("physics_fireDissolve", view(textureManager, PhysicsMod.FIRE_DISSOLVE_TEXTURE), linearRepeat);
        pass.bindTexture("physics_fireGradient", view(textureManager, PhysicsMod.FIRE_COLOR_GRADIENT_TEXTURE), linearClamp);
        // The main target's depth is bound for the shader to sample alongside the particle
        // textures.
        pass.bindTexture("physics_sceneDepth", mainDepth, nearestClamp);
        renderer.render(pass, FirePipelines.INSTANCE_BUFFER);
    }

    private void drawSpark(RenderPass pass, TextureManager textureManager, GpuTextureView mainDepth, FireParticleType type) {
        InstancedRenderer renderer = renderers.get(type);
        if (renderer.getRenderCount() <= 0) {
            return;
        }
        pass.setPipeline(FirePipelines.SPARK);
        pass.setUniform(FirePipelines.FRAME_UNIFORM, frameUniform);
        pass.bindTexture("physics_fireMask", view(textureManager, PhysicsMod.FIRE_EMBER_MASK_TEXTURE), linearClamp);
        pass.bindTexture("physics_sceneDepth", mainDepth, nearestClamp);
        renderer.render(pass, FirePipelines.INSTANCE_BUFFER);
    }

    /**
     * Clears composite and runs one fullscreen-triangle draw with the REPLACE blend, so composite
     * ends up holding only this frame's tone-mapped fire.
     */
    private void renderToneMappedFire(CommandEncoder commandEncoder) {
        try (RenderPass pass = commandEncoder.createRenderPass(() -> "Physics Fire Tone Map",
                composite.textureView(), java.util.Optional.of(new Vector4f(0.0F)))) {
            pass.setPipeline(FirePipelines.COMPOSITE);
            pass.bindTexture("physics_fireHdr", fireHdr.textureView(), linearClamp);
            pass.setVertexBuffer(0, fullscreenVertexBuffer.slice());
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * The empty clear value keeps the scene already in the main target, and the COPY program's
     * ADDITIVE blend adds the fire on top of it.
     */
    private void copyToMainTarget(CommandEncoder commandEncoder, MainTarget mainTarget) {
        try (RenderPass pass = commandEncoder.createRenderPass(() -> "Physics Fire Composite Blit",
                mainTarget.getColorTextureView(), java.util.Optional.empty())) {
            pass.setPipeline(FirePipelines.COPY);
            pass.bindTexture("physics_texture", composite.textureView(), linearClamp);
            pass.setVertexBuffer(0, fullscreenVertexBuffer.slice());
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Packs the frame data into an off-heap scratch buffer, then uploads exactly the bytes
     * written. The finally block frees the scratch memory even if the upload throws.
     */
    private void updateFrameUniform(Matrix4f viewMatrix, Matrix4f projectionMatrix, float renderTime) {
        java.nio.ByteBuffer scratch = MemoryUtil.memAlloc(FRAME_UBO_SIZE);
        try {
            Std140Builder builder = Std140Builder.intoBuffer(scratch)
                    .putMat4f(viewMatrix)
                    .putMat4f(projectionMatrix)
                    .putVec4(0.0F, 0.0F, 0.0F, renderTime)
                    .putVec4(
                            clamp(ConfigClient.fireParticleScale, 0.25F, 4.0F),
                            clamp(ConfigClient.fireOpacityPower, 0.05F, 4.0F),
                            clamp(ConfigClient.fireEmissionPower, 0.0F, 8.0F),
                            clamp(ConfigClient.fireParticleAmount, 0.0F, 4.0F))
                    .putIVec4(
                            0,
                            projectionUsesReverseZ(projectionMatrix) ? 1 : 0,
                            StarterClient.iris && Iris.isExtending() ? 1 : 0,
                            0)
                    .putVec4(0.1F, 0.0F, 0.0F, 0.0F);
            java.nio.ByteBuffer buffer = builder.get();
            // The upload uses its own encoder, separate from the one render uses for its passes.
            device.createCommandEncoder().writeToBuffer(frameUniform.slice(0L, buffer.remaining()), buffer);
        } finally {
            MemoryUtil.memFree(scratch);
        }
    }

    private static GpuTextureView view(TextureManager textureManager, ResourceLocation texture) {
        // Wraps the GL id of the texture manager's texture each time it is called.
        return GpuTextureView.external(textureManager.getTexture(texture).getId(), 1, 1);
    }

    /**
     * Returns true at the first type with a positive count, and false if every type is empty.
     */
    private static boolean hasRenderableParticles(FireParticleSimulation simulation) {
        for (FireParticleType type : FireParticleType.values()) {
            if (simulation.particleCount(type) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a single triangle at (-1,-1), (3,-1) and (-1,3) in clip space. It covers the whole
     * -1..1 square, and the excess is clipped. It uses 36 bytes: 3 vertices times 3 floats times 4
     * bytes, which matches the 3 * Float.BYTES stride of the fullscreen programs.
     */
    private GpuBuffer createFullscreenTriangle() {
        java.nio.ByteBuffer vertices = MemoryUtil.memAlloc(36);
        try {
            vertices.putFloat(-1.0F).putFloat(-1.0F).putFloat(0.0F);
            vertices.putFloat(3.0F).putFloat(-1.0F).putFloat(0.0F);
            vertices.putFloat(-1.0F).putFloat(3.0F).putFloat(0.0F);
            // Flip sets the limit to the 36 bytes written, so the buffer is created from exactly
            // that range.
            vertices.flip();
            return device.createBuffer(() -> "Physics Fire Fullscreen Triangle", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, vertices);
        } finally {
            MemoryUtil.memFree(vertices);
        }
    }

    @Override
    public void close() {
        fireHdr.destroy();
        fireDepth.destroy();
        composite.destroy();
        for (InstancedRenderer renderer : renderers.values()) {
            renderer.destroy();
        }
        // Clearing the map, and nulling the fields below, means a second call finds no renderers,
        // buffers or samplers left to release.
        renderers.clear();
        if (frameUniform != null) {
            frameUniform.close();
        }
        if (fullscreenVertexBuffer != null) {
            fullscreenVertexBuffer.close();
        }
        if (linearClamp != null) {
            linearClamp.close();
        }
        if (linearRepeat != null) {
            linearRepeat.close();
        }
        if (nearestClamp != null) {
            nearestClamp.close();
        }
        frameUniform = null;
        fullscreenVertexBuffer = null;
        linearClamp = null;
        linearRepeat = null;
        nearestClamp = null;
    }

    /**
     * Writes nothing and reports zero, which empties a type's instances for the frame.
     */
    private static final VertexWriter EMPTY_WRITER = new VertexWriter() {
        @Override
        public void write(java.nio.ByteBuffer buffer) {
        }

        @Override
        public int count() {
            return 0;
        }
    };

    /**
     * Streams one type's instances straight from the simulation into the instance buffer. count
     * stays 0 until write runs, and then takes the value fillInstances returns.
     */
    private static final class FireInstanceWriter implements VertexWriter {
        private final FireParticleSimulation simulation;
        private final FireParticleType type;
        private final Vec3 camera;
        private final float renderPercent;
        private int count;

        private FireInstanceWriter(FireParticleSimulation simulation, FireParticleType type, Vec3 camera, float renderPercent) {
            this.simulation = simulation;
            this.type = type;
            this.camera = camera;
            this.renderPercent = renderPercent;
        }

        @Override
        public void write(java.nio.ByteBuffer buffer) {
            // memAddress gives the native address at the buffer's current position, and the
            // simulation writes through that address.
            count = simulation.fillInstances(type, camera, renderPercent, MemoryUtil.memAddress(buffer));
        }

        @Override
        public int count() {
            return count;
        }
    }

    /**
     * Writes a unit quad centred on the origin as two triangles. Each of the six vertices is x, y,
     * z, u, v, which is 5 floats or 20 bytes and matches QUAD_FORMAT. The corners span ±0.5 and
     * the UVs span 0..1.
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
        public void write(java.nio.ByteBuffer buffer) {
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
     * A NaN input passes through unchanged, because Math.min and Math.max both return NaN.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A projection with m32 = -0.1 gives false and any positive m32 gives true. When m32 is within
     * 1e-6 of zero, the sign of m22 decides.
     */
    private static boolean projectionUsesReverseZ(Matrix4f projection) {
        return projection.m32() > 0.0F || Math.abs(projection.m32()) < 1.0e-6F && projection.m22() > 0.0F;
    }
}
