#version 330

// Frame block: view, projection, time in w, (scale, opacity power, emission power, amount),
// flags (depth zero-to-one, reverse Z, Iris, pixelated), constants.
layout(std140) uniform PhysicsFireFrame {
    mat4 ViewMatrix;
    mat4 ProjectionMatrix;
    vec4 FireTime;
    vec4 FireSettings;
    ivec4 FireFlags;
    vec4 FireConstants;
};

// Six RGBA32F texels per particle: (position - camera, size x), (size y, frame, alpha, rotation),
// (noise, self shadow, velocity xy), (velocity z, axis), (pivot y, flags, fuel, temperature),
// (normal, shader id).
uniform samplerBuffer PhysicsFireInstances;

in vec3 Position;
in vec2 UV0;

out vec2 texCoord;
out float particleAlpha;
out float particleFuel;
out float particleFrame;
out float particleNoise;
out float viewDepth;
flat out int particleFlags;

void main() {
    int base = gl_InstanceID * 6;
    vec4 word0 = texelFetch(PhysicsFireInstances, base);
    vec4 word1 = texelFetch(PhysicsFireInstances, base + 1);
    vec4 word2 = texelFetch(PhysicsFireInstances, base + 2);
    vec4 word4 = texelFetch(PhysicsFireInstances, base + 4);

    vec2 size = vec2(word0.w, word1.x) * FireSettings.x;
    float c = cos(word1.w);
    float s = sin(word1.w);
    vec2 corner = mat2(c, s, -s, c) * (Position.xy * size + vec2(0.0, word4.x * size.y));
    vec4 viewPosition = ViewMatrix * vec4(word0.xyz, 1.0) + vec4(corner, 0.0, 0.0);
    gl_Position = ProjectionMatrix * viewPosition;

    texCoord = UV0;
    particleFrame = word1.y;
    particleAlpha = word1.z;
    particleNoise = word2.x + FireTime.w;
    particleFuel = word4.z;
    particleFlags = int(word4.y);
    viewDepth = -viewPosition.z;
}
