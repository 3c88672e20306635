#version 330

// The ocean surface moved by a sum of sine waves and the ripple height around the camera.
layout(std140) uniform PhysicsOceanTransform {
    mat4 ModelViewMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

// Camera-relative model offset, the camera position the waves are anchored to, and the
// tessellation distance (see OceanChunkUniform).
layout(std140) uniform PhysicsOceanChunk {
    float physics_modelOffsetX;
    float physics_modelOffsetY;
    float physics_modelOffsetZ;
    float physics_waveOffsetX;
    float physics_waveOffsetZ;
    float physics_tessellationDistance;
};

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

uniform sampler2D physics_rippleHeight;

in vec3 Position;

out vec3 physics_tessellationPosition;
out float physics_localWaviness;
out vec3 physics_worldPosition;

void main() {
    vec2 world = Position.xz + vec2(physics_waveOffsetX, physics_waveOffsetZ);
    float height = 0.0;
    float amplitude = physics_oceanHeight;
    float frequency = 1.0 / max(physics_waveHorizontalScale, 0.001);
    for (int i = 0; i < physics_iterationsNormal; i++) {
        float angle = float(i) * 2.39996;
        height += amplitude * sin(dot(vec2(cos(angle), sin(angle)), world) * frequency
            + physics_gameTime * sqrt(9.81 * frequency));
        amplitude *= 0.6;
        frequency *= 1.7;
    }
    if (physics_rippleRange > 0.0) {
        height += texture(physics_rippleHeight, Position.xz / (2.0 * physics_rippleRange) + 0.5).r;
    }
    physics_tessellationPosition = Position;
    physics_localWaviness = 1.0;
    physics_worldPosition = vec3(world.x, Position.y + height, world.y);
    gl_Position = ProjMat * ModelViewMat * vec4(Position.x, Position.y + height, Position.z, 1.0);
}
