/*
 * Declares what an object must provide to upload this package's uniform records. For each of eight
 * record types there is a writer that takes any number of values and returns GPU buffer slices.
 * There is also a getter for the dynamic storage behind each type, plus one for the engine's own
 * Transform data.
 */
package net.draverix.render.util;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorage;

public interface DynamicUniformsExtension {

	/**
	 * Each writer pairs with a storage getter of the same record type below. Its varargs parameter
	 * also accepts a ready-made array.
	 */
	GpuBufferSlice[] physicsmod$writeLightUniforms(LightUniform... values);

	GpuBufferSlice[] physicsmod$writeBrightnessUniforms(BrightnessUniform... values);

	GpuBufferSlice[] physicsmod$writeOceanUniforms(OceanUniform... values);

	GpuBufferSlice[] physicsmod$writeOceanChunkUniforms(OceanChunkUniform... values);

	GpuBufferSlice[] physicsmod$writeRippleUniforms(RippleUniform... values);

	GpuBufferSlice[] physicsmod$writeLiquidUniforms(LiquidUniform... values);

	GpuBufferSlice[] physicsmod$writeGaussianDepthBlurUniforms(GaussianDepthBlurUniform... values);

	GpuBufferSlice[] physicsmod$writeSmokeUniforms(SmokeUniform... values);

	/**
	 * Unlike the other getters, this one has no writer in this interface and holds the engine's
	 * Transform records, not a record from this package.
	 */
	DynamicGpuDataStorage<DynamicGpuData.Transform> physicsmod$getDynamicUniformStorage();

	DynamicGpuDataStorage<LightUniform> physicsmod$getLightUniformStorage();

	DynamicGpuDataStorage<BrightnessUniform> physicsmod$getBrightnessUniformStorage();

	DynamicGpuDataStorage<OceanUniform> physicsmod$getOceanUniformStorage();

	DynamicGpuDataStorage<OceanChunkUniform> physicsmod$getOceanChunkUniformStorage();

	DynamicGpuDataStorage<RippleUniform> physicsmod$getRippleUniformStorage();

	DynamicGpuDataStorage<LiquidUniform> physicsmod$getLiquidUniformStorage();

	DynamicGpuDataStorage<GaussianDepthBlurUniform> physicsmod$getGaussianDepthBlurUniformStorage();

	DynamicGpuDataStorage<SmokeUniform> physicsmod$getSmokeUniformStorage();

}
