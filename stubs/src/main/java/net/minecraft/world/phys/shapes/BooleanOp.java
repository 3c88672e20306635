// Stand-in for Minecraft: how two shapes are combined, per point.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;
    BooleanOp AND = (first, second) -> first && second;
    BooleanOp OR = (first, second) -> first || second;

    boolean apply(boolean first, boolean second);
}
