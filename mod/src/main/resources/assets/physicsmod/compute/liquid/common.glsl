// Hashes and random numbers shared by the liquid kernels.
uint randomHash(uint x) {
    x ^= x >> 16;
    x *= 0x7feb352du;
    x ^= x >> 15;
    x *= 0x846ca68bu;
    x ^= x >> 16;
    return x;
}

float random01(uint x) {
    return float(randomHash(x) >> 8) * (1.0 / 16777216.0);
}

bool isFiniteVec(vec3 v) {
    return !any(isnan(v)) && !any(isinf(v));
}
