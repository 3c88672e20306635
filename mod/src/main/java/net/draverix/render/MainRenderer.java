package net.draverix.render;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.draverix.compat.IrisDrawState;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.render.fft.FftOceanRenderer;
import net.draverix.physics.smoke.SmokeDomain;
import net.draverix.physics.smoke.fire.FireParticleRenderer;
import net.draverix.physics.smoke.pixelated.PixelSmokeRenderer;
import net.draverix.physics.smoke.volumetric.VolumetricSmokeRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The mod's drawing in one level renderer, driven each frame by MixinLevelRenderer: it keeps the
 * frame's camera and matrices and draws fire, smoke, block debris, the ocean and the GPU liquid's particles. Cloth and snow
 * have no subsystem here, so their hooks draw nothing.
 */
public class MainRenderer {
    public static final Matrix4f IDENTITY_4_BY_4 = new Matrix4f();

    private final Matrix4f storedViewMatrix = new Matrix4f();
    private final Matrix4f storedProjectionMatrix = new Matrix4f();
    private final Matrix4f viewMatrix = new Matrix4f();
    private final Matrix4f projectionMatrix = new Matrix4f();
    private final Matrix4f viewProjectionMatrix = new Matrix4f();
    private Vec3 cameraPosition = Vec3.ZERO;
    private FireParticleRenderer fireRenderer;
    public final LiquidDeferredRenderer liquidDeferredRenderer = new LiquidDeferredRenderer();
    public final OceanRenderer oceanRenderer = new OceanRenderer();
    public final FftOceanRenderer fftOceanRenderer = new FftOceanRenderer();
    private final LiquidRenderer liquidRenderer = new LiquidRenderer(this);
    private final DebrisRenderer debrisRenderer = new DebrisRenderer();
    private PixelSmokeRenderer pixelSmokeRenderer;
    private VolumetricSmokeRenderer volumetricSmokeRenderer;

    /** Starts a frame; the GPU resources are made on the first one. */
    public void beginLevelRender() {
        FftOceanRenderer.beginFrame();
        IrisDrawState.endFrame();
        if (fireRenderer == null) {
            fireRenderer = new FireParticleRenderer();
            pixelSmokeRenderer = new PixelSmokeRenderer();
            volumetricSmokeRenderer = new VolumetricSmokeRenderer();
        }
    }

    public void storeViewMatrix(Matrix4f view) {
        storedViewMatrix.set(view);
    }

    public Matrix4f getStoredViewMatrix() {
        return storedViewMatrix;
    }

    public void storeProjectionMatrix(Matrix4f projection) {
        storedProjectionMatrix.set(projection);
    }

    /** The frame's projection, stored as the level render starts (or last given to prepareVolumetricSmoke). */
    public Matrix4f getStoredProjectionMatrix() {
        return storedProjectionMatrix;
    }

    public void setCameraPosition(Vec3 position) {
        cameraPosition = position;
    }

    /** Sets the matrices in use; the view-projection is projection times view. */
    public void setViewAndProjectionMatrix(Matrix4f view, Matrix4f projection) {
        viewMatrix.set(view);
        projectionMatrix.set(projection);
        projection.mul(view, viewProjectionMatrix);
    }

    public Matrix4f getViewProjectionMatrix() {
        return viewProjectionMatrix;
    }

    public void renderDynamicCloth(ClientLevel level, Matrix4f pose, SubmitNodeCollector collector) {
    }

    /** Prepares the level's block debris, drawn with the cutout layer. */
    public void prepareMainRendering(ClientLevel level, ChunkSectionLayer layer) {
        if (layer == ChunkSectionLayer.CUTOUT) debrisRenderer.prepare(level, cameraPosition);
    }

    public void prepareStaticCloth(ClientLevel level) {
    }

    /** Prepares the ocean of the level (the FFT waves, then the mesh) with the stored view and projection. */
    public void prepareOcean(ClientLevel level, ChunkSectionLayer layer) {
        liquidRenderer.prepareOcean(level, layer, storedViewMatrix, storedProjectionMatrix);
    }

