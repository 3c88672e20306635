// Turns the count of used cells into the indirect dispatch that clears them, and restarts the count.
layout(std430, binding = 6) writeonly buffer ClearCommand { uint clearCommand[]; };
layout(std430, binding = 7) buffer GridState { uint gridState[]; };

void main() {
    if (gl_GlobalInvocationID.x != 0u) {
        return;
    }
    uint used = gridState[0];
    gridState[1] = used;
    gridState[0] = 0u;
    clearCommand[0] = max(1u, (used + 255u) / 256u);
    clearCommand[1] = 1u;
    clearCommand[2] = 1u;
}
