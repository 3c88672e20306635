/*
 * Runs the FFT ocean's compute work on a Vulkan device by building a pipeline layout with seven
 * image bindings and a push-constant block, compiling compute kernels to SPIR-V at run time, and
 * recording dispatches, clears, mip blits and readback copies into one command buffer per frame. A
 * caller prepares programs with compile and descriptor sets with resetBindings and then
 * createBindings. Each frame runs beginFrame, then any mix of dispatch, computeBarrier, clear,
 * generateMipmaps and copyTextureToBuffer, then endFrame. Every image is accessed in
 * VK_IMAGE_LAYOUT_GENERAL, and ordering between steps comes only from global memory barriers, so
 * images must already be in that layout.
 */
package net.draverix.render.fft;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSampler;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

import net.draverix.mixins.VulkanCommandEncoderAccessor;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkComputePipelineCreateInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkImageBlit;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

import static org.lwjgl.util.shaderc.Shaderc.*;
import static org.lwjgl.vulkan.VK10.*;

final class VulkanOceanComputeBackend implements OceanComputeBackend {
    /**
     * Bindings 0 to 2 are combined image samplers and bindings 3 to 6 are storage images. The same
     * split is used by createLayouts, resetBindings and createBindings.
     */
    private static final int SAMPLED_IMAGES = 3;
    private static final int STORAGE_IMAGES = 4;
    private final VulkanDevice device;
    private long descriptorSetLayout;
    private long pipelineLayout;
    private long descriptorPool;
    /**
     * Counts the descriptor sets still free in the current pool. resetBindings sets it, and each
     * createBindings call lowers it by one.
     */
    private int remainingBindings;
    /**
     * Non-null only between beginFrame and endFrame or waitIdle. It is used together with
     * commandBuffer as the "frame is active" flag checked by ensureFrame.
     */
    private VulkanCommandEncoder encoder;
    private VkCommandBuffer commandBuffer;

    VulkanOceanComputeBackend(VulkanDevice device) {
        this.device = device;
        // If layout creation fails partway, close releases whichever layout handles were already
        // made, since it skips any that are still VK_NULL_HANDLE.
        try {
            createLayouts();
        } catch (RuntimeException | Error error) {
            close();
            throw error;
        }
    }

