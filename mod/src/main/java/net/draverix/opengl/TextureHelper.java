/*
 * Keeps a static "loaded texture" slot and a map from texture views back to their identifiers,
 * which lets a closed view be swapped for the texture manager's current view of the same resource.
 */
package net.draverix.opengl;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class TextureHelper {

    private static GpuTextureView loadedTexture;
    /**
     * Weak keys: an entry goes away once its view is no longer strongly referenced elsewhere.
     */
    private static final Map<GpuTextureView, Identifier> textureLocations = new WeakHashMap<>();

    public static void trackTexture(Identifier location, GpuTextureView texture) {
        textureLocations.put(texture, location);
    }

    public static @Nullable GpuTextureView currentTexture(@Nullable GpuTextureView texture) {
        // Null and open views pass straight through; only closed views are resolved again.
        if (texture == null || !texture.isClosed()) {
            return texture;
        }
        Identifier location = textureLocations.get(texture);
        // A closed view that was never tracked yields null. A tracked one yields the view the
        // texture manager now holds for that identifier.
        return location == null
                ? null
                : Minecraft.getInstance().getTextureManager().getTexture(location).textureView();
    }

    /**
     * Plain static holder with no validation; the getter returns whatever was set last.
     */
    public static void setLoadedTexture(GpuTextureView loadedTexture) {
        TextureHelper.loadedTexture = loadedTexture;
    }

    public static GpuTextureView getLoadedTexture() {
        return loadedTexture;
    }
}
