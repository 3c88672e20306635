// Writes the queued spawns into the particle arena from uBaseParticle: a source voxel's centre
// and outlet (0-5: east, west, up, down, south, north; 6: the position itself, at rest).
layout(std430, binding = 0) writeonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) writeonly buffer Previous { vec4 previous[]; };
layout(std430, binding = 2) writeonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) readonly buffer Spawns { vec4 spawns[]; };

#include "common.glsl"

const vec3 OUTLETS[6] = vec3[6](vec3(1, 0, 0), vec3(-1, 0, 0), vec3(0, 1, 0), vec3(0, -1, 0),
        vec3(0, 0, 1), vec3(0, 0, -1));

void main() {
    uint local = gl_GlobalInvocationID.x;
    uint particle = uint(uBaseParticle) + local;
    uint source = uint(uSourceOffset) + local;
    if (particle >= uint(uParticleCount) || source >= uint(uSourceCount)) {
        return;
    }
    vec4 spawn = spawns[source];
    uint seed = randomHash(uEmissionSequence + local);
    int outlet = int(spawn.w + 0.5);
    vec3 p = spawn.xyz;
    vec3 v = vec3(0.0);
    if (outlet < 6) {
        // Out of the outlet face of the source voxel, spread across that face.
        vec3 direction = OUTLETS[outlet];
        vec3 jitter = (vec3(random01(seed), random01(seed ^ 0x68e31da4u), random01(seed ^ 0xb5297a4du)) * 2.0
                - 1.0) * uSourceRadius;
        jitter -= direction * dot(jitter, direction);
        p += direction * (0.5 * uVoxelSize + uParticleRadius) + jitter;
        v = direction * uLaunchSpeed;
    }
    float life = max(uMinimumLifetime,
            uLifetimeBase + (random01(seed ^ 0x1b56c4e9u) * 2.0 - 1.0) * uLifetimeVariance);
    positions[particle] = vec4(p, 0.0);
    previous[particle] = vec4(p, 0.0);
    velocities[particle] = vec4(v, life);
}
