/*
 * Calls MixinRenderPipeline's wrapper handlers by reflection. With StarterClient.iris off,
 * irisFormats hands back the wrapped list unchanged. With it on, a physics format list is returned
 * as an unmodifiable list whose formats have their dummy attributes removed, and irisFormat
 * returns the same stripped format for a single index. Lists that are not physics formats, and
 * null formats, pass through untouched. The Iris helper checks that decide which lists count as
 * physics or ocean formats are tested at the end.
 */
package net.draverix.mixins.iris;

import static org.junit.jupiter.api.Assertions.*;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.renderpearl.api.GpuFormat;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.physics.StarterClient;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.render.shader.PhysicsShaders;
import org.junit.jupiter.api.Test;

/** No mixin runtime here: the handlers are run as the wrappers would run them. */
class MixinRenderPipelineTest {
    /**
     * A fire instance format with a DummyPad attribute between the two real words, so stripping
     * must also close the gap in the middle.
     */
    private static final VertexFormat PADDED_INSTANCE = VertexFormat.builder(0).addAttribute("FireWord0", GpuFormat.RGBA32_FLOAT)
            .addAttribute("DummyPad", GpuFormat.RGBA32_FLOAT).addAttribute("FireWord1", GpuFormat.RGBA32_FLOAT).build();

    /**
     * Each call uses a new mixin instance, so the assertSame checks below do not depend on state
     * kept in one instance.
     */
    private static Object call(String name, Object... args) throws Exception {
        Method method = Arrays.stream(MixinRenderPipeline.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(new MixinRenderPipeline(), args);
    }

    @Test
    void irisSeesThePhysicsFormatsWithoutTheirDummies() throws Exception {
        List<VertexFormat> formats = List.of(FirePipelines.QUAD_FORMAT, PADDED_INSTANCE);
        Operation<List<VertexFormat>> bindings = args -> formats;
        // Iris is off, so the list comes back as the same object.
        assertSame(formats, call("physicsmod$irisFormats", bindings), "Iris not loaded");
        StarterClient.iris = true;
        try {
            @SuppressWarnings("unchecked")
            List<VertexFormat> seen = (List<VertexFormat>) call("physicsmod$irisFormats", bindings);
            assertSame(FirePipelines.QUAD_FORMAT, seen.get(0));
            // The quad format is returned as-is, and the padded instance format comes back with
            // only FireWord0 and FireWord1.
            assertEquals(List.of("FireWord0", "FireWord1"), seen.get(1).getElements().stream().map(VertexFormatElement::name).toList());
            // The single-format wrapper gives back the identical stripped object, so both handlers
            // see one shared format for index 1.
            assertSame(seen.get(1), call("physicsmod$irisFormat", 1, (Operation<VertexFormat>) args -> PADDED_INSTANCE));
            // The returned list is unmodifiable.
            assertThrows(UnsupportedOperationException.class, () -> seen.set(0, null));
            List<VertexFormat> plain = List.of(DefaultVertexFormat.ENTITY, FirePipelines.INSTANCE_FORMAT);
            // A list starting with a vanilla format is not treated as physics, so it is returned
            // unchanged.
            assertSame(plain, call("physicsmod$irisFormats", (Operation<List<VertexFormat>>) args -> plain));
            // A null format passes through as null.
            assertNull(call("physicsmod$irisFormat", 0, (Operation<VertexFormat>) args -> null));
        } finally {
            StarterClient.iris = false;
        }

        // A list is treated as physics when the quad format comes first; the same format in second
        // place does not count.
        assertTrue(Iris.isPhysicsFormat(formats));
        assertFalse(Iris.isPhysicsFormat(List.of(DefaultVertexFormat.ENTITY, FirePipelines.QUAD_FORMAT)));
        // Only the second element is checked against the ocean pipeline's first binding, so a null
        // first element is allowed.
        assertTrue(Iris.isOceanFormat(Arrays.asList(null, PhysicsShaders.PHYSICS_OCEAN_PIPELINE.getVertexBindings().get(0))));
        assertFalse(Iris.isOceanFormat(formats));
    }
}