    /** Prepares the particles of the level's GPU liquid, when liquid physics is on, with the stored view and projection. */
    public void prepareLiquids(ClientLevel level, ChunkSectionLayer layer) {
        liquidDeferredRenderer.clearPrepared();
        if (level == null) return;
        liquidRenderer.prepareLiquids(level, layer, storedViewMatrix, storedProjectionMatrix);
        liquidDeferredRenderer.setProjection(storedProjectionMatrix);
    }

    /**
     * Draws what was prepared for the layer: the block debris (seen through the view in use) with the cutout layer, the
     * ocean with the translucent layer (under Sodium with the cutout layer, which is drawn in the solid pass), the
     * liquid's particles with the translucent layer.
     */
    public void renderAll(ClientLevel level, ChunkSectionLayer layer, RenderPass pass) {
        if (layer == ChunkSectionLayer.CUTOUT) debrisRenderer.render(pass, viewMatrix);
        if (level != null && layer == (StarterClient.sodium ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.TRANSLUCENT))
            liquidRenderer.renderOcean(level, ChunkSectionLayer.TRANSLUCENT, storedViewMatrix, storedProjectionMatrix, pass);
        if (layer == ChunkSectionLayer.TRANSLUCENT && level != null)
            liquidRenderer.renderLiquids(level, layer, storedViewMatrix, storedProjectionMatrix, pass);
    }

    /** As renderAll for the translucent layer, in a stage of order-independent transparency. */
    public void renderAllOit(ClientLevel level, RenderPass pass, OitStage stage) {
        if (level == null) return;
        if (!StarterClient.sodium)
            liquidRenderer.renderOceanOit(level, ChunkSectionLayer.TRANSLUCENT, storedViewMatrix, storedProjectionMatrix, pass, stage);
        liquidRenderer.renderLiquidsOit(level, ChunkSectionLayer.TRANSLUCENT, storedViewMatrix, storedProjectionMatrix, pass, stage);
    }

    public void renderStaticCloth(ClientLevel level, RenderPass pass) {
    }

    /** As below, with the projection stored from the last call. */
    public void prepareVolumetricSmoke(ClientLevel level) {
        prepareVolumetricSmoke(level, new Matrix4f(storedProjectionMatrix));
    }

    /**
     * Prepares the fire of the level's smoke domain, then the pixel smoke over that fire or the
     * volumetric smoke, with the stored view matrix and the camera position.
     */
    public void prepareVolumetricSmoke(ClientLevel level, Matrix4f projection) {
        storedProjectionMatrix.set(projection);
        if (fireRenderer == null) {
            return;
        }
        SmokeDomain domain = level == null ? null : PhysicsMod.getInstance(level).getPhysicsWorld().getSmokeDomain();
        if (domain == null) {
            fireRenderer.clearPrepared();
            pixelSmokeRenderer.clearPrepared();
            volumetricSmokeRenderer.clearPrepared();
            return;
        }
        Matrix4f view = new Matrix4f(storedViewMatrix);
        boolean fire = fireRenderer.prepare(domain.getFireParticles(), view, storedProjectionMatrix, cameraPosition);
        pixelSmokeRenderer.prepare(domain, view, new Matrix4f(storedProjectionMatrix), cameraPosition,
            fire ? fireRenderer.colorTextureView() : null, fire ? fireRenderer.depthTextureView() : null);
        volumetricSmokeRenderer.prepare(domain, view, storedProjectionMatrix, cameraPosition);
    }

    /**
     * Adds what was prepared onto the pass: the pixel smoke target, which already holds the fire,
     * or else the fire, then the volumetric smoke over it.
     */
    public void renderVolumetricSmoke(RenderPass pass) {
        if (fireRenderer == null) {
            return;
        }
        if (pixelSmokeRenderer.isPrepared()) {
            pixelSmokeRenderer.render(pass);
            fireRenderer.clearPrepared();
        } else {
            fireRenderer.render(pass);
            volumetricSmokeRenderer.render(pass);
        }
    }

    public void destroy() {
        if (fireRenderer != null) {
            fireRenderer.close();
            pixelSmokeRenderer.close();
            volumetricSmokeRenderer.close();
        }
        fireRenderer = null;
        pixelSmokeRenderer = null;
        volumetricSmokeRenderer = null;
        oceanRenderer.close();
        fftOceanRenderer.destroy();
        liquidDeferredRenderer.close();
        debrisRenderer.close();
    }
}
