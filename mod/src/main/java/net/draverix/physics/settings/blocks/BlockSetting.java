package net.draverix.physics.settings.blocks;

/**
 * How the physics treat one kind of block: the physics type, how long its pieces stay and how
 * much that varies (seconds), their weight, and the id of the animation they play.
 */
public class BlockSetting {
	public BlockPhysicsType type;
	public double despawnTime;
	public double despawnTimeVariance;
	public double weight;
	public Long animation;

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
		return new BlockSetting(type, despawnTime, despawnTimeVariance, weight, animation);
	}
}
