#version 330

// Water lit by the summed cascade normals, with foam where the waves fold.
// Domain sizes and visible areas per cascade, scales, time, weather, foam settings (see FftOceanUniform).
layout(std140) uniform PhysicsFftOcean {
    vec4 physics_fftDomainSizes;
    vec4 physics_fftVisibleAreas;
    float physics_fftAreaScale;
    float physics_fftDisplacementScale;
    float physics_fftTime;
    float physics_fftWeather;
    float physics_fftFoamContrast;
    float physics_fftFoamTextureScale;
    float physics_fftFoamOpacity;
    float physics_fftPadding;
    int physics_fftFoam;
    int physics_fftCascades;
    int physics_fftEnabled;
    int physics_fftPadding2;
};

uniform sampler2DArray physics_fft_normal_foam;
uniform sampler2D physics_fft_foam_texture;

in vec2 physics_fftPosition;
in float physics_localWaviness;

out vec4 fragColor;

void main() {
    vec2 slope = vec2(0.0);
    float foam = 0.0;
    for (int cascade = 0; cascade < physics_fftCascades; cascade++) {
        vec2 uv = physics_fftPosition / (physics_fftDomainSizes[cascade] * physics_fftAreaScale);
        vec4 normalFoam = texture(physics_fft_normal_foam, vec3(uv, float(cascade)));
        slope += normalFoam.xz * 2.0 - 1.0;
        foam += normalFoam.y;
    }
    vec3 normal = normalize(vec3(slope.x, 1.0, slope.y));
    float lit = 0.4 + 0.6 * max(dot(normal, normalize(vec3(0.3, 1.0, 0.2))), 0.0);
    float pattern = pow(texture(physics_fft_foam_texture, physics_fftPosition * 0.25 * physics_fftFoamTextureScale).r,
        physics_fftFoamContrast);
    float foamMask = physics_fftFoam != 0 ? clamp(foam * pattern, 0.0, 1.0) * physics_fftFoamOpacity : 0.0;
    vec3 color = mix(vec3(0.05, 0.2, 0.35) * lit, vec3(0.95), foamMask);
    fragColor = vec4(color, mix(0.75, 1.0, foamMask * physics_localWaviness));
}
