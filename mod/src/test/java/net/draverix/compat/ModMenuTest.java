/*
 * Drives the settings screens opened from the mod list by clicking buttons by their labels, and
 * checks which screen class is shown after each click. It ends by checking that the mod list
 * screen that opened them is shown again. The static ScreenDriver methods start the client in a
 * temporary game directory, then screen() reads the current screen and click() acts on it.
 */
package net.draverix.compat;

import static net.draverix.physics.settings.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.draverix.physics.settings.PhysicsSettingsScreen;
import net.draverix.physics.settings.blocks.BlockCustomizeScreen;
import net.draverix.physics.settings.blocks.BlockSettingsScreen;
import net.draverix.physics.settings.mobs.MobCustomizeScreen;
import net.draverix.physics.settings.mobs.MobSettingsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModMenuTest {
    @TempDir
    Path gameDir;

    @Test
    void theSettingsScreenLeadsToTheBlockAndMobRules() {
        // Runs before MC is used, with the JUnit temporary directory as the game directory.
        start(gameDir);
        // An empty anonymous screen stands in as the mod list; the final assertSame checks this
        // same object to prove that the last Done returns to the parent passed to create.
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        MC.setScreen(new ModMenu().getModConfigScreenFactory().create(modList));
        assertInstanceOf(PhysicsSettingsScreen.class, screen());
        click("Block Settings...");
        assertInstanceOf(BlockSettingsScreen.class, screen());
        click("Block Rules...");
        assertInstanceOf(BlockCustomizeScreen.class, screen());
        // The two Done clicks step back from the rules screen to the block settings screen and
        // then to the main settings screen, where the Mob Settings button is clicked next.
        click("Done");
        click("Done");
        click("Mob Settings...");
        assertInstanceOf(MobSettingsScreen.class, screen());
        click("Mob Rules...");
        assertInstanceOf(MobCustomizeScreen.class, screen());
        click("Done");
        click("Done");
        // The third Done leaves the main settings screen itself.
        click("Done");
        assertSame(modList, screen());
    }
}
