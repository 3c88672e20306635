// Stand-in for Minecraft: a block type with its default state, collision shape, occlusion, fluid and light.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final BlockState defaultState;
    private VoxelShape collisionShape = Shapes.block();
    private boolean canOcclude = true;
    private boolean air;
    private FluidState fluidState = FluidState.EMPTY;
    private int lightEmission;
    private Property<?>[] properties = new Property<?>[0];

    public Block() {
        this.defaultState = new BlockState(this);
    }

    /** Host side: a block with the given collision shape, occlusion, fluid, light and false-valued properties. */
    public Block(VoxelShape collisionShape, boolean canOcclude, boolean air, FluidState fluidState, int lightEmission, BooleanProperty... properties) {
        this.collisionShape = collisionShape;
        this.canOcclude = canOcclude;
        this.air = air;
        this.fluidState = fluidState;
        this.lightEmission = lightEmission;
        this.properties = properties;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        // This is true when any single box covers the unit cube, even one reaching beyond it, and
        // a cube built from several boxes counts as not full; the game instead requires the shape
        // to equal the full cube exactly.
        for (AABB box : shape.toAabbs())
            if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1)
                return true;
        return false;
    }

    public Map<Property<?>, Comparable<?>> defaultValues() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, Boolean.FALSE);
        return values;
    }

    public VoxelShape collisionShape() {
        return collisionShape;
    }

    public boolean canOcclude() {
        return canOcclude;
    }

    public boolean isAir() {
        return air;
    }

    public FluidState fluidState() {
        return fluidState;
    }

    public int lightEmission() {
        return lightEmission;
    }
}
