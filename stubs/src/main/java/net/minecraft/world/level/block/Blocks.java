// Stand-in for Minecraft: the blocks the project and its tests name, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Shapes.empty(), false, true, FluidState.EMPTY, 0));
    public static final Block STONE = register("stone", new Block());
    public static final Block GLASS = register("glass", new Block(Shapes.block(), false, false, FluidState.EMPTY, 0));
    public static final Block WATER = register("water", new Block(Shapes.empty(), false, false, new FluidState(8), 0));
    /**
     * This has no age property here, unlike the game's fire.
     */
    public static final Block FIRE = register("fire", new Block(Shapes.empty(), false, false, FluidState.EMPTY, 15,
            BlockStateProperties.UP, BlockStateProperties.NORTH, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.EAST));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Shapes.empty(), false, false, FluidState.EMPTY, 10));
    public static final Block OAK_SLAB = register("oak_slab", new Block(Shapes.box(0, 0, 0, 1, 0.5, 1), false, false, FluidState.EMPTY, 0));
    /**
     * This emits no light here, while the game's magma block emits 3.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block());

    /** Named only by the debris tint rule; not registered, so the block lists stay as the tests know them. */
    public static final Block GRASS_BLOCK = new Block();
    /**
     * This is also left unregistered, unlike the game's redstone wire, so the block registry does
     * not list it.
     */
    public static final Block REDSTONE_WIRE = new Block(Shapes.box(0, 0, 0, 1, 0.0625, 1), false, false, FluidState.EMPTY, 0);

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
