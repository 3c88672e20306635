package net.draverix.physics.ocean;

import java.util.ArrayList;
import java.util.List;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;

/** The ocean of a level: here, the ripples of things sinking into its water. */
public class OceanWorld {
	public static final class Ripple {
		public final int size;
		public final double x, y, z;
		public int age;

		Ripple(int size, double x, double y, double z) {
			this.size = size;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private final PhysicsWorld world;
	private final List<Ripple> ripples = new ArrayList<>();

	public OceanWorld(PhysicsWorld world) {
		this.world = world;
	}

	public List<Ripple> getRipples() {
		return ripples;
	}

	/** A ripple where something sinks into the water, when ripples are on. */
	public void spawnLiquidSinkRipple(int size, double x, double y, double z) {
		if (ConfigClient.oceanRipples) ripples.add(new Ripple(size, x, y, z));
	}
}
