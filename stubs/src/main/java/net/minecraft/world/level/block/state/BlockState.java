// Stand-in for Minecraft: one state of a block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, block.defaultValues());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        // Each call builds a new state, so equal values give different objects, and
        // Level.setBlock's identity check sees them as a change; the game returns one shared state
        // per combination of values.
        return new BlockState(block, changed);
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos, CollisionContext context) {
        // This ignores level, position, context and the state's own values, while the game's
        // blocks can answer differently per state and entity.
        return block.collisionShape();
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.collisionShape();
    }

    public boolean canOcclude() {
        return block.canOcclude();
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean blocksMotion() {
        return !block.collisionShape().isEmpty();
    }

    public FluidState getFluidState() {
        return block.fluidState();
    }

    public int getLightEmission() {
        return block.lightEmission();
    }

    @Override
    public String toString() {
        return "BlockState" + values;
    }

    /** The outline: the collision shape here. */
    public VoxelShape getShape(Level level, BlockPos pos) {
        return block.collisionShape();
    }

    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        // Only air is invisible here, while in the game a water block also gives INVISIBLE and its
        // fluid is drawn separately.
        return block.isAir() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    public boolean shouldSpawnTerrainParticles() {
        return true;
    }

    /** An occluding block with a full cube shape. */
    public boolean isSolidRender() {
        return block.canOcclude() && Block.isShapeFullBlock(block.collisionShape());
    }

    public boolean isSolid() {
        return !block.collisionShape().isEmpty();
    }

    /** The shape the block occludes its neighbour with: its shape when it occludes (the full block shape itself for a full cube), else empty. */
    public VoxelShape getFaceOcclusionShape(net.minecraft.core.Direction face) {
        if (!block.canOcclude()) return net.minecraft.world.phys.shapes.Shapes.empty();
        return Block.isShapeFullBlock(block.collisionShape()) ? net.minecraft.world.phys.shapes.Shapes.block() : block.collisionShape();
    }
    public VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.collisionShape();
    }
}
