#!/usr/bin/env python3
"""Writes the placeholder art and meshes (python3 stdlib only):
  src/main/res/drawable-nodpi/*.png  one solid shape on a transparent background per name;
  src/main/assets/depth/garden.dmesh  one plain solid per model, in GardenMeshPack's format."""
import math
import os
import struct
import zlib

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
drawables = os.path.join(base, "src/main/res/drawable-nodpi")
depth = os.path.join(base, "src/main/assets/depth")


# ---------- PNG ----------

def rgb(hex_colour):
    return tuple(int(hex_colour[i:i + 2], 16) for i in (0, 2, 4))


def inside(shape, x, y, w, h, box):
    """box = (left, top, right, bottom) in pixels; the shape fills it."""
    l, t, r, b = box
    if not (l <= x < r and t <= y < b):
        return False
    u = (x + 0.5 - l) / (r - l)  # 0..1 across the box
    v = (y + 0.5 - t) / (b - t)  # 0..1 down the box
    if shape == "rect":
        return True
    if shape == "oval":
        return (u - 0.5) ** 2 + (v - 0.5) ** 2 <= 0.25
    if shape == "round":  # rounded rectangle, corner radius a quarter of the shorter side
        rad = 0.25 * min(r - l, b - t)
        cx = min(max(x + 0.5, l + rad), r - rad)
        cy = min(max(y + 0.5, t + rad), b - rad)
        return (x + 0.5 - cx) ** 2 + (y + 0.5 - cy) ** 2 <= rad * rad
    if shape == "triangle":  # apex up
        return abs(u - 0.5) <= v / 2
    if shape == "diamond":
        return abs(u - 0.5) + abs(v - 0.5) <= 0.5
    raise ValueError(shape)


def png(name, w, h, shape, colour, box=None):
    box = box or (0, 0, w, h)
    r, g, b = rgb(colour)
    rows = bytearray()
    for y in range(h):
        rows.append(0)  # filter: none
        for x in range(w):
            rows += bytes((r, g, b, 255)) if inside(shape, x, y, w, h, box) else b"\0\0\0\0"

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    data = (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(rows), 9))
            + chunk(b"IEND", b""))
    with open(os.path.join(drawables, name + ".png"), "wb") as f:
        f.write(data)


def art():
    os.makedirs(drawables, exist_ok=True)
    # Heroes (CharacterType body colours): 96x96 frames, shape resting on the bottom edge.
    heroes = {
        "char_ocean_blob": "FF6B6B",        # CORAL_BLOB
        "char_ninja_cat": "2C2C2C",         # NINJA
        "char_cute_robot": "90A4AE",        # ROBOT
        "char_warrior_princess": "FF69B4",  # PRINCESS
        "char_little_alien": "76FF03",      # ALIEN
        "char_fire_demon": "FF6D00",        # FIRE
    }
    for name, colour in heroes.items():
        png(name, 96, 96, "round", colour, (20, 12, 76, 96))
        png(name + "_duck", 96, 96, "round", colour, (8, 52, 88, 96))   # lower and wider
        png(name + "_jump", 96, 96, "round", colour, (26, 0, 70, 96))   # taller
        png(name + "_dead", 96, 96, "round", "9E9E9E", (20, 12, 76, 96))
    png("char_cute_robot_repaired", 96, 96, "round", "00BCD4", (20, 12, 76, 96))

    png("item_coin", 64, 64, "oval", "FFD700")
    png("item_shield", 64, 64, "oval", "42A5F5")
    png("item_magnet", 64, 64, "rect", "E53935", (12, 8, 52, 56))
    png("item_double_score", 64, 64, "diamond", "FF9800")
    png("item_slow_motion", 64, 64, "triangle", "AB47BC")

    obstacles = [("rect", "8D6E63"), ("triangle", "E64A19"), ("oval", "5E35B1"), ("diamond", "00897B"),
                 ("round", "C0CA33"), ("rect", "546E7A"), ("triangle", "D81B60"), ("oval", "3949AB")]
    for i, (shape, colour) in enumerate(obstacles):
        png("obstacle_img_%d" % (i + 1), 64, 64, shape, colour)
    anims = [("round", "6D4C41"), ("diamond", "F4511E"), ("rect", "7E57C2"), ("oval", "26A69A"), ("triangle", "9E9D24")]
    for i, (shape, colour) in enumerate(anims):
        png("obstacle_anim_%d" % (i + 1), 64, 64, shape, colour)

    # Backgrounds: a full-frame rectangle per theme, wider than tall (but under 4x).
    for name, colour in (("bg_city", "87CEEB"), ("bg_desert", "F4C27A"),
                         ("bg_jungle", "4E8B3A"), ("bg_space", "1A1446")):
        png(name, 128, 64, "rect", colour)

    # Pet stages egg -> grown, none near-white (MathPet knocks near-white pixels out).
    png("pet_stage_0", 64, 64, "oval", "D7A86E", (14, 6, 50, 58))
    png("pet_stage_1", 64, 64, "oval", "FFB300", (16, 24, 48, 64))
    png("pet_stage_2", 64, 64, "oval", "66BB6A", (10, 12, 54, 64))
    png("pet_stage_3", 64, 64, "oval", "7E57C2", (4, 2, 60, 64))


