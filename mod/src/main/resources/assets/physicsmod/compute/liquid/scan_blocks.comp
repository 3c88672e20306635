// Exclusive prefix sum of each block of 256 elements; the block's total goes to sums.
layout(std430, binding = 4) readonly buffer Inputs { uint inputs[]; };
layout(std430, binding = 5) writeonly buffer Outputs { uint outputs[]; };
layout(std430, binding = 6) writeonly buffer Sums { uint sums[]; };

shared uint partial[256];

void main() {
    uint i = gl_GlobalInvocationID.x;
    uint local = gl_LocalInvocationID.x;
    uint value = i < uint(uElementCount) ? inputs[i] : 0u;
    partial[local] = value;
    barrier();
    for (uint offset = 1u; offset < 256u; offset <<= 1u) {
        uint add = local >= offset ? partial[local - offset] : 0u;
        barrier();
        partial[local] += add;
        barrier();
    }
    if (i < uint(uElementCount)) {
        outputs[i] = partial[local] - value;
    }
    if (local == 255u) {
        sums[gl_WorkGroupID.x] = partial[255];
    }
}
