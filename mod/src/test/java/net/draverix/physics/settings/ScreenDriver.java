/*
 * Static helpers that drive whatever screen MC shows, as a user would. start initializes the
 * client over a game folder; widgets flattens the screen's children plus those one level inside
 * legacy option lists and popups; the other helpers find a widget by text or type in that list and
 * send mouse or key events at its coordinates. Each lookup reads MC.screen when called, so it
 * follows screen changes caused by earlier clicks.
 */
package net.draverix.physics.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.draverix.physics.StarterClient;
import net.draverix.physics.settings.gui.EntrySelectionList;
import net.draverix.physics.settings.gui.PopupWidget;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsList;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

/** Drives the screen the stand-in client shows, as a user would: by clicks and typing. */
public final class ScreenDriver {
    public static final Minecraft MC = Minecraft.getInstance();

    private ScreenDriver() {
    }

    /** Starts the mod over an empty game folder. */
    public static void start(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        // Reading these static fields forces Blocks and EntityType to initialize before the client
        // starts.
        Blocks.STONE.getClass();
        EntityType.PIG.getClass();
        new StarterClient().onInitializeClient();
    }

    public static Screen screen() {
        return MC.screen;
    }

    private static List<GuiEventListener> widgets() {
        List<GuiEventListener> all = new ArrayList<>();
        for (GuiEventListener child : MC.screen.children()) {
            all.add(child);
            if (child instanceof LegacyOptionsList list) all.addAll(list.children());
            if (child instanceof PopupWidget popup) all.addAll(popup.children());
        }
        return all;
    }

    /** Clicks the middle of the widget whose text is the given one. */
    public static void click(String text) {
        // The first widget whose message equals the text exactly is clicked in its middle, and the
        // screen must report the click handled.
        for (GuiEventListener child : widgets())
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(text)) {
                assertTrue(MC.screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0), text);
                return;
            }
        throw new AssertionError("no widget " + text + " on " + MC.screen.getClass().getSimpleName());
    }

    /** Clicks into the search box and types the text. */
    public static void type(String text) {
        EditBox box = search();
        // A click one pixel inside the box's corner focuses it, then each character is sent on its
        // own.
        MC.screen.mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        for (char c : text.toCharArray()) MC.screen.charTyped(c);
    }

    public static EditBox search() {
        for (GuiEventListener child : widgets())
            if (child instanceof EditBox box) return box;
        throw new AssertionError("no search box");
    }

    public static EntrySelectionList list() {
        for (GuiEventListener child : widgets())
            if (child instanceof EntrySelectionList list) return list;
        throw new AssertionError("no list");
    }

    /** The texts of the list's rows. */
    public static List<String> rows() {
        return list().children().stream().map(entry -> entry.getLabel().getString()).toList();
    }

    /** Clicks the list row with the given text. */
    public static void clickRow(String text) {
        EntrySelectionList list = list();
        int row = rows().indexOf(text);
        assertTrue(row >= 0, text);
        // Rows are taken as 25 pixels tall from the list's top, with the click 12 pixels into the
        // row and 10 in from the left; row 2 is hit at top + 62. The index counts from the first
        // entry, not from a scrolled position.
        assertTrue(MC.screen.mouseClicked(list.getX() + 10, list.getY() + row * 25 + 12, 0), text);
    }
}
