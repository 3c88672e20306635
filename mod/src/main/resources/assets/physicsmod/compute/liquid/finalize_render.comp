// Before classification: empties the instance count and writes the sphere draw command; after:
// sets its instance count (DrawElementsIndirectCommand: count, instances, first index, base
// vertex, base instance).
layout(std430, binding = 4) buffer RenderCounter { uint renderCounter[]; };
layout(std430, binding = 5) buffer IndirectDraw { uint indirectDraw[]; };

void main() {
    if (gl_GlobalInvocationID.x != 0u) {
        return;
    }
    if (uPrepareOnly != 0) {
        renderCounter[0] = 0u;
        indirectDraw[0] = uint(uIndexCount);
        indirectDraw[1] = 0u;
        indirectDraw[2] = 0u;
        indirectDraw[3] = 0u;
        indirectDraw[4] = 0u;
        return;
    }
    indirectDraw[1] = min(renderCounter[0], uint(uMaxRenderParticles));
}
