// Stand-in for the Fabric loader's start: does the host's part for the example and nothing more.
// It reads fabric.mod.json, creates the entrypoints, runs the client entrypoint, gives the client
// a small level and runs a few client ticks.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class ExampleLauncher {
    public static void main(String[] args) throws Exception {
        JsonObject metadata;
        try (Reader reader = new InputStreamReader(
                ExampleLauncher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = metadata.get("id").getAsString();
        FabricLoader.getInstance().addMod(ModContainer.of(id, metadata.get("version").getAsString()));
        FabricLoader.getInstance().addMod(ModContainer.of("minecraft", "1.21.11"));
        System.out.println("Loaded mod " + id + " " + metadata.get("version").getAsString());

        // The game fills its registries before mods start.
        Bootstrap.bootStrap();

        // Entrypoints are created when their user asks for them: the loader asks for "client".
        Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
        JsonObject declared = metadata.getAsJsonObject("entrypoints");
        for (String key : List.of("client")) {
            JsonArray classes = declared.getAsJsonArray(key);
            List<Object> created = new ArrayList<>();
            for (int i = 0; i < classes.size(); i++) {
                String className = classes.get(i).getAsString();
                created.add(Class.forName(className).getDeclaredConstructor().newInstance());
                System.out.println("Created " + key + " entrypoint " + className);
            }
            entrypoints.put(key, created);
        }

        for (Object entrypoint : entrypoints.getOrDefault("client", List.of())) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
            System.out.println("Ran client entrypoint " + entrypoint.getClass().getName() + ".onInitializeClient()");
        }

        Minecraft client = Minecraft.getInstance();
        // A small level: a stone floor with a fire block on it, the camera a few blocks away.
        ClientLevel level = new ClientLevel(0, 32);
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                level.setBlock(new BlockPos(x, 3, z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 4, 0), Blocks.FIRE.defaultBlockState(), 3);
        client.level = level;
        client.gameRenderer.mainCamera().setPosition(new Vec3(0.5, 6, -4));
        int ticks = 20;
        for (int tick = 0; tick < ticks; tick++)
            client.tick();
        System.out.println("Ran " + ticks + " client ticks");
        printParticleCounts(level);

        // Mod Menu's part: it asks for the "modmenu" entrypoints and opens a mod's config screen.
        JsonArray modMenuClasses = declared.getAsJsonArray("modmenu");
        for (int i = 0; modMenuClasses != null && i < modMenuClasses.size(); i++) {
            String className = modMenuClasses.get(i).getAsString();
            ModMenuApi api = (ModMenuApi) Class.forName(className).getDeclaredConstructor().newInstance();
            System.out.println("Created modmenu entrypoint " + className);
            client.setScreen(api.getModConfigScreenFactory().create(client.screen));
            Screen screen = client.screen;
            GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
            screen.extractRenderState(frame, 0, 0, 0);
            System.out.println("Opened " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\" showing " + frame.texts);
            client.setScreen(null);
        }
        System.out.println("Quit");
    }

    /** The mod is not on the stand-in's class path at build time, so its counts are read by name. */
    private static void printParticleCounts(ClientLevel level) throws Exception {
        Object mod = Class.forName("net.draverix.physics.PhysicsMod").getMethod("getInstance", Level.class).invoke(null, level);
        Object world = mod.getClass().getMethod("getPhysicsWorld").invoke(mod);
        java.lang.reflect.Method getSmokeDomain = world.getClass().getMethod("getSmokeDomain");
        Object smoke = getSmokeDomain.invoke(world);
        Class<?> smokeType = getSmokeDomain.getReturnType();
        System.out.println("Smoke particles: " + smokeType.getMethod("particleCount").invoke(smoke));
        java.lang.reflect.Method getFireParticles = smokeType.getMethod("getFireParticles");
        Object fire = getFireParticles.invoke(smoke);
        System.out.println("Fire particles: " + getFireParticles.getReturnType().getMethod("particleCount").invoke(fire));
    }
}
