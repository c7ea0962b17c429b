#!/usr/bin/env python3
"""Writes the scene file `m` and the placeholder images into src/main/resources.

Art is missing, so every image is a blank PNG in one plain colour; strips that the intro cuts into
frames are 2 or 3 frames wide. Run from the repository root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


# id: (width, height, colour)
IMAGES = {
    0x80000003: (16, 16, (200, 200, 200)),  # icon of the in-game pause command
    0x80000004: (120, 60, (40, 60, 120)),   # title
    0x8000000A: (100, 40, (200, 160, 40)),  # intro logo
    6: (232, 312, (200, 210, 230)),         # menu and loading backdrop, framed on the 240x320 screen
    7: (24, 24, (200, 60, 60)),             # main-menu icon
    8: (32, 32, (60, 120, 60)),             # loading-screen corner image
    9: (232, 312, (60, 40, 30)),            # epilogue backdrop, the same size
    0x1000B: (128, 140, (70, 90, 50)),      # planet surface band
    0x1000C: (32, 16, (255, 240, 200)),     # ground flash
    0x1000D: (32, 16, (120, 120, 120)),     # trail, 2 frames
    0x10014: (40, 12, (220, 220, 220)),     # clouds
    0x10015: (30, 10, (200, 200, 200)),
    0x10016: (24, 8, (180, 180, 180)),
    0x10017: (48, 16, (255, 160, 40)),      # explosions: 3, 2, 3 and 1 frames
    0x10018: (32, 16, (255, 120, 40)),
    0x10019: (48, 16, (255, 200, 80)),
    0x1001A: (64, 60, (150, 150, 170)),     # ship 0
    0x1001B: (40, 36, (120, 130, 150)),     # ship 1
    0x1001C: (48, 24, (100, 100, 110)),     # falling ship, 2 frames
    0x1001D: (8, 8, (200, 200, 255)),       # bodies in space
    0x1001E: (16, 8, (120, 200, 255)),      # thrusters, 2 frames
    0x1001F: (16, 8, (120, 200, 255)),
    0x10020: (24, 24, (180, 140, 100)),
    0x10021: (40, 40, (100, 140, 200)),
    0x10022: (16, 16, (255, 255, 160)),
    0x10023: (16, 8, (160, 160, 160)),      # exhaust, 2 frames
    0x10024: (24, 12, (255, 100, 0)),       # flame, 3 frames
    0x10025: (32, 20, (40, 50, 30)),        # foreground
}
for i in range(6):                          # small flashes
    IMAGES[0x1000E + i] = (12, 12, (255, 255, 200))


def u8(v):
    return struct.pack(">B", v)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


OK, BACK, EXIT = 4, 2, 7


def header(mode, start, second):
    return u8(mode) + u8(start) + u8(second)


def body(title, commands, style=0, image=-1):
    return (u8(style) + s16(title) + s32(image) + u8(0) + u8(len(commands))
            + b"".join(s16(label) + u8(kind) for label, kind in commands))


def menu(items):
    """items: (id, flag, label, target, actions, choice slot or None, choice labels, pairs)."""
    data = b""
    choices = pairs = 0
    for item_id, flag, label, target, actions, slot, labels, slot_values in items:
        data += u8(item_id) + u8(flag) + s16(label) + s32(-1) + u8(target) + u8(actions) + u8(len(labels))
        if labels:
            data += u8(slot) + b"".join(s16(t) for t in labels)
        flat = [v for pair in slot_values for v in pair]
        data += u8(len(flat)) + bytes(flat)
        choices += len(labels)
        pairs += len(flat)
    # The totals size StoryScene's arrays; counting hidden items too only makes them larger.
    return u8(len(items)) + u8(choices) + u8(pairs) + data


PLAY = 0x21  # bit 5 applies the slot/value pairs, bit 0 loads the target (scene 3: the game)
main_menu = header(0, 2, 2) + body(3, [(0, OK), (1, EXIT)]) + menu([
    (7, 1, 4, 3, PLAY, None, [], [(8, 1)]),                    # Resume, hidden by count 7
    (0, 0, 5, 3, PLAY, None, [], [(8, 0), (9, 0), (10, 0)]),   # New game
    (9, 1, 6, 3, PLAY, None, [], [(8, 0), (9, 1), (10, 0)]),   # Continue, hidden by count 9
    (0, 0, 7, 3, PLAY, None, [], [(8, 0), (9, 0), (10, 1)]),   # Survival
    (0, 0, 8, 4, 1, None, [], []),                             # Options
    (0, 0, 11, 5, 1, None, [], []),                            # Help
    (0, 0, 12, 13, 1, None, [], []),                           # More games
    (0, 0, 13, 14, 1, None, [], []),                           # Exit
])
SCENES = {
    2: main_menu,
    3: header(4, 2, 2),                                        # hands over to the game
    4: header(0, 4, 2) + body(8, [(0, OK), (2, BACK)]) + menu([
        (0, 0, 14, 0, 4, 0, [16, 17], []),                     # Vibration: slot 0
        (0, 0, 15, 0, 4, 3, [16, 17], []),                     # Soft keys: slot 3
        (0, 0, 18, 10, 1, None, [], []),                       # Language list
    ]),
    5: header(2, 2, 2) + u8(0) + s16(19),                      # Help text
    10: header(0, 4, 4) + body(18, [(0, OK), (2, BACK)]),      # languages come from ResourceLoader
    13: header(1, 2, 2) + body(12, [(0, OK), (2, BACK)]) + s16(21) + u8(2) + u8(0),
}
COUNT = 14                                                     # scene 14 is exit and has no data


def scene_file():
    keys = [" 0", ".,1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"]
    head = s32(0) * 9 + s16(0) + b"".join(u8(len(k)) + k.encode() for k in keys)
    data = b""
    position = {}
    start = 1 + 2 * COUNT + len(head)
    for scene in sorted(SCENES):
        position[scene] = start + len(data)
        data += SCENES[scene]
    table = b"".join(s16(position.get(i, position[2]) - (2 * i + 1)) for i in range(1, COUNT + 1))
    return u8(COUNT) + table + head + data


def main():
    for ident, (width, height, rgb) in IMAGES.items():
        with open(os.path.join(OUT, "%x" % (ident & 0xFFFFFFFF)), "wb") as f:
            f.write(png(width, height, rgb))
    with open(os.path.join(OUT, "m"), "wb") as f:
        f.write(scene_file())


if __name__ == "__main__":
    main()
