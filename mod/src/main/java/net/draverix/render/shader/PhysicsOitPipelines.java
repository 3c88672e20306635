/*
 * Groups the three render pipelines used by the order-independent transparency stages. create
 * turns one builder into a shared base snippet and combines it with each stage snippet from
 * RenderPipelines. getPipeline picks the pipeline for a stage. For name "water", the locations end
 * in "oit_depth_bounds_water", "oit_transmittance_water" and "oit_accumulate_water".
 */
package net.draverix.render.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.pipeline.RenderPipelines;

public record PhysicsOitPipelines(
    RenderPipeline depthBoundsPipeline,
    RenderPipeline transmittancePipeline,
    RenderPipeline accumulatePipeline
) {
    public RenderPipeline getPipeline(OitStage oitStage) {
        return switch (oitStage) {
            case DEPTH_BOUNDS -> this.depthBoundsPipeline;
            case TRANSMITTANCE -> this.transmittancePipeline;
            case ACCUMULATE -> this.accumulatePipeline;
        };
    }

    public static PhysicsOitPipelines create(String name, RenderPipeline.Builder builder) {
        RenderPipeline.Snippet base = builder.buildSnippet();
        return new PhysicsOitPipelines(
            RenderPipeline.builder(base, RenderPipelines.OIT_DEPTH_BOUNDS_SNIPPET)
                .withLocation("pipeline/oit_depth_bounds_" + name)
                .build(),
            RenderPipeline.builder(base, RenderPipelines.OIT_TRANSMITTANCE_SNIPPET)
                .withLocation("pipeline/oit_transmittance_" + name)
                .build(),
            RenderPipeline.builder(base, RenderPipelines.OIT_ACCUMULATE_SNIPPET)
                .withLocation("pipeline/oit_accumulate_" + name)
                .build()
        );
    }
}
