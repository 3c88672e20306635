#version 330

// View, projection, smoke colour and density, dense colour, flags (reverse Z).
layout(std140) uniform PhysicsSmokeFrame {
    mat4 ViewMatrix;
    mat4 ProjectionMatrix;
    vec4 SmokeColor;
    vec4 DenseSmokeColor;
    ivec4 SmokeFlags;
};

// Three RGBA32F texels per sprite, back to front: (position - camera, size), (alpha, seed, age,
// dispersion), (block light, sky light, density, steam).
uniform samplerBuffer PhysicsSmokeInstances;

in vec3 Position;
in vec2 UV0;

out vec2 texCoord;
out vec4 spriteData;
out vec4 lightData;

void main() {
    int base = gl_InstanceID * 3;
    vec4 word0 = texelFetch(PhysicsSmokeInstances, base);
    spriteData = texelFetch(PhysicsSmokeInstances, base + 1);
    lightData = texelFetch(PhysicsSmokeInstances, base + 2);
    // The quad faces the camera (its corners are offset in view space) and widens as it disperses.
    vec4 viewPosition = ViewMatrix * vec4(word0.xyz, 1.0) + vec4(Position.xy * word0.w * (1.0 + spriteData.w), 0.0, 0.0);
    gl_Position = ProjectionMatrix * viewPosition;
    texCoord = UV0;
}
