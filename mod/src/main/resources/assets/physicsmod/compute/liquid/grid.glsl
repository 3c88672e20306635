// The particle hash grid: gridEntries holds (key, cell index + 1) per slot, cellOffsets the first
// sorted particle of each cell. Cells are uCellSize wide (the smoothing radius), so every
// neighbour within it lies in the 27 cells around a particle.
ivec3 gridCell(vec3 p) {
    return ivec3(floor(p / uCellSize));
}

// Ten bits per axis, plus one so that no key is 0 (an empty slot). Cells 1024 apart share a key;
// they are never both among the 27 cells of one search.
uint gridKey(ivec3 c) {
    return ((uint(c.x) & 1023u) | ((uint(c.y) & 1023u) << 10) | ((uint(c.z) & 1023u) << 20)) + 1u;
}

int findCell(ivec3 c) {
    uint key = gridKey(c);
    uint slot = randomHash(key) & uint(uHashMask);
    for (int probe = 0; probe < uProbeLimit; probe++) {
        uvec4 entry = gridEntries[slot];
        if (entry.x == key) {
            return int(entry.y) - 1;
        }
        if (entry.x == 0u) {
            return -1;
        }
        slot = (slot + 1u) & uint(uHashMask);
    }
    return -1;
}
