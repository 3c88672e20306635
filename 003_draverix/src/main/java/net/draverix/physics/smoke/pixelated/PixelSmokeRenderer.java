/*
 * Draws smoke sprites and an optional fire image into an offscreen RGBA16 float target, then
 * blends that target into a caller's render pass. The caller first runs prepare, which fills the
 * instance buffer, uploads the frame block and records the offscreen pass, and then calls render,
 * which composites the result once. The prepared flag links the two calls: render does nothing
 * unless the latest prepare reached its end, and it clears the flag afterwards. The full-screen
 * triangle and the samplers are created once and shared by the offscreen copy pass and the final
 * composite.
 */
package net.draverix.physics.smoke.pixelated;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.smoke.SmokeDomain;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.physics.smoke.volumetric.SmokeVolumePipelines;
import net.draverix.render.InstancedRenderer;
import net.draverix.render.SimpleColorRenderTarget;
import net.draverix.render.VertexWriter;
import net.draverix.render.shader.PhysicsShaders;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class PixelSmokeRenderer implements AutoCloseable {
    /**
     * The order here must match the Std140Builder calls in prepare: view, projection and inverse
     * projection matrices, then the light and dense colours, then four integer flags.
     */
    private static final int FRAME_SIZE = new Std140SizeCalculator()
            .putMat4f().putMat4f().putMat4f().putVec4().putVec4().putIVec4().get();

    private final GpuDevice device = RenderSystem.getDevice();
    private final SimpleColorRenderTarget target;
    private final InstancedRenderer sprites;
    private final GpuBuffer frame;
    private final GpuBuffer triangle;
    private final GpuSampler linear;
    private final GpuSampler repeat;
    private final GpuSampler nearest;
    /**
     * True only between a prepare that finished and the next render or clearPrepared call.
     */
    private boolean prepared;

    public PixelSmokeRenderer() {
        target = new SimpleColorRenderTarget("Physics Pixel Fire And Smoke", GpuFormat.RGBA16_FLOAT);
        sprites = new InstancedRenderer("Physics Pixel Smoke", FirePipelines.QUAD_FORMAT,
                PhysicsShaders.SMOKE_INSTANCE_FORMAT, new QuadWriter());
        frame = device.createBuffer(() -> "Physics Pixel Smoke Frame", 136, FRAME_SIZE);
        linear = sampler(FilterMode.LINEAR, AddressMode.CLAMP_TO_EDGE);
        repeat = sampler(FilterMode.LINEAR, AddressMode.REPEAT);
        nearest = sampler(FilterMode.NEAREST, AddressMode.CLAMP_TO_EDGE);

        // One oversized triangle that covers the whole screen
        ByteBuffer data = MemoryUtil.memAlloc(4 * 3 * 3);
        try {
            // Three xyz vertices make nine floats, filling the 36 bytes allocated: (-1,-1), (3,-1)
            // and (-1,3). Its long edge crosses (1,1), so the clip square from -1 to 1 lies wholly
            // inside it.
            data.asFloatBuffer()
                    .put(new float[] { -1f, -1f, 0f, 3f, -1f, 0f, -1f, 3f, 0f });
            triangle = device.createBuffer(() -> "Physics Pixel Smoke Triangle", 32, data);
        } finally {
            // The scratch buffer is freed even if buffer creation throws; the GPU buffer does not
            // use it after creation.
            MemoryUtil.memFree(data);
        }
    }

    public void prepare(SmokeDomain domain, Matrix4f view, Matrix4f projection, Vec3 camera,
            GpuTextureView fireColor, GpuTextureView fireDepth) {
        // The flag is cleared first, so any early return below leaves render as a no-op rather
        // than compositing a stale image.
        clearPrepared();
        // && binds tighter than ||, so this returns when the feature is off, or when there are no
        // particles and no fire image.
        if (!ConfigClient.arePixelatedSmokeEnabled() || domain.particleCount() == 0 && fireColor == null) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The main depth view is needed as the scene depth texture for the smoke pass.
        if (main == null || main.width <= 0 || main.height <= 0 || main.getDepthTextureView() == null) {
            return;
        }
        target.ensureSize(main.width, main.height);
        // Capacity is the particle count, but the draw count is whatever fillSpriteInstances
        // reports it wrote, which the anonymous writer keeps for count().
        sprites.writeInstanceData(new VertexWriter() {
            private int count;

            @Override
            public void write(ByteBuffer data) {
                count = domain.fillSpriteInstances(camera, view, data);
            }

            @Override
            public int count() {
                return count;
            }
        }, domain.particleCount());
        if (sprites.getRenderCount() == 0 && fireColor == null) {
            return;
        }

        ByteBuffer data = MemoryUtil.memAlloc(FRAME_SIZE);
        try {
            // The fourth slot of the first vec4 carries density. The flags are: depth range
            // zero-to-one, a projection test on m32 (falling back to m22 when m32 is near zero),
            // fire present only when both fire views are given, and a zero pad.
            ByteBuffer packed = Std140Builder.intoBuffer(data)
                    .putMat4f(view).putMat4f(projection).putMat4f(new Matrix4f(projection).invert())
                    .putVec4(ConfigClient.smokeColorRed, ConfigClient.smokeColorGreen,
                            ConfigClient.smokeColorBlue, ConfigClient.smokeDensity)
                    .putVec4(ConfigClient.smokeDenseColorRed, ConfigClient.smokeDenseColorGreen,
                            ConfigClient.smokeDenseColorBlue, 0f)
                    .putIVec4(device.getDeviceInfo().isZZeroToOne() ? 1 : 0,
                            (projection.m32() > 0f || (Math.abs(projection.m32()) < 0.000001f
                                    && projection.m22() > 0f)) ? 1 : 0, fireColor != null && fireDepth != null ? 1 : 0,
                            0)
                    .get();
            // Only the packed bytes are uploaded, into a slice at the start of the frame buffer.
            device.createCommandEncoder().writeToBuffer(frame.slice(0, packed.remaining()), packed);
        } finally {
            MemoryUtil.memFree(data);
        }

        GpuTextureView smokeMask = texture(PhysicsMod.FIRE_SMOKE_MASK_TEXTURE);
        GpuTextureView flowNoise = texture(PhysicsMod.FIRE_FLOW_NOISE_TEXTURE);
        GpuTextureView distortion = texture(PhysicsMod.FIRE_DISTORTION_TEXTURE);
        GpuTextureView lightmap = Minecraft.getInstance().gameRenderer.levelLightmap();
        GpuTextureView sceneDepth = main.getDepthTextureView();
        // Without fire images, the smoke mask fills both fire slots so the texture group stays
        // complete; the third flag tells the shader they hold no fire.
        GpuTextureView resolvedFireColor = fireColor != null ? fireColor : smokeMask;
        GpuTextureView resolvedFireDepth = fireDepth != null ? fireDepth : smokeMask;

        // The target is cleared to transparent black, so an empty region adds nothing when
        // composited.
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(
                () -> "Physics Pixel Fire And Smoke", target.textureView(), Optional.of(new Vector4f(0f)))) {
            // Fire is copied first so the smoke sprites blend over it in the same pass.
            if (fireColor != null) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(PixelSmokePipelines.FIRE_TO_TARGET));
                pass.setUniform("physics_texture", fireColor, nearest);
                pass.setVertexBuffer(0, triangle.slice());
                pass.draw(3, 1, 0, 0);
            }
            // Reached with zero sprites only when a fire image exists, so the pass still carries
            // the copied fire.
            if (sprites.getRenderCount() > 0) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(PixelSmokePipelines.SMOKE));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform(PixelSmokePipelines.FRAME, frame);
                pass.setUniform("physics_smokeMask", smokeMask, linear);
                pass.setUniform("physics_fireNoise", flowNoise, repeat);
                pass.setUniform("physics_fireDistortion", distortion, repeat);
                pass.setUniform("physics_lightmap", lightmap, linear);
                pass.setUniform("physics_sceneDepth", sceneDepth, nearest);
                pass.setUniform("physics_fireColor", resolvedFireColor, nearest);
                pass.setUniform("physics_fireDepth", resolvedFireDepth, nearest);
                sprites.render(pass, PixelSmokePipelines.INSTANCES);
            }
        }
        // Set only after the pass closes, so a failure while recording leaves render disabled.
        prepared = true;
    }

    /**
     * Composites the prepared target once with the volumetric copy-blend pipeline and then clears
     * the flag, so the next frame needs a fresh prepare.
     */
    public void render(RenderPass pass) {
        if (!prepared) {
            return;
        }
        pass.setPipeline(RenderSystem.getCompiledPipeline(SmokeVolumePipelines.COPY_BLEND));
        pass.setUniform("physics_texture", target.textureView(), nearest);
        pass.setVertexBuffer(0, triangle.slice());
        pass.draw(3, 1, 0, 0);
        clearPrepared();
    }

    public void clearPrepared() {
        prepared = false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    private GpuSampler sampler(FilterMode filter, AddressMode address) {
        // Both axes use the same address mode and both minification and magnification use the same
        // filter.
        return device.createSampler(address, address, filter, filter, 1, OptionalDouble.empty());
    }

    private static GpuTextureView texture(Identifier id) {
        return Minecraft.getInstance().getTextureManager().getTexture(id).getTextureView();
    }

    @Override
    public void close() {
        // The flag is cleared before the GPU resources are released, so a later render call draws
        // nothing.
        clearPrepared();
        sprites.destroy();
        target.destroy();
        frame.close();
        triangle.close();
        linear.close();
        repeat.close();
        nearest.close();
    }

    /**
     * Writes the per-instance base mesh: six vertices forming a quad of side 1, each with xyz
     * position and uv.
     */
    private static final class QuadWriter implements VertexWriter {
        @Override
        public int count() {
            return 6;
        }

        // Two triangles of a unit quad centred on the origin: position, then uv
        @Override
        public void write(ByteBuffer data) {
            // Bit 0 of corner gives u and bit 1 gives v. For example, corner 3 yields u=1 and v=1,
            // so its position is (0.5, 0.5, 0) and its uv is (1, 1); the order 0,1,3 then 0,3,2
            // splits the quad along that diagonal.
            for (int corner : new int[] { 0, 1, 3, 0, 3, 2 }) {
                float u = corner & 1;
                float v = corner >> 1;
                data.putFloat(u - 0.5f).putFloat(v - 0.5f).putFloat(0f).putFloat(u).putFloat(v);
            }
        }
    }
}
