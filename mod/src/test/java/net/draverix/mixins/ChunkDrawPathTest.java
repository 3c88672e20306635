/*
 * Calls the level-renderer and chunk-list mixin handlers by reflection to check which layers reach
 * the MainRenderer when a frame's chunks are drawn. linkedChunks first runs the
 * prepareChunkRenders handler so that the chunk list is linked to its renderer. renderGroup then
 * runs the solid-render handler for one layer group, and the stub renderer records each call it
 * receives in drawn. The static Sodium flag and the extractor's level are reset after each test.
 */
package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.renderpearl.api.commands.RenderPass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.draverix.physics.StarterClient;
import net.draverix.render.MainRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The draw path without Sodium: the chunk list of a frame reaches its level renderer's MainRenderer. No mixin runtime: handlers run as injected. */
class ChunkDrawPathTest {
    /**
     * Filled by the stub MainRenderer: each entry is either the layer name followed by whether a
     * level was passed, or "cloth".
     */
    private final List<String> drawn = new ArrayList<>();

    @AfterEach
    void tearDown() {
        // These are shared values that the tests change, so they are cleared here to keep one
        // test's flag or level out of the next.
        StarterClient.sodium = false;
        Minecraft.getInstance().levelExtractor.level = null;
    }

    private static Method handler(Class<?> mixin, String name) {
        // Takes the first declared method with that name, so handler names must be unique in the
        // mixin; setAccessible lets non-public handlers be invoked.
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method;
    }

    /** A chunk list linked to a level renderer whose MainRenderer notes what it draws. */
    private MixinChunkSectionsToRender linkedChunks() throws Exception {
        MixinLevelRenderer levelRenderer = new MixinLevelRenderer();
        Field field = MixinLevelRenderer.class.getDeclaredField("physicsmod$mainRenderer");
        field.setAccessible(true);
        // The recording stub is put into the mixin's own MainRenderer field, so the handlers below
        // call it.
        field.set(levelRenderer, new MainRenderer() {
            @Override
            public void renderAll(ClientLevel level, ChunkSectionLayer layer, RenderPass pass) {
                drawn.add(layer + " " + (level != null));
            }

            @Override
            public void renderStaticCloth(ClientLevel level, RenderPass pass) {
                drawn.add("cloth");
            }
        });
        MixinChunkSectionsToRender chunks = new MixinChunkSectionsToRender();
        // The CallbackInfoReturnable carries the chunk list as the prepareChunkRenders return
        // value, which the handler links to this renderer; null and false fill the target's other
        // arguments.
        handler(MixinLevelRenderer.class, "physicsmod$linkChunkRenders").invoke(levelRenderer, null, false,
                new CallbackInfoReturnable<>("prepareChunkRenders", false, chunks));
        return chunks;
    }

    private void renderGroup(MixinChunkSectionsToRender chunks, ChunkSectionLayerGroup group) throws Exception {
        // Only the group matters to this test; the pass and the remaining arguments are null
        // because the stub ignores them.
        handler(MixinChunkSectionsToRender.class, "physicsmod$renderSolids").invoke(chunks, group, null, null, null, null, false, null);
    }

    @Test
    void theOpaqueGroupDrawsTheCutoutLayerOfTheMainRenderer() throws Exception {
        // The stub records "true" only if a non-null level reaches it, and this extractor level is
        // the only level the test supplies.
        Minecraft.getInstance().levelExtractor.level = new ClientLevel(0, 16);
        MixinChunkSectionsToRender chunks = linkedChunks();
        renderGroup(chunks, ChunkSectionLayerGroup.TRANSLUCENT);
        assertEquals(List.of(), drawn);
        renderGroup(chunks, ChunkSectionLayerGroup.OPAQUE);
        // The cutout layer is drawn first, then the static cloth, and nothing is drawn for the
        // translucent group.
        assertEquals(List.of("CUTOUT true", "cloth"), drawn);
    }

    @Test
    void withSodiumOrWithoutALinkedRendererNothingIsDrawnHere() throws Exception {
        StarterClient.sodium = true;
        // With Sodium on, even a linked renderer draws nothing; with Sodium off, an unlinked chunk
        // list draws nothing either.
        renderGroup(linkedChunks(), ChunkSectionLayerGroup.OPAQUE);
        StarterClient.sodium = false;
        renderGroup(new MixinChunkSectionsToRender(), ChunkSectionLayerGroup.OPAQUE);
        assertEquals(List.of(), drawn);
    }
}
