#version 330

layout(std140) uniform PhysicsFireFrame {
    mat4 ViewMatrix;
    mat4 ProjectionMatrix;
    vec4 FireTime;
    vec4 FireSettings;
    ivec4 FireFlags;
    vec4 FireConstants;
};

uniform sampler2D physics_fireMask;
uniform sampler2D physics_sceneDepth;

in vec2 texCoord;
in float particleAlpha;
in float particleFuel;
in float particleFrame;
in float particleNoise;
in float viewDepth;
flat in int particleFlags;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 weightedDepth;

// False when the scene in front (main depth) hides this fragment.
bool visible() {
    float scene = texelFetch(physics_sceneDepth, ivec2(gl_FragCoord.xy), 0).r;
    return FireFlags.y != 0 ? gl_FragCoord.z >= scene : gl_FragCoord.z <= scene;
}

void main() {
    if (!visible()) discard;
    float alpha = pow(clamp(texture(physics_fireMask, texCoord).r * particleAlpha, 0.0, 1.0), FireSettings.y);
    if (alpha <= 0.0) discard;
    vec3 color = (particleFlags & 4) != 0 ? vec3(0.4, 0.9, 1.0) : vec3(1.0, 0.55, 0.2);
    fragColor = vec4(color * alpha * (1.0 + FireSettings.z) * (0.5 + particleFuel), alpha);
    weightedDepth = vec4(viewDepth * alpha, alpha, 0.0, 0.0);
}
