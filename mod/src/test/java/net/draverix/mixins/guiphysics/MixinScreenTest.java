package net.draverix.mixins.guiphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import com.mojang.blaze3d.platform.InputConstants;

import net.draverix.bridge.KeyBindingsRegistry;
import net.draverix.config.ConfigClient;
import net.draverix.mixins.settings.MixinKeyMappingAccessor;
import net.draverix.physics.Box2DUtil;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class MixinScreenTest {
    @Test
    void aBoxDroppedInTheScreensWorldRestsOnTheBottomWall() {
        // No mixin runtime here: the world is built as initPhysicsWorld and createBorders build it.
        int w = 427, h = 240, t = 20;
        World world = new World(new Vec2(0, 98.1f));
        world.setAllowSleep(false);
        Box2DUtil.createBox(world, -t, -t, w + t * 2, t, BodyType.STATIC);
        Box2DUtil.createBox(world, -t, h, w + t * 2, t, BodyType.STATIC);
        Box2DUtil.createBox(world, -t, -t, t, h + t * 2, BodyType.STATIC);
        Box2DUtil.createBox(world, w, -t, t, h + t * 2, BodyType.STATIC);
        Body box = Box2DUtil.createBox(world, 200, 20, 16, 16, BodyType.DYNAMIC);
        for (int frame = 0; frame < 400; frame++) world.step(0.05f, 15, 15);
        assertEquals(h - 8, box.getPosition().y, 0.5f);
        assertEquals(208, box.getPosition().x, 0.5f);
        assertEquals(0, box.getLinearVelocity().length(), 0.01f);
    }

    @Test
    void theGuiPhysicsKeyTogglesTheSettingAndAnUnboundKeyNothing() throws Exception {
        KeyMapping registered = KeyBindingsRegistry.GUI_PHYSICS;
        boolean setting = ConfigClient.guiPhysics;
        try {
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
        boolean before = ConfigClient.guiPhysics;
        Method handler = MixinScreen.class.getDeclaredMethod("physicsmod$keyPressed", KeyEvent.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        handler.invoke(new MixinScreen(), new KeyEvent(pressedKey, 0, 0), null);
        return ConfigClient.guiPhysics != before;
    }

    private static class BoundKey extends KeyMapping implements MixinKeyMappingAccessor {
        private final InputConstants.Key key;

        BoundKey(int keyCode) {
            super("key.physicsmod.gui_physics", keyCode, "key.categories.physicsmod");
            key = keyCode == -1 ? InputConstants.UNKNOWN : new InputConstants.Key(keyCode);
        }

        @Override
        public InputConstants.Key getKey() {
            return key;
        }
    }
}
