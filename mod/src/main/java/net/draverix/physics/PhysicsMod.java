package net.draverix.physics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class PhysicsMod {
	private static final Map<Level, PhysicsMod> instances = new HashMap<>();

	/** Every registered block by its id, filled at start. */
	public static final Map<String, Block> invRegisteredBlocks = new HashMap<>();

	public static Map<Level, PhysicsMod> getInstances() {
		return instances;
	}

	public static void registerBlocks() {
		for (Block block : BuiltInRegistries.BLOCK)
			invRegisteredBlocks.put(BuiltInRegistries.BLOCK.getKey(block).toString(), block);
	}
}
