// Predicts positions under gravity, ages particles (w of the velocity is the life left; 0 is
// dead), pushes them out of solid voxels and colliders and sinks those that enter a sink voxel.
layout(std430, binding = 0) buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) buffer Previous { vec4 previous[]; };
layout(std430, binding = 2) buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 4) readonly buffer Colliders { vec4 colliderData[]; };
layout(std430, binding = 5) readonly buffer VoxelHash { ivec4 voxelHash[]; };
layout(std430, binding = 6) buffer Interactions { uint interactions[]; };

#include "common.glsl"
#include "collide.glsl"

const uint MAX_CONTACT_EVENTS = 65536u;

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    vec4 velocity = velocities[particle];
    if (velocity.w <= 0.0) {
        return;
    }
    vec3 p = positions[particle].xyz;
    vec3 v = velocity.xyz + uGravity * uDt;
    if (!isFiniteVec(p) || !isFiniteVec(v)) {
        p = uRecoveryPosition;
        v = vec3(0.0);
    }
    previous[particle].xyz = p;
    p += v * uDt;
    float life = velocity.w - uDt;

    vec3 normalSum = vec3(0.0);
    collideVoxels(p, uParticleRadius, normalSum);
    collideStatic(p, uParticleRadius, normalSum);
    for (int body = 0; body < dynamicColliderCount(); body++) {
        vec3 normal;
        collideDynamic(p, uParticleRadius, body, normal);
    }

    ivec3 cell = voxelCell(p);
    int code = voxelCode(cell);
    if (code >= 2) {
        life = 0.0;
        if (uCollectSinkContacts != 0) {
            uint event = atomicAdd(interactions[0], 1u);
            if (event < MAX_CONTACT_EVENTS) {
                uint base = 4u + event * 8u;
                interactions[base] = particle;
                interactions[base + 1u] = uint(cell.x);
                interactions[base + 2u] = uint(cell.y);
                interactions[base + 3u] = uint(cell.z);
                interactions[base + 4u] = floatBitsToUint(p.x);
                interactions[base + 5u] = floatBitsToUint(p.y);
                interactions[base + 6u] = floatBitsToUint(p.z);
                interactions[base + 7u] = uint(code);
            }
        }
    }
    positions[particle].xyz = p;
    velocities[particle] = vec4(v, max(life, 0.0));
}
