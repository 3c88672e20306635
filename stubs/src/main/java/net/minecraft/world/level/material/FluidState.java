// Stand-in for Minecraft: the fluid in a block (empty or a fluid with its amount).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(0);

    private final int amount;

    public FluidState(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public int getAmount() {
        return amount;
    }

    /** The only fluid here is water. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return !isEmpty() && tag == net.minecraft.tags.FluidTags.WATER;
    }
}
