// Empties the hash grid: all of it (uFullReset), or only the cells the last count used.
layout(std430, binding = 4) buffer GridEntries { uvec4 gridEntries[]; };
layout(std430, binding = 5) buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 6) readonly buffer CellSlots { uint cellSlots[]; };
layout(std430, binding = 7) buffer GridState { uint gridState[]; };

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (uFullReset != 0) {
        if (i < uint(uHashCapacity)) {
            gridEntries[i] = uvec4(0u);
        }
        if (i < uint(uCellCapacity)) {
            cellCounts[i] = 0u;
        }
        if (i < 2u) {
            gridState[i] = 0u;
        }
        return;
    }
    if (i < gridState[1] && i < uint(uCellCapacity)) {
        gridEntries[cellSlots[i]] = uvec4(0u);
        cellCounts[i] = 0u;
    }
}
