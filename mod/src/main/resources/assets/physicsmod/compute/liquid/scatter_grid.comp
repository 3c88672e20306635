// Sorts the particles by cell: each goes to its cell's offset plus a rank taken from the count.
layout(std430, binding = 0) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) readonly buffer Previous { vec4 previous[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) writeonly buffer OutPositions { vec4 outPositions[]; };
layout(std430, binding = 4) readonly buffer CellOffsets { uint cellOffsets[]; };
layout(std430, binding = 5) writeonly buffer OutPrevious { vec4 outPrevious[]; };
layout(std430, binding = 6) buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 7) writeonly buffer OutVelocities { vec4 outVelocities[]; };

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    vec4 p = positions[particle];
    uint cell = uint(p.w);
    uint rank = atomicAdd(cellCounts[cell], 0xFFFFFFFFu) - 1u;
    uint target = cellOffsets[cell] + rank;
    outPositions[target] = p;
    outPrevious[target] = previous[particle];
    outVelocities[target] = velocities[particle];
}
