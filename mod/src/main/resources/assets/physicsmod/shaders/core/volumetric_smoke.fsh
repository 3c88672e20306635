#version 330

// View, projection, smoke colour and density, dense colour, flags (reverse Z).
layout(std140) uniform PhysicsSmokeFrame {
    mat4 ViewMatrix;
    mat4 ProjectionMatrix;
    vec4 SmokeColor;
    vec4 DenseSmokeColor;
    ivec4 SmokeFlags;
};

uniform sampler2D physics_lightmap;
uniform sampler2D physics_sceneDepth;

in vec2 texCoord;
in vec4 spriteData;
in vec4 lightData;

out vec4 fragColor;

void main() {
    // The pass has no depth attachment: sprites behind the scene are discarded here.
    float scene = texelFetch(physics_sceneDepth, ivec2(gl_FragCoord.xy), 0).r;
    if (SmokeFlags.x != 0 ? gl_FragCoord.z < scene : gl_FragCoord.z > scene) discard;
    // Soft round sprite: full in the middle, nothing at the rim.
    float edge = 1.0 - smoothstep(0.0, 1.0, length(texCoord * 2.0 - 1.0));
    float alpha = clamp(edge * edge * spriteData.x * SmokeColor.a * 0.5, 0.0, 1.0);
    if (alpha <= 0.0) discard;
    vec3 color = lightData.w > 0.5 ? vec3(0.9) : mix(SmokeColor.rgb, DenseSmokeColor.rgb, clamp(lightData.z, 0.0, 1.0));
    color *= texture(physics_lightmap, (lightData.xy + 0.5) / 16.0).rgb;
    fragColor = vec4(color * alpha, alpha);
}
