#version 330

// The ocean surface moved by the FFT displacement of each cascade, sampled at the world position.
layout(std140) uniform PhysicsOceanTransform {
    mat4 ModelViewMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

// Camera-relative model offset, the camera position the waves are anchored to, and the
// tessellation distance (see OceanChunkUniform).
layout(std140) uniform PhysicsOceanChunk {
    float physics_modelOffsetX;
    float physics_modelOffsetY;
    float physics_modelOffsetZ;
    float physics_waveOffsetX;
    float physics_waveOffsetZ;
    float physics_tessellationDistance;
};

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

uniform sampler2DArray physics_fft_displacement;

in vec3 Position;

out vec3 physics_tessellationPosition;
out float physics_localWaviness;
out vec2 physics_fftPosition;

void main() {
    vec2 world = Position.xz + vec2(physics_waveOffsetX, physics_waveOffsetZ);
    vec3 offset = vec3(0.0);
    for (int cascade = 0; cascade < physics_fftCascades; cascade++) {
        vec2 uv = world / (physics_fftDomainSizes[cascade] * physics_fftAreaScale);
        offset += texture(physics_fft_displacement, vec3(uv, float(cascade))).xyz;
    }
    offset *= physics_fftAreaScale * physics_fftDisplacementScale * physics_fftWeather;
    physics_tessellationPosition = Position;
    physics_localWaviness = 1.0;
    physics_fftPosition = world;
    gl_Position = ProjMat * ModelViewMat * vec4(Position + offset, 1.0);
}
