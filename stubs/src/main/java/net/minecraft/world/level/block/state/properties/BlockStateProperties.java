// Stand-in for Minecraft: the shared block state properties the project reads.
package net.minecraft.world.level.block.state.properties;

/**
 * Only five of the game's shared properties exist here.
 */
public final class BlockStateProperties {
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty EAST = BooleanProperty.create("east");

    private BlockStateProperties() {
    }
}
