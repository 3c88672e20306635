/*
 * Checks that, while sprite UVs are being caught for Sodium, the bulk sprite transform handler
 * writes each vertex's transformed UV into the current model's mesh. Two vertices are laid out in
 * raw memory, and a sprite mapping is given whose results can be worked by hand. The handler is
 * invoked directly with the buffer address, and the mesh's UV slots and offset are then compared
 * with the expected values.
 */
package net.draverix.mixins.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import net.draverix.physics.Mesh;
import net.draverix.physics.Model;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.render.PhysicsFeatureRenderDispatcher;
import net.minecraft.client.renderer.texture.UvMapping;
import org.joml.Vector2f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MixinVertexTransformTest {
    @Test
    void whileCatchingSpriteUvsOfTheBulkTransformFillTheCurrentMesh() throws Exception {
        // Position, colour and UV0 give a stride of 24 bytes, and the UV starts at byte 16; the
        // writes below rely on both.
        VertexFormat format = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.UV0);
        ByteBuffer vertices = MemoryUtil.memAlloc(2 * format.getVertexSize());
        // Vertex 0 gets UV (0, 1) and vertex 1 gets UV (0.5, 1). Only the UVs are written, since
        // only they are transformed.
        for (int i = 0; i < 2; i++) vertices.putFloat(i * 24 + 16, 0.5f * i).putFloat(i * 24 + 20, 1);
        Model model = new Model();
        // Four UV slots with the offset at 1, so the two results are expected in slots 1 and 2
        // while slots 0 and 3 keep their zeros.
        model.mesh = new Mesh(List.of(), List.of(new Vector2f(), new Vector2f(), new Vector2f(), new Vector2f()));
        model.mesh.sodiumUVOffset = 1;
        PhysicsFeatureRenderDispatcher.BlockEntityGroup.currentConsumer.setModel(model);
        // For example, vertex 1's (0.5, 1) maps to (0.25 + 0.125, 0.5 + 0.25) = (0.375, 0.75), and
        // vertex 0's maps to (0.25, 0.75).
        UvMapping sprite = new UvMapping() {
            public float getU(float u) { return 0.25f + u / 4; }
            public float getV(float v) { return 0.5f + v / 4; }
        };
        // Both flags are on only for the single invocation and are reset right after it, so other
        // tests are unaffected.
        PhysicsMod.sodiumCatch = StarterClient.sodium = true;
        // No mixin runtime here: the handler is run as the injection would run it.
        Method handler = MixinVertexTransform.class.getDeclaredMethod("physicsmod$transformSprite", long.class, int.class, VertexFormat.class, UvMapping.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(null, MemoryUtil.memAddress(vertices), 2, format, sprite, null);
        PhysicsMod.sodiumCatch = StarterClient.sodium = false;
        // memAlloc memory is not garbage-collected and has to be freed by hand.
        MemoryUtil.memFree(vertices);

        assertEquals(List.of(new Vector2f(), new Vector2f(0.25f, 0.75f), new Vector2f(0.375f, 0.75f), new Vector2f()), model.mesh.uvs);
        // The offset is checked as well, because later catches write from where it ends.
        assertEquals(4, model.mesh.sodiumUVOffset);
    }
}
