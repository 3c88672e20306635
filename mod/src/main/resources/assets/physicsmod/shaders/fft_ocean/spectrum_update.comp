#version 450 core
// The spectra at the current time: height h(k, t) and the horizontal displacements -i k/|k| h.
layout(local_size_x = 8, local_size_y = 8, local_size_z = 1) in;
#include "common.glsl"
layout(binding = 0) uniform sampler2DArray uInitialSpectrum;
layout(rg16f, binding = 0) uniform writeonly image2DArray uHeight;
layout(rg16f, binding = 1) uniform writeonly image2DArray uDisplacementX;
layout(rg16f, binding = 2) uniform writeonly image2DArray uDisplacementZ;

void main() {
    ivec3 id = ivec3(gl_GlobalInvocationID);
    if (id.x >= uSize || id.y >= uSize || id.z >= uCascades) {
        return;
    }
    vec4 initial = texelFetch(uInitialSpectrum, id, 0);
    vec2 k = waveVector(id.xy, id.z);
    float magnitude = sqrt(dot(k, k));
    float phase = sqrt(GRAVITY * magnitude) * uTime;
    vec2 rotation = vec2(cos(phase), sin(phase));
    vec2 height = complexMul(initial.xy, rotation) + complexMul(initial.zw, vec2(rotation.x, -rotation.y));
    vec2 direction = magnitude > 1.0e-6 ? k / magnitude : vec2(0.0);
    // -i * d * h = (d * h.y, -d * h.x)
    vec2 displacementX = direction.x * vec2(height.y, -height.x);
    vec2 displacementZ = direction.y * vec2(height.y, -height.x);
    imageStore(uHeight, id, vec4(height, 0.0, 0.0));
    imageStore(uDisplacementX, id, vec4(displacementX, 0.0, 0.0));
    imageStore(uDisplacementZ, id, vec4(displacementZ, 0.0, 0.0));
}
