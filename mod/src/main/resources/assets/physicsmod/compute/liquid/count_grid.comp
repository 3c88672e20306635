// Puts each particle's cell into the hash grid (the first particle of a cell gives it the next
// cell index) and counts the particles per cell. The cell index is kept in w of the position.
layout(std430, binding = 0) buffer Positions { vec4 positions[]; };
layout(std430, binding = 4) buffer GridEntries { uvec4 gridEntries[]; };
layout(std430, binding = 5) buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 6) buffer CellSlots { uint cellSlots[]; };
layout(std430, binding = 7) buffer GridState { uint gridState[]; };

#include "common.glsl"
#include "grid.glsl"

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    vec3 p = positions[particle].xyz;
    if (!isFiniteVec(p)) {
        p = uRecoveryPosition;
    }
    uint key = gridKey(gridCell(p));
    uint slot = randomHash(key) & uint(uHashMask);
    bool inserted = false;
    bool found = false;
    for (int probe = 0; probe < uProbeLimit; probe++) {
        uint previousKey = atomicCompSwap(gridEntries[slot].x, 0u, key);
        if (previousKey == 0u) {
            inserted = true;
            break;
        }
        if (previousKey == key) {
            found = true;
            break;
        }
        slot = (slot + 1u) & uint(uHashMask);
    }
    uint cell = 0u;
    if (inserted) {
        cell = atomicAdd(gridState[0], 1u);
        if (cell < uint(uCellCapacity)) {
            cellSlots[cell] = slot;
        } else {
            cell = 0u;
        }
        atomicExchange(gridEntries[slot].y, cell + 1u);
    }
    if (found) {
        // The particle that inserted the key has already taken its index; wait for it to land.
        uint stored = 0u;
        for (int spin = 0; spin < 1048576 && stored == 0u; spin++) {
            stored = atomicOr(gridEntries[slot].y, 0u);
        }
        cell = stored == 0u ? 0u : stored - 1u;
    }
    atomicAdd(cellCounts[cell], 1u);
    positions[particle].w = float(cell);
}
