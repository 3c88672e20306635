package net.draverix.physics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class PhysicsMod {
	public static final Identifier FIRE_COMPACT_MASK_TEXTURE = fireTexture("compact_mask");
	public static final Identifier FIRE_COMPACT_MOTION_TEXTURE = fireTexture("compact_motion");
	public static final Identifier FIRE_TALL_MASK_TEXTURE = fireTexture("tall_mask");
	public static final Identifier FIRE_TALL_MOTION_TEXTURE = fireTexture("tall_motion");
	public static final Identifier FIRE_FLOW_NOISE_TEXTURE = fireTexture("flow_noise");
	public static final Identifier FIRE_DISTORTION_TEXTURE = fireTexture("distortion");
	public static final Identifier FIRE_DISSOLVE_TEXTURE = fireTexture("dissolve");
	public static final Identifier FIRE_COLOR_GRADIENT_TEXTURE = fireTexture("color_gradient");
	public static final Identifier FIRE_EMBER_MASK_TEXTURE = fireTexture("ember_mask");
	public static final Identifier FIRE_SMOKE_MASK_TEXTURE = fireTexture("smoke_mask");

	private static final Map<Level, PhysicsMod> instances = new HashMap<>();

	/** Every registered block by its id, filled at start. */
	public static final Map<String, Block> invRegisteredBlocks = new HashMap<>();

	private final PhysicsWorld physicsWorld;

	private PhysicsMod(Level level) {
		this.physicsWorld = new PhysicsWorld(level);
	}

	public static PhysicsMod getInstance(Level level) {
		return instances.computeIfAbsent(level, PhysicsMod::new);
	}

	public static Map<Level, PhysicsMod> getInstances() {
		return instances;
	}

	public PhysicsWorld getPhysicsWorld() {
		return physicsWorld;
	}

	public static void registerBlocks() {
		for (Block block : BuiltInRegistries.BLOCK)
			invRegisteredBlocks.put(BuiltInRegistries.BLOCK.getKey(block).toString(), block);
	}

	private static Identifier fireTexture(String name) {
		return Identifier.fromNamespaceAndPath("physicsmod", "textures/fire/" + name + ".png");
	}
}
