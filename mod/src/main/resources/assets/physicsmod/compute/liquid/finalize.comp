// New velocities from the corrected positions: the solver's push is limited away from contacts,
// blended with the velocity before the step (viscosity), damped, and at contacts the velocity
// into the surface is removed and the sliding one slowed by friction. What the particles push
// into rigid bodies is summed per body as fixed-point impulses.
layout(std430, binding = 0) buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) readonly buffer Previous { vec4 previous[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) writeonly buffer OutVelocities { vec4 outVelocities[]; };
layout(std430, binding = 4) readonly buffer Colliders { vec4 colliderData[]; };
layout(std430, binding = 5) readonly buffer VoxelHash { ivec4 voxelHash[]; };
layout(std430, binding = 6) buffer Interactions { int interactions[]; };

#include "common.glsl"
#include "collide.glsl"

const int RIGID_RESULTS = 4 + 65536 * 8;

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    vec4 before = velocities[particle];
    if (before.w <= 0.0) {
        outVelocities[particle] = vec4(0.0);
        return;
    }
    vec3 p = positions[particle].xyz;
    vec3 normalSum = vec3(0.0);
    bool contact = collideVoxels(p, uParticleRadius, normalSum);
    contact = collideStatic(p, uParticleRadius, normalSum) || contact;
    for (int body = 0; body < uDynamicColliderCount; body++) {
        // Within the contact band of a body, the particle's velocity into the body's surface
        // (gravity's pull included) is given to the body.
        vec3 pushed = p;
        vec3 normal;
        if (!collideDynamic(pushed, uParticleRadius + uContactBand, body, normal)) {
            continue;
        }
        int base = dynamicBase(body);
        vec3 centre = colliderData[base].xyz;
        vec3 surfaceVelocity = colliderData[base + 3].xyz + cross(colliderData[base + 4].xyz, pushed - centre);
        float into = min(dot(before.xyz - surfaceVelocity, normal), 0.0);
        vec3 impulse = normal * (into * uParticleMass);
        vec3 angular = cross(pushed - centre, impulse);
        int result = RIGID_RESULTS + body * 8;
        atomicAdd(interactions[result], int(impulse.x * uRigidImpulseScale));
        atomicAdd(interactions[result + 1], int(impulse.y * uRigidImpulseScale));
        atomicAdd(interactions[result + 2], int(impulse.z * uRigidImpulseScale));
        atomicAdd(interactions[result + 3], 1);
        atomicAdd(interactions[result + 4], int(angular.x * uRigidAngularImpulseScale));
        atomicAdd(interactions[result + 5], int(angular.y * uRigidAngularImpulseScale));
        atomicAdd(interactions[result + 6], int(angular.z * uRigidAngularImpulseScale));
        p = pushed;
        normalSum += normal;
        contact = true;
    }
    positions[particle].xyz = p;

    vec3 v = (p - previous[particle].xyz) / uDt;
    vec3 projection = v - before.xyz;
    float projectionLength = length(projection);
    if (!contact && projectionLength > uMaxProjectionVelocity) {
        v = before.xyz + projection * (uMaxProjectionVelocity / projectionLength);
    }
    v = mix(v, before.xyz, uHistoryBlend) * uVelocityDamping;
    if (contact && dot(normalSum, normalSum) > 1.0e-12) {
        vec3 normal = normalize(normalSum);
        float normalSpeed = clamp(dot(v, normal), 0.0, uMaxContactNormalVelocity);
        vec3 tangential = v - normal * dot(v, normal);
        v = tangential * mix(1.0, uContactTangentialResponse, 0.25) + normal * normalSpeed;
    }
    float speed = length(v);
    if (speed > uMaxParticleSpeed) {
        v *= uMaxParticleSpeed / speed;
    }
    outVelocities[particle] = vec4(v, before.w);
}
