#version 430 core

// One sphere per drawn liquid particle: instance (centre, radius), (previous centre, weight and
// light as two halves), in the liquid's local coordinates.
layout(std430, binding = 0) readonly buffer Instances { vec4 instances[]; };

uniform mat4 ModelViewProjection;
uniform vec3 CameraOffset;

in vec3 Position;

out vec3 sphereNormal;

void main() {
    vec4 centre = instances[gl_InstanceID * 2];
    sphereNormal = Position;
    gl_Position = ModelViewProjection * vec4(centre.xyz + CameraOffset + Position * centre.w, 1.0);
}
