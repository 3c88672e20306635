// Empties the contact-event count and the rigid-body results of an interaction buffer.
layout(std430, binding = 6) buffer Interactions { uint interactions[]; };

const uint RIGID_RESULTS = 4u + 65536u * 8u;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i == 0u) {
        interactions[0] = 0u;
    }
    if (i < uint(uDynamicColliderCount)) {
        for (uint word = 0u; word < 8u; word++) {
            interactions[RIGID_RESULTS + i * 8u + word] = 0u;
        }
    }
}
