// Moves the living particles to the front of the other arena, in order, by the scanned flags.
layout(std430, binding = 0) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) readonly buffer Previous { vec4 previous[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) writeonly buffer OutPositions { vec4 outPositions[]; };
layout(std430, binding = 4) readonly buffer Offsets { uint offsets[]; };
layout(std430, binding = 5) writeonly buffer OutPrevious { vec4 outPrevious[]; };
layout(std430, binding = 7) writeonly buffer OutVelocities { vec4 outVelocities[]; };

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount) || velocities[particle].w <= 0.0) {
        return;
    }
    uint target = offsets[particle];
    outPositions[target] = positions[particle];
    outPrevious[target] = previous[particle];
    outVelocities[target] = velocities[particle];
}
