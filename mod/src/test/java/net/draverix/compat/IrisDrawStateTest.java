/*
 * Checks that a pass's draw state is made once per pass, kept in the pass's uniform map, and
 * uploaded as a 240-byte block whose layout the assertions read back by offset.
 */
package net.draverix.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

import net.draverix.mixins.iris.FrontendRenderPassAccessor;
import org.joml.Matrix3f;
import org.junit.jupiter.api.Test;

class IrisDrawStateTest {
    /** A render pass as the accessor mixin leaves it. */
    static class AppliedPass extends RenderPass implements FrontendRenderPassAccessor {
        /**
         * The map the accessor exposes; get stores the state in it under STATE_KEY.
         */
        private final HashMap<String, Object> uniforms = new HashMap<>();

        AppliedPass() {
            super("pass", null, List.of(), null);
        }

        @Override
        public HashMap<String, Object> physicsmod$getUniforms() {
            return uniforms;
        }
    }

    @Test
    void onePassPacksItsDrawStateAsTheBlock() {
        AppliedPass pass = new AppliedPass();
        IrisDrawState state = IrisDrawState.get(pass);
        assertSame(state, pass.physicsmod$getUniforms().get(IrisDrawState.STATE_KEY));
        assertSame(state, IrisDrawState.get(pass));
        state.attribute("Color", 0.5f, 0.25f, 1f, 1f);
        state.integerAttribute("mc_Entity", 7, 0, 0, 1);
        state.normalMatrix(new Matrix3f().scaling(2f));
        GpuBufferSlice slice = state.upload();
        // Changed after the upload, to show at the end that the uploaded bytes stay as they were.
        state.attribute("Color", 0f, 0f, 0f, 0f);

        assertEquals(240, slice.length());
        // Read in native byte order from the slice's start: 16-byte slots for Color at 0, UV0 at
        // 16, UV2 at 48, mc_Entity at 80 and Normal at 96, the normal matrix as 16 floats from
        // 160, and the flags at 224.
        ByteBuffer bytes = ByteBuffer.wrap(slice.buffer().bytes(), (int) slice.offset(), 240).slice().order(ByteOrder.nativeOrder());
        assertEquals(0.5f, bytes.getFloat(0));
        assertEquals(0.25f, bytes.getFloat(4));
        assertEquals(0.5f, bytes.getFloat(16), "UV0 default");
        assertEquals(240, bytes.getInt(3 * 16), "UV2 default");
        assertEquals(7, bytes.getInt(5 * 16));
        assertEquals(1f, bytes.getFloat(6 * 16 + 8), "Normal default");
        // Column-major 4x4: float 5 is row 1 of column 1 and float 15 the last corner.
        assertEquals(2f, bytes.getFloat(160));
        assertEquals(2f, bytes.getFloat(160 + 5 * 4));
        assertEquals(1f, bytes.getFloat(160 + 15 * 4), "the 3x3 widened to 4x4");
        assertEquals(1, bytes.getInt(224), "flag: use the uploaded normal matrix");
        // Tangent is not an attribute the state accepts.
        assertThrows(IllegalArgumentException.class, () -> state.attribute("Tangent", 0f, 0f, 0f, 0f));

        IrisDrawState.reset(pass);
        GpuBufferSlice next = IrisDrawState.get(pass).upload();
        // A reset gives a fresh state whose upload lands at another offset.
        assertNotEquals(slice.offset(), next.offset());
        assertEquals(0, ByteBuffer.wrap(next.buffer().bytes(), (int) next.offset(), 240).slice().order(ByteOrder.nativeOrder()).getInt(224),
                "a reset state uses the shader's own normal matrix");
        assertEquals(0.5f, bytes.getFloat(0), "an upload is a snapshot");
    }
}
