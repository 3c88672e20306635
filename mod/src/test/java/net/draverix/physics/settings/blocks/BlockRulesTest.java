/*
 * Drives the block rule screens to check that edits are stored per block id only on Done, saved to
 * blocks.json, dropped on Cancel and cleared by a confirmed reset. Each test starts fresh with no
 * rules and a PARTICLES default, then opens the rules list from the block settings screen with the
 * search emptied.
 */
package net.draverix.physics.settings.blocks;

import static net.draverix.physics.settings.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.draverix.config.ConfigBlocks;
import net.draverix.config.ConfigClient;
import net.draverix.physics.settings.gui.EnumSearchScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockRulesTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void openBlockRules() {
        start(gameDir);
        ConfigBlocks.customizedBlocks.clear();
        ConfigClient.blockSetting = new BlockSetting(BlockPhysicsType.PARTICLES, 4, 3, 1, 0L);
        MC.setScreen(new BlockSettingsScreen(null, MC.options));
        click("Block Rules...");
        // The rules screen remembers the last search, as the first test shows, so it is emptied to
        // keep one test's filter out of the next.
        search().setValue("");
    }

    @Test
    void aRuleEditedAndDoneIsStoredAndSaved() throws Exception {
        // Typing uppercase STO still leaves only minecraft:stone.
        type("STO");
        assertEquals(List.of("minecraft:stone"), rows());
        clickRow("minecraft:stone");
        assertInstanceOf(BlockEditScreen.class, screen());
        // Each value button opens a picker; a picked row with Select returns the new value to the
        // edit screen, while reopening and Cancel leaves it as is.
        click("Physics: PARTICLES");
        assertInstanceOf(EnumSearchScreen.class, screen());
        clickRow("FRACTURED");
        click("Select");
        click("Physics: FRACTURED");
        click("Cancel");
        click("Done");

        assertInstanceOf(BlockCustomizeScreen.class, screen());
        assertEquals(BlockPhysicsType.FRACTURED, ConfigBlocks.customizedBlocks.get("minecraft:stone").getType());
        // The rule is an edited copy: the default block setting stays PARTICLES.
        assertEquals(BlockPhysicsType.PARTICLES, ConfigClient.blockSetting.getType());
        assertTrue(Files.readString(gameDir.resolve("config/physicsmod/blocks.json")).contains("FRACTURED"));
        // The search is remembered by the next block rules screen.
        MC.setScreen(new BlockCustomizeScreen(null, MC.options));
        assertEquals("STO", search().getValue());
        assertEquals(List.of("minecraft:stone"), rows());
    }

    @Test
    void theAnimationParticleAndSoundRowsPickFromTheirLists() {
        // Registers a flame particle type so the particle picker has a minecraft:flame row.
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, "flame", new SimpleParticleType(false));
        clickRow("minecraft:stone");
        click("Animation: 0");
        assertEquals(List.of("Default"), rows());
        clickRow("Default");
        click("Select");
        click("Particle: None");
        search().setValue("");
        type("fla");
        clickRow("minecraft:flame");
        click("Select");
        click("Sound: None");
        search().setValue("ui.button");
        clickRow("minecraft:ui.button.click");
        click("Select");
        click("Sound: minecraft:ui.button.click");
        // No Sound resets the chosen sound, so it is stored as null.
        click("No Sound");
        click("Done");

        BlockSetting stone = ConfigBlocks.customizedBlocks.get("minecraft:stone");
        assertEquals(0L, stone.animation);
        assertEquals("minecraft:flame", stone.particle);
        assertNull(stone.sound);
    }

    @Test
    void theWheelBringsALowerRowIntoViewAndAClickSelectsIt() {
        var list = list();
        // shown is how many 25 pixel rows fit, lastY is the middle of the last of them and lower
        // is the first row below view; for a list 100 pixels tall, shown is 4 and lastY is top +
        // 88. One wheel notch down must bring lower to that spot.
        int shown = list.getHeight() / 25, x = list.getX() + 10, lastY = list.getY() + shown * 25 - 12;
        String lower = rows().get(shown);
        assertFalse(drawn().contains(lower));
        assertTrue(screen().mouseScrolled(x, lastY, 0, -1));
        assertTrue(drawn().contains(lower));
        assertTrue(screen().mouseClicked(x, lastY, 0));
        assertEquals("Edit Block " + lower, screen().getTitle().getString());
    }

    private static List<String> drawn() {
        var frame = new GuiGraphicsExtractor();
        // Captures the texts of a full render, tooltips and subtitles included.
        screen().extractRenderStateWithTooltipAndSubtitles(frame, 0, 0, 0);
        return frame.texts;
    }

    @Test
    void cancelDropsTheEditedCopy() {
        clickRow("minecraft:stone");
        click("Physics: PARTICLES");
        clickRow("BLOCKY");
        click("Select");
        // Cancel after picking BLOCKY leaves no rule for stone.
        click("Cancel");
        assertInstanceOf(BlockCustomizeScreen.class, screen());
        assertNull(ConfigBlocks.customizedBlocks.get("minecraft:stone"));
    }

    @Test
    void resetAsksFirstThenClearsTheRules() {
        ConfigBlocks.customizedBlocks.put("minecraft:stone", ConfigClient.blockSetting.copy());
        var rules = screen();
        click("RESET");
        // No keeps the same screen and the one rule; Yes returns to block settings with the rules
        // emptied.
        click("No");
        assertSame(rules, screen());
        assertEquals(1, ConfigBlocks.customizedBlocks.size());
        click("RESET");
        click("Yes");
        assertInstanceOf(BlockSettingsScreen.class, screen());
        assertTrue(ConfigBlocks.customizedBlocks.isEmpty());
    }

    @Test
    void anUnknownBlockIsEditedFromTheDefaultRule() {
        // An unknown id still opens an edit screen whose physics button shows the default
        // PARTICLES.
        MC.setScreen(new BlockEditScreen(null, MC.options, "minecraft:no_such_block"));
        click("Physics: PARTICLES");
    }
}
