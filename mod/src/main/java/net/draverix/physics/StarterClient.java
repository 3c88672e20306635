/*
 * Runs the client start-up: it records which other mods are loaded, registers blocks, loads the
 * configs and weather particles, and loads the pipeline classes. It then hooks the end of each
 * client tick. On each tick, the physics of every level other than the current one is destroyed,
 * client liquid input is polled, and the current level's physics world is ticked once. The flags
 * set here are read elsewhere; for example, PhysicsWorld calls SableCreate only while sable is
 * true.
 */
package net.draverix.physics;

import java.util.List;

import net.draverix.bridge.KeyBindingsRegistry;
import net.draverix.bridge.ModLoaderFunctions;
import net.draverix.config.ConfigBlocks;
import net.draverix.config.ConfigClient;
import net.draverix.config.ConfigMobs;
import net.draverix.config.ConfigServer;
import net.draverix.bridge.WeatherParticlesRegistry;
import net.draverix.physics.liquid.LiquidSourceInput;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarterClient implements ClientModInitializer {

    public static final Logger logger = LoggerFactory.getLogger("physicsmod");

    /**
     * Set once in onInitializeClient from the loader's mod list, and only read after that.
     */
    public static boolean iris, sodium, optifabric, sable, valkyrienSkies;
    public static boolean disableLightingCache;

    /**
     * Reads the same static flag as the field iris.
     */
    public static boolean iris() {
        return iris;
    }

    @Override
    public void onInitializeClient() {
        iris = ModLoaderFunctions.isModLoaded("iris");
        sodium = ModLoaderFunctions.isModLoaded("sodium");
        optifabric = ModLoaderFunctions.isModLoaded("optifabric");
        sable = ModLoaderFunctions.isModLoaded("sable");
        valkyrienSkies = ModLoaderFunctions.isModLoaded("valkyrienskies");
        PhysicsMod.registerBlocks();
        ConfigClient.load();
        ConfigServer.load();
        ConfigBlocks.load();
        ConfigMobs.load();
        WeatherParticlesRegistry.register();
        // The pipeline classes register their pipelines as they load: loaded at start, the game precompiles them.
        try {
            // Each name is resolved against the net.draverix.physics package, so
            // "smoke.fire.FirePipelines" loads net.draverix.physics.smoke.fire.FirePipelines.
            for (String pipelines : new String[] {"smoke.fire.FirePipelines", "smoke.pixelated.PixelSmokePipelines", "smoke.volumetric.SmokeVolumePipelines"})
                Class.forName("net.draverix.physics." + pipelines);
        } catch (ClassNotFoundException e) {
            // A missing pipeline class stops start-up instead of leaving its pipelines
            // unregistered.
            throw new IllegalStateException(e);
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The physics of a level the client has left (another dimension, the title screen) is destroyed.
            for (Level level : List.copyOf(PhysicsMod.getInstances().keySet()))
                if (level != client.level) PhysicsMod.getInstances().get(level).destroy();
            // Called on every client tick, including ticks where client.level is null.
            LiquidSourceInput.pollClientInput(client.level);
            // Runs after the destroy loop, so only the current level's world is ticked.
            if (client.level != null) PhysicsMod.getInstance(client.level).getPhysicsWorld().tick();
        });
        KeyBindingHelper.registerKeyBinding(KeyBindingsRegistry.GUI_PHYSICS);
        logger.info("Physics mod {} started on {}", ModLoaderFunctions.getModVersion(), ModLoaderFunctions.getModloader());
    }
}
