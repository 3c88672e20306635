/*
 * Declares the render pass layouts used by the physics render targets and caches one
 * single-attachment layout per GPU format, so repeated requests for a format share one instance.
 * The cache must be initialized before the constants that call singleAttachment, and static
 * initializers run in declaration order.
 */
package net.draverix.render.shader;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PhysicsRenderPassLayouts {
    private static final Map<GpuFormat, RenderPassLayout> SINGLE_ATTACHMENT = new ConcurrentHashMap<>();

    public static final RenderPassLayout HDR_COLOR = singleAttachment(GpuFormat.RGBA16_FLOAT);
    public static final RenderPassLayout RIPPLE_IMPULSE = singleAttachment(GpuFormat.R16_FLOAT);
    public static final RenderPassLayout RIPPLE_SIMULATION = singleAttachment(GpuFormat.RG16_FLOAT);
    public static final RenderPassLayout LIQUID_DATA = RenderPassLayout.simple(
        "Physics Liquid Data",
        GpuFormat.RG32_FLOAT,
        GpuFormat.D32_FLOAT
    );
    public static final RenderPassLayout FIRE_PARTICLES = RenderPassLayout.simple(
        "Physics Fire Particles",
        GpuFormat.RGBA16_FLOAT,
        GpuFormat.RG16_FLOAT
    );
    public static final RenderPassLayout SMOKE_VOLUME = RenderPassLayout.simple(
        "Physics Smoke Volume",
        GpuFormat.RGBA16_FLOAT,
        GpuFormat.R16_FLOAT
    );

    private PhysicsRenderPassLayouts() {
    }

    public static RenderPassLayout singleAttachment(final GpuFormat colorFormat) {
        // computeIfAbsent on a ConcurrentHashMap makes concurrent callers receive the same layout;
        // the name comes from the format's string form.
        return SINGLE_ATTACHMENT.computeIfAbsent(colorFormat, format -> RenderPassLayout.simple("Physics " + format, format));
    }
}
