/*
 * Opens the mod's settings screen through the ModMenu factory and drives MixinScreen's handlers by
 * reflection. The mixin's shadow fields are given the screen's width, height and children, so the
 * render handler moves the real Done button. The first test renders frames with GUI physics on
 * until Done rests on the bottom edge, clicks it there and checks it returns to the parent, then
 * switches the setting off and checks Done is back at its laid-out place. The second test binds
 * the GUI_PHYSICS key mapping to various codes and checks which key presses flip
 * ConfigClient.guiPhysics.
 */
package net.draverix.mixins.guiphysics;

import static net.draverix.physics.settings.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.mojang.blaze3d.platform.InputConstants;

import net.draverix.bridge.KeyBindingsRegistry;
import net.draverix.compat.ModMenu;
import net.draverix.config.ConfigClient;
import net.draverix.mixins.settings.MixinKeyMappingAccessor;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class MixinScreenTest {
    @Test
    void withTheSettingOnTheSettingsScreensDoneButtonFallsOntoTheBottomWallAndIsClickedThere() throws Exception {
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        // modList is the settings screen's parent, so after Done is clicked it should be the
        // current screen again; screen() comes from ScreenDriver.
        MC.setScreen(new ModMenu().getModConfigScreenFactory().create(modList));
        Screen settings = screen();
        // No mixin runtime here: the mixin's shadow fields are given the screen's.
        MixinScreen mixin = new MixinScreen();
        // Copies each field by reference, so the handler reads and moves the screen's own widgets
        // rather than copies of them.
        for (String name : new String[] {"width", "height", "children"}) {
            Field shadow = MixinScreen.class.getDeclaredField(name), field = Screen.class.getDeclaredField(name);
            shadow.setAccessible(true);
            field.setAccessible(true);
            shadow.set(mixin, field.get(settings));
        }
        // Done is the screen's last child; its starting y is kept so the layout position can be
        // checked once physics is switched off.
        AbstractWidget done = (AbstractWidget) settings.children().getLast(); // Done, 7 above the bottom
        int placeY = done.getY();
        // Saves the setting so the finally block can restore it after the test changes it.
        boolean setting = ConfigClient.guiPhysics;
        try {
            ConfigClient.guiPhysics = true;
            // Twenty frames are enough for Done to settle with its bottom on the screen's bottom
            // edge, at y = height - button height.
            for (int frame = 0; frame < 20; frame++) drawFrame(mixin);
            assertEquals(settings.height - done.getHeight(), done.getY());
            // Its lowest row, below the place it was laid out at.
            assertTrue(settings.mouseClicked(done.getX() + 1, settings.height - 1, 0));
            assertSame(modList, screen());
            // A single frame with the setting off is enough to put Done back at its laid-out y.
            ConfigClient.guiPhysics = false;
            drawFrame(mixin);
            assertEquals(placeY, done.getY());
        } finally {
            ConfigClient.guiPhysics = setting;
        }
    }

    private static void drawFrame(MixinScreen mixin) throws Exception {
        // Every argument except the mixin is null, zero or 1f, so only the shadow fields copied
        // above drive the layout.
        Method handler = MixinScreen.class.getDeclaredMethod("physicsmod$extractRenderState", GuiGraphicsExtractor.class, int.class, int.class, float.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(mixin, null, 0, 0, 1f, null);
    }

    @Test
    void theGuiPhysicsKeyTogglesTheSettingAndAnUnboundKeyNothing() throws Exception {
        // The registry field is replaced inside toggles, so the real mapping is saved here and put
        // back in finally.
        KeyMapping registered = KeyBindingsRegistry.GUI_PHYSICS;
        boolean setting = ConfigClient.guiPhysics;
        try {
            // Bound to -1, which maps to UNKNOWN, so pressing UNKNOWN's own code must not toggle;
            // 71 bound with 72 pressed does not toggle, and 71 with 71 does.
            assertFalse(toggles(-1, InputConstants.UNKNOWN.getValue()));
            assertFalse(toggles(71, 72));
            assertTrue(toggles(71, 71));
        } finally {
            KeyBindingsRegistry.GUI_PHYSICS = registered;
            ConfigClient.guiPhysics = setting;
        }
    }

    /** Binds GUI_PHYSICS to boundKey, presses pressedKey on a screen, and tells whether the setting flipped. */
    private static boolean toggles(int boundKey, int pressedKey) throws Exception {
        // Without the mixin runtime, the key mapping's accessor is a key mapping that implements it.
        KeyBindingsRegistry.GUI_PHYSICS = new BoundKey(boundKey);
        // The result is whether the setting changed, so it works whatever value the setting starts
        // from.
        boolean before = ConfigClient.guiPhysics;
        Method handler = MixinScreen.class.getDeclaredMethod("physicsmod$keyPressed", KeyEvent.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // Called with a null CallbackInfoReturnable, so the handler is checked only through its
        // effect on the setting.
        handler.invoke(new MixinScreen(), new KeyEvent(pressedKey, 0, 0), null);
        return ConfigClient.guiPhysics != before;
    }

    /**
     * A key mapping that also implements the accessor interface, standing in for what the mixin
     * would add; its getKey returns the bound key.
     */
    private static class BoundKey extends KeyMapping implements MixinKeyMappingAccessor {
        private final InputConstants.Key key;

        BoundKey(int keyCode) {
            super("key.physicsmod.gui_physics", keyCode, "key.categories.physicsmod");
            // A code of -1 maps to UNKNOWN instead of a key with code -1.
            key = keyCode == -1 ? InputConstants.UNKNOWN : new InputConstants.Key(keyCode);
        }

        @Override
        public InputConstants.Key getKey() {
            return key;
        }
    }
}
