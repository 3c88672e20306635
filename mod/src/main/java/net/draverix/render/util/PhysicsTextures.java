/*
 * Tracks texture resources registered with the game's texture manager by id, closing any resource
 * that is replaced or released; close releases every id still held.
 */
package net.draverix.render.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.ExternalTextureProvider;
import net.minecraft.client.renderer.texture.TextureResources;
import net.minecraft.resources.Identifier;

public final class PhysicsTextures {
	private static final Map<Identifier, TextureResources> OWNED = new HashMap<>();

	public static void register(Identifier id, TextureResources texture) {
		Minecraft.getInstance().getTextureManager().registerProvider(id, new ExternalTextureProvider(texture));
		TextureResources old = OWNED.put(id, texture);
		// A resource registered again under the same id is kept open, so only a different earlier
		// resource gets closed.
		if (old != null && old != texture) {
			old.close();
		}
	}

	public static void release(Identifier id) {
		Minecraft.getInstance().getTextureManager().release(id);
		TextureResources tex = OWNED.remove(id);
		if (tex != null) {
			tex.close();
		}
	}

	public static void close() {
		// The keys are copied because release removes entries while this loop iterates.
		for (Identifier id : List.copyOf(OWNED.keySet())) {
			release(id);
		}
	}

	private PhysicsTextures() {}
}
