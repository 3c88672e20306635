package net.draverix.physics.settings.mobs;

/**
 * How the physics treat one kind of mob on death: the physics type, how long the body stays and
 * how much that varies (seconds), and the id of the animation it plays.
 */
public class MobSetting {
	public MobPhysicsType type;
	public double despawnTime;
	public double despawnTimeVariance;
	public Long animation;

	public MobSetting(MobPhysicsType type, double despawnTime, double despawnTimeVariance, Long animation) {
		this.type = type;
		this.despawnTime = despawnTime;
		this.despawnTimeVariance = despawnTimeVariance;
		this.animation = animation;
	}

	public MobPhysicsType getType() {
		return type;
	}

	public MobSetting copy() {
		return new MobSetting(type, despawnTime, despawnTimeVariance, animation);
	}
}
