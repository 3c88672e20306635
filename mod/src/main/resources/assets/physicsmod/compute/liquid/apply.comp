// Applies the position corrections (at most a collision radius a step) and keeps the particles
// out of the voxels, and out of the colliders on the last solver iteration.
layout(std430, binding = 0) buffer Positions { vec4 positions[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) readonly buffer Deltas { vec4 deltas[]; };
layout(std430, binding = 4) readonly buffer Colliders { vec4 colliderData[]; };
layout(std430, binding = 5) readonly buffer VoxelHash { ivec4 voxelHash[]; };

#include "common.glsl"
#include "collide.glsl"

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount) || velocities[particle].w <= 0.0) {
        return;
    }
    vec3 delta = deltas[particle].xyz;
    float length2 = dot(delta, delta);
    if (length2 > uParticleRadius * uParticleRadius) {
        delta *= uParticleRadius * inversesqrt(length2);
    }
    vec3 p = positions[particle].xyz + delta;
    vec3 normalSum = vec3(0.0);
    collideVoxels(p, uParticleRadius, normalSum);
    if (uUseColliders != 0) {
        collideStatic(p, uParticleRadius, normalSum);
        for (int body = 0; body < dynamicColliderCount(); body++) {
            vec3 normal;
            collideDynamic(p, uParticleRadius, body, normal);
        }
    }
    positions[particle].xyz = p;
}
