// Stand-in for Minecraft: the client, holding its level and running client ticks.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.gui.screens.Screen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public net.minecraft.client.player.LocalPlayer player;
    public net.minecraft.world.phys.HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public Screen screen;
    public final Gui gui = new Gui(this);
    public LevelRenderer levelRenderer = new LevelRenderer();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    /** Host side: the GUI size a screen is given when it is set. */
    public int guiWidth = 427, guiHeight = 240;
    private final List<Runnable> scheduled = new ArrayList<>();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelExtractor levelExtractor = new LevelExtractor();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Host side: the part of the next client tick elapsed when the frame is drawn. */
    public float partialTick;

    public DeltaTracker getDeltaTracker() {
        return ignoreFrozenGame -> partialTick;
    }

    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.color.block.BlockColors getBlockColors() {
        return blockColors;
    }

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * When given null with no level, the game's client opens a title screen instead, but this stub
     * leaves the screen null; it only calls removed on the old screen and init on the new one.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** Runs the task at the start of the next client tick. */
    public void schedule(Runnable task) {
        scheduled.add(task);
    }

    /** Host side: one client tick, ending with the tick callbacks. */
    public void tick() {
        // Only the scheduled tasks and the end-tick callbacks run here, while the game's tick also
        // fires the start-tick callbacks and ticks the screen, level and player.
        List<Runnable> tasks = List.copyOf(scheduled);
        scheduled.clear();
        tasks.forEach(Runnable::run);
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners())
            listener.onEndTick(this);
    }

    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
