// Parameters and helpers shared by the FFT ocean kernels. Texture layers are the cascades.
uniform int uSize;
uniform int uCascades;
uniform float uTime;
uniform bool uVertical;
uniform vec4 uDomainSizes;
uniform vec4 uHeightScales;
uniform float uWindSpeed;
uniform float uTurbulence;
uniform float uWindRotation;
uniform float uFoamStrength;
uniform float uFoamLifetime;

const float PI = 3.14159265358979;
const float GRAVITY = 9.81;

vec2 complexMul(vec2 a, vec2 b) {
    return vec2(a.x * b.x - a.y * b.y, a.x * b.y + a.y * b.x);
}

// The wave vector of a spectrum texel: index n stands for wave number n - size / 2.
vec2 waveVector(ivec2 texel, int cascade) {
    return 2.0 * PI * vec2(texel - ivec2(uSize / 2)) / uDomainSizes[cascade];
}
