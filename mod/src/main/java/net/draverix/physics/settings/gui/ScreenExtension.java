/*
 * Exposes a JBox2D physics World held by the implementing screen.
 */
package net.draverix.physics.settings.gui;

import org.jbox2d.dynamics.World;

public interface ScreenExtension {

    World getPhysicsWorld();

}
