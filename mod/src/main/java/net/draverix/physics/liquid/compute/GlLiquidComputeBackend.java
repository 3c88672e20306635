/*
 * Runs the liquid simulation kernels on OpenGL compute shaders. Each kernel ID is compiled lazily
 * into a program with its uniform locations, a few per prepareFrame call, and isReady becomes true
 * only once every ID has a program. A dispatch binds the kernel's program, binds storage buffers
 * to slots by array index, sets uniforms by field name from the shader parameters and dispatches
 * directly or from an indirect buffer. The base class's barrier steps map onto glMemoryBarrier bit
 * sets. Commands run directly on the current context, so beginCommands has no work and
 * submitCommands only resets bindings and returns a fence.
 */
package net.draverix.physics.liquid.compute;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.draverix.physics.smoke.volumetric.GLCompat;
import net.draverix.render.gl.CommandEncoder;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuDevice;
import net.draverix.render.gl.GpuFence;

import org.joml.Vector3f;
import org.joml.Vector3i;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;

final class GlLiquidComputeBackend extends AbstractLiquidComputeBackend {
    private final GpuDevice device;
    /**
     * A linked program handle plus the uniform location of each kernel field, keyed by field name.
     */
    private record Program(int handle, Map<String, Integer> uniforms) {
    }
    private final EnumMap<LiquidKernelId, Program> programs = new EnumMap<>(LiquidKernelId.class);
    private final String glslHeader;
    /**
     * Index into LiquidKernelId.values() of the next kernel to compile, kept across frames.
     */
    private int nextProgram;
    /**
     * Caps compilation per prepareFrame call: seven kernels would take three calls, compiling 3, 3
     * and then 1.
     */
    private static final int PROGRAMS_PER_FRAME = 3;

    GlLiquidComputeBackend(GpuDevice device) {
        this.device = device;
        GLCompat.Features features = GLCompat.features();
        // The same features LiquidComputeSupport checks; without them construction fails outright.
        if (!features.compute || !features.shaderStorageBuffer || !features.imageLoadStore) {
            throw new IllegalStateException("Liquid compute requires compute shaders, shader storage buffers, and memory barriers");
        }
        this.glslHeader = GLCompat.buildComputeShaderHeader(true, false);
        this.initializeBackendBuffers();
    }

    @Override
    public boolean prepareFrame() {
        LiquidKernelId[] kernels = LiquidKernelId.values();
        int prepared = 0;
        // The index test comes first, so once every kernel is compiled the counter stops and the
        // loop does nothing.
        while (this.nextProgram < kernels.length && prepared++ < PROGRAMS_PER_FRAME) {
            LiquidKernelId id = kernels[this.nextProgram++];
            this.programs.put(id, compile(id.kernel(), this.glslHeader));
        }
        return this.nextProgram >= kernels.length;
    }

    @Override
    public boolean isReady() {
        return this.nextProgram >= LiquidKernelId.values().length;
    }

    @Override
    protected GpuBuffer createStorageBuffer(String label, long size, int usage, boolean hostVisible, boolean indirect) {
        // Copy source and destination usage is always added so that upload and copyBuffer work on
        // every storage buffer.
        int realUsage = usage | GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_COPY_SRC;
        if (hostVisible) {
            if ((usage & GpuBuffer.USAGE_MAP_READ) != 0) {
                realUsage |= GpuBuffer.USAGE_MAP_READ;
            }
            if ((usage & GpuBuffer.USAGE_MAP_WRITE) != 0) {
                realUsage |= GpuBuffer.USAGE_MAP_WRITE;
            }
        }
        return this.device.createBuffer(() -> label, realUsage, size);
    }

