// Collision of a particle sphere with the voxel world (voxelHash: x, y, z, code per slot; code 1
// solid, 2 water sink, 3 liquid sink) and with the colliders (colliderData: a header of static and
// dynamic counts, two vec4 per static box, five per oriented rigid-body box).
int voxelCode(ivec3 c) {
    if (uVoxelCount == 0) {
        return 0;
    }
    uint slot = ((uint(c.x) * 73856093u) ^ (uint(c.y) * 19349663u) ^ (uint(c.z) * 83492791u))
            & uint(uVoxelHashMask);
    for (int probe = 0; probe < uVoxelProbeLimit; probe++) {
        ivec4 entry = voxelHash[slot];
        if (entry.w == 0) {
            return 0;
        }
        if (entry.xyz == c) {
            return entry.w;
        }
        slot = (slot + 1u) & uint(uVoxelHashMask);
    }
    return 0;
}

ivec3 voxelCell(vec3 p) {
    return ivec3(floor((p - uVoxelOrigin) / uVoxelSize));
}

// Pushes a sphere of radius r out of a box. A centre inside leaves by the nearest face that is
// open (openFaces: -x, +x, -y, +y, -z, +z).
bool pushOutOfBox(inout vec3 p, vec3 boxMin, vec3 boxMax, float r, bool openFaces[6], out vec3 normal) {
    vec3 closest = clamp(p, boxMin, boxMax);
    vec3 d = p - closest;
    float distance2 = dot(d, d);
    normal = vec3(0.0);
    if (distance2 >= r * r) {
        return false;
    }
    if (distance2 > 1.0e-12) {
        normal = d * inversesqrt(distance2);
        p = closest + normal * r;
        return true;
    }
    float depth[6] = float[6](p.x - boxMin.x, boxMax.x - p.x, p.y - boxMin.y, boxMax.y - p.y,
            p.z - boxMin.z, boxMax.z - p.z);
    vec3 normals[6] = vec3[6](vec3(-1, 0, 0), vec3(1, 0, 0), vec3(0, -1, 0), vec3(0, 1, 0),
            vec3(0, 0, -1), vec3(0, 0, 1));
    int best = -1;
    for (int face = 0; face < 6; face++) {
        if (openFaces[face] && (best < 0 || depth[face] < depth[best])) {
            best = face;
        }
    }
    if (best < 0) {
        best = 0;
        for (int face = 1; face < 6; face++) {
            if (depth[face] < depth[best]) {
                best = face;
            }
        }
    }
    normal = normals[best];
    p += normal * (depth[best] + r);
    return true;
}

bool collideVoxels(inout vec3 p, float r, inout vec3 normalSum) {
    bool hit = false;
    ivec3 centre = voxelCell(p);
    for (int dz = -1; dz <= 1; dz++) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                ivec3 c = centre + ivec3(dx, dy, dz);
                if (voxelCode(c) != 1) {
                    continue;
                }
                bool open[6] = bool[6](voxelCode(c + ivec3(-1, 0, 0)) != 1, voxelCode(c + ivec3(1, 0, 0)) != 1,
                        voxelCode(c + ivec3(0, -1, 0)) != 1, voxelCode(c + ivec3(0, 1, 0)) != 1,
                        voxelCode(c + ivec3(0, 0, -1)) != 1, voxelCode(c + ivec3(0, 0, 1)) != 1);
                vec3 boxMin = uVoxelOrigin + vec3(c) * uVoxelSize;
                vec3 normal;
                if (pushOutOfBox(p, boxMin, boxMin + vec3(uVoxelSize), r, open, normal)) {
                    hit = true;
                    normalSum += normal;
                }
            }
        }
    }
    return hit;
}

int staticColliderCount() {
    return floatBitsToInt(colliderData[0].x);
}

int dynamicColliderCount() {
    return floatBitsToInt(colliderData[0].y);
}

// A face of a box is open where the cell just beyond it is not solid, as collideVoxels decides,
// and no static box there (the next slab's) covers it.
bool faceOpen(vec3 boxMin, vec3 boxMax, vec3 n) {
    float nudge = 0.001 * uVoxelSize;
    vec3 faceMin = mix(boxMin, boxMax, vec3(greaterThan(n, vec3(0.0)))) + n * nudge;
    vec3 faceMax = mix(boxMax, boxMin, vec3(lessThan(n, vec3(0.0)))) + n * nudge;
    if (voxelCode(voxelCell(0.5 * (faceMin + faceMax))) == 1) {
        return false;
    }
    for (int box = 0; box < staticColliderCount(); box++) {
        if (all(lessThanEqual(colliderData[1 + box * 2].xyz, faceMin + 0.5 * nudge))
                && all(greaterThanEqual(colliderData[2 + box * 2].xyz, faceMax - 0.5 * nudge))) {
            return false;
        }
    }
    return true;
}

bool collideStatic(inout vec3 p, float r, inout vec3 normalSum) {
    bool hit = false;
    int count = staticColliderCount();
    for (int box = 0; box < count; box++) {
        vec3 boxMin = colliderData[1 + box * 2].xyz;
        vec3 boxMax = colliderData[2 + box * 2].xyz;
        vec3 outside = p - clamp(p, boxMin, boxMax);
        if (dot(outside, outside) >= r * r) {
            continue;
        }
        bool open[6] = bool[6](faceOpen(boxMin, boxMax, vec3(-1, 0, 0)), faceOpen(boxMin, boxMax, vec3(1, 0, 0)),
                faceOpen(boxMin, boxMax, vec3(0, -1, 0)), faceOpen(boxMin, boxMax, vec3(0, 1, 0)),
                faceOpen(boxMin, boxMax, vec3(0, 0, -1)), faceOpen(boxMin, boxMax, vec3(0, 0, 1)));
        vec3 normal;
        if (pushOutOfBox(p, boxMin, boxMax, r, open, normal)) {
            hit = true;
            normalSum += normal;
        }
    }
    return hit;
}

vec3 rotateByQuat(vec4 q, vec3 v) {
    return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v);
}

int dynamicBase(int body) {
    return 1 + staticColliderCount() * 2 + body * 5;
}

// Pushes the particle out of one oriented box; the push is returned in world space.
bool collideDynamic(inout vec3 p, float r, int body, out vec3 normal) {
    int base = dynamicBase(body);
    vec3 centre = colliderData[base].xyz;
    vec3 halfExtent = colliderData[base + 1].xyz;
    vec4 rotation = colliderData[base + 2];
    vec4 inverse = vec4(-rotation.xyz, rotation.w);
    vec3 local = rotateByQuat(inverse, p - centre);
    bool open[6] = bool[6](true, true, true, true, true, true);
    vec3 localNormal;
    if (!pushOutOfBox(local, -halfExtent, halfExtent, r, open, localNormal)) {
        normal = vec3(0.0);
        return false;
    }
    p = centre + rotateByQuat(rotation, local);
    normal = rotateByQuat(rotation, localNormal);
    return true;
}
