#version 430 core

uniform vec4 WaterColor;

in vec3 sphereNormal;

out vec4 fragColor;

void main() {
    float light = 0.6 + 0.4 * max(normalize(sphereNormal).y, 0.0);
    fragColor = vec4(WaterColor.rgb * light * WaterColor.a, WaterColor.a);
}
