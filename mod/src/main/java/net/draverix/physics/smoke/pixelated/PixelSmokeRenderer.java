/*
 * Renders pixel smoke particles, optionally over a precomputed fire image, into a private
 * half-float target sized like the main render target, then composites that target into a caller's
 * pass. The work is split across two calls. prepare fills instance data, uploads the per-frame
 * uniform block, records the offscreen pass and sets the prepared flag. render then blends the
 * target in once and clears the flag. Any early exit in prepare leaves the flag false, so a
 * following render does nothing.
 */
package net.draverix.physics.smoke.pixelated;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.smoke.SmokeDomain;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.physics.smoke.volumetric.SmokeVolumePipelines;
import net.draverix.render.InstancedRenderer;
import net.draverix.render.SimpleColorRenderTarget;
import net.draverix.render.VertexWriter;
import net.draverix.render.shader.PhysicsRenderPassLayouts;
import net.draverix.render.shader.PhysicsShaders;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class PixelSmokeRenderer implements AutoCloseable {
    /**
     * The std140 block is three 64-byte matrices followed by three 16-byte vectors, 240 bytes in
     * total; the builder in prepare must write the same fields in the same order.
     */
    private static final int FRAME_SIZE = new Std140SizeCalculator()
        .putMat4f().putMat4f().putMat4f().putVec4().putVec4().putIVec4().get();
    private final GpuDevice device = RenderSystem.getDevice();
    private final SimpleColorRenderTarget target = new SimpleColorRenderTarget(
        "Physics Pixel Fire And Smoke", GpuFormat.RGBA16_FLOAT);
    private final InstancedRenderer sprites = new InstancedRenderer("Physics Pixel Smoke",
        FirePipelines.QUAD_FORMAT, PhysicsShaders.SMOKE_INSTANCE_FORMAT, new QuadWriter());
    private final GpuBuffer frame = device.createBuffer(
        () -> "Physics Pixel Smoke Frame", 136, FRAME_SIZE);
    private final GpuBuffer triangle;
    private final GpuSampler linear = sampler(FilterMode.LINEAR, AddressMode.CLAMP_TO_EDGE);
    private final GpuSampler repeat = sampler(FilterMode.LINEAR, AddressMode.REPEAT);
    private final GpuSampler nearest = sampler(FilterMode.NEAREST, AddressMode.CLAMP_TO_EDGE);
    private boolean prepared;

    public PixelSmokeRenderer() {
        ByteBuffer data = MemoryUtil.memAlloc(36);
        try {
            // The vertices (-1,-1), (3,-1) and (-1,3) form one triangle that covers the whole
            // [-1,1] clip square, so a 3-vertex draw fills the screen; 9 floats of 4 bytes each
            // give the 36 bytes allocated.
            data.asFloatBuffer().put(new float[] { -1F, -1F, 0F, 3F, -1F, 0F, -1F, 3F, 0F });
            triangle = device.createBuffer(() -> "Physics Pixel Smoke Triangle", 32, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    public void prepare(SmokeDomain domain, Matrix4f view, Matrix4f projection, Vec3 camera,
            GpuTextureView fireColor, GpuTextureView fireDepth) {
        // Resetting first means every early return below leaves render as a no-op instead of
        // compositing a stale target from an earlier frame.
        clearPrepared();
        if (!ConfigClient.arePixelatedSmokeEnabled()
                || domain.particleCount() == 0 && fireColor == null) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0 || main.getDepthTextureView() == null) {
            return;
        }
        // The offscreen target follows the main target's size, so its pixels line up with the
        // scene depth texture sampled below.
        target.ensureSize(main.width, main.height);
        // The anonymous writer keeps the number returned by fillSpriteInstances and reports it
        // through count(), so the check that follows reflects what the domain actually filled.
        sprites.writeInstanceData(new VertexWriter() {
            private int count;
            @Override public void write(ByteBuffer data) {
                count = domain.fillSpriteInstances(camera, view, data);
            }
            @Override public int count() { return count; }
        }, domain.particleCount());
        // This is checked again after filling because a non-empty domain can still produce no
        // sprites; with neither sprites nor fire, there is nothing to draw.
        if (sprites.getRenderCount() == 0 && fireColor == null) {
            return;
        }

        // Because && binds tighter than ||, the reversed-Z flag is (m32 > 0) or (m32 near zero and
        // m22 > 0). For example, m32 = 0.5 gives 1, m32 = 0 with m22 = 0.3 gives 1, and m32 = -1
        // gives 0. The fire flag needs both views, so a fire color without a depth view still
        // yields 0.
        ByteBuffer data = MemoryUtil.memAlloc(FRAME_SIZE);
        try {
            // Flags: zero-to-one depth range, reversed-Z projection, fire color and depth both present
            ByteBuffer packed = Std140Builder.intoBuffer(data)
                .putMat4f(view).putMat4f(projection).putMat4f(new Matrix4f(projection).invert())
                .putVec4(ConfigClient.smokeColorRed, ConfigClient.smokeColorGreen,
                         ConfigClient.smokeColorBlue, ConfigClient.smokeDensity)
                .putVec4(ConfigClient.smokeDenseColorRed, ConfigClient.smokeDenseColorGreen,
                         ConfigClient.smokeDenseColorBlue, 0F)
                .putIVec4(device.getDeviceInfo().isZZeroToOne() ? 1 : 0,
                          projection.m32() > 0F || Math.abs(projection.m32()) < 1.0E-6F
                          && projection.m22() > 0F ? 1 : 0,
                          fireColor != null && fireDepth != null ? 1 : 0, 0)
                .get();
            device.createCommandEncoder().writeToBuffer(frame.slice(0L, packed.remaining()), packed);
        } finally {
            MemoryUtil.memFree(data);
        }

        GpuTextureView smokeMask = texture(PhysicsMod.FIRE_SMOKE_MASK_TEXTURE);
        GpuTextureView flowNoise = texture(PhysicsMod.FIRE_FLOW_NOISE_TEXTURE);
        GpuTextureView distortion = texture(PhysicsMod.FIRE_DISTORTION_TEXTURE);
        GpuTextureView lightmap = Minecraft.getInstance().gameRenderer.levelLightmap();
        GpuTextureView sceneDepth = main.getDepthTextureView();
        // Without fire, the smoke mask fills the fire color and depth slots so every binding of
        // the smoke pipeline is satisfied; the fire flag of 0 in the frame block marks this case.
        GpuTextureView resolvedFireColor = fireColor != null ? fireColor : smokeMask;
        GpuTextureView resolvedFireDepth = fireDepth != null ? fireDepth : smokeMask;
        RenderPassDescriptor.Builder descriptor =
            RenderPassDescriptor.builder(() -> "Physics Pixel Fire And Smoke", PhysicsRenderPassLayouts.HDR_COLOR);
        // The target is cleared to all-zero transparent black, so areas with no fire or smoke add
        // nothing when it is composited.
        descriptor.withAttachment(target.textureView(), new Vector4f(0F));
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(descriptor.build())) {
            // Fire is copied first with no blending, then smoke blends over it; reversing the
            // order would let the fullscreen copy overwrite the smoke.
            if (fireColor != null) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(PixelSmokePipelines.FIRE_TO_TARGET,
                    pass.activeSubpass()));
                pass.setUniform("physics_texture", fireColor, nearest);
                pass.setVertexBuffer(0, triangle.slice());
                pass.draw(3, 1, 0, 0);
            }
            if (sprites.getRenderCount() > 0) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(PixelSmokePipelines.SMOKE,
                    pass.activeSubpass()));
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
        prepared = true;
    }

    /**
     * Blends the offscreen target into the caller's pass with the fullscreen triangle, then clears
     * the flag so each prepare is composited at most once.
     */
    public void render(RenderPass pass) {
        if (!prepared) return;
        pass.setPipeline(RenderSystem.getCompiledPipeline(SmokeVolumePipelines.COPY_BLEND,
            pass.activeSubpass()));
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
        return device.createSampler(address, address, filter, filter, 1, OptionalDouble.empty());
    }

    private static GpuTextureView texture(Identifier id) {
        return Minecraft.getInstance().getTextureManager().getTexture(id).textureView();
    }

    @Override
    public void close() {
        // The flag is cleared so a render after close draws nothing, and then every GPU object
        // this renderer created is released.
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
     * Writes the shared quad as two triangles, corners 0,1,3 and 0,3,2, giving six vertices of
     * five floats each. Each corner gives u = corner & 1 and v = corner >> 1, so corner 3 is
     * (1,1). Positions run from -0.5 to 0.5 around the origin with z = 0, followed by the
     * unshifted u and v as texture coordinates.
     */
    public static final class QuadWriter implements VertexWriter {
        @Override public int count() { return 6; }
        @Override public void write(ByteBuffer data) {
            for (int corner : new int[] { 0, 1, 3, 0, 3, 2 }) {
                float u = corner & 1, v = corner >> 1;
                data.putFloat(u - .5F).putFloat(v - .5F).putFloat(0)
                    .putFloat(u).putFloat(v);
            }
        }
    }
}
