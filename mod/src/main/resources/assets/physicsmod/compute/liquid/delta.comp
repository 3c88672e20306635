// Position correction of position-based fluids from the multipliers of a particle and its
// neighbours, with the artificial pressure term that keeps particles from clumping.
layout(std430, binding = 0) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 3) writeonly buffer Deltas { vec4 deltas[]; };
layout(std430, binding = 4) readonly buffer CellOffsets { uint cellOffsets[]; };
layout(std430, binding = 5) readonly buffer GridEntries { uvec4 gridEntries[]; };
layout(std430, binding = 6) readonly buffer Lambdas { float lambdas[]; };

#include "common.glsl"
#include "grid.glsl"

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    if (velocities[particle].w <= 0.0) {
        deltas[particle] = vec4(0.0);
        return;
    }
    vec3 p = positions[particle].xyz;
    float ownLambda = lambdas[particle];
    vec3 delta = vec3(0.0);
    ivec3 centre = gridCell(p);
    for (int dz = -1; dz <= 1; dz++) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cell = findCell(centre + ivec3(dx, dy, dz));
                if (cell < 0) {
                    continue;
                }
                uint end = cellOffsets[cell + 1];
                for (uint other = cellOffsets[cell]; other < end; other++) {
                    if (other == particle || velocities[other].w <= 0.0) {
                        continue;
                    }
                    vec3 d = p - positions[other].xyz;
                    float r2 = dot(d, d);
                    if (r2 >= uSmoothingRadius2) {
                        continue;
                    }
                    float r = sqrt(r2);
                    if (r < 1.0e-6) {
                        // Particles on one spot are parted along a direction from their indices.
                        d = normalize(vec3(random01(particle) - 0.5, random01(particle ^ other) - 0.5,
                                random01(other) - 0.5) + vec3(1.0e-3));
                        r = 1.0e-6;
                        d *= r;
                    }
                    float w = uSmoothingRadius2 - r2;
                    float ratio = uPoly6Coeff * w * w * w * uInvWQ;
                    float correction = -uArtificialPressure * ratio * ratio * ratio * ratio;
                    float h = uSmoothingRadius - r;
                    vec3 gradient = d * (uSpikyGradCoeff * h * h / r);
                    delta += (ownLambda + lambdas[other] + correction) * gradient;
                }
            }
        }
    }
    deltas[particle] = vec4(delta * (uParticleMass / uRestDensity), 0.0);
}
