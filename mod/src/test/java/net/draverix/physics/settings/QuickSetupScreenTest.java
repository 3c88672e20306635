/*
 * Walks the quick setup screen through ScreenDriver and checks the config it stores, the files it
 * writes and the screen it returns to. Each test starts over an empty game folder with the normal
 * setup marked not done; the tests cover presets picked from the settings screen, skipping during
 * first startup, and the completion card alone when the normal setup is already done.
 */
package net.draverix.physics.settings;

import static net.draverix.physics.settings.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.draverix.config.ConfigClient;
import net.draverix.config.ConfigServer;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.mobs.MobPhysicsType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickSetupScreenTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void startFresh() {
        start(gameDir);
        // Cleared after start so each test begins with the normal setup not yet done.
        ConfigClient.quickSetupNormalComplete = false;
    }

    /**
     * Collects the texts drawn in one render of the current screen.
     */
    private static List<String> frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen().extractRenderState(graphics, 0, 0, 0);
        return graphics.texts;
    }

    /** Clicks the middle of panel index of count on the current page. */
    private static void pickPanel(int index, int count) {
        // Example: index 1 of 3 gives x = 1.5 × width / 3, the screen's middle; the y is always
        // the vertical middle.
        screen().mouseClicked((index + 0.5) * screen().width / count, screen().height / 2.0, 0);
    }

    private static void clickAt(double x, double y) {
        screen().mouseClicked(x, y, 0);
    }

    @Test
    void presetsPickedFromTheSettingsScreenAreSavedAndTheWorldsDropped() throws Exception {
        // A world made before the setup, to check that finishing it destroys the world and empties
        // the instance list.
        PhysicsWorld world = PhysicsMod.getInstance(new ClientLevel()).getPhysicsWorld();
        // Baseline for the level renderer's rebuild count, which must rise by exactly one.
        int rebuilds = MC.levelRenderer.rebuilds();
        PhysicsSettingsScreen settings = new PhysicsSettingsScreen(null);
        MC.setScreen(settings);
        click("Quick Setup...");
        assertInstanceOf(QuickSetupScreen.class, screen());

        assertTrue(frame().contains("Mob Physics"));
        // The mob page has three panels and the second gives RAGDOLL; the block page has four and
        // the last gives FRACTURED.
        pickPanel(1, 3);
        assertTrue(frame().contains("Block Physics"));
        pickPanel(3, 4);
        clickAt(20, 20); // Off: no weather
        pickPanel(0, 1); // collapse on
        assertTrue(frame().contains("Setup complete"));

        assertEquals(MobPhysicsType.RAGDOLL, ConfigClient.mobSetting.getType());
        assertEquals(BlockPhysicsType.FRACTURED, ConfigClient.blockSetting.getType());
        assertFalse(ConfigClient.weatherParticles);
        assertTrue(ConfigServer.collapse);
        // Both configs are saved under config/physicsmod in the game folder.
        assertTrue(Files.readString(gameDir.resolve("config/physicsmod/client.json")).contains("\"quickSetupNormalComplete\": true"));
        assertTrue(Files.readString(gameDir.resolve("config/physicsmod/server.json")).contains("\"collapse\": true"));
        assertTrue(world.isDestroyed());
        assertTrue(PhysicsMod.getInstances().isEmpty());
        assertEquals(rebuilds + 1, MC.levelRenderer.rebuilds());

        // Continue sits 72 pixels below the middle and returns to the settings screen that opened
        // the setup.
        clickAt(screen().width / 2.0, screen().height / 2.0 + 72); // Continue
        assertSame(settings, screen());
    }

    @Test
    void skipAsksForConfirmationThenEndsTheFirstStartupSetup() {
        TitleScreen title = new TitleScreen();
        MC.setScreen(new QuickSetupScreen(title, true));
        int width = screen().width, height = screen().height;
        // Skip is near the top right corner; Return to Setup is 5 pixels above the middle and Exit
        // Setup 35 below it.
        clickAt(width - 20, 20); // Skip
        assertTrue(frame().contains("Skip the quick setup?"));
        clickAt(width / 2.0, height / 2.0 - 5); // Return to Setup
        assertFalse(frame().contains("Skip the quick setup?"));
        clickAt(width - 20, 20);
        clickAt(width / 2.0, height / 2.0 + 35); // Exit Setup
        assertSame(title, screen());
        // Exiting leaves the quick setup no longer due to be shown.
        assertFalse(ConfigClient.shouldShowQuickSetup());
    }

    @Test
    void withTheNormalSetupDoneTheFirstStartupFlowShowsOnlyTheCompletionCard() {
        ConfigClient.quickSetupNormalComplete = true;
        TitleScreen title = new TitleScreen();
        MC.setScreen(new QuickSetupScreen(title, true));
        assertTrue(frame().contains("Setup complete"));
        clickAt(screen().width / 2.0, screen().height / 2.0 + 72);
        assertSame(title, screen());
    }
}
