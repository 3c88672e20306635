#version 450 core
// The initial spectrum h0(k) of each cascade (Phillips spectrum with Gaussian noise), with
// conj(h0(-k)) beside it: rgba = (h0(k), conj(h0(-k))).
layout(local_size_x = 8, local_size_y = 8, local_size_z = 1) in;
#include "common.glsl"
layout(rgba16f, binding = 0) uniform writeonly image2DArray uInitialSpectrum;

uint hash(uint x) {
    x ^= x >> 16;
    x *= 0x7feb352dU;
    x ^= x >> 15;
    x *= 0x846ca68bU;
    x ^= x >> 16;
    return x;
}

float uniformNoise(uint seed) {
    return (float(hash(seed) >> 8) + 0.5) / 16777216.0;
}

// Two independent standard normal numbers for a texel (Box-Muller).
vec2 gaussian(ivec2 texel, int cascade) {
    uint seed = uint(texel.x + texel.y * {{FFT_SIZE}} + cascade * {{FFT_SIZE}} * {{FFT_SIZE}}) * 2U;
    float radius = sqrt(-2.0 * log(uniformNoise(seed)));
    float angle = 2.0 * PI * uniformNoise(seed + 1U);
    return radius * vec2(cos(angle), sin(angle));
}

// Scales the Phillips spectrum so that the waves of a moderate wind stay within about a block.
const float PHILLIPS_CONSTANT = 0.0005;

// The wave numbers a cascade covers: from six of its patch lengths' waves up to where the next
// smaller patch starts, so that cascades do not add the same waves twice.
bool inCascade(float k, int cascade) {
    float low = cascade == uCascades - 1 ? 0.0 : 12.0 * PI / uDomainSizes[cascade];
    float high = cascade == 0 ? 1.0e9 : 12.0 * PI / uDomainSizes[cascade - 1];
    return k >= low && k < high;
}

vec2 initialAmplitude(ivec2 texel, int cascade) {
    vec2 k = waveVector(texel, cascade);
    float magnitude = max(sqrt(dot(k, k)), 1.0e-6);
    if (texel == ivec2(uSize / 2) || !inCascade(magnitude, cascade)) {
        return vec2(0.0);
    }
    float rotation = radians(uWindRotation);
    vec2 wind = vec2(cos(rotation), sin(rotation));
    float largest = uWindSpeed * uWindSpeed / GRAVITY;
    float alignment = dot(k / magnitude, wind);
    float phillips = PHILLIPS_CONSTANT * exp(-1.0 / (magnitude * magnitude * largest * largest)) / (magnitude * magnitude * magnitude * magnitude)
        * alignment * alignment * exp(-magnitude * magnitude * uTurbulence * uTurbulence);
    float spacing = 2.0 * PI / uDomainSizes[cascade];
    return gaussian(texel, cascade) * sqrt(phillips * 0.5) * spacing;
}

void main() {
    ivec3 id = ivec3(gl_GlobalInvocationID);
    if (id.x >= uSize || id.y >= uSize || id.z >= uCascades) {
        return;
    }
    ivec2 mirrored = (ivec2(uSize) - id.xy) % uSize;
    vec2 h0 = initialAmplitude(id.xy, id.z);
    vec2 h0Minus = initialAmplitude(mirrored, id.z);
    imageStore(uInitialSpectrum, id, vec4(h0, h0Minus.x, -h0Minus.y));
}
