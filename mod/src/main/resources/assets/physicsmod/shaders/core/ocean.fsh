#version 330

// Water lit by the normal of the moved surface.
// Times, wave iterations, height and horizontal scale, ripple range, foam (see OceanUniform).
layout(std140) uniform PhysicsOcean {
    float physics_oceanTime;
    float physics_gameTime;
    int physics_iterationsNormal;
    float physics_oceanHeight;
    float physics_waveHorizontalScale;
    float physics_rippleRange;
    float physics_foamAmount;
    float physics_foamOpacity;
};

in vec3 physics_worldPosition;

out vec4 fragColor;

void main() {
    vec3 normal = normalize(cross(dFdy(physics_worldPosition), dFdx(physics_worldPosition)));
    if (normal.y < 0.0) normal = -normal;
    float lit = 0.4 + 0.6 * max(dot(normal, normalize(vec3(0.3, 1.0, 0.2))), 0.0);
    fragColor = vec4(vec3(0.05, 0.2, 0.35) * lit, 0.75);
}
