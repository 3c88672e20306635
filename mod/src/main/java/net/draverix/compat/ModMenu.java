/*
 * Hands Mod Menu a factory that builds a new PhysicsSettingsScreen each time, given the screen to
 * return to.
 */
package net.draverix.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.draverix.physics.settings.PhysicsSettingsScreen;

public class ModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new PhysicsSettingsScreen(parent);
    }

}
