/*
 * Puts a screen's widgets into a JBox2D world so they fall and collide inside the screen edges
 * while ConfigClient.guiPhysics is on. getPhysicsWorld creates the world lazily. init rebuilds it
 * only if one already exists. Each extractRenderState call syncs bodies with the screen's
 * children, steps the world once and moves every widget to its body. A configured key toggles the
 * setting, and switching it off puts the widgets back where they started and drops the world.
 */
package net.draverix.mixins.guiphysics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.draverix.bridge.KeyBindingsRegistry;
import net.draverix.config.ConfigClient;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import net.draverix.mixins.settings.MixinKeyMappingAccessor;
import net.draverix.physics.Box2DUtil;
import net.draverix.physics.settings.gui.ScreenExtension;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public class MixinScreen implements ScreenExtension {

    @Shadow
    public int width;

    @Shadow
    public int height;

    @Shadow
    @Final
    private List<GuiEventListener> children;

    @Unique
    private World physicsWorld;

    /**
     * Holds one body per widget. An entry is removed, and its body destroyed, once the widget is
     * no longer among the screen's children.
     */
    @Unique
    private final Map<AbstractWidget, Body> widgetBodies = new HashMap<>();

    /**
     * Counts simulated seconds since gravity last changed direction, and is reset to 0 once it
     * reaches 3.
     */
    @Unique
    private float passedTime;

    @Override
    public World getPhysicsWorld() {
        // The world is created on first request only while the setting is on. When the setting is
        // off and no world exists, null comes back and the render hook skips physics.
        if (physicsWorld == null && ConfigClient.guiPhysics) {
            initPhysicsWorld();
        }
        return physicsWorld;
    }

    @Unique
    private void initPhysicsWorld() {
        // Gravity points down the screen (positive y) at 98.1. Sleeping is turned off so bodies at
        // rest keep being simulated.
        physicsWorld = new World(new Vec2(0, 98.1f));
        physicsWorld.setAllowSleep(false);
        // Bodies from an earlier world are stale, so the map is emptied and each widget gets a
        // fresh body on the next frame.
        widgetBodies.clear();
        createBorders();
    }

    @Unique
    private void createBorders() {
        int w = width;
        int h = height;
        // Four static walls of thickness t sit just outside the edges. For a 320x240 screen, the
        // top wall spans x -20..340 at y -20..0, and the bottom wall spans y 240..260.
        int t = 20;
        Box2DUtil.createBox(physicsWorld, -t, -t, w + t * 2, t, BodyType.STATIC);
        Box2DUtil.createBox(physicsWorld, -t, h, w + t * 2, t, BodyType.STATIC);
        Box2DUtil.createBox(physicsWorld, -t, -t, t, h + t * 2, BodyType.STATIC);
        Box2DUtil.createBox(physicsWorld, w, -t, t, h + t * 2, BodyType.STATIC);
    }

    @Inject(at = @At(value = "HEAD"), method = "keyPressed")
    private void physicsmod$keyPressed(KeyEvent keyEvent, CallbackInfoReturnable<Boolean> info) {
        int keyCode = keyEvent.key();
        int key = ((MixinKeyMappingAccessor) KeyBindingsRegistry.GUI_PHYSICS).getKey().getValue();
        // This runs before the screen handles the key, and a mapping bound to UNKNOWN never
        // toggles the setting.
        if (keyCode == key && keyCode != InputConstants.UNKNOWN.getValue()) {
            ConfigClient.guiPhysics = !ConfigClient.guiPhysics;
        }
    }

    @Inject(at = @At("RETURN"), method = "init(II)V")
    private void physicsmod$init(int width, int height, CallbackInfo info) {
        // A resize or re-init rebuilds the world with the new width and height, but only on a
        // screen where physics has already started.
        if (this.physicsWorld != null && ConfigClient.guiPhysics) {
            initPhysicsWorld();
        }
    }

    @Inject(at = @At(value = "HEAD"), method = "extractRenderState")
    private void physicsmod$extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo info) {
        if (getPhysicsWorld() == null) {
            return;
        }
        // Each widget of the screen gets a dynamic box of its size at its place, which its user data
        // keeps; a widget the screen removed takes its box with it.
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && !widgetBodies.containsKey(widget)) {
                Body body = Box2DUtil.createBox(physicsWorld, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), BodyType.DYNAMIC);
                body.setFixedRotation(true);
                body.setUserData(new Vec2(widget.getX(), widget.getY()));
                widgetBodies.put(widget, body);
            }
        }
        widgetBodies.entrySet().removeIf(entry -> {
            if (children.contains(entry.getKey())) {
                return false;
            }
            physicsWorld.destroyBody(entry.getValue());
            return true;
        });
        // The step length is partialTick*0.05 seconds, with 15 velocity and 15 position
        // iterations, so a partialTick of 1.0 gives a 0.05 s step.
        physicsWorld.step(partialTick * 0.05f, 15, 15);
        passedTime += partialTick * 0.05f;
        // After 3 simulated seconds, gravity gets a random angle and a strength of 98.1 scaled by
        // 1 + 3 times a random value. An angle of 0 gives sin 0 = 0 and cos 0 = 1, which is
        // straight down.
        if (passedTime >= 3f) {
            float mag = 1 + 3 * net.draverix.math.Math.random();
            double angle = Math.toRadians(360d * net.draverix.math.Math.random());
            physicsWorld.setGravity(new Vec2((float) Math.sin(angle) * 98.1f * mag, (float) Math.cos(angle) * 98.1f * mag));
            passedTime = 0;
        }
        // Each widget is drawn and clicked where its body is (position only). When the setting is
        // turned off, the world is dropped after this frame's step, the widgets go back to their
        // places, and later frames return early.
        widgetBodies.forEach((widget, body) -> {
            // The body position is treated as the centre, so half the widget size is subtracted to
            // get the corner. A 200x20 widget whose body is at (160,100) lands at (60,90).
            Vec2 place = ConfigClient.guiPhysics ? body.getPosition().sub(new Vec2(widget.getWidth() / 2f, widget.getHeight() / 2f)) : (Vec2) body.getUserData();
            widget.setX(Math.round(place.x));
            widget.setY(Math.round(place.y));
        });
        if (!ConfigClient.guiPhysics) {
            physicsWorld = null;
            widgetBodies.clear();
        }
    }

}
