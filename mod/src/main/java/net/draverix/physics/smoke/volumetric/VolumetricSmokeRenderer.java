/*
 * Draws the volumetric smoke onto the caller's pass: each particle's sprite record, written back
 * to front by the smoke domain, is a soft camera-facing quad blended over what the pass already
 * holds (the fire, drawn first). prepare uploads the records and the frame block and sets the
 * prepared flag; render draws them once and clears it.
 */
package net.draverix.physics.smoke.volumetric;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;

import net.draverix.config.ConfigClient;
import net.draverix.physics.smoke.SmokeDomain;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.physics.smoke.pixelated.PixelSmokeRenderer;
import net.draverix.render.InstancedRenderer;
import net.draverix.render.VertexWriter;
import net.draverix.render.shader.PhysicsShaders;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

public final class VolumetricSmokeRenderer implements AutoCloseable {
    /** std140: view, projection, smoke colour and density, dense colour, flags; as the shader's block. */
    private static final int FRAME_SIZE = new Std140SizeCalculator()
        .putMat4f().putMat4f().putVec4().putVec4().putIVec4().get();
    private final GpuDevice device = RenderSystem.getDevice();
    private final InstancedRenderer sprites = new InstancedRenderer("Physics Volumetric Smoke",
        FirePipelines.QUAD_FORMAT, PhysicsShaders.SMOKE_INSTANCE_FORMAT, new PixelSmokeRenderer.QuadWriter());
    private final GpuBuffer frame = device.createBuffer(() -> "Physics Volumetric Smoke Frame", 136, FRAME_SIZE);
    private final GpuSampler linear = sampler(FilterMode.LINEAR);
    private final GpuSampler nearest = sampler(FilterMode.NEAREST);
    private boolean prepared;

    public void prepare(SmokeDomain domain, Matrix4f view, Matrix4f projection, Vec3 camera) {
        clearPrepared();
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (!ConfigClient.areVolumetricSmokePhysicsEnabled() || domain.particleCount() == 0
                || main == null || main.getDepthTextureView() == null) {
            return;
        }
        sprites.writeInstanceData(new VertexWriter() {
            private int count;
            @Override public void write(ByteBuffer data) {
                count = domain.fillSpriteInstances(camera, view, data);
            }
            @Override public int count() { return count; }
        }, domain.particleCount());
        if (sprites.getRenderCount() == 0) {
            return;
        }
        ByteBuffer data = MemoryUtil.memAlloc(FRAME_SIZE);
        try {
            // Flags: reversed-Z projection (m32 > 0, or m32 near zero and m22 > 0).
            ByteBuffer packed = Std140Builder.intoBuffer(data)
                .putMat4f(view).putMat4f(projection)
                .putVec4(ConfigClient.smokeColorRed, ConfigClient.smokeColorGreen,
                         ConfigClient.smokeColorBlue, ConfigClient.smokeDensity)
                .putVec4(ConfigClient.smokeDenseColorRed, ConfigClient.smokeDenseColorGreen,
                         ConfigClient.smokeDenseColorBlue, 0F)
                .putIVec4(projection.m32() > 0F || Math.abs(projection.m32()) < 1.0E-6F
                          && projection.m22() > 0F ? 1 : 0, 0, 0, 0)
                .get();
            device.createCommandEncoder().writeToBuffer(frame.slice(0L, packed.remaining()), packed);
        } finally {
            MemoryUtil.memFree(data);
        }
        prepared = true;
    }

    /** Draws the prepared sprites onto the pass; the scene depth is sampled to hide those behind it. */
    public void render(RenderPass pass) {
        if (!prepared) return;
        pass.setPipeline(RenderSystem.getCompiledPipeline(SmokeVolumePipelines.SMOKE, pass.activeSubpass()));
        pass.setUniform(SmokeVolumePipelines.FRAME, frame);
        pass.setUniform("physics_lightmap", Minecraft.getInstance().gameRenderer.levelLightmap(), linear);
        pass.setUniform("physics_sceneDepth",
            Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView(), nearest);
        sprites.render(pass, SmokeVolumePipelines.INSTANCES);
        clearPrepared();
    }

    public void clearPrepared() {
        prepared = false;
    }

    private GpuSampler sampler(FilterMode filter) {
        return device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, 1, OptionalDouble.empty());
    }

    @Override
    public void close() {
        clearPrepared();
        sprites.destroy();
        frame.close();
        linear.close();
        nearest.close();
    }
}
