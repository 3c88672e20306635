// Density constraint of position-based fluids: C = density / rest density - 1 (compression only),
// and its multiplier lambda = -C / (sum of squared gradients + epsilon).
layout(std430, binding = 0) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 2) readonly buffer Velocities { vec4 velocities[]; };
layout(std430, binding = 4) readonly buffer CellOffsets { uint cellOffsets[]; };
layout(std430, binding = 5) readonly buffer GridEntries { uvec4 gridEntries[]; };
layout(std430, binding = 6) writeonly buffer Lambdas { float lambdas[]; };

#include "common.glsl"
#include "grid.glsl"

void main() {
    uint particle = uint(uBaseParticle) + gl_GlobalInvocationID.x;
    if (particle >= uint(uParticleCount)) {
        return;
    }
    if (velocities[particle].w <= 0.0) {
        lambdas[particle] = 0.0;
        return;
    }
    vec3 p = positions[particle].xyz;
    float scale = uParticleMass / uRestDensity;
    float density = 0.0;
    float gradientSum = 0.0;
    vec3 ownGradient = vec3(0.0);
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
                    if (velocities[other].w <= 0.0) {
                        continue;
                    }
                    vec3 d = p - positions[other].xyz;
                    float r2 = dot(d, d);
                    if (r2 >= uSmoothingRadius2) {
                        continue;
                    }
                    float w = uSmoothingRadius2 - r2;
                    density += uParticleMass * uPoly6Coeff * w * w * w;
                    if (other != particle && r2 > 1.0e-12) {
                        float r = sqrt(r2);
                        float h = uSmoothingRadius - r;
                        vec3 gradient = d * (scale * uSpikyGradCoeff * h * h / r);
                        gradientSum += dot(gradient, gradient);
                        ownGradient += gradient;
                    }
                }
            }
        }
    }
    float constraint = max(density / uRestDensity - 1.0, 0.0);
    float lambda = -constraint / (gradientSum + dot(ownGradient, ownGradient) + uLambdaEpsilon);
    lambdas[particle] = clamp(lambda, -uLambdaLimit, uLambdaLimit);
}
