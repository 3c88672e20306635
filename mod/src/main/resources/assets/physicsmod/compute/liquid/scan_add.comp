// Adds the scanned block totals to each element of their block.
layout(std430, binding = 5) buffer Targets { uint targets[]; };
layout(std430, binding = 6) readonly buffer Offsets { uint offsets[]; };

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i < uint(uElementCount)) {
        targets[i] += offsets[gl_WorkGroupID.x];
    }
}
