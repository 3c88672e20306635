// Stand-in for Minecraft: the fluid in a block (empty or a fluid with its amount).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(0);

    private final int amount;

    public FluidState(int amount) {
        this.amount = amount;
        this.type = amount == 0 ? Fluids.EMPTY : Fluids.WATER;
    }

    private final Fluid type;

    public Fluid getType() {
        return type;
    }

    /** A source block holds the full amount, 8. */
    public boolean isSource() {
        return amount == 8;
    }

    public boolean isSourceOfType(Fluid fluid) {
        return isSource() && type.isSame(fluid);
    }

    /** The height of the fluid in its block: amount / 9. */
    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public int getAmount() {
        return amount;
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return tag == net.minecraft.tags.FluidTags.WATER && type == Fluids.WATER;
    }

    /** The height of the fluid's top in its block: none for an empty fluid, full when the same fluid is above. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    /**
     * The horizontal direction the fluid flows in: toward lower fluid of its type and toward open
     * neighbours; none for fluid level with all of its neighbours.
     */
    public net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        double x = 0, z = 0;
        for (net.minecraft.core.Direction direction : new net.minecraft.core.Direction[] {
                net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
                net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST}) {
            net.minecraft.core.BlockPos neighbor = pos.relative(direction);
            FluidState fluid = level.getFluidState(neighbor);
            double drop;
            if (type.isSame(fluid.getType())) drop = getOwnHeight() - fluid.getOwnHeight();
            else if (!level.getBlockState(neighbor).blocksMotion()) drop = getOwnHeight();
            else continue;
            x += direction.getStepX() * drop;
            z += direction.getStepZ() * drop;
        }
        double length = Math.sqrt(x * x + z * z);
        return length == 0 ? net.minecraft.world.phys.Vec3.ZERO : new net.minecraft.world.phys.Vec3(x / length, 0, z / length);
    }
}