    @Override
    protected void upload(GpuBuffer buffer, long offset, ByteBuffer data) {
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, handle(buffer));
        // Writes the remaining bytes of a duplicate, from the data's position to its limit, at the
        // given byte offset; the binding is cleared afterwards.
        GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, offset, data.duplicate());
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
    }

    @Override
    protected void beginCommands() {
    }

    @Override
    protected void copyBuffer(GpuBuffer source, long srcOffset, GpuBuffer destination, long destinationOffset, long bytes) {
        // A zero or negative length makes no GL call.
        if (bytes <= 0L) {
            return;
        }
        // The copy read and write targets are used so the storage buffer slot bindings stay as
        // they were.
        GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, handle(source));
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, handle(destination));
        GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, srcOffset, destinationOffset, bytes);
        GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, 0);
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
    }

    @Override
    protected void dispatch(LiquidKernelId kernelId, int descriptorSlot, GpuBuffer[] bindings, LiquidShaderParameters parameters, int x, int y, int z) {
        Program program = this.programs.get(kernelId);
        // The program must be current before its uniforms are set, since glUniform calls apply to
        // the current program.
        GlStateManager._glUseProgram(program.handle());
        this.bindBuffers(bindings);
        uploadUniforms(kernelId.kernel(), program, parameters);
        // GLCompat reports a missing dispatch entry point as false, which becomes an exception.
        if (!GLCompat.dispatchCompute(x, y, z)) {
            throw new IllegalStateException("OpenGL compute dispatch is not supported");
        }
    }

    @Override
    protected void dispatchIndirect(LiquidKernelId kernelId, int descriptorSlot, GpuBuffer[] bindings, LiquidShaderParameters parameters, GpuBuffer indirectBuffer) {
        Program program = this.programs.get(kernelId);
        GlStateManager._glUseProgram(program.handle());
        this.bindBuffers(bindings);
        uploadUniforms(kernelId.kernel(), program, parameters);
        // The workgroup counts are read from offset 0 of the indirect buffer, which is unbound
        // again after the dispatch.
        GL15C.glBindBuffer(GL43C.GL_DISPATCH_INDIRECT_BUFFER, handle(indirectBuffer));
        if (!GLCompat.dispatchComputeIndirect(0L)) {
            throw new IllegalStateException("OpenGL indirect compute dispatch is not supported");
        }
        GL15C.glBindBuffer(GL43C.GL_DISPATCH_INDIRECT_BUFFER, 0);
    }

    @Override
    protected void storageBarrier() {
        // Makes storage-buffer writes visible to later shader storage access and to buffer updates
        // such as copies and sub-data writes.
        memoryBarrier(GL43C.GL_SHADER_STORAGE_BARRIER_BIT | GL42C.GL_BUFFER_UPDATE_BARRIER_BIT);
    }

    @Override
    protected void commandBarrier() {
        // Adds the command bit so dispatch or draw arguments written by a kernel are seen by later
        // indirect commands.
        memoryBarrier(
                GL43C.GL_SHADER_STORAGE_BARRIER_BIT
                        | GL42C.GL_COMMAND_BARRIER_BIT);
    }

    @Override
    protected void renderBarrier(GpuBuffer instances, GpuBuffer indirectDraw) {
        // glMemoryBarrier applies to all buffers, so the instance and indirect-draw buffers are
        // covered without being named; texture fetch is included for the render pass.
        memoryBarrier(GL43C.GL_SHADER_STORAGE_BARRIER_BIT | GL42C.GL_COMMAND_BARRIER_BIT | GL42C.GL_TEXTURE_FETCH_BARRIER_BIT);
    }

    @Override
    protected void hostReadBarrier(GpuBuffer source) {
        // The client-mapped bit makes shader writes visible to host reads of mapped buffers.
        memoryBarrier(
                GL44Compat.CLIENT_MAPPED_BUFFER_BARRIER_BIT
                        | GL43C.GL_SHADER_STORAGE_BARRIER_BIT
                        | GL42C.GL_BUFFER_UPDATE_BARRIER_BIT);
    }

    private static void memoryBarrier(int barriers) {
        if (!GLCompat.memoryBarrier(barriers)) {
            throw new IllegalStateException("OpenGL memory barriers are not supported");
        }
    }

    @Override
    protected GpuFence submitCommands() {
        // Leaves no compute program bound and clears storage slots 0 to 7 for the rest of the
        // frame's GL work.
        GlStateManager._glUseProgram(0);
        for (int binding = 0; binding < 8; binding++) {
            GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, binding, 0);
        }
        CommandEncoder encoder = this.device.createCommandEncoder();
        // The fence is created before submit and is returned so the caller can tell when this
        // frame's work is done.
        GpuFence fence = encoder.createFence();
        encoder.submit();
        return fence;
    }

    @Override
    protected void waitIdleForResize() {
        // Blocks until all queued GL work has finished.
        GL11C.glFinish();
    }

    private void bindBuffers(GpuBuffer[] buffers) {
        for (int binding = 0; binding < buffers.length; binding++) {
            GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, binding, handle(buffers[binding]));
        }
    }

    private static void uploadUniforms(LiquidComputeKernel kernel, Program program, LiquidShaderParameters parameters) {
        for (LiquidComputeKernel.Field field : kernel.fields()) {
            // A location of -1 means the linked program has no such uniform, and the field is
            // skipped.
            int location = program.uniforms().get(field.name());
            if (location < 0) {
                continue;
            }
            Object value = parameters.get(field.name());
            switch (field.type()) {
                case "int" -> GL20C.glUniform1i(location, ((Number) value).intValue());
                // Passes the low 32 bits, so a GLSL uint up to 2^32 - 1 arrives intact:
                // 3,000,000,000 becomes a negative Java int with the same bits.
                case "uint" -> GL30C.glUniform1ui(location, (int) ((Number) value).longValue());
                case "float" -> GL20C.glUniform1f(location, ((Number) value).floatValue());
                case "vec3" -> {
                    Vector3f vector = (Vector3f) value;
                    GL20C.glUniform3f(location, vector.x, vector.y, vector.z);
                }
                case "ivec3" -> {
                    Vector3i vector = (Vector3i) value;
                    GL20C.glUniform3i(location, vector.x, vector.y, vector.z);
                }
                // Any type outside these five fails the dispatch.
                default -> throw new IllegalStateException("Unsupported liquid uniform " + field.type());
            }
        }
    }

    private static Program compile(LiquidComputeKernel kernel, String header) {
        String source = kernel.openGlSource(header);
        int shader = GL20C.glCreateShader(GL43C.GL_COMPUTE_SHADER);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(shader);
            // On a compile failure the shader is deleted before throwing, so no GL object is left
            // behind.
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Liquid compute shader failed (" + kernel.name() + "):\n" + log);
        }
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, shader);
        GL20C.glLinkProgram(program);
        // The shader can be detached and deleted right after linking, on success or failure.
        GL20C.glDetachShader(program, shader);
        GL20C.glDeleteShader(shader);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException("Liquid compute program failed (" + kernel.name() + "):\n" + log);
        }
        Map<String, Integer> uniforms = new HashMap<>();
        for (LiquidComputeKernel.Field field : kernel.fields()) {
            // Looked up once per field, with -1 kept for uniforms the program lacks, so
            // uploadUniforms finds every field in the map.
            uniforms.put(field.name(), GL20C.glGetUniformLocation(program, field.name()));
        }
        return new Program(program, Map.copyOf(uniforms));
    }

    private static int handle(GpuBuffer buffer) {
        return buffer.handle();
    }

    @Override
    public void close() {
        // Deletes every compiled program after the base class closes, then empties the map.
        super.close();
        for (Program program : this.programs.values()) {
            GL20C.glDeleteProgram(program.handle());
        }
        this.programs.clear();
    }

    private static final class GL44Compat {
        /**
         * The OpenGL 4.4 client-mapped-buffer barrier bit, which is not among the GL43C and GL42C
         * constants used here.
         */
        private static final int CLIENT_MAPPED_BUFFER_BARRIER_BIT = 0x00004000;
    }
}
