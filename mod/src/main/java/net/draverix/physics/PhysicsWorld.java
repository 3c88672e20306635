package net.draverix.physics;

import net.minecraft.world.level.Level;

/** The physics of one level. */
public class PhysicsWorld {
	private final Level level;
	private boolean destroyed;

	public PhysicsWorld(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public void destroy() {
		destroyed = true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
