/*
 * Saves client, server and block settings to their JSON files under a temporary game directory and
 * checks that client start-up reads them back. It also checks that ConfigClient.load keeps current
 * values when the file is not JSON or a field has the wrong type. The config classes hold their
 * values in static fields, so each test sets the game directory first and then changes, saves and
 * reloads those same fields.
 */
package net.draverix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.draverix.physics.StarterClient;
import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void savedConfigsAreReadBackAtStart() throws Exception {
        // Save and load resolve their files under this directory, so it must be set before any of
        // them run.
        FabricLoader.getInstance().setGameDir(gameDir);
        ConfigClient.windPhysics = false;
        ConfigClient.smokeMode = SmokeMode.VOLUMETRIC;
        ConfigClient.fftOcean.windTurbulence = 0.5f;
        ConfigServer.collapse = true;
        ConfigBlocks.customizedBlocks.put("minecraft:stone", new BlockSetting(BlockPhysicsType.FRACTURED, 1, 2, 3, 7L));
        ConfigClient.save();
        ConfigServer.save();
        ConfigBlocks.save();
        // The enum is written by its name.
        assertTrue(Files.readString(gameDir.resolve("config/physicsmod/client.json")).contains("\"smokeMode\": \"VOLUMETRIC\""));

        // Every saved value is overwritten, so the asserts below pass only if start-up reloads
        // them from disk.
        ConfigClient.windPhysics = true;
        ConfigClient.smokeMode = SmokeMode.OFF;
        ConfigClient.fftOcean.windTurbulence = 0.1f;
        ConfigServer.collapse = false;
        ConfigBlocks.customizedBlocks.clear();
        // Client start-up is the load path under test; the asserts show that it restores the
        // client, server and block settings.
        new StarterClient().onInitializeClient();

        assertFalse(ConfigClient.windPhysics);
        assertEquals(SmokeMode.VOLUMETRIC, ConfigClient.smokeMode);
        assertEquals(0.5f, ConfigClient.fftOcean.windTurbulence);
        assertTrue(ConfigServer.collapse);
        BlockSetting stone = ConfigBlocks.customizedBlocks.get("minecraft:stone");
        assertEquals(BlockPhysicsType.FRACTURED, stone.getType());
        assertEquals(7L, stone.animation);
    }

    @Test
    void aMissingFileOrOneThatIsNotJsonLeavesTheDefaults() throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        ConfigClient.fftOcean.simulationResolution = 256;
        ConfigClient.load();
        // With no file, load still sets the resolution to 128, so a missing file does not simply
        // leave the field as it was.
        assertEquals(128, ConfigClient.fftOcean.simulationResolution, "no file: the ocean follows its controls");
        Path file = gameDir.resolve("config/physicsmod/client.json");
        Files.createDirectories(file.getParent());
        // Text that is not JSON: load leaves windPhysics at true.
        Files.writeString(file, "windPhysics = false");
        ConfigClient.windPhysics = true;
        ConfigClient.load();
        assertTrue(ConfigClient.windPhysics);

        // Valid JSON with one bad field: the good key is applied, while the string where a number
        // belongs leaves smokeParticleLimit at 4096.
        Files.writeString(file, "{\"windPhysics\": false, \"smokeParticleLimit\": \"many\"}");
        ConfigClient.smokeParticleLimit = 4096;
        ConfigClient.load();
        assertFalse(ConfigClient.windPhysics);
        assertEquals(4096, ConfigClient.smokeParticleLimit);
    }
}
