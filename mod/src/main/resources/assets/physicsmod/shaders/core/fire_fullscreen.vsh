#version 330

// One triangle with corners (-1,-1), (3,-1), (-1,3) covers the screen.
in vec3 Position;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = Position.xy * 0.5 + 0.5;
}
