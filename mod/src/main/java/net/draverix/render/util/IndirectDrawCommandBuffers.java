/*
 * Hands out slices of pooled GPU buffers for indirect draw commands, filling one page until it
 * runs out of room. beginPrepare must start each preparation pass: it fences every page used in
 * the last pass and resets the write position. allocate then reuses only pages that are unfenced
 * or whose fence has completed, and creates a new page otherwise. close releases every fence and
 * buffer.
 */
package net.draverix.render.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Pooled buffer pages for indirect draw commands.
 *
 * <p>Pages written during a preparation pass are fenced when the next pass begins.
 * A fenced page is reused once its fence has completed.</p>
 */
public final class IndirectDrawCommandBuffers implements AutoCloseable {
    private final String label;
    private final int initialCapacity;
    private final Supplier<GpuDevice> device;
    private final List<Page> pages = new ArrayList<>();

    /**
     * The page being filled and the next free byte in it; beginPrepare and close reset both.
     */
    private Page current;
    private int writeOffset;

    public IndirectDrawCommandBuffers(String label, int initialCapacity) {
        this(label, initialCapacity, RenderSystem::getDevice);
    }

    IndirectDrawCommandBuffers(String label, int initialCapacity, Supplier<GpuDevice> device) {
        this.label = label;
        this.initialCapacity = initialCapacity;
        this.device = device;
    }

    public void beginPrepare() {
        for (Page page : this.pages) {
            if (page.inUse) {
                page.fence = this.device.get().createCommandEncoder().createFence();
                page.inUse = false;
            }
        }
        this.current = null;
        this.writeOffset = 0;
    }

    public GpuBufferSlice allocate(int byteCount) {
        // Zero, negative and non-multiple-of-four sizes are rejected: 20 passes, 18 throws.
        if (byteCount <= 0 || (byteCount & 3) != 0) {
            throw new IllegalArgumentException("Indirect commands must occupy a positive multiple of four bytes");
        }

        // When the request does not fit, the rest of the current page is abandoned. That page
        // stays inUse, so it is not picked again until the next beginPrepare fences it.
        if (this.current == null || this.current.buffer.size() - this.writeOffset < byteCount) {
            this.current = null;
            for (Page page : this.pages) {
                if (!page.inUse && page.buffer.size() >= byteCount) {
                    if (page.fence == null) {
                        this.current = page;
                        break;
                    }

                    // A zero timeout makes this a poll, so a busy page is skipped rather than
                    // waited on.
                    if (page.fence.awaitCompletion(0L)) {
                        page.fence.close();
                        page.fence = null;
                        this.current = page;
                        break;
                    }
                }
            }

            if (this.current == null) {
                int size = Math.max(this.initialCapacity, byteCount);
                // Round up to the next power of two while that still fits in an int
                if (size <= (1 << 30)) {
                    // With initialCapacity 1000 and byteCount 20, size is 1000. 999 has 22 leading
                    // zeros, so size becomes 1 << 10 = 1024. An exact power such as 1024 stays
                    // unchanged.
                    size = 1 << (32 - Integer.numberOfLeadingZeros(size - 1));
                }
                this.current = new Page(this.device.get().createBuffer(() -> this.label, 514, size));
                this.pages.add(this.current);
            }

            this.current.inUse = true;
            this.writeOffset = 0;
        }

        GpuBufferSlice slice = this.current.buffer.slice(this.writeOffset, byteCount);
        this.writeOffset += byteCount;
        return slice;
    }

    @Override
    public void close() {
        for (Page page : this.pages) {
            if (page.fence != null) {
                page.fence.close();
            }
            page.buffer.close();
        }
        this.pages.clear();
        this.current = null;
        this.writeOffset = 0;
    }

    private static final class Page {
        final GpuBuffer buffer;
        GpuFence fence;
        boolean inUse;

        Page(GpuBuffer buffer) {
            this.buffer = buffer;
        }
    }
}