    /**
     * Returns null when the device meets every requirement, otherwise a message naming the first
     * group of limits that fails. The workgroup checks come first, then image and descriptor
     * limits, then format features.
     */
    static String unavailableReason(VulkanDevice device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
            vkGetPhysicalDeviceProperties(device.vkDevice().getPhysicalDevice(), properties);
            VkPhysicalDeviceLimits limits = properties.limits();
            // The shared memory check compares against 3 * 4096 = 12288 bytes.
            if (limits.maxComputeWorkGroupInvocations() < 256
                    || limits.maxComputeWorkGroupSize(0) < 256
                    || limits.maxComputeSharedMemorySize() < 3 * 4096
                    || limits.maxComputeWorkGroupSize(1) < 8
                    || limits.maxComputeWorkGroupCount(0) < 256
                    || limits.maxComputeWorkGroupCount(1) < 256
                    || limits.maxComputeWorkGroupCount(2) < 4) {
                return "Vulkan compute workgroup limits are insufficient for the FFT ocean";
            } else if (limits.maxPushConstantsSize() < OceanVulkanShaders.PUSH_BYTES
                    || limits.maxPerStageDescriptorStorageImages() < STORAGE_IMAGES
                    || limits.maxDescriptorSetStorageImages() < STORAGE_IMAGES
                    || limits.maxPerStageDescriptorSamplers() < 8
                    || limits.maxPerStageDescriptorSampledImages() < 8
                    || limits.maxDescriptorSetSamplers() < 8
                    || limits.maxDescriptorSetSampledImages() < 8
                    || limits.maxImageArrayLayers() < 4
                    || limits.maxImageDimension2D() < 256) {
                return "Vulkan image/descriptor limits are insufficient for the FFT ocean";
            } else {
                VkFormatProperties format = VkFormatProperties.calloc(stack);
                vkGetPhysicalDeviceFormatProperties(device.vkDevice().getPhysicalDevice(),
                        VK_FORMAT_R16G16B16A16_SFLOAT, format);
                // RGBA16F images with optimal tiling must support storage writes, linear-filtered
                // sampling, and use as both blit source and destination. The last two are needed
                // because generateMipmaps blits the image into itself with VK_FILTER_LINEAR.
                int required = VK_FORMAT_FEATURE_STORAGE_IMAGE_BIT
                        | VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT
                        | VK_FORMAT_FEATURE_SAMPLED_IMAGE_FILTER_LINEAR_BIT
                        | VK_FORMAT_FEATURE_BLIT_SRC_BIT
                        | VK_FORMAT_FEATURE_BLIT_DST_BIT;
                // The mask test needs all five bits. If blit destination support is missing but
                // the other four are present, this still returns the message.
                return (format.optimalTilingFeatures() & required) == required
                        ? null
                        : "Vulkan lacks filterable RGBA16F storage images and mipmap blits";
            }
        }
    }

    @Override
    public GpuFormat intermediateFormat() {
        return GpuFormat.RGBA16_FLOAT;
    }

    /**
     * Compiles a kernel's GLSL for the given resolution into a compute pipeline on pipelineLayout.
     * Every shaderc object and the shader module are released in finally whether compilation
     * succeeds or fails. Only the pipeline survives, owned by the returned Program.
     */
    @Override
    public Program compile(String kernel, int resolution) {
        // Zero marks "not created", so the finally block releases only what was actually
        // initialized.
        long compiler = 0;
        long options = 0;
        long result = 0;
        long module = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            compiler = shaderc_compiler_initialize();
            options = shaderc_compile_options_initialize();
            if (compiler == 0 || options == 0) {
                throw new IllegalStateException("Cannot initialize FFT shader compiler");
            }
            shaderc_compile_options_set_target_env(options,
                    shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
            // The kernel name plus ".comp" is the source file name reported in compiler messages.
            // "main" is the entry point, and it must match the pName set on the pipeline stage
            // below.
            result = shaderc_compile_into_spv(compiler,
                    OceanVulkanShaders.load(kernel, resolution),
                    shaderc_compute_shader, kernel + ".comp", "main", options);
            if (result == 0 || shaderc_result_get_compilation_status(result)
                    != shaderc_compilation_status_success) {
                throw new IllegalStateException("FFT Vulkan shader " + kernel + ": "
                        + (result == 0 ? "no compiler result" : shaderc_result_get_error_message(result)));
            }

            LongBuffer pointer = stack.callocLong(1);
            check(vkCreateShaderModule(device.vkDevice(), VkShaderModuleCreateInfo.calloc(stack)
                    .sType$Default()
                    .pCode(shaderc_result_get_bytes(result)), null, pointer),
                    "shader module " + kernel);
            module = pointer.get(0);
            VkComputePipelineCreateInfo.Buffer create = VkComputePipelineCreateInfo.calloc(1, stack);
            create.get(0).sType$Default().layout(pipelineLayout)
                    .stage(VkPipelineShaderStageCreateInfo.calloc(stack).sType$Default()
                            .stage(VK_SHADER_STAGE_COMPUTE_BIT)
                            .module(module)
                            .pName(stack.UTF8("main")));
            // The handle slot is cleared so the failure path can tell whether
            // vkCreateComputePipelines wrote a pipeline before returning an error.
            pointer.put(0, VK_NULL_HANDLE);
            int status = vkCreateComputePipelines(device.vkDevice(), VK_NULL_HANDLE,
                    create, null, pointer);
            // A pipeline handle returned with a failing status is destroyed here before check
            // reports the failure.
            if (status != VK_SUCCESS && pointer.get(0) != VK_NULL_HANDLE) {
                vkDestroyPipeline(device.vkDevice(), pointer.get(0), null);
            }
            check(status, "compute pipeline " + kernel);
            return new VulkanProgram(pointer.get(0));
        } finally {
            // The shader module is only needed while the pipeline is being created, so it is
            // destroyed even on success.
            if (module != 0) {
                vkDestroyShaderModule(device.vkDevice(), module, null);
            }
            if (result != 0) {
                shaderc_result_release(result);
            }
            if (options != 0) {
                shaderc_compile_options_release(options);
            }
            if (compiler != 0) {
                shaderc_compiler_release(compiler);
            }
        }
    }

    /**
     * Replaces the descriptor pool with one sized for exactly count binding sets. Destroying the
     * old pool also frees every set allocated from it, so every Bindings from an earlier call
     * stops being valid. For example, count 5 gives a pool of 5 sets, 15 combined image samplers
     * and 20 storage images.
     */
    @Override
    public void resetBindings(int count) {
        if (descriptorPool != VK_NULL_HANDLE) {
            vkDestroyDescriptorPool(device.vkDevice(), descriptorPool, null);
            descriptorPool = VK_NULL_HANDLE;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(2, stack);
            sizes.get(0).type(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).descriptorCount(SAMPLED_IMAGES * count);
            sizes.get(1).type(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).descriptorCount(STORAGE_IMAGES * count);
            LongBuffer pointer = stack.callocLong(1);
            check(vkCreateDescriptorPool(device.vkDevice(), VkDescriptorPoolCreateInfo.calloc(stack)
                    .sType$Default()
                    .maxSets(count)
                    .pPoolSizes(sizes), null, pointer), "descriptor pool");
            descriptorPool = pointer.get(0);
            remainingBindings = count;
        }
    }

    @Override
    public Bindings createBindings(GpuTextureView[] sampled, GpuTextureView[] writable,
                                   GpuSampler sampler) {
        if (sampled.length != SAMPLED_IMAGES || writable.length != STORAGE_IMAGES) {
            throw new IllegalArgumentException(
                    "FFT compute bindings must contain three sampled and four writable images");
        }
        // Fails once count sets have been created since the last resetBindings, as well as before
        // the first call.
        if (descriptorPool == VK_NULL_HANDLE || remainingBindings <= 0) {
            throw new IllegalStateException("FFT descriptor pool was not prepared");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer allocated = stack.callocLong(1);
            check(vkAllocateDescriptorSets(device.vkDevice(), VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType$Default()
                    .descriptorPool(descriptorPool)
                    .pSetLayouts(stack.longs(descriptorSetLayout)), allocated),
                    "descriptor set");
            long descriptorSet = allocated.get(0);
            // Writes one descriptor per binding in the same order as the layout. The first three
            // sampled views share the single sampler, and the four writable views get no sampler.
            // All descriptors declare VK_IMAGE_LAYOUT_GENERAL, matching how clear, blit and copy
            // access the images.
            int bindings = SAMPLED_IMAGES + STORAGE_IMAGES;
            VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(bindings, stack);
            VulkanGpuSampler vkSampler = (VulkanGpuSampler) sampler;
            for (int binding = 0; binding < writes.capacity(); binding++) {
                boolean isSampled = binding < SAMPLED_IMAGES;
                GpuTextureView view = isSampled
                        ? sampled[binding]
                        : writable[binding - SAMPLED_IMAGES];
                VkDescriptorImageInfo.Buffer image = VkDescriptorImageInfo.calloc(1, stack);
                image.get(0).imageLayout(VK_IMAGE_LAYOUT_GENERAL)
                        .imageView(((VulkanGpuTextureView) view).vkImageView())
                        .sampler(isSampled ? vkSampler.vkSampler() : VK_NULL_HANDLE);
                writes.get(binding).sType$Default()
                        .dstSet(descriptorSet)
                        .dstBinding(binding)
                        .descriptorCount(1)
                        .descriptorType(isSampled
                                ? VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER
                                : VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                        .pImageInfo(image);
            }
            vkUpdateDescriptorSets(device.vkDevice(), writes, null);
            // The count drops only after the set was allocated and written.
            remainingBindings--;
            return new VulkanBindings(descriptorSet);
        }
    }

    /**
     * Opens a frame by taking a fresh encoder and the command buffer the accessor exposes from it.
     * All later recording goes into that buffer until endFrame or waitIdle submits it.
     */
    @Override
    public void beginFrame() {
        if (encoder != null) {
            throw new IllegalStateException("FFT compute frame is already active");
        }
        encoder = device.createCommandEncoder();
        commandBuffer = ((VulkanCommandEncoderAccessor) encoder).physicsmod$getObjectInitCommandBuffer();
        // Orders all earlier work on the queue before this frame's compute shader reads and
        // writes.
        barrier(VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT,
                VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT,
                VK_ACCESS_SHADER_READ_BIT | VK_ACCESS_SHADER_WRITE_BIT);
    }

    /**
     * Binds the program's pipeline and set 0, pushes the parameters, and records one dispatch. No
     * barrier is added, so a dispatch that reads a previous dispatch's output needs computeBarrier
     * between them.
     */
    @Override
    public void dispatch(Program program, Bindings bindings, OceanComputeParameters parameters,
                         int groupsX, int groupsY, int groupsZ) {
        ensureFrame();
        VulkanProgram pipeline = (VulkanProgram) program;
        vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_COMPUTE, pipeline.handle);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdBindDescriptorSets(commandBuffer, VK_PIPELINE_BIND_POINT_COMPUTE,
                    pipelineLayout, 0, stack.longs(((VulkanBindings) bindings).descriptorSet), null);
            // The push block is zero-filled and exactly PUSH_BYTES long, matching the
            // push-constant range at offset 0 in createLayouts. It uses native byte order, so
            // parameters.write must fill it with relative puts from position 0.
            ByteBuffer push = stack.calloc(OceanVulkanShaders.PUSH_BYTES).order(ByteOrder.nativeOrder());
            parameters.write(push);
            vkCmdPushConstants(commandBuffer, pipelineLayout, VK_SHADER_STAGE_COMPUTE_BIT, 0, push);
        }
        vkCmdDispatch(commandBuffer, groupsX, groupsY, groupsZ);
    }

    /**
     * Makes every shader write from earlier dispatches visible to shader reads and writes in later
     * dispatches.
     */
    @Override
    public void computeBarrier() {
        barrier(VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT,
                VK_ACCESS_SHADER_READ_BIT | VK_ACCESS_SHADER_WRITE_BIT,
                VK_ACCESS_SHADER_READ_BIT | VK_ACCESS_SHADER_WRITE_BIT);
    }

    /**
     * Fills every mip level and array layer of the texture with one RGBA colour.
     */
    @Override
    public void clear(GpuTexture texture, float red, float green, float blue, float alpha) {
        ensureFrame();
        // Waits for all prior work before the transfer write so the clear does not race with
        // earlier readers or writers of the image.
        barrier(VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT, VK_ACCESS_TRANSFER_WRITE_BIT);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkClearColorValue color = VkClearColorValue.calloc(stack)
                    .float32(0, red).float32(1, green).float32(2, blue).float32(3, alpha);
            VkImageSubresourceRange range = VkImageSubresourceRange.calloc(stack)
                    .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                    .baseMipLevel(0).levelCount(texture.getMipLevels())
                    .baseArrayLayer(0).layerCount(texture.getDepthOrLayers());
            vkCmdClearColorImage(commandBuffer, ((VulkanGpuTexture) texture).vkImage(),
                    VK_IMAGE_LAYOUT_GENERAL, color, range);
        }
    }

    /**
     * Rebuilds mip levels 1 and up by blitting each level from the one above it within the same
     * image. A texture with one mip level gets only the first barrier.
     */
    @Override
    public void generateMipmaps(GpuTexture texture) {
        ensureFrame();
        // Makes compute shader output in level 0 visible to the first blit.
        barrier(VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_ACCESS_SHADER_WRITE_BIT, VK_ACCESS_TRANSFER_READ_BIT | VK_ACCESS_TRANSFER_WRITE_BIT);
        VulkanGpuTexture vkTexture = (VulkanGpuTexture) texture;
        for (int mip = 1; mip < texture.getMipLevels(); mip++) {
            // Each blit reads the level written by the previous blit, so that transfer write must
            // finish before this read. For example, with levels 256, 128 and 64 wide, level 1 is
            // blitted from level 0, then level 2 from the just-written level 1.
            barrier(VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                    VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_TRANSFER_READ_BIT | VK_ACCESS_TRANSFER_WRITE_BIT);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkImageBlit.Buffer blit = VkImageBlit.calloc(1, stack);
                blit.get(0).srcSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                        .mipLevel(mip - 1).baseArrayLayer(0).layerCount(texture.getDepthOrLayers());
                blit.get(0).dstSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                        .mipLevel(mip).baseArrayLayer(0).layerCount(texture.getDepthOrLayers());
                // The source and destination regions cover the whole of their levels, and all
                // layers are scaled in one blit.
                blit.get(0).srcOffsets(1).set(texture.getWidth(mip - 1), texture.getHeight(mip - 1), 1);
                blit.get(0).dstOffsets(1).set(texture.getWidth(mip), texture.getHeight(mip), 1);
                vkCmdBlitImage(commandBuffer, vkTexture.vkImage(), VK_IMAGE_LAYOUT_GENERAL,
                        vkTexture.vkImage(), VK_IMAGE_LAYOUT_GENERAL, blit, VK_FILTER_LINEAR);
            }
        }
    }

    /**
     * Copies mip level 0 of every layer into the buffer starting at offset 0, followed by a
     * barrier for host reads.
     */
    @Override
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer) {
        ensureFrame();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferImageCopy.Buffer copy = VkBufferImageCopy.calloc(1, stack);
            // Zero row length and image height tell Vulkan the buffer data is tightly packed to
            // the image extent, with layers stored one after another.
            copy.get(0).bufferOffset(0)
                    .bufferRowLength(0).bufferImageHeight(0);
            copy.get(0).imageSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                    .mipLevel(0).baseArrayLayer(0).layerCount(texture.getDepthOrLayers());
            copy.get(0).imageExtent().set(texture.getWidth(0), texture.getHeight(0), 1);
            vkCmdCopyImageToBuffer(commandBuffer, ((VulkanGpuTexture) texture).vkImage(),
                    VK_IMAGE_LAYOUT_GENERAL,
                    ((VulkanGpuBuffer) buffer).vkBuffer(), copy);
        }
        // Makes the copy visible to host reads. The host still has to wait for the fence that
        // endFrame can return before reading.
        barrier(VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_HOST_BIT,
                VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_HOST_READ_BIT);
    }

    /**
     * Closes the frame, submits it, and clears the encoder so beginFrame can run again. A fence is
     * returned only when fenceReadback is true, otherwise null.
     */
    @Override
    public GpuFence endFrame(boolean fenceReadback) {
        ensureFrame();
        // Makes compute and transfer writes from this frame readable by vertex and fragment
        // shaders in later rendering.
        barrier(VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT | VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_VERTEX_SHADER_BIT | VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                VK_ACCESS_SHADER_WRITE_BIT | VK_ACCESS_TRANSFER_WRITE_BIT,
                VK_ACCESS_SHADER_READ_BIT);
        // The fence is created before submit.
        GpuFence fence = fenceReadback ? encoder.createFence() : null;
        encoder.submit();
        encoder = null;
        commandBuffer = null;
        return fence;
    }

    /**
     * Submits any open frame, or an empty encoder when none is open, then blocks until the
     * graphics queue is idle. After it returns, no recorded compute work is still running.
     */
    @Override
    public void waitIdle() {
        if (encoder != null) {
            encoder.submit();
            encoder = null;
            commandBuffer = null;
        } else {
            device.createCommandEncoder().submit();
        }
        device.graphicsQueue().waitIdle();
    }

    /**
     * Destroys the pool, which frees all its descriptor sets, and the two layouts. Programs
     * returned by compile are not destroyed here and need their own close. Each handle is reset to
     * VK_NULL_HANDLE, so calling close again does nothing.
     */
    @Override
    public void close() {
        // An open frame is submitted and waited on before any handle it uses is destroyed.
        if (encoder != null) {
            waitIdle();
        }
        if (descriptorPool != VK_NULL_HANDLE) {
            vkDestroyDescriptorPool(device.vkDevice(), descriptorPool, null);
            descriptorPool = VK_NULL_HANDLE;
        }
        if (pipelineLayout != VK_NULL_HANDLE) {
            vkDestroyPipelineLayout(device.vkDevice(), pipelineLayout, null);
            pipelineLayout = VK_NULL_HANDLE;
        }
        if (descriptorSetLayout != VK_NULL_HANDLE) {
            vkDestroyDescriptorSetLayout(device.vkDevice(), descriptorSetLayout, null);
            descriptorSetLayout = VK_NULL_HANDLE;
        }
    }

    /**
     * Builds the descriptor set layout and then the pipeline layout that compile and dispatch rely
     * on. descriptorSetLayout is stored before the second call, so the constructor's close can
     * still release it if pipeline layout creation fails.
     */
    private void createLayouts() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int bindings = SAMPLED_IMAGES + STORAGE_IMAGES;
            VkDescriptorSetLayoutBinding.Buffer layout = VkDescriptorSetLayoutBinding
                    .calloc(bindings, stack);
            for (int binding = 0; binding < layout.capacity(); binding++) {
                // Binding numbers equal their index, giving 0 to 2 as combined samplers and 3 to 6
                // as storage images, all visible only to the compute stage.
                layout.get(binding).binding(binding).descriptorCount(1)
                        .stageFlags(VK_SHADER_STAGE_COMPUTE_BIT)
                        .descriptorType(binding < SAMPLED_IMAGES
                                ? VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER
                                : VK_DESCRIPTOR_TYPE_STORAGE_IMAGE);
            }
            LongBuffer pointer = stack.callocLong(1);
            check(vkCreateDescriptorSetLayout(device.vkDevice(),
                    VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default().pBindings(layout),
                    null, pointer), "descriptor layout");
            descriptorSetLayout = pointer.get(0);

            VkPushConstantRange.Buffer push = VkPushConstantRange.calloc(1, stack);
            // The push range size must match the block dispatch fills and must not exceed
            // maxPushConstantsSize, which unavailableReason checks.
            push.get(0).stageFlags(VK_SHADER_STAGE_COMPUTE_BIT).offset(0)
                    .size(OceanVulkanShaders.PUSH_BYTES);
            pointer.put(0, VK_NULL_HANDLE);
            check(vkCreatePipelineLayout(device.vkDevice(), VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType$Default()
                    .pSetLayouts(stack.longs(descriptorSetLayout))
                    .pPushConstantRanges(push), null, pointer), "pipeline layout");
            pipelineLayout = pointer.get(0);
        }
    }

    /**
     * Records one global memory barrier. It has no buffer or image barriers, so it never changes
     * an image's layout.
     */
    private void barrier(int sourceStage, int destinationStage,
                         int sourceAccess, int destinationAccess) {
        ensureFrame();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkMemoryBarrier.Buffer barrier = VkMemoryBarrier.calloc(1, stack);
            barrier.get(0).sType$Default()
                    .srcAccessMask(sourceAccess)
                    .dstAccessMask(destinationAccess);
            vkCmdPipelineBarrier(commandBuffer, sourceStage, destinationStage, 0,
                    barrier, null, null);
        }
    }

    /**
     * Used by every recording method so commands are never recorded outside beginFrame and
     * endFrame.
     */
    private void ensureFrame() {
        if (encoder == null || commandBuffer == null) {
            throw new IllegalStateException("FFT compute frame is not active");
        }
    }

    /**
     * Hands the Vulkan result to the platform's failure handler, with a message that names what
     * was being created.
     */
    private void check(int result, String action) {
        VulkanUtils.crashIfFailure(device, result, "FFT ocean: failed to create " + action);
    }

    /**
     * Owns one compute pipeline. It is an inner class so close can reach the device. close zeroes
     * the handle, so repeated calls destroy the pipeline only once.
     */
    private final class VulkanProgram implements Program {
        private long handle;

        private VulkanProgram(long handle) {
            this.handle = handle;
        }

        @Override
        public void close() {
            if (handle != VK_NULL_HANDLE) {
                vkDestroyPipeline(device.vkDevice(), handle, null);
                handle = VK_NULL_HANDLE;
            }
        }
    }

    /**
     * Holds a descriptor set owned by the pool. It is freed when resetBindings or close destroys
     * that pool, not by anything this record does.
     */
    private record VulkanBindings(long descriptorSet) implements Bindings {
    }
}