# ---------- garden.dmesh ----------

def box(x0, y0, z0, x1, y1, z1):
    """12 triangles, counter-clockwise seen from outside, with face normals."""
    tris = []
    faces = [  # normal, four corners counter-clockwise seen from outside
        ((1, 0, 0), [(x1, y0, z1), (x1, y0, z0), (x1, y1, z0), (x1, y1, z1)]),
        ((-1, 0, 0), [(x0, y0, z0), (x0, y0, z1), (x0, y1, z1), (x0, y1, z0)]),
        ((0, 1, 0), [(x0, y1, z1), (x1, y1, z1), (x1, y1, z0), (x0, y1, z0)]),
        ((0, -1, 0), [(x0, y0, z0), (x1, y0, z0), (x1, y0, z1), (x0, y0, z1)]),
        ((0, 0, 1), [(x0, y0, z1), (x1, y0, z1), (x1, y1, z1), (x0, y1, z1)]),
        ((0, 0, -1), [(x1, y0, z0), (x0, y0, z0), (x0, y1, z0), (x1, y1, z0)]),
    ]
    for n, (a, b, c, d) in faces:
        tris += [(a, n), (b, n), (c, n), (a, n), (c, n), (d, n)]
    return tris


def cylinder_z(cx, cy, radius, z0, z1, segments=20):
    """A disc-like cylinder about the z axis (a wheel)."""
    tris = []
    for i in range(segments):
        a0 = 2 * math.pi * i / segments
        a1 = 2 * math.pi * (i + 1) / segments
        p0 = (cx + radius * math.cos(a0), cy + radius * math.sin(a0))
        p1 = (cx + radius * math.cos(a1), cy + radius * math.sin(a1))
        n0 = (math.cos(a0), math.sin(a0), 0)
        n1 = (math.cos(a1), math.sin(a1), 0)
        # side
        tris += [((p0[0], p0[1], z0), n0), ((p1[0], p1[1], z0), n1), ((p1[0], p1[1], z1), n1),
                 ((p0[0], p0[1], z0), n0), ((p1[0], p1[1], z1), n1), ((p0[0], p0[1], z1), n0)]
        # caps
        tris += [((cx, cy, z1), (0, 0, 1)), ((p0[0], p0[1], z1), (0, 0, 1)), ((p1[0], p1[1], z1), (0, 0, 1))]
        tris += [((cx, cy, z0), (0, 0, -1)), ((p1[0], p1[1], z0), (0, 0, -1)), ((p0[0], p0[1], z0), (0, 0, -1))]
    return tris


def sphere(radius, rings=10, segments=16):
    """A UV sphere around the origin with smooth normals."""
    def point(i, j):
        theta = math.pi * i / rings
        phi = 2 * math.pi * j / segments
        n = (math.sin(theta) * math.cos(phi), math.cos(theta), -math.sin(theta) * math.sin(phi))
        return (n[0] * radius, n[1] * radius, n[2] * radius), n
    tris = []
    for i in range(rings):
        for j in range(segments):
            a, b = point(i, j), point(i + 1, j)
            c, d = point(i + 1, j + 1), point(i, j + 1)
            if i != 0:
                tris += [a, b, d]
            if i != rings - 1:
                tris += [b, c, d]
    return tris


