/*
 * Decides whether the upward face of a fluid block should be drawn, reading every block state
 * through the supplied lookup. isTopVisible first rejects cells with no fluid or with the same
 * fluid above. When all four surface corners reach full height, it then asks whether the block
 * overhead seals the face: with SODIUM it uses partial-face shape checks, and otherwise a
 * whole-face test. For source blocks with hidden fluid culling also enabled, it finishes with a
 * flood fill over a 5x5 patch that looks for any reachable uncovered surface.
 */
package net.draverix.physics.ocean;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OceanSurfaceVisibility {
    /**
     * Option bits combined with bitwise OR; DEFAULT_OPTIONS is 3, which enables the partial-face
     * checks and the flood-fill culling but not the per-corner shaping.
     */
    public static final int SODIUM = 1;
    public static final int HIDDEN_FLUID_CULLING = 2;
    public static final int IMPROVED_FLUID_SHAPING = 4;
    public static final int DEFAULT_OPTIONS = SODIUM | HIDDEN_FLUID_CULLING;
    /**
     * Equals the two-cell reach of the flood fill in each horizontal direction.
     */
    public static final int UPDATE_RADIUS = 2;

    private final BlockStates blocks;
    /**
     * Stack for the flood fill, sized for the 25 cells of the patch; no cell is pushed twice
     * because it is marked visited when pushed. It is reused across calls, so one instance serves
     * one query at a time.
     */
    private final int[] pending = new int[25];

    public OceanSurfaceVisibility(BlockStates blocks) {
        this.blocks = blocks;
    }

    /**
     * Returns false as soon as a test proves the top hidden; the final expression passes
     * non-SODIUM runs, runs without culling, and flowing fluid as visible without the flood fill.
     */
    public boolean isTopVisible(int x, int y, int z, int options) {
        BlockState self = this.blocks.get(x, y, z);
        FluidState fluid = self.getFluidState();
        if (fluid.isEmpty()) return false;

        BlockState above = this.blocks.get(x, y + 1, z);
        if (fluid.getType().isSame(above.getFluidState().getType())) return false;

        boolean sodium = (options & SODIUM) != 0;
        // With SODIUM, a fluid block whose own up-face occlusion shape covers the whole square is
        // hidden outright.
        if (sodium && !selfExposed(self, Direction.UP)) return false;

        // The ceiling is considered only if its down face has some shape; with SODIUM it must also
        // be able to occlude.
        boolean ceilingCanOcclude = (!sodium || above.canOcclude())
            && !above.getFaceOcclusionShape(Direction.DOWN).isEmpty();
        // Occlusion is tested only when every corner reaches height 1; otherwise the call goes on
        // to the final test.
        if (ceilingCanOcclude && allCornersFull(x, y, z, self, fluid.getType(), options)) {
            if (sodium) {
                if (!sideExposed(self, above, Direction.UP)) return false;
            } else if (Shapes.blockOccludes(Shapes.block(), above.getFaceOcclusionShape(Direction.DOWN), Direction.UP)) {
                return false;
            }
        }

        return !sodium || (options & HIDDEN_FLUID_CULLING) == 0 || !fluid.isSource()
            || hasExposure(x, y, z, fluid.getType());
    }

    // Flood-fills connected source blocks in a 5x5 area (cell = (dz + 2) * 5 + (dx + 2)) looking for one with an uncovered top
    private boolean hasExposure(int x, int y, int z, Fluid fluid) {
        long visited = 1L << 12; // dx=0, dz=0
        int size = 0;
        this.pending[size++] = 12;

        while (size > 0) {
            int cell = this.pending[--size];
            // For cell 13, dx = 13 % 5 - 2 = 1 and dz = 13 / 5 - 2 = 0.
            int dx = cell % 5 - 2;
            int dz = cell / 5 - 2;
            BlockState neighbor = this.blocks.get(x + dx, y, z + dz);
            // Solid neighbors neither expose the surface nor carry the search further.
            if (neighbor.isSolidRender()) continue;

            BlockState above = this.blocks.get(x + dx, y + 1, z + dz);
            boolean aboveSource = above.getFluidState().isSourceOfType(fluid);
            // A reached cell that is not a source of this fluid ends the search as exposed.
            if (!neighbor.getFluidState().isSourceOfType(fluid)) return true;
            if (!aboveSource && !above.isSolidRender()) return true;
            // Sources covered by more of the same fluid are dead ends and do not spread the
            // search.
            if (aboveSource) continue;

            // The dx and dz bounds keep cell ± 1 from wrapping into the next row; note that 1L <<
            // cell + 1 shifts by cell + 1.
            if (dx < 2 && (visited & (1L << cell + 1)) == 0) {
                visited |= 1L << (cell + 1);
                this.pending[size++] = cell + 1;
            }
            if (dx > -2 && (visited & (1L << cell - 1)) == 0) {
                visited |= 1L << (cell - 1);
                this.pending[size++] = cell - 1;
            }
            if (dz < 2 && (visited & (1L << cell + 5)) == 0) {
                visited |= 1L << (cell + 5);
                this.pending[size++] = cell + 5;
            }
            if (dz > -2 && (visited & (1L << cell - 5)) == 0) {
                visited |= 1L << (cell - 5);
                this.pending[size++] = cell - 5;
            }
        }
        return false;
    }

    private boolean allCornersFull(int x, int y, int z, BlockState self, Fluid fluid, int options) {
        // Own height is 1 only when the same fluid sits above.
        if (height(x, y, z, fluid) >= 1.0f) return true;
        boolean smart = (options & (SODIUM | IMPROVED_FLUID_SHAPING)) == (SODIUM | IMPROVED_FLUID_SHAPING);
        return cornerFull(x, y, z, self, fluid, Direction.NORTH, Direction.WEST, smart)
            && cornerFull(x, y, z, self, fluid, Direction.SOUTH, Direction.WEST, smart)
            && cornerFull(x, y, z, self, fluid, Direction.SOUTH, Direction.EAST, smart)
            && cornerFull(x, y, z, self, fluid, Direction.NORTH, Direction.EAST, smart);
    }

    /**
     * Without smart, a full side neighbor suffices, or a full diagonal reached through a side
     * holding some fluid; solids (-1) and empty cells (0) both fail the "> 0" test.
     */
    private boolean cornerFull(int x, int y, int z, BlockState self, Fluid fluid, Direction dirA, Direction dirB, boolean smart) {
        int ax = x + dirA.getStepX();
        int az = z + dirA.getStepZ();
        int bx = x + dirB.getStepX();
        int bz = z + dirB.getStepZ();
        float heightA = height(ax, y, az, fluid);
        float heightB = height(bx, y, bz, fluid);

        if (!smart) {
            return heightA >= 1.0f
                || heightB >= 1.0f
                || ((heightA > 0.0f || heightB > 0.0f)
                    && height(ax + dirB.getStepX(), y, az + dirB.getStepZ(), fluid) >= 1.0f);
        }

        BlockState stateA = this.blocks.get(ax, y, az);
        BlockState stateB = this.blocks.get(bx, y, bz);
        // In smart mode a side neighbor counts only when the face between it and self is open from
        // both sides.
        boolean exposedA = selfExposed(self, dirA) && sideExposed(self, stateA, dirA);
        boolean exposedB = selfExposed(self, dirB) && sideExposed(self, stateB, dirB);

        if ((exposedA && heightA >= 1.0f) || (exposedB && heightB >= 1.0f)) {
            return true;
        }
        if (!(exposedA && heightA > 0.0f) && !(exposedB && heightB > 0.0f)) {
            return false;
        }

        BlockState diagonal = this.blocks.get(ax + dirB.getStepX(), y, az + dirB.getStepZ());
        // The diagonal must also be reachable through an open face from whichever exposed side is
        // used.
        boolean exposedAD = selfExposed(stateA, dirB) && sideExposed(stateA, diagonal, dirB);
        boolean exposedBD = selfExposed(stateB, dirA) && sideExposed(stateB, diagonal, dirA);
        return ((exposedA && exposedAD) || (exposedB && exposedBD))
            && height(ax + dirB.getStepX(), y, az + dirB.getStepZ(), fluid) >= 1.0f;
    }

    /**
     * Gives 1 for this fluid with the same fluid above, its own height otherwise, -1 for a solid
     * block and 0 for anything else.
     */
    private float height(int x, int y, int z, Fluid type) {
        BlockState state = this.blocks.get(x, y, z);
        FluidState fluid = state.getFluidState();
        if (type.isSame(fluid.getType())) {
            return type.isSame(this.blocks.get(x, y + 1, z).getFluidState().getType()) ? 1.0f : fluid.getOwnHeight();
        }
        return state.isSolid() ? -1.0f : 0.0f;
    }

    /**
     * True when the state cannot occlude or its occlusion shape on that face leaves part of the
     * full square uncovered.
     */
    private static boolean selfExposed(BlockState state, Direction face) {
        return !state.canOcclude()
            || Shapes.joinIsNotEmpty(Shapes.block(), state.getFaceOcclusionShape(face), BooleanOp.ONLY_FIRST);
    }

    /**
     * An empty or non-occluding neighbor always exposes the face, and one whose shape is the
     * full-block instance never does.
     */
    private static boolean sideExposed(BlockState own, BlockState neighbor, Direction face) {
        if (!neighbor.canOcclude()) return true;
        VoxelShape occluder = neighbor.getFaceOcclusionShape(face.getOpposite());
        if (occluder.isEmpty()) return true;
        if (occluder == Shapes.block()) return false;
        VoxelShape ownFace = own.getFaceOcclusionShape(face);
        // With an empty own face, the whole square is left for the neighbor to cover.
        VoxelShape remaining = ownFace.isEmpty() ? Shapes.block()
            : Shapes.join(Shapes.block(), ownFace, BooleanOp.ONLY_FIRST);
        return Shapes.joinIsNotEmpty(remaining, occluder, BooleanOp.ONLY_FIRST);
    }

    @FunctionalInterface
    public interface BlockStates {
        BlockState get(int x, int y, int z);
    }
}
