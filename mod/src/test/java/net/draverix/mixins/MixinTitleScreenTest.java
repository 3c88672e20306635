/*
 * Runs the title-screen mixin's texture registration on a fresh TextureManager. It then checks
 * that each listed GUI texture and each FIRE_ field of PhysicsMod is registered, and that a
 * matching file exists on the classpath under assets/namespace/path.
 */
package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.draverix.physics.settings.ux.GUIResources;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MixinTitleScreenTest {
    @Test
    void theTitleScreenRegistersTheGuiTexturesWhichExistAsResources() throws Exception {
        TextureManager textures = new TextureManager();
        // No mixin runtime here: the handler is run as the injection would run it.
        Method handler = MixinTitleScreen.class.getDeclaredMethod("physicsmod$registerTextures", TextureManager.class, CallbackInfo.class);
        handler.setAccessible(true);
        // The handler is invoked as a static method with a null callback info, as the injection
        // would call it.
        handler.invoke(null, textures, null);
        for (Identifier id : new Identifier[] {GUIResources.PARALLAX_BLOCKS_BACKGROUND, GUIResources.ARROW, GUIResources.BACKGROUND_TEXTURE}) {
            assertTrue(textures.hasProvider(id), id.toString());
            // Checks that the registered id names a file that actually ships with the resources.
            assertNotNull(getClass().getResource("/assets/" + id.getNamespace() + "/" + id.getPath()), id.toString());
        }
        // Every public FIRE_ field is found by reflection, so a new fire texture is checked
        // without editing this test.
        for (java.lang.reflect.Field field : net.draverix.physics.PhysicsMod.class.getFields()) {
            if (!field.getName().startsWith("FIRE_")) continue;
            Identifier id = (Identifier) field.get(null);
            assertTrue(textures.hasProvider(id), id.toString());
            assertNotNull(getClass().getResource("/assets/" + id.getNamespace() + "/" + id.getPath()), id.toString());
        }
    }
}
