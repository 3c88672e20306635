#version 450 core
// Normals and foam from the displacement of each cascade: rgba = (normal x * 0.5 + 0.5, foam,
// normal z * 0.5 + 0.5, Jacobian). Foam appears where the surface folds (Jacobian below one) and
// fades from the previous frame's foam by the lifetime factor.
layout(local_size_x = 8, local_size_y = 8, local_size_z = 1) in;
#include "common.glsl"
layout(binding = 0) uniform sampler2DArray uDisplacement;
layout(binding = 1) uniform sampler2DArray uPreviousNormalFoam;
layout(rgba16f, binding = 0) uniform writeonly image2DArray uNormalFoam;

vec3 displacementAt(ivec2 texel, int cascade) {
    return texelFetch(uDisplacement, ivec3((texel + uSize) % uSize, cascade), 0).xyz;
}

void main() {
    ivec3 id = ivec3(gl_GlobalInvocationID);
    if (id.x >= uSize || id.y >= uSize || id.z >= uCascades) {
        return;
    }
    float spacing = uDomainSizes[id.z] / float(uSize);
    vec3 left = displacementAt(id.xy - ivec2(1, 0), id.z);
    vec3 right = displacementAt(id.xy + ivec2(1, 0), id.z);
    vec3 down = displacementAt(id.xy - ivec2(0, 1), id.z);
    vec3 up = displacementAt(id.xy + ivec2(0, 1), id.z);
    vec3 alongX = (right - left) / (2.0 * spacing);
    vec3 alongZ = (up - down) / (2.0 * spacing);
    vec3 normal = normalize(vec3(-alongX.y, 1.0, -alongZ.y));
    float jacobian = (1.0 + alongX.x) * (1.0 + alongZ.z) - alongZ.x * alongX.z;
    float previous = texelFetch(uPreviousNormalFoam, id, 0).y;
    float foam = max(previous * uFoamLifetime, clamp((1.0 - jacobian) * uFoamStrength * 4.0, 0.0, 1.0));
    imageStore(uNormalFoam, id, vec4(normal.x * 0.5 + 0.5, foam, normal.z * 0.5 + 0.5, jacobian));
}
