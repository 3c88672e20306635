#version 330

// View, projection, inverse projection, smoke colour and density, dense colour, flags (depth
// zero-to-one, reverse Z, fire image present).
layout(std140) uniform PhysicsPixelSmokeFrame {
    mat4 ViewMatrix;
    mat4 ProjectionMatrix;
    mat4 InverseProjectionMatrix;
    vec4 SmokeColor;
    vec4 DenseSmokeColor;
    ivec4 SmokeFlags;
};

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudsEnd;
};

// Three RGBA32F texels per sprite: (position - camera, size), (alpha, seed, age, dispersion),
// (block light, sky light, density, steam).
uniform samplerBuffer PhysicsPixelSmokeInstances;

in vec3 Position;
in vec2 UV0;

out vec2 texCoord;
out vec4 spriteData;
out vec4 lightData;
out float viewDepth;

void main() {
    int base = gl_InstanceID * 3;
    vec4 word0 = texelFetch(PhysicsPixelSmokeInstances, base);
    vec4 viewPosition = ViewMatrix * vec4(word0.xyz, 1.0) + vec4(Position.xy * word0.w, 0.0, 0.0);
    gl_Position = ProjectionMatrix * viewPosition;
    texCoord = UV0;
    spriteData = texelFetch(PhysicsPixelSmokeInstances, base + 1);
    lightData = texelFetch(PhysicsPixelSmokeInstances, base + 2);
    viewDepth = -viewPosition.z;
}
