#version 330

// A premultiplied image, blended over the target by the pipeline.
uniform sampler2D physics_texture;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(physics_texture, texCoord);
}
