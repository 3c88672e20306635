/*
 * Keeps a process-wide table from pipeline creation info to a map of attribute location to GPU
 * format. register fills the table and get reads it. Weak keys let an entry disappear once its
 * creation info is no longer referenced elsewhere.
 */
package net.draverix.render.util;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class DummyPipelineAttributes {

	private static final Map<CompiledRenderPipeline.CreateInfo, Map<Integer, GpuFormat>> FORMATS = Collections.synchronizedMap(new WeakHashMap<>());

	private DummyPipelineAttributes() {}

	public static void register(CompiledRenderPipeline.CreateInfo info, Map<Integer, GpuFormat> formats) {
		// A null info or an empty map stores nothing. Map.copyOf keeps an immutable snapshot, so
		// later edits to the caller's map are not seen.
		if (info != null && !formats.isEmpty()) {
			FORMATS.put(info, Map.copyOf(formats));
		}
	}

	public static GpuFormat get(CompiledRenderPipeline.CreateInfo info, int location) {
		Map<Integer, GpuFormat> formats = FORMATS.get(info);
		// Returns null both for unregistered info and for a location with no recorded format.
		return formats == null ? null : formats.get(location);
	}

}
