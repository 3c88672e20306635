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
uniform sampler2D physics_fireMotion;
uniform sampler2D physics_fireNoise;
uniform sampler2D physics_fireDistortion;
uniform sampler2D physics_fireDissolve;
uniform sampler2D physics_fireGradient;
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
    vec2 flow = texture(physics_fireMotion, texCoord).rg - 0.5;
    vec2 noiseCoord = texCoord + vec2(0.0, particleNoise * 0.1);
    vec2 offset = (texture(physics_fireDistortion, noiseCoord).rg - 0.5) * 0.1
        + (texture(physics_fireNoise, noiseCoord).rg - 0.5) * 0.05
        + flow * fract(particleFrame) * 0.1;
    float mask = texture(physics_fireMask, texCoord + offset).r;
    float dissolve = texture(physics_fireDissolve, noiseCoord).r;
    float alpha = pow(clamp(mask * particleAlpha, 0.0, 1.0), FireSettings.y) * step(1.0 - particleFuel, dissolve + 0.5);
    if (alpha <= 0.0) discard;
    vec3 color = texture(physics_fireGradient, vec2(clamp(particleFuel, 0.0, 1.0), 0.5)).rgb;
    if ((particleFlags & 4) != 0) color = color.bgr;
    fragColor = vec4(color * alpha * (1.0 + FireSettings.z), alpha);
    weightedDepth = vec4(viewDepth * alpha, alpha, 0.0, 0.0);
}
