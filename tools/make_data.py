#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: the 55 sprite frame streams and their
palettes (rows of LevelData.spriteGroups), the unit tables 800000a0-a2 and the level file 8000009f.
Each file is named Integer.toHexString(id). Art is missing, so every frame is a placeholder in one
plain colour (plus a darker edge), stored as one uncompressed deflate block, the form
GameEngine.mirrorImage needs. Formats: ../shared/gaps/resources.md section 3 and GameEngine.
Run from anywhere: python3 tools/make_data.py
"""
import binascii
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
OUT = os.path.join(ROOT, "src", "main", "resources")


def crc(data):
    return struct.pack(">I", binascii.crc32(data) & 0xFFFFFFFF)


# ---------------------------------------------------------------- palettes and frames

def palette(colours):
    """One palette entry: index 0 is transparent, then the 0xRRGGBB colours, as RGB565."""
    words = [0] + [(c >> 8 & 0xF800) | (c >> 5 & 0x7E0) | (c >> 3 & 0x1F) for c in colours]
    rgb = b"".join(bytes(((w & 0xF800) >> 8, (w & 0x7E0) >> 3, (w & 0x1F) << 3)) for w in words)
    alpha = bytes([0] + [255] * len(colours))
    assert len(words) < 128
    return (struct.pack(">bB", 1, len(words)) + b"".join(struct.pack(">H", w) for w in words)
            + crc(b"PLTE" + rgb) + bytes([len(alpha)]) + alpha + crc(b"tRNS" + alpha))


def frame(ox, oy, rows):
    """One frame record: offsets, IHDR fields and CRC, then IDAT = zlib header, one stored block,
    Adler-32, and the IDAT CRC. Rows are palette indices, each row with filter byte 0."""
    w, h = len(rows[0]), len(rows)
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    idat = b"\x78\x01\x01" + struct.pack("<HH", len(raw), len(raw) ^ 0xFFFF) + raw + struct.pack(">I", zlib.adler32(raw))
    assert len(idat) < 32768
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)
    return (struct.pack(">hhBhh", ox, oy, 13, w, h) + crc(b"IHDR" + ihdr) + struct.pack(">H", len(idat))
            + idat + crc(b"IDAT" + idat))


def img(w, h, f):
    return [[f(x, y) for x in range(w)] for y in range(h)]


def box(w, h, c=1, e=2):
    return img(w, h, lambda x, y: e if x in (0, w - 1) or y in (0, h - 1) else c)


def diamond(c, e):
    """Floor tile 36x18; the engine draws floors at the tile box without offsets."""
    def f(x, y):
        hw = 2 * (y + 1) if y < 9 else 2 * (18 - y)
        return 0 if not 18 - hw <= x < 18 + hw else e if x < 20 - hw or x > 15 + hw else c
    return img(36, 18, f)


def wall(c, e):
    """East wall face 18x43, 35 px high, bottom edge following the tile's lower right edge. The
    south faces (group 2) are these frames mirrored by the engine."""
    def f(x, y):
        b = 42 - x // 2
        return 0 if not b - 34 <= y <= b else e if y in (b - 34, b) or x in (0, 17) else c
    return img(18, 43, f)


FONT = ("0e11131519110e 040c040404040e 0e11010204081f 1e01010e01011e 02060a121f0202 1f101e0101110e "
        "0608101e11110e 1f010204080808 0e11110e11110e 0e11110f01020c 01020204080810").split()


def glyph(ch):
    bits = bytes.fromhex(FONT[ch])
    return img(6, 8, lambda x, y: 1 if x < 5 and y < 7 and bits[y] >> (4 - x) & 1 else 0)


def dark(c):
    return (c >> 1) & 0x7F7F7F


def plain(c, w, h, ox, oy, edge=True):
    """A group whose frames are all the same box."""
    return [c, dark(c) if edge else c], lambda i: (ox, oy, box(w, h))


def actor(c):
    return plain(c, 8, 16, -4, -14)


def corpse(c):
    return plain(c, 16, 6, -8, -4)


def blast(c, sizes):
    return [c, 0xFFFFFF], lambda i: (-sizes[i] // 2, -sizes[i] * 3 // 4, box(sizes[i], sizes[i] * 3 // 4 + 1, 1, 1))


def floors():
    # Floor ids by colour: grass (2 and the rest), paved room/path floor (3), goal (1), trap (13),
    # their shadowed copies below rooms (8, 9, 37, 38), path edge (10). Decoration ids are drawn
    # over floors at their offsets (+18,+9 added by the engine): small dark blobs.
    colours = [0x2A3A2A, 0x4F7F3F, 0x9C8A64, 0x40D040, 0xC03030, 0x3A5E2E, 0x726448, 0x7A6A50, 0x901F1F, 0x5A5A5A]
    ids = {2: 2, 3: 3, 1: 4, 13: 5, 8: 6, 9: 7, 10: 8, 37: 7, 38: 9}
    decorations = {5, 14, 15, 16, 17, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36}

    def fn(i):
        if i in decorations:
            return -6, -3, box(12, 6, 10, 10)
        return -18, -9, diamond(ids.get(i, 2), 1)
    return colours, fn


def walls(light):
    # Wall ids 4, 5, 23-26 are window faces and 6-8 door tiles.
    colours = [0xA89878, 0x7090C0, 0x805030, 0x4A4030] if light else [0x7E7058, 0x506C98, 0x5C3820, 0x302818]
    return colours, lambda i: (0, 0, wall(2 if i in (4, 5, 23, 24, 25, 26) else 3 if i in (6, 7, 8) else 1, 4))


def hud():
    # 0-1 weapon icons, 2-13 slot icons (2 health, 3 grenades, 4-7 objective/timer), 14-16 slots.
    colours = [0x909090, 0xE03040, 0x80A020, 0xE0D040, 0xFFFFFF, 0x202020, 0xC0C0C0]

    def fn(i):
        if i < 2:
            return 0, 0, box(30, 30, 1, 5)
        if i < 14:
            return 0, 0, box(12, 12, {2: 2, 3: 3}.get(i, 4), 5)
        return 0, 0, box(40, 12, 6, 7)
    return colours, fn


RED, BLUE, ORANGE, MAGENTA, OCHRE, TEAL, GREY = 0xD03030, 0x3060E0, 0xE08020, 0xC040C0, 0xC0A020, 0x30C0A0, 0x909090
GROUPS = {
    0: floors(), 1: walls(True), 2: walls(False),
    3: actor(BLUE), 26: actor(BLUE), 47: actor(BLUE), 48: actor(BLUE), 28: actor(0x70A0FF),  # player
    5: actor(RED), 30: actor(0xFF6060),          # type 2 body / attack
    6: actor(MAGENTA), 34: actor(0xFF80FF),      # type 3
    4: actor(ORANGE), 29: actor(0xFFB060),       # type 4
    31: actor(OCHRE), 27: actor(0xF0D060),       # type 5 body / bomb throw
    25: actor(TEAL), 8: actor(GREY),             # type 1, types 7/8
    19: corpse(0x203070), 20: corpse(0x701818), 21: corpse(0x702070), 22: corpse(0x704010),
    7: plain(0x205020, 4, 4, -2, -4, False), 32: plain(0x303030, 4, 4, -2, -4, False),  # grenade, bomb
    9: ([0xFF8000, 0xFFD000], lambda i: (-5, -11, box(10, 12, i % 2 + 1, i % 2 + 1))),    # burning
    10: ([0x40E0E0, 0xFF3050, 0x80A020, 0xE0E040, 0xFF90A0, 0xC0E060, 0x202020],          # pickups
         lambda i: (-5, -7, box(10, 8, i + 1, 7))),
    11: plain(0x8A7A5A, 8, 12, -4, -10), 12: plain(0xFFFF00, 6, 6, -3, -22, False),
    13: plain(0xFFFF80, 6, 6, -3, -12, False), 46: plain(0xFFFF80, 6, 6, -3, -12, False),
    52: plain(0xFFFF80, 6, 6, -3, -16, False),
    14: plain(0x805830, 24, 20, -12, -16), 15: ([0xE06010, 0x602000], lambda i: (-5, -11, box(10, 12))),  # barrel
    16: plain(0x1A2A1A, 10, 4, -5, -2, False), 17: plain(0xC0C0C0, 4, 4, -2, -3, False),
    18: hud(), 23: ([0xFFFFFF], lambda i: (0, 0, glyph(i - 1 if i else 0))),
    24: plain(0xFFFF00, 12, 12, -6, -10), 33: plain(GREY, 18, 20, -9, -18),
    35: blast(0xFFD040, [6, 10, 14, 18, 20, 18, 14, 10, 6]), 49: blast(0xFF8030, [10, 18, 26, 32, 26, 18, 10]),
    36: plain(0x283040, 240, 49, 0, 0), 56: plain(0x283040, 240, 49, 0, 0),  # HUD bars
    37: plain(0x7080A0, 16, 20, -8, -18), 38: plain(0x404858, 16, 8, -8, -6),
    39: plain(0x806040, 18, 20, -9, -18), 40: plain(0xFFFFFF, 8, 8, -4, -8), 41: plain(0x606060, 12, 10, -6, -9),
    42: plain(GREY, 40, 30, -20, -26), 43: plain(GREY, 16, 16, -8, -14), 44: plain(0x806040, 6, 20, -3, -18),
    45: ([0x40A040, 0x4080E0, 0xE04040, 0xC0A040, 0x8060C0, GREY, 0xFFFFFF],   # portraits, frame = icon
         lambda i: (0, 0, box(24, 24, i + 1, 7))),
    50: plain(GREY, 16, 16, -8, -14), 51: plain(GREY, 16, 16, -8, -14), 53: plain(GREY, 36, 18, -18, -12),
    54: plain(GREY, 16, 16, -8, -14),
}


def sprites():
    text = open(os.path.join(ROOT, "src", "main", "java", "LevelData.java")).read()
    table = [tuple(int(v) for v in m) for m in re.findall(r"\{(-?\d+), (-?\d+), (-?\d+), (-?\d+)\}", text)]
    assert len(table) == 57
    files, pals = {}, {}
    for k, (kind, stream, pal, entry) in enumerate(table):
        if stream == -1:
            continue
        colours, fn = GROUPS[k]
        data = b"".join(frame(*fn(i)) for i in range(kind & 0xFFFF))
        assert files.setdefault(stream, data) == data  # rows 1 and 2 share one stream
        pals.setdefault(pal, {})[entry] = palette(colours)
    for pal, entries in pals.items():
        files[pal] = b"".join(entries[i] for i in range(len(entries)))
    return files


# ---------------------------------------------------------------- unit tables

# 800000a0, types 0-8: health, speed (units/ms, 8192 a tile), far range /1000, close range /1000,
# attack cooldown /100 ms, damage, knockback (0 = quarter), hit-from-behind kills.
ACTORS = [
    (100, 14, 0, 0, 5, 0, 1, 0),      # 0 player
    (20, 6, 40, 10, 10, 0, 1, 0),     # 1 (group 25)
    (30, 8, 60, 20, 10, 10, 1, 1),    # 2 soldier, red
    (40, 7, 60, 24, 12, 10, 1, 1),    # 3 soldier, magenta
    (50, 6, 64, 28, 15, 12, 1, 0),    # 4 heavy, orange
    (30, 8, 60, 30, 15, 10, 1, 0),    # 5 bomber, ochre; [5][4] = 1500 ms is also the player's throw
    (60, 0, 60, 40, 10, 10, 0, 0),    # 6 turret (2x2)
    (20, 0, 0, 0, 10, 0, 0, 0),       # 7
    (20, 0, 0, 0, 10, 0, 0, 0),       # 8
]
# 800000a1, types 9-44: health, passable (0 blocks), mobile/targetable, explosion radius + 1, obstacle.
OBJECTS = {t: (10, 1, 0, 0, 0) for t in range(9, 45)}
OBJECTS[9] = (10, 0, 1, 4, 0)  # explosive barrel (entry 31): shoot it; radius 3 blast, burns 6 s
for t in (10, 12, 13, 16, 17, 18, 22, 23, 24, 25, 33):
    OBJECTS[t] = (20, 0, 0, 0, 0)  # solid scenery
# 800000a2, weapon levels 0-2: range /1000, cooldown /100 ms, damage, chase limit /100,
# knockback speed, knockback ms per damage point.
UPGRADES = [(40, 5, 10, 20, 10, 30), (40, 5, 10, 20, 10, 30), (50, 4, 15, 20, 12, 30)]


def tables():
    signed = lambda rows: struct.pack(">%db" % sum(map(len, rows)), *[v for r in rows for v in r])
    return {0x800000A0: signed(ACTORS), 0x800000A1: signed([OBJECTS[t] for t in range(9, 45)]),
            0x800000A2: signed(UPGRADES)}


# ---------------------------------------------------------------- levels

def E(*b):
    return bytes(b)


def PLAYER(x, y, d, goal, lose, start, hint, mode=1):
    return E(0, goal, lose, start, 0, 0, x, y, d, 0, mode, 0, hint)  # weapon 0 = level 1


COUNTER = lambda i, v: E(3, i, v)                       # 0 objective +1, 1 loss +1
TALK = lambda i, *p: E(6, i, len(p), *[v for q in p for v in q])  # (icon, text id) pairs
CHAIN = lambda i, *ids: E(2, i, len(ids), *ids)
BOOM = lambda i, x, y, r: E(8, x, y, i, r)               # explosion radius r + 1 (visual, burns)
ZONE = lambda x, y, w, h, script: E(17, x, y, w, h, script)   # player entering runs script
PATROL = lambda i, x, y, w, h, nxt: E(16, i, x, y, w, h, nxt)
ENEMY = lambda x, y, kind, idx, zone=0, death=0, d=1: E(14, x, y, kind, idx, zone, death, 0, d)  # type kind+1
FLOOR = lambda x, y, w, h, f: E(28, x, y, w, h, f)      # 0x10 goal green, 0x20 trap red, low bits edges
ROOM = lambda x, y, w, h, o1=8, win=0, gap=0, split=0: E(47, x, y, w, h, 0, 0, o1, 0, win, gap, win, gap, split)
HOLE = lambda x, y, w, h, levels: E(52, x, y, w, h, levels, 0)
BARREL = lambda x, y: E(31, x, y, 0)
HEALTH = lambda x, y: E(22, x, y)
GRENADES = lambda x, y: E(23, x, y)
DECO = lambda x, y, k: E(25, x, y, k)
MARKER = lambda x, y: E(21, x, y)          # invisible object the edge-of-screen arrow points at
ROOFTOP = lambda x, y: E(9, x, y, 0)       # drawn on the roof of the room holding (x, y)
START = lambda x, y: E(46, x, y)           # survival start (difficulty 2 only, as 44 and 45)
# Soldier spawner: type kind + 2 every delay s while the player is over 7.8 tiles away; the unit
# walks to patrol zone `zone`, which the engine also keeps in the spawner's width bits, so x >= zone.
SPAWNER = lambda x, y, kind, zone, idx, delay: E(44, x, y, kind, zone, idx, delay)
MEDIC = lambda x, y, idx, delay: E(45, x, y, idx, delay)  # drops a medkit when its tile is empty


def record(cols, rows, entries):
    types = [e[0] for e in entries]
    rooms = [e for e in entries if e[0] in (47, 48)]
    big = sum(1 for e in rooms if e[3] > 1 and e[4] > 1)
    assert types[0] == 0  # the player must be object 1
    return bytes([cols, rows, types.count(9), 255, 0, big, len(rooms) - big, types.count(52)]) + \
        struct.pack(">h", len(entries)) + b"".join(entries)


# Wave A (entries 0, 2, ..., 12): one marked soldier patrols between two zones; killing him or
# stepping on the green goal wins; the red trap blows up and loses. A one-level room with a door
# in its east wall holds a medkit and a guard.
WAVE_A = record(20, 20, [
    PLAYER(14, 13, 3, goal=1, lose=1, start=3, hint=30),
    COUNTER(1, 0), COUNTER(2, 1), TALK(3, (1, 50), (2, 51)), BOOM(4, 1, 17, 1), CHAIN(5, 4, 2),
    TALK(6, (4, 52)),
    ROOM(3, 3, 7, 6), HOLE(9, 5, 1, 1, 1), ZONE(8, 4, 1, 3, 6),
    FLOOR(12, 11, 5, 4, 15), FLOOR(10, 5, 5, 1, 0), FLOOR(14, 6, 1, 5, 0),
    FLOOR(17, 1, 2, 2, 0x10), ZONE(17, 1, 2, 2, 1), MARKER(17, 1),
    FLOOR(1, 17, 2, 2, 0x20), ZONE(1, 17, 2, 2, 5),
    GRENADES(13, 13), HEALTH(5, 5), BARREL(12, 9), BARREL(13, 9),
    PATROL(1, 13, 4, 2, 2, 2), PATROL(2, 16, 8, 2, 2, 1),
    ENEMY(15, 5, 1, 0, zone=1, death=1, d=1), ENEMY(5, 7, 2, 1, d=7),
    DECO(16, 16, 0), DECO(4, 12, 1), DECO(7, 15, 2),
])

# Wave B (entries 1, 3, ..., 13): two marked enemies (red soldier, orange heavy) must die; a
# two-level room with windows, a two-tile opening and a roof-top object holds a bomber and a
# medkit; a sentry looks away (hit him from behind); the red trap in the far corner loses.
WAVE_B = record(20, 20, [
    PLAYER(15, 15, 3, goal=2, lose=1, start=3, hint=31),
    COUNTER(1, 0), COUNTER(2, 1), TALK(3, (1, 53), (5, 54)), BOOM(4, 17, 1, 1), CHAIN(5, 4, 2),
    ROOM(3, 10, 7, 6, o1=1, win=1, gap=2, split=1), HOLE(9, 12, 1, 2, 2), ROOFTOP(6, 12),
    FLOOR(13, 14, 5, 4, 15), FLOOR(10, 12, 3, 2, 0),
    FLOOR(17, 1, 2, 2, 0x20), ZONE(17, 1, 2, 2, 5),
    GRENADES(14, 15), HEALTH(5, 12), BARREL(12, 8), BARREL(13, 8), BARREL(12, 9),
    PATROL(1, 10, 2, 2, 2, 2), PATROL(2, 15, 5, 2, 2, 1), PATROL(3, 3, 3, 2, 2, 4), PATROL(4, 7, 6, 2, 2, 3),
    ENEMY(12, 3, 1, 0, zone=1, death=1, d=1), ENEMY(4, 4, 3, 1, zone=3, death=1, d=7),
    ENEMY(6, 13, 4, 2, d=7), ENEMY(16, 10, 2, 3, d=5),
    DECO(11, 17, 3), DECO(2, 2, 0),
])

# Survival (entry 14): mode 4, start in the middle, four soldier spawners in the corners whose
# units walk to the middle zone, and a medkit spawner. No barrel or other destroyable object:
# survival scores the kills of types 0-8 only (killScores has 9 entries).
SURVIVAL = record(20, 20, [
    PLAYER(10, 10, 1, goal=255, lose=255, start=0, hint=32, mode=4),
    START(10, 10), ROOM(3, 3, 6, 5), HOLE(8, 5, 1, 1, 1), FLOOR(8, 8, 5, 5, 15),
    PATROL(1, 8, 8, 4, 4, 0),
    SPAWNER(2, 2, 0, 1, 0, 3), SPAWNER(17, 2, 1, 1, 1, 4), SPAWNER(2, 17, 2, 1, 2, 5), SPAWNER(17, 17, 0, 1, 3, 6),
    MEDIC(12, 12, 4, 8),
])


def levels():
    records = [WAVE_A, WAVE_B, SURVIVAL]
    order = [k & 1 for k in range(14)] + [2]
    starts, pos = [], 1 + 4 * len(order)
    for r in records:
        starts.append(pos)
        pos += len(r)
    head = struct.pack(">B%di" % len(order), len(order), *[starts[r] - (5 + 4 * k) for k, r in enumerate(order)])
    return {0x8000009F: head + b"".join(records)}


def main():
    files = {}
    for part in (sprites(), tables(), levels()):
        files.update(part)
    for ident, data in sorted(files.items()):
        assert b"\0" in data[:8000] or len(data) < 100  # binary: not counted by the size limit
        with open(os.path.join(OUT, "%x" % (ident & 0xFFFFFFFF)), "wb") as f:
            f.write(data)
    print("wrote %d files, %d bytes" % (len(files), sum(map(len, files.values()))))


if __name__ == "__main__":
    main()
