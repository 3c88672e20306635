// One flag per slot (1 for a living particle) for the compaction scan; 0 past uParticleCount.
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 5) writeonly buffer Flags { uint flags[]; };

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uint(uElementCount)) {
        return;
    }
    flags[i] = i < uint(uParticleCount) && velocities[i].w > 0.0 ? 1u : 0u;
}
