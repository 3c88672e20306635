#version 450 core
// One inverse FFT pass over the rows (or, when uVertical, the columns) of the three spectra:
// one work group per line, one invocation per element (radix 2, bit-reversed load, ping-pong in
// shared memory). The vertical pass also writes the displacement (x, height, z) of each cascade,
// sign-corrected for the centred spectrum and scaled by the cascade's height scale.
layout(local_size_x = {{FFT_SIZE}}, local_size_y = 1, local_size_z = 1) in;
#include "common.glsl"
layout(binding = 0) uniform sampler2DArray uHeightIn;
layout(binding = 1) uniform sampler2DArray uDisplacementXIn;
layout(binding = 2) uniform sampler2DArray uDisplacementZIn;
layout(rg16f, binding = 0) uniform writeonly image2DArray uHeightOut;
layout(rg16f, binding = 1) uniform writeonly image2DArray uDisplacementXOut;
layout(rg16f, binding = 2) uniform writeonly image2DArray uDisplacementZOut;
layout(rgba16f, binding = 3) uniform writeonly image2DArray uDisplacement;

const int SIZE = {{FFT_SIZE}};
const int PASSES = {{FFT_PASSES}};

shared vec2 values[2 * 3 * SIZE];

void main() {
    int index = int(gl_LocalInvocationID.x);
    int line = int(uVertical ? gl_WorkGroupID.x : gl_WorkGroupID.y);
    int cascade = int(gl_WorkGroupID.z);
    ivec3 texel = uVertical ? ivec3(line, index, cascade) : ivec3(index, line, cascade);

    int source = int(bitfieldReverse(uint(index)) >> uint(32 - PASSES));
    ivec3 sourceTexel = uVertical ? ivec3(line, source, cascade) : ivec3(source, line, cascade);
    values[index] = texelFetch(uHeightIn, sourceTexel, 0).xy;
    values[SIZE + index] = texelFetch(uDisplacementXIn, sourceTexel, 0).xy;
    values[2 * SIZE + index] = texelFetch(uDisplacementZIn, sourceTexel, 0).xy;
    barrier();

    int read = 0;
    for (int pass = 0; pass < PASSES; pass++) {
        int span = 1 << pass;
        int position = index & (2 * span - 1);
        int base = index - position;
        int offset = position & (span - 1);
        float flip = position < span ? 1.0 : -1.0;
        float angle = PI * float(offset) / float(span);
        vec2 twiddle = vec2(cos(angle), sin(angle));
        int write = 1 - read;
        for (int spectrum = 0; spectrum < 3; spectrum++) {
            int from = (read * 3 + spectrum) * SIZE + base;
            vec2 even = values[from + offset];
            vec2 odd = values[from + offset + span];
            values[(write * 3 + spectrum) * SIZE + index] = even + flip * complexMul(twiddle, odd);
        }
        read = write;
        barrier();
    }

    vec2 height = values[(read * 3) * SIZE + index];
    vec2 displacementX = values[(read * 3 + 1) * SIZE + index];
    vec2 displacementZ = values[(read * 3 + 2) * SIZE + index];
    imageStore(uHeightOut, texel, vec4(height, 0.0, 0.0));
    imageStore(uDisplacementXOut, texel, vec4(displacementX, 0.0, 0.0));
    imageStore(uDisplacementZOut, texel, vec4(displacementZ, 0.0, 0.0));
    if (uVertical) {
        float flip = ((texel.x + texel.y) & 1) == 0 ? 1.0 : -1.0;
        vec3 displacement = flip * uHeightScales[cascade] * vec3(displacementX.x, height.x, displacementZ.x);
        imageStore(uDisplacement, texel, vec4(displacement, 1.0));
    }
}
