#version 330

uniform sampler2D physics_fireHdr;

in vec2 texCoord;

out vec4 fragColor;

// Tone maps the accumulated fire light; the result stays premultiplied.
void main() {
    vec4 hdr = texture(physics_fireHdr, texCoord);
    fragColor = vec4(vec3(1.0) - exp(-hdr.rgb), clamp(hdr.a, 0.0, 1.0));
}
