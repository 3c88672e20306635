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
}
