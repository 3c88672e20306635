package net.draverix.physics.settings.blocks;

/**
 * How the physics treat one kind of block: the physics type, how long its pieces stay and how
 * much that varies (seconds), their weight, the id of the animation they play, and the particle
 * and sound they give (ids, or null for none).
 */
public class BlockSetting {
	public BlockPhysicsType type;
	public double despawnTime;
	public double despawnTimeVariance;
	public double weight;
	public Long animation;
	public String particle;
	public String sound;

	public BlockSetting(BlockPhysicsType type, double despawnTime, double despawnTimeVariance, double weight, Long animation) {
		this.type = type;
		this.despawnTime = despawnTime;
		this.despawnTimeVariance = despawnTimeVariance;
		this.weight = weight;
		this.animation = animation;
	}

	public BlockPhysicsType getType() {
		return type;
	}

	public BlockSetting copy() {
		BlockSetting copy = new BlockSetting(type, despawnTime, despawnTimeVariance, weight, animation);
		copy.particle = particle;
		copy.sound = sound;
		return copy;
	}
}
