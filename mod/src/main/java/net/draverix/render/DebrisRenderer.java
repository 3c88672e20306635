package net.draverix.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.draverix.physics.IRigidBody;
import net.draverix.physics.Mesh;
import net.draverix.physics.Model;
import net.draverix.physics.PhysicsEntity;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.pipeline.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws the block debris of a level with the game's cutout block pipeline: each fragment's mesh at
 * its body's pose (between its last two ticks) and scale, with its window of its sprite on the
 * block atlas, its tint and the level's light where it is. The vertices are made relative to the
 * camera when the frame is prepared; the view in use when they are drawn (the shadow camera's in
 * Iris's shadow pass) is their model-view.
 */
public class DebrisRenderer implements AutoCloseable {
    private static final int VERTEX_BYTES = DefaultVertexFormat.BLOCK.getVertexSize();

    /** The game's per-draw transforms: model-view, colour modulator, model offset and texture matrix (std140). */
    private record Transforms(Matrix4fc modelView) implements DynamicGpuDataStorage.DynamicGpuData {
        @Override
        public void write(ByteBuffer target) {
            Std140Builder.intoBuffer(target).putMat4f(modelView).putVec4(1, 1, 1, 1).putVec3(new Vector3f()).putMat4f(new Matrix4f());
        }
    }

    private GpuBuffer vertices;
    private int vertexCount;
    private GpuTextureView atlas;
    private DynamicGpuDataStorageMapped<Transforms> transforms;

    /** Writes the vertices of the level's fragments, relative to the camera. */
    public void prepare(ClientLevel level, Vec3 camera) {
        vertexCount = 0;
        if (transforms != null) transforms.endFrame();
        if (level == null) return;
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        List<PhysicsEntity> fragments = new ArrayList<>();
        int count = 0;
        for (IRigidBody body : world.getBodies()) {
            if (body instanceof PhysicsEntity entity && entity.models.get(0).mesh != null) {
                fragments.add(entity);
                count += entity.models.get(0).mesh.positions.size();
            }
        }
        if (count == 0) return;
        ByteBuffer data = ByteBuffer.allocateDirect(count * VERTEX_BYTES).order(ByteOrder.nativeOrder());
        for (PhysicsEntity entity : fragments) {
            Model model = entity.models.get(0);
            Mesh mesh = model.mesh;
            Matrix4d pose = entity.getOldTransformation().lerp(entity.getTransformation(), world.getRenderPercent(), new Matrix4d()).scale(entity.scale);
            int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(pose.m30(), pose.m31(), pose.m32()));
            int color = entity.getColor();
            for (int quad = 0; quad < mesh.positions.size(); quad += 4) {
                Vector3d[] corners = new Vector3d[4];
                for (int i = 0; i < 4; i++) corners[i] = pose.transformPosition(new Vector3d(mesh.positions.get(quad + i)));
                Vector3d normal = new Vector3d(corners[1]).sub(corners[0]).cross(new Vector3d(corners[3]).sub(corners[0])).normalize();
                for (int i = 0; i < 4; i++) {
                    Vector2f uv = mesh.uvs.get(quad + i);
                    Vector3f texture = model.textureMatrix.transformPosition(uv.x, uv.y, 0, new Vector3f());
                    data.putFloat((float) (corners[i].x - camera.x)).putFloat((float) (corners[i].y - camera.y)).putFloat((float) (corners[i].z - camera.z))
                            .put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) 255)
                            .putFloat(texture.x).putFloat(texture.y).putInt(light)
                            .put((byte) (normal.x * 127)).put((byte) (normal.y * 127)).put((byte) (normal.z * 127)).put((byte) 0);
                }
            }
        }
        data.flip();
        if (vertices != null) vertices.close();
        vertices = RenderSystem.getDevice().createBuffer(() -> "Physics debris", 32, data);
        vertexCount = count;
        atlas = Minecraft.getInstance().getTextureManager().getTexture(fragments.get(0).models.get(0).texture.atlasLocation()).textureView();
    }

    /** Draws what was prepared with the view as model-view, onto a pass of the level's cutout blocks. */
    public void render(RenderPass pass, Matrix4f view) {
        if (vertexCount == 0) return;
        // Written when drawn, so each pass of a frame (the shadow pass, the main pass) has its own view.
        if (transforms == null) transforms = new DynamicGpuDataStorageMapped<>("Physics debris transforms", 160, 8, 2);
        pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.CUTOUT, pass.activeSubpass()));
        pass.setUniform("DynamicTransforms", transforms.writeData(new Transforms(view)));
        pass.setUniform("Sampler0", atlas, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST, true));
        pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.levelLightmap(), RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR, false));
        pass.setVertexBuffer(0, vertices.slice());
        pass.draw(vertexCount, 1, 0, 0);
    }

    @Override
    public void close() {
        if (vertices != null) vertices.close();
        if (transforms != null) transforms.close();
        vertices = null;
        transforms = null;
        vertexCount = 0;
    }
}
