/*
 * Draws the fire particle simulation in two stages per frame. prepare takes a
 * FireParticleSimulation and uploads the frame uniform and each type's instance data. It then
 * records two offscreen passes. The first draws all four particle types into an HDR colour target
 * and a two-channel weighted depth target. The second converts that HDR image into the composite
 * target. render then draws composite onto the caller's pass as a fullscreen triangle and resets
 * the prepared flag, so a successful prepare allows at most one render. The three targets are
 * resized to the main render target on every prepare, and close releases the GPU objects this
 * instance created.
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
     * Std140 size of the frame block is two mat4 values (64 bytes each) plus four 16-byte vectors,
     * 192 bytes in all. The put order must match updateFrameUniform and the shader block.
     */
    private static final int FRAME_UBO_SIZE =
            new Std140SizeCalculator()
            .putMat4f().putMat4f().putVec4().putVec4().putIVec4().putVec4().get();

    /**
     * Writes nothing and reports zero. A particle type with no live particles is given this
     * writer, so it gets an empty instance upload.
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

    private final GpuDevice device;
    /**
     * Holds one instanced renderer per FireParticleType, all sharing the quad from FireQuadWriter.
     * The renderers are created in the constructor and cleared in close.
     */
    private final EnumMap<FireParticleType, InstancedRenderer> renderers =
            new EnumMap<>(FireParticleType.class);
    /**
     * Particle colour is accumulated here in half-float RGBA, and the tone-map pass samples it.
     */
    private final SimpleColorRenderTarget fireHdr = new SimpleColorRenderTarget(
            "Physics Fire HDR", GpuFormat.RGBA16_FLOAT);
    /**
     * Second colour attachment of the particle pass, with two half-float channels;
     * depthTextureView exposes it.
     */
    private final SimpleColorRenderTarget fireDepth = new SimpleColorRenderTarget(
            "Physics Fire Weighted Depth", GpuFormat.RG16_FLOAT);
    /**
     * Output of the tone-map pass; render draws it and colorTextureView exposes it.
     */
    private final SimpleColorRenderTarget composite = new SimpleColorRenderTarget(
            "Physics Fire Composite", GpuFormat.RGBA16_FLOAT);

    private GpuBuffer frameUniform;
    private GpuBuffer fullscreenVertexBuffer;
    private GpuSampler linearClamp;
    private GpuSampler linearRepeat;
    private GpuSampler nearestClamp;
    /**
     * Set only at the end of a successful prepare. render, close and any new prepare clear it, and
     * render does nothing while it is false.
     */
    private boolean prepared;

    /**
     * Referencing FirePipelines here loads that class, which registers its pipelines before any
     * draw uses them.
     */
    public FireParticleRenderer() {
        this.device = RenderSystem.getDevice();
        for (FireParticleType type : FireParticleType.values()) {
            renderers.put(type, new InstancedRenderer(
                    "Physics Fire " + type.name(),
                    FirePipelines.QUAD_FORMAT,
                    FirePipelines.INSTANCE_FORMAT,
                    new FireQuadWriter()));
        }

        // Sized exactly to FRAME_UBO_SIZE; updateFrameUniform overwrites it on each prepare
        // instead of reallocating.
        frameUniform = device.createBuffer(
                () -> "Physics Fire Frame UBO",
                136,
                FRAME_UBO_SIZE);
        fullscreenVertexBuffer = createFullscreenTriangle();
        // Three samplers are shared by every pass. Linear clamped is used for masks, motion,
        // gradient and the HDR image. Linear repeating is used for the tiling noise, distortion
        // and dissolve textures. Nearest clamped reads scene depth unfiltered.
        linearClamp = device.createSampler(AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR,
                1, OptionalDouble.empty());
        linearRepeat = device.createSampler(AddressMode.REPEAT,
                AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR,
                1, OptionalDouble.empty());
        nearestClamp = device.createSampler(AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST,
                1, OptionalDouble.empty());
    }

    public boolean prepare(FireParticleSimulation simulation,
            Matrix4f viewMatrix, Matrix4f projectionMatrix,
            Vec3 renderCameraPosition) {
        // Reset first, so every early return below leaves render a no-op instead of drawing the
        // previous frame's composite.
        clearPrepared();
        // Returns false when there is no simulation, when fire effects are all off in config, or
        // when every particle type has a count of zero.
        if (simulation == null || !ConfigClient.areAnyFireVfxEnabled()
                || !hasRenderableParticles(simulation)) {
            return false;
        }

        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // A missing or zero-sized main target would give zero-sized offscreen targets, so nothing
        // is drawn.
        if (main == null || main.width <= 0 || main.height <= 0) {
            return false;
        }

        // All three targets follow the main target's size, so a window resize takes effect on the
        // next prepare.
        fireHdr.ensureSize(main.width, main.height);
        fireDepth.ensureSize(main.width, main.height);
        composite.ensureSize(main.width, main.height);

        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        // A position supplied by the caller wins; null falls back to the main camera's position.
        Vec3 cameraPos = renderCameraPosition == null ? camera.position()
                : renderCameraPosition;
        // The same interpolation factor goes to the shader time and to every instance fill, which
        // keeps particle positions and animation time in step.
        float alpha = simulation.renderPercent();
        updateFrameUniform(viewMatrix, projectionMatrix, simulation.renderTime(alpha));
        updateInstances(simulation, cameraPos, alpha);

        // The uniform and instances must be written before these passes record their draws. The
        // particle pass must also come before the tone map, because the tone map reads fireHdr.
        CommandEncoder encoder = device.createCommandEncoder();
        renderParticles(encoder, main);
        renderToneMappedFire(encoder);
        prepared = true;
        return true;
    }

    /**
     * Expects a pass whose target is the image the fire should be added onto, because the COPY
     * pipeline blends additively.
     */
    public void render(RenderPass renderPass) {
        if (!prepared) {
            return;
        }

        renderPass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.COPY));
        renderPass.setUniform("physics_texture", composite.textureView(), linearClamp);
        renderPass.setVertexBuffer(0, fullscreenVertexBuffer.slice());
        renderPass.draw(3, 1, 0, 0);
        // Cleared after drawing, so a second call without a new prepare draws nothing.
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

    private void updateInstances(FireParticleSimulation simulation,
            Vec3 cameraPos, float alpha) {
        // Every type is written each frame, and types with no particles go through EMPTY_WRITER
        // with a count of zero. The draw methods then skip any renderer whose render count is not
        // positive.
        for (FireParticleType type : FireParticleType.values()) {
            InstancedRenderer renderer = renderers.get(type);
            int count = simulation.particleCount(type);
            if (count <= 0) {
                renderer.writeInstanceData(EMPTY_WRITER, 0);
            } else {
                renderer.writeInstanceData(
                        new FireInstanceWriter(simulation, type, cameraPos, alpha),
                        count);
            }
        }
    }

    /**
     * Records one pass with two colour attachments, both cleared to zero, covering the main
     * target's full size. The descriptor has no depth attachment; scene depth is bound as a
     * sampled texture to each draw instead. Draw order is compact flames, tall flames, sparks,
     * then slow embers.
     */
    private void renderParticles(CommandEncoder encoder, RenderTarget main) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        GpuTextureView mainDepth = main.getDepthTextureView();
        RenderPassDescriptor descriptor = RenderPassDescriptor.builder(
                () -> "Physics Fire Particles And Depth")
                .withColorAttachment(fireHdr.textureView(),
                        Optional.of(new Vector4f(0.0f)))
                .withColorAttachment(fireDepth.textureView(),
                        Optional.of(new Vector4f(0.0f)))
                .withRenderArea(new RenderPass.RenderArea(0, 0, main.width, main.height))
                .build();

        try (RenderPass renderPass = encoder.createRenderPass(descriptor)) {
            // The two flame types share one pipeline and differ only in their mask and motion
            // textures.
            drawFlame(renderPass, textures, mainDepth, FireParticleType.FLAMES,
                    PhysicsMod.FIRE_COMPACT_MASK_TEXTURE,
                    PhysicsMod.FIRE_COMPACT_MOTION_TEXTURE);
            drawFlame(renderPass, textures, mainDepth, FireParticleType.FLAMES_LONG,
                    PhysicsMod.FIRE_TALL_MASK_TEXTURE,
                    PhysicsMod.FIRE_TALL_MOTION_TEXTURE);
            drawSpark(renderPass, textures, mainDepth, FireParticleType.SPARKS);
            drawSpark(renderPass, textures, mainDepth, FireParticleType.SLOW_EMBERS);
        }
    }

    /**
     * Binds the FLAME pipeline, the frame uniform, seven textures and the instance buffer, then
     * draws this type's instances. The uniform names must match FLAME_TEXTURES in FirePipelines.
     * When the type has no instances it returns before binding anything.
     */
    private void drawFlame(RenderPass renderPass, TextureManager textures,
            GpuTextureView mainDepth, FireParticleType type, Identifier mask,
            Identifier motion) {
        InstancedRenderer renderer = renderers.get(type);
        if (renderer.getRenderCount() <= 0) {
            return;
        }

        renderPass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.FLAME));
        renderPass.setUniform(FirePipelines.FRAME_UNIFORM, frameUniform);
        renderPass.setUniform("physics_fireMask", view(textures, mask), linearClamp);
        renderPass.setUniform("physics_fireMotion", view(textures, motion), linearClamp);
        renderPass.setUniform("physics_fireNoise",
                view(textures, PhysicsMod.FIRE_FLOW_NOISE_TEXTURE), linearRepeat);
        renderPass.setUniform("physics_fireDistortion",
                view(textures, PhysicsMod.FIRE_DISTORTION_TEXTURE), linearRepeat);
        renderPass.setUniform("physics_fireDissolve",
                view(textures, PhysicsMod.FIRE_DISSOLVE_TEXTURE), linearRepeat);
        renderPass.setUniform("physics_fireGradient",
                view(textures, PhysicsMod.FIRE_COLOR_GRADIENT_TEXTURE), linearClamp);
        renderPass.setUniform("physics_sceneDepth", mainDepth, nearestClamp);
        renderer.render(renderPass, FirePipelines.INSTANCE_BUFFER);
    }

    /**
     * Follows the pattern of drawFlame but uses the SPARK pipeline with only the ember mask and
     * scene depth. The two spark types therefore share textures and differ only in their instance
     * data.
     */
    private void drawSpark(RenderPass renderPass, TextureManager textures,
            GpuTextureView mainDepth, FireParticleType type) {
        InstancedRenderer renderer = renderers.get(type);
        if (renderer.getRenderCount() <= 0) {
            return;
        }

        renderPass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.SPARK));
        renderPass.setUniform(FirePipelines.FRAME_UNIFORM, frameUniform);
        renderPass.setUniform("physics_fireMask",
                view(textures, PhysicsMod.FIRE_EMBER_MASK_TEXTURE), linearClamp);
        renderPass.setUniform("physics_sceneDepth", mainDepth, nearestClamp);
        renderer.render(renderPass, FirePipelines.INSTANCE_BUFFER);
    }

    /**
     * Draws a fullscreen triangle that reads fireHdr and writes into composite, which is cleared
     * to zero first.
     */
    private void renderToneMappedFire(CommandEncoder encoder) {
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Physics Fire Tone Map", composite.textureView(),
                Optional.of(new Vector4f(0.0f)))) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FirePipelines.COMPOSITE));
            pass.setUniform("physics_fireHdr", fireHdr.textureView(), linearClamp);
            pass.setVertexBuffer(0, fullscreenVertexBuffer.slice());
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Builds the std140 block in off-heap memory, uploads it, and frees the memory in finally even
     * if the upload throws. Config values are clamped before upload; for example, a particle scale
     * of 10 becomes 4 and an emission power of -1 becomes 0.
     */
    private void updateFrameUniform(Matrix4f view, Matrix4f projection, float time) {
        ByteBuffer uniformMemory = MemoryUtil.memAlloc(FRAME_UBO_SIZE);
        try {
            // The integer vector holds three flags for the shader: whether the device depth range
            // is zero to one, whether the projection is reverse Z, and whether Iris is extending.
            // Its fourth integer is always 0.
            Std140Builder builder = Std140Builder.intoBuffer(uniformMemory)
                    .putMat4f(view)
                    .putMat4f(projection)
                    .putVec4(0.0f, 0.0f, 0.0f, time)
                    .putVec4(clamp(ConfigClient.fireParticleScale, 0.25f, 4.0f),
                            clamp(ConfigClient.fireOpacityPower, 0.05f, 4.0f),
                            clamp(ConfigClient.fireEmissionPower, 0.0f, 8.0f),
                            clamp(ConfigClient.fireParticleAmount, 0.0f, 4.0f))
                    .putIVec4(device.getDeviceInfo().isZZeroToOne() ? 1 : 0,
                            projectionUsesReverseZ(projection) ? 1 : 0,
                            StarterClient.iris() && Iris.isExtending() ? 1 : 0,
                            0)
                    .putVec4(0.1f, 0.0f, 0.0f, 0.0f);
            ByteBuffer payload = builder.get();
            // Writes only the bytes the builder produced, starting at offset 0 of frameUniform.
            device.createCommandEncoder().writeToBuffer(
                    frameUniform.slice(0L, payload.remaining()), payload);
        } finally {
            MemoryUtil.memFree(uniformMemory);
        }
    }

    private static GpuTextureView view(TextureManager textures, Identifier location) {
        return textures.getTexture(location).textureView();
    }

    /**
     * Returns true as soon as any type reports a positive count, and false when every count is
     * zero.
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
     * The vertices (-1,-1), (3,-1) and (-1,3) form one triangle whose part inside clip space
     * covers the whole [-1,1] square, so three vertices fill the target. Each vertex is three
     * floats, 36 bytes in total, which matches the POSITION binding of the fullscreen pipelines.
     */
    private GpuBuffer createFullscreenTriangle() {
        ByteBuffer memory = MemoryUtil.memAlloc(3 * 3 * Float.BYTES);
        try {
            memory.putFloat(-1.0f).putFloat(-1.0f).putFloat(0.0f);
            memory.putFloat(3.0f).putFloat(-1.0f).putFloat(0.0f);
            memory.putFloat(-1.0f).putFloat(3.0f).putFloat(0.0f);
            // flip sets the limit to the 36 written bytes and rewinds the position, so
            // createBuffer receives exactly the vertex data.
            memory.flip();
            return device.createBuffer(
                    () -> "Physics Fire Fullscreen Triangle",
                    40,
                    memory);
        } finally {
            MemoryUtil.memFree(memory);
        }
    }

    /**
     * Releases the render targets, instance renderers, uniform and vertex buffers and samplers,
     * then nulls the fields. The null checks skip any field that is already null.
     */
    @Override
    public void close() {
        clearPrepared();
        fireHdr.destroy();
        fireDepth.destroy();
        composite.destroy();
        for (InstancedRenderer renderer : renderers.values()) {
            renderer.destroy();
        }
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
     * Fills one type's instance data directly from the simulation at upload time. count is known
     * only after write has run, because it is the value that fillInstances returns.
     */
    private static final class FireInstanceWriter implements VertexWriter {
        private final FireParticleSimulation simulation;
        private final FireParticleType type;
        private final Vec3 camera;
        private final float alpha;
        private int count;

        private FireInstanceWriter(FireParticleSimulation simulation,
                FireParticleType type, Vec3 camera, float alpha) {
            this.simulation = simulation;
            this.type = type;
            this.camera = camera;
            this.alpha = alpha;
        }

        @Override
        public void write(ByteBuffer buffer) {
            // memAddress gives the native address at the buffer's current position. The simulation
            // writes through that address, so this call does not move the ByteBuffer's position.
            count = simulation.fillInstances(type, camera, alpha,
                    MemoryUtil.memAddress(buffer));
        }

        @Override
        public int count() {
            return count;
        }
    }

    /**
     * Supplies the shared quad as two triangles, six vertices of x, y, z, u, v matching
     * QUAD_FORMAT. The quad is a unit square centred on the origin, with UVs running from 0 to 1.
     */
    private static final class FireQuadWriter implements VertexWriter {
        private static final float[] VERTICES = {
                -0.5f, -0.5f, 0.0f, 0.0f, 0.0f,
                0.5f, -0.5f, 0.0f, 1.0f, 0.0f,
                0.5f, 0.5f, 0.0f, 1.0f, 1.0f,
                -0.5f, -0.5f, 0.0f, 0.0f, 0.0f,
                0.5f, 0.5f, 0.0f, 1.0f, 1.0f,
                -0.5f, 0.5f, 0.0f, 0.0f, 1.0f
        };

        @Override
        public void write(ByteBuffer buffer) {
            for (float value : VERTICES) {
                buffer.putFloat(value);
            }
        }

        @Override
        public int count() {
            // Equals VERTICES.length / 5, since each vertex takes five floats.
            return 6;
        }
    }

    /**
     * Bounds value to the range from min to max; for example, clamp(0.1, 0.25, 4) gives 0.25 and
     * clamp(6, 0.25, 4) gives 4.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Treats a positive m32 as reverse Z; when m32 is within 1e-6 of zero, the sign of m22
     * decides. For example, m32 = 0.05 gives true, and m32 = 0 with m22 = -0.01 gives false.
     */
    private static boolean projectionUsesReverseZ(Matrix4f projection) {
        return projection.m32() > 0.0f
                || Math.abs(projection.m32()) < 1.0e-6f && projection.m22() > 0.0f;
    }
}
