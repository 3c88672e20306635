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

uniform sampler2D physics_smokeMask;
uniform sampler2D physics_fireNoise;
uniform sampler2D physics_fireDistortion;
uniform sampler2D physics_lightmap;
uniform sampler2D physics_sceneDepth;
uniform sampler2D physics_fireColor;
uniform sampler2D physics_fireDepth;

in vec2 texCoord;
in vec4 spriteData;
in vec4 lightData;
in float viewDepth;

out vec4 fragColor;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float scene = texelFetch(physics_sceneDepth, pixel, 0).r;
    if (SmokeFlags.y != 0 ? gl_FragCoord.z < scene : gl_FragCoord.z > scene) discard;
    vec2 seed = vec2(spriteData.y, spriteData.z * 0.1);
    vec2 offset = (texture(physics_fireDistortion, texCoord + seed).rg - 0.5) * spriteData.w * 0.2;
    float mask = texture(physics_smokeMask, texCoord + offset).r * texture(physics_fireNoise, texCoord * 0.5 + seed).r;
    float alpha = clamp(mask * spriteData.x * SmokeColor.a * 2.0, 0.0, 1.0);
    if (alpha <= 0.0) discard;
    vec3 light = texture(physics_lightmap, (lightData.xy + 0.5) / 16.0).rgb;
    vec3 color = mix(SmokeColor.rgb, DenseSmokeColor.rgb, clamp(lightData.z, 0.0, 1.0));
    if (lightData.w > 0.5) color = vec3(0.9);
    if (SmokeFlags.z != 0) {
        vec2 fireDepth = texelFetch(physics_fireDepth, pixel, 0).rg;
        if (fireDepth.y > 0.0 && fireDepth.x / fireDepth.y < viewDepth) {
            light += texelFetch(physics_fireColor, pixel, 0).rgb;
        }
    }
    float fog = smoothstep(FogEnvironmentalStart, FogEnvironmentalEnd, viewDepth);
    color = mix(color * light, FogColor.rgb, fog * FogColor.a);
    fragColor = vec4(color * alpha, alpha);
}
