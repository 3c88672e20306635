package net.draverix.physics;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarterClient implements ClientModInitializer {

    public static final Logger logger = LoggerFactory.getLogger("physicsmod");

    public static boolean iris, sodium, optifabric, sable, valkyrienSkies;
    public static boolean disableLightingCache;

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
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            LiquidSourceInput.pollClientInput(client.level);
            if (client.level != null) PhysicsMod.getInstance(client.level).getPhysicsWorld().tick();
        });
        KeyBindingHelper.registerKeyBinding(KeyBindingsRegistry.GUI_PHYSICS);
        logger.info("Physics mod {} started on {}", ModLoaderFunctions.getModID(), ModLoaderFunctions.getModloader());
    }
}
