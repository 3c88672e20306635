// Chooses the particles to draw: every surface particle (fewer neighbours than a full interior)
// and one in about uInteriorWeight interior particles, which stands for the others by its weight.
// Instance: (position, radius shrinking over the last uShrinkSeconds of life), (previous
// position, weight and light packed as two halves).
layout(std430, binding = 0) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) writeonly buffer Instances { vec4 instances[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) readonly buffer Previous { vec4 previous[]; };
layout(std430, binding = 4) readonly buffer CellOffsets { uint cellOffsets[]; };
layout(std430, binding = 5) readonly buffer GridEntries { uvec4 gridEntries[]; };
layout(std430, binding = 6) buffer RenderCounter { uint renderCounter[]; };

#include "common.glsl"
#include "grid.glsl"

const uint INTERIOR_NEIGHBOURS = 24u;

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    float life = velocities[particle].w;
    if (life <= 0.0) {
        return;
    }
    vec3 p = positions[particle].xyz;
    uint neighbours = 0u;
    float cellSize2 = uCellSize * uCellSize;
    ivec3 centre = gridCell(p);
    for (int dz = -1; dz <= 1; dz++) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cell = findCell(centre + ivec3(dx, dy, dz));
                if (cell < 0) {
                    continue;
                }
                uint end = cellOffsets[cell + 1];
                for (uint other = cellOffsets[cell]; other < end; other++) {
                    vec3 d = p - positions[other].xyz;
                    if (other != particle && velocities[other].w > 0.0 && dot(d, d) < cellSize2) {
                        neighbours++;
                    }
                }
            }
        }
    }
    float weight = 1.0;
    if (uClassificationMode == 0 && neighbours >= INTERIOR_NEIGHBOURS) {
        if (randomHash(particle) > uInteriorThreshold) {
            return;
        }
        weight = uInteriorWeight;
    }
    uint slot = atomicAdd(renderCounter[0], 1u);
    if (slot >= uint(uMaxRenderParticles)) {
        return;
    }
    vec3 history = previous[particle].xyz;
    if (distance(history, p) > uMaxHistoryDistance) {
        history = p;
    }
    float radius = uParticleRadius * clamp(life / uShrinkSeconds, 0.0, 1.0);
    instances[slot * 2u] = vec4(p, radius);
    instances[slot * 2u + 1u] = vec4(history, uintBitsToFloat(packHalf2x16(vec2(weight, uLightCoords))));
}
