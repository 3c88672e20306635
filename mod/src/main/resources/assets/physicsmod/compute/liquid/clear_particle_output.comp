// Marks the slots of the output arena dead before the compaction fills it.
layout(std430, binding = 2) writeonly buffer Velocities { vec4 velocities[]; };

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle < uint(uParticleCount)) {
        velocities[particle] = vec4(0.0);
    }
}