def pyramid(half, height):
    """A square pyramid standing on the origin (a tree's crown)."""
    corners = [(-half, 0, half), (half, 0, half), (half, 0, -half), (-half, 0, -half)]
    apex = (0, height, 0)
    tris = []
    for k in range(4):
        a, b = corners[k], corners[(k + 1) % 4]
        ux, uy, uz = b[0] - a[0], b[1] - a[1], b[2] - a[2]
        vx, vy, vz = apex[0] - a[0], apex[1] - a[1], apex[2] - a[2]
        n = (uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx)
        length = math.sqrt(sum(c * c for c in n))
        n = tuple(c / length for c in n)
        tris += [(a, n), (b, n), (apex, n)]
    down = (0, -1, 0)
    tris += [(corners[0], down), (corners[3], down), (corners[2], down),
             (corners[0], down), (corners[2], down), (corners[1], down)]
    return tris


# Sizes follow DepthRenderer's use: "cube" is 1 unit centred on the origin (scaled per item),
# "sphere" 1 unit across; hazards and scenery stand on the origin (the renderer places them at their
# base height); "wheel" has radius 0.35 with its centre 0.35 up (the renderer lifts and rotates it
# about that centre); bones hang from the origin down -y by the lengths bone() divides by.
MODELS = [
    ("arch", box(-1.0, 0.0, -0.25, 1.0, 2.6, 0.25), "9C8A6E"),
    ("boot", box(-0.07, 0.0, -0.07, 0.16, 0.12, 0.07), "5D4037"),
    ("crate", box(-0.35, 0.0, -0.35, 0.35, 0.7, 0.35), "B07A3B"),
    ("cube", box(-0.5, -0.5, -0.5, 0.5, 0.5, 0.5), "E6E6E6"),
    ("drone", box(-0.45, 0.0, -0.3, 0.45, 0.5, 0.3), "455A64"),
    ("eyes", box(-0.13, -0.04, -0.02, 0.13, 0.04, 0.02), "1A1A1A"),
    ("fern", box(-0.25, 0.0, -0.25, 0.25, 0.5, 0.25), "3E8E41"),
    ("forearm", box(-0.06, -0.28, -0.06, 0.06, 0.0, 0.06), "F2B48C"),
    ("head", box(-0.28, -0.28, -0.28, 0.28, 0.28, 0.35), "F5C9A0"),
    ("lantern", box(-0.1, 0.0, -0.1, 0.1, 1.2, 0.1), "FFC94D"),
    ("rock", box(-0.5, 0.0, -0.5, 0.5, 1.0, 0.5), "8A8D91"),
    ("scarf", box(-0.1, -0.04, -0.06, 0.1, 0.04, 0.06), "D32F2F"),
    ("shin", box(-0.07, -0.26, -0.07, 0.07, 0.0, 0.07), "1E5AA8"),
    ("sphere", sphere(0.5), "F0E0B0"),
    ("thigh", box(-0.08, -0.29, -0.08, 0.08, 0.0, 0.08), "2E6FC4"),
    ("torso", box(-0.36, -0.36, -0.2, 0.36, 0.25, 0.2), "FF8F3F"),
    ("tree", pyramid(0.9, 2.6), "2F7D32"),
    ("upper_arm", box(-0.065, -0.31, -0.065, 0.065, 0.0, 0.065), "FFA866"),
    ("wheel", cylinder_z(0.0, 0.35, 0.35, -0.12, 0.12), "3A3A3A"),
]
ROUGHNESS = 0.6


def mesh_pack():
    os.makedirs(depth, exist_ok=True)
    out = bytearray(struct.pack("<ii", 0x314D5044, len(MODELS)))
    for name, tris, colour in MODELS:
        assert len(tris) % 3 == 0
        cr, cg, cb = (c / 255.0 for c in rgb(colour))
        raw = name.encode("utf-8")
        out += struct.pack("<i", len(raw)) + raw + struct.pack("<i", len(tris))
        for (px, py, pz), (nx, ny, nz) in tris:
            out += struct.pack("<10f", px, py, pz, nx, ny, nz, cr, cg, cb, ROUGHNESS)
    with open(os.path.join(depth, "garden.dmesh"), "wb") as f:
        f.write(bytes(out))


if __name__ == "__main__":
    art()
    mesh_pack()
