/*
 * Drives the mob rule screens: a rule edited for the pig from a BLOCKY default is stored and saved
 * to mobs.json on Done, a confirmed reset empties the rules and returns to mob settings, and an
 * unknown mob id makes the edit screen's constructor throw NoSuchElementException, unlike unknown
 * blocks, which open with the default rule.
 */
package net.draverix.physics.settings.mobs;

import static net.draverix.physics.settings.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;

import net.draverix.config.ConfigClient;
import net.draverix.config.ConfigMobs;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobRulesTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void openMobRules() {
        start(gameDir);
        ConfigMobs.customizedMobs.clear();
        ConfigClient.mobSetting = new MobSetting(MobPhysicsType.BLOCKY, 4, 3, 0L);
        MC.setScreen(new MobSettingsScreen(null, MC.options));
        click("Mob Rules...");
        // The search is emptied so a filter left by an earlier test does not hide rows.
        search().setValue("");
    }

    @Test
    void aRuleEditedAndDoneIsStoredAndSaved() throws Exception {
        type("pig");
        assertEquals(List.of("minecraft:pig"), rows());
        clickRow("minecraft:pig");
        click("Physics: BLOCKY");
        clickRow("RAGDOLL");
        click("Select");
        click("Done");
        assertInstanceOf(MobCustomizeScreen.class, screen());
        assertEquals(MobPhysicsType.RAGDOLL, ConfigMobs.customizedMobs.get("minecraft:pig").getType());
        assertTrue(Files.readString(gameDir.resolve("config/physicsmod/mobs.json")).contains("RAGDOLL"));
    }

    @Test
    void resetClearsTheRules() {
        // Seeds one rule copied from the pig's current setting.
        ConfigMobs.customizedMobs.put("minecraft:pig", ConfigMobs.getMobSetting(net.minecraft.world.entity.EntityType.PIG).copy());
        click("RESET");
        click("Yes");
        assertInstanceOf(MobSettingsScreen.class, screen());
        assertTrue(ConfigMobs.customizedMobs.isEmpty());
    }

    @Test
    void anUnknownMobCannotBeEdited() {
        // The constructor itself throws, so no screen is ever set.
        assertThrows(NoSuchElementException.class, () -> new MobEditScreen(null, MC.options, "minecraft:no_such_mob"));
    }
}
