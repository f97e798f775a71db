#!/usr/bin/env python3
"""Writes the stage files under src/main/resources/stage/ (standard library only).

Run from anywhere: python3 tools/make_stages.py. The output depends only on this file, so
running it again rewrites the same bytes.

Files, all big-endian as DataInputStream reads them:
  mapN.bin      level tables, in the layout GameCanvas.loadMap reads (stages 1, 2, 4)
  N.mtp         tileset: short tileW, short tileH, embedded image            (Camera slot 0)
  N.map         short cols, rows, tileW, tileH; byte layers, per layer short w, h and w*h tile
                bytes; short entities, per entity byte kind, byte param, short x, short y
                                                                               (Camera slot 1)
  N_i.itm       byte images, each embedded; short items, per item byte image, short x, y, w, h
                (the image repeated over the rectangle); short entities as in N.map
                                                                               (Camera slot 2)
  efN.p1/.act, N_b_i.p1, N_m_i.p1   stage images and the spawner sprite (GameCanvas.loadImage,
                Sprite.load)
An embedded image and a .p1 file are: int length N, then a PNG without its 8-byte signature and
without its 12-byte IEND chunk.

All art is a blank placeholder: flat colours only.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources", "stage")

TILE = 30
SIG = b"\x89PNG\r\n\x1a\n"
IEND = b"\x00\x00\x00\x00IEND\xaeB`\x82"

# Per-kind enemy health and shot power, interleaved in the map header (the constructor's values).
HP = [4, 1, 3, 1, 1, 5, 5, 10, 30, 20, 3, 5]
POWER = [5, 15, 15, 1, 15, 5, 5, 10, 30, 20, 3, 5]


# ----------------------------------------------------------------------------------------------
# images

def png(w, h, rects, background=(0, 0, 0, 0)):
    """An RGBA PNG of w x h filled with background, then each (x, y, w, h, rgba) rectangle."""
    px = [[background] * w for _ in range(h)]
    for rx, ry, rw, rh, c in rects:
        for yy in range(max(0, ry), min(h, ry + rh)):
            for xx in range(max(0, rx), min(w, rx + rw)):
                px[yy][xx] = c
    raw = b"".join(b"\x00" + b"".join(bytes(c) for c in row) for row in px)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return SIG + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def rgba(rgb, a=255):
    return ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a)


def embedded(png_bytes):
    """The .p1 form: int length, then the PNG less its signature and its IEND chunk."""
    assert png_bytes.startswith(SIG) and png_bytes.endswith(IEND)
    body = png_bytes[len(SIG):-len(IEND)]
    return struct.pack(">i", len(body)) + body


def flat(w, h, rgb):
    return png(w, h, [(0, 0, w, h, rgba(rgb))])


def strip(frame_w, h, colours):
    """A row of flat frames, one colour each."""
    return png(frame_w * len(colours), h, [(i * frame_w, 0, frame_w, h, rgba(c)) for i, c in enumerate(colours)])


def tileset(palette):
    """24 tiles of 30x30 in an 8 x 3 sheet. 0 is empty, 21 is the pole drawn above stage-2
    hazards (a flat band down the middle), the others are flat colours."""
    rects = []
    for t in range(1, 24):
        x, y = (t % 8) * TILE, (t // 8) * TILE
        colour = palette.get(t, 0x505050 + (t * 0x040404))
        if t == 21:
            rects.append((x + 11, y, 8, TILE, rgba(colour)))
        else:
            rects.append((x, y, TILE, TILE, rgba(colour)))
    return png(8 * TILE, 3 * TILE, rects)


# ----------------------------------------------------------------------------------------------
# writers

def s16(*values):
    for v in values:
        assert -32768 <= v <= 32767, v
    return struct.pack(">%dh" % len(values), *values)


def map_bin(platforms, blockers, flag_map, alt_map, bullet_data, zones, spawns):
    """The layout of GameCanvas.loadMap: 12 (health, power) byte pairs, then seven tables, each a
    short row count (0 stores null) and rows of shorts; altMap rows carry a byte length."""
    for table, width in ((platforms, 7), (blockers, 4), (flag_map, 4), (bullet_data, 4), (zones, 5), (spawns, 7)):
        assert all(len(row) == width for row in table)
    assert platforms and zones, "loadMap's callers use platforms and cameraZones without null checks"
    out = b"".join(struct.pack(">bb", HP[k], POWER[k]) for k in range(12))
    for table in (platforms, blockers, flag_map):
        out += s16(len(table)) + b"".join(s16(*row) for row in table)
    out += s16(len(alt_map)) + b"".join(struct.pack(">b", len(row)) + s16(*row) for row in alt_map)
    for table in (bullet_data, zones, spawns):
        out += s16(len(table)) + b"".join(s16(*row) for row in table)
    return out


def entities_bytes(entities):
    return s16(len(entities)) + b"".join(struct.pack(">bb", k, p) + s16(x, y) for k, p, x, y in entities)


def mtp(png_bytes):
    return s16(TILE, TILE) + embedded(png_bytes)


def map_file(cols, rows, layers, entities):
    out = s16(cols, rows, TILE, TILE) + struct.pack(">B", len(layers))
    for grid in layers:
        out += s16(len(grid[0]), len(grid)) + b"".join(bytes(row) for row in grid)
    return out + entities_bytes(entities)


def itm(images, items, entities=()):
    out = struct.pack(">B", len(images)) + b"".join(embedded(i) for i in images)
    out += s16(len(items)) + b"".join(struct.pack(">B", i) + s16(x, y, w, h) for i, x, y, w, h in items)
    return out + entities_bytes(list(entities))


def act(frames, actions):
    """Sprite's .act: frames of (parts, body boxes, action boxes), then actions of (frame, ticks)."""
    out = s16(len(frames))
    for parts, body, boxes in frames:
        out += struct.pack(">b", len(parts)) + b"".join(struct.pack(">b", p[0]) + s16(*p[1:]) for p in parts)
        out += struct.pack(">b", len(body)) + b"".join(s16(*b) for b in body)
        out += struct.pack(">b", len(boxes)) + b"".join(s16(*b) for b in boxes)
    out += s16(len(actions))
    for steps in actions:
        out += struct.pack(">b", len(steps)) + b"".join(s16(f) + struct.pack(">b", d) for f, d in steps)
    return out


# ----------------------------------------------------------------------------------------------
# level helpers

def plat(x1, y1, x2, y2, left=-1, right=-1, drop=0):
    """A platform row {x1, y1, left link, x2, y2, right link, drop-through}."""
    assert x1 < x2
    return [x1, y1, left, x2, y2, right, drop]


def lift_row(cx, cy):
    """The row a kind-13 lift rewrites every frame: 48 px wide, 17 px above its origin."""
    return plat(cx - 24, cy - 17, cx + 24, cy - 17)


def hazard_row(cx, cy):
    """The row a kind-14 hazard rewrites every frame: 32 px wide, 44 px below its origin."""
    return plat(cx - 16, cy + 44, cx + 16, cy + 44)


def parked(i):
    """A spare row far outside every stage, never reached or in view."""
    return plat(-3000 + 40 * i, -3000, -3000 + 40 * i + 30, -3000)


def line_y(p, x):
    x1, y1, x2, y2 = p[0], p[1], p[3], p[4]
    return y1 + (y2 - y1) * (x - x1) // (x2 - x1)


def fill_layer(cols, rows, ground, tile):
    """Cells lying wholly below the ground line get the tile; ground(x) is None over gaps."""
    grid = [[0] * cols for _ in range(rows)]
    for c in range(cols):
        tops = [ground(x) for x in range(c * TILE, c * TILE + TILE)]
        if any(t is None for t in tops):
            continue
        first = -(-max(tops) // TILE)
        for r in range(first, rows):
            grid[r][c] = tile
    return grid


def ground_items(ground, x0, x1, bottom, fill_img, top_img, grid=None, slopes=()):
    """Items drawing the ground mass below the line ground(x) (None over gaps): a 6-px surface
    band and a fill down to the world bottom or, with a tile grid, down to the first filled cell
    of the column. Flat runs become one rectangle each; slopes, given as (x1, x2) spans, 10-px
    columns."""
    floors = {}

    def floor_at(x):
        c = x // TILE
        if c not in floors:
            filled = [r for r in range(len(grid)) if grid[r][c]] if grid is not None else []
            floors[c] = filled[0] * TILE if filled else bottom
        return floors[c]

    def slope_at(x):
        return next((sl for sl in slopes if sl[0] <= x < sl[1]), None)

    items = []
    x = x0
    while x < x1:
        top = ground(x)
        if top is None:
            x += 1
            continue
        sl = slope_at(x)
        if sl:
            end = min(x + 10 - (x - sl[0]) % 10, sl[1], x1)
            top = min(ground(xx) for xx in range(x, end))
        else:
            end = x + 1
            while end < x1 and ground(end) == top and floor_at(end) == floor_at(x) and not slope_at(end):
                end += 1
        floor = floor_at(x)
        if floor > top + 6:
            items.append((fill_img, x, top + 6, end - x, floor - top - 6))
        items.append((top_img, x, top, end - x, 6))
        x = end
    return items


def ledge_items(rows, img, thick=10):
    return [(img, p[0], p[1], p[3] - p[0], thick) for p in rows]


# ----------------------------------------------------------------------------------------------
# stage 1: rising ground, a well with lifts and steps, the boss ledge at the top right

def stage1():
    cols, rows = 184, 33
    P = [
        plat(0, 950, 1230, 950, -2, 1),       # 0 start: setupLevel (30, 950), intro (300, 950), pod lands
        plat(1230, 950, 1530, 806, 0, 2),     # 1 slope
        plat(1530, 806, 2500, 806, 1, 3),     # 2 spawner (1651, 772) stands here
        plat(2500, 806, 2860, 626, 2, 4),     # 3 slope
        plat(2860, 626, 4935, 626, 3, -1),    # 4 spawners (4346, 592), (4585, 592); walks off onto lift 1
        plat(4936, 660, 5130, 660, -2, -2),   # 5 floor of the well under the lifts
        plat(5040, 590, 5130, 590),           # 6..10 steps up the well, 70 px apart, then 80 to L-5
        plat(4990, 520, 5080, 520),
        plat(5040, 450, 5130, 450),
        plat(4990, 380, 5080, 380),
        plat(5040, 310, 5130, 310),
        plat(1850, 730, 2000, 730),           # 11..13 raised ledges
        plat(3300, 550, 3450, 550),
        plat(3750, 550, 3900, 550),
        plat(5050, 230, 5460, 230, -2, -2),   # L-5 boss floor; x2 becomes 5550 on clear
        plat(5290, 180, 5400, 180),           # L-4 the ledge the boss jumps onto from L-5
        lift_row(4960, 646),                  # L-3 lift 1
        lift_row(4948, 265),                  # L-2 lift 2
        lift_row(4907, 439),                  # L-1 lift 3
    ]
    L = len(P)
    # No walls: the camera keeps player and boss inside the arena, and a wall touching the boss's
    # box would stop it moving at all (a blocker cancels any x step whose box still touches it).
    blockers = []
    flag_map = [[0, 0, 5600, 0]]
    zones = [
        [0, 300, 5137, 800, -5],     # ground and well: follows both ways, x <= 4897 keeps the lifts in reach
        [4800, -300, 660, 600, 5],   # top: one way right up to x 5220 (the lock runs 5131..5220)
    ]
    spawns = [
        [1, 560, 600, 120, 300, 5, 1],
        [2, 2300, 400, 300, 500, 2, 1],
        [5, 3900, 300, 300, 500, 5, 1],
    ]
    entities = [
        (1, 0, 900, 940), (2, 0, 2050, 796), (3, 0, 2350, 796), (5, 0, 3150, 616),
        (7, 0, 3600, 616), (1, 0, 4050, 616), (2, 0, 4450, 616),
        # map objects in the order of loadStage's stage-1 rows
        (13, 0, 4960, 646), (13, 0, 4948, 265), (13, 0, 4907, 439),
    ]

    def ground(x):
        if x < 1230:
            return 950
        if x < 1530:
            return line_y(P[1], x)
        if x < 2500:
            return 806
        if x < 2860:
            return line_y(P[3], x)
        if x <= 4935:
            return 626
        if x < 5140:
            return 660
        return 230

    grid = fill_layer(cols, rows, ground, 1)
    images = [flat(30, 30, 0x4b4f5c), flat(30, 6, 0x8d93a3), flat(30, 10, 0xa0a6b6)]
    items = ground_items(ground, 0, cols * TILE, rows * TILE, 0, 1, grid, [(1230, 1530), (2500, 2860)])
    items += ledge_items(P[6:14] + [P[L - 5], P[L - 4]], 2)
    return dict(
        bin=map_bin(P, blockers, flag_map, [], [], zones, spawns),
        mtp=mtp(tileset({1: 0x4b4f5c, 2: 0x3b3e48, 3: 0x262a36, 4: 0x30364a, 21: 0x8a8a8a})),
        map=map_file(cols, rows, [grid], entities),
        itm=[itm(images, items), itm([], [])],
        platforms=P, zones=zones, blockers=blockers, flag_map=flag_map, cols=cols, rows=rows,
        entities=entities)


# ----------------------------------------------------------------------------------------------
# stage 2: one screen high; ground, a pit crossed on nine moving lifts, the arena floor (row 31)

def stage2():
    cols, rows = 184, 8
    P = [
        plat(0, 156, 480, 156, -2, 1),        # 0 start: setupLevel (30, 156)
        plat(480, 156, 600, 190, 0, 2),       # 1 slope
        plat(600, 190, 3000, 190, 1, -1),     # 2 intro ground (900..1230) and on to the pit
        plat(1300, 120, 1450, 120),           # 3..5 raised ledges
        plat(2000, 110, 2150, 110),
        plat(4560, 120, 4690, 120),
    ]
    P += [parked(i) for i in range(len(P), 31)]
    # 31: the floor after the pit and the arena; the intro starts the player "on" it at x 900,
    # its left link -1 drops the player onto row 2 at once. x2 becomes 7020 on clear.
    P.append(plat(4230, 190, 5520, 190, -1, -2))
    P.append(parked(32))                      # 32: boss.platformIndex; nothing reads it in stage 2
    L = 50
    # lifts: slot (counted back from L), end points, y, initial direction (loadStage's rows)
    lifts = {17: (3150, 3240, 180, 2), 16: (3270, 3360, 210, 5), 15: (3390, 3480, 180, 2),
             14: (3510, 3600, 210, 5), 13: (3660, 3750, 210, 5), 12: (3810, 3900, 210, 5),
             11: (3960, 4050, 210, 2), 10: (3030, 3120, 210, 2), 9: (4110, 4200, 210, 5)}
    hazards = {8: 1600, 7: 2400, 6: 4450, 5: 4750, 4: 5000}
    HY = 70
    start = {k: ((b if d == 2 else a), y) for k, (a, b, y, d) in lifts.items()}
    rows_by_slot = {}
    for k, (cx, cy) in start.items():
        rows_by_slot[L - k] = lift_row(cx, cy)
    for k, cx in hazards.items():
        rows_by_slot[L - k] = hazard_row(cx, HY)
    for i in range(33, L):
        P.append(rows_by_slot.get(i, parked(i)))
    assert len(P) == L

    def lift(k):
        return (13, 0) + start[k]

    def hazard(k):
        return (14, 0, hazards[k], HY)

    entities = [
        (3, 0, 1100, 180), (12, 0, 800, 150), (5, 0, 1900, 180), (8, 0, 2700, 100),
        (12, 0, 2600, 150), (3, 0, 4400, 180), (5, 0, 4900, 180),
        # map objects in the order of loadStage's stage-2 rows: 14,14,13,13,14,14,14,13 x 7
        hazard(8), hazard(7), lift(10), lift(9), hazard(6), hazard(5), hazard(4),
        lift(17), lift(16), lift(15), lift(14), lift(13), lift(12), lift(11),
    ]
    blockers = [[5520, -60, 5520, 300]]       # the last one is the arena wall, moved to 6000 on clear
    flag_map = [[0, 0, 7100, 0]]
    zones = [[0, -300, 5520, 800, 5]]         # one way right up to x 5280 (the lock runs 5205..5280)
    spawns = [
        [1, 900, -10, 100, 20, 5, 1],
        [3, 2200, -10, 100, 20, 2, 1],
        [5, 4300, -10, 100, 20, 5, 1],
    ]

    def ground(x):
        if x < 480:
            return 156
        if x < 600:
            return line_y(P[1], x)
        if x < 3000:
            return 190
        if 4230 <= x < 5520:
            return 190
        return None

    # far parallax layer (drawn at x / 20): a row of flat blocks
    back = [[0] * cols for _ in range(rows)]
    for c in range(0, 24):
        if c % 4 != 3:
            for r in range(3 + (c * 7) % 2, 6):
                back[r][c] = 3 if c % 2 else 4
    images = [flat(30, 30, 0x3d5c3a), flat(30, 6, 0x6f9a5b), flat(30, 10, 0x8fb57a)]
    items = ground_items(ground, 0, cols * TILE, rows * TILE, 0, 1, None, [(480, 600)])
    items += ledge_items(P[3:6], 2)
    return dict(
        bin=map_bin(P, blockers, flag_map, [], [], zones, spawns),
        mtp=mtp(tileset({1: 0x3d5c3a, 2: 0x2e472c, 3: 0x1e2c3c, 4: 0x26384c, 21: 0x9a9a9a})),
        map=map_file(cols, rows, [back], entities),
        itm=[itm(images, items), itm([], [])],
        platforms=P, zones=zones, blockers=blockers, flag_map=flag_map, cols=cols, rows=rows,
        entities=entities)


# ----------------------------------------------------------------------------------------------
# stage 4: a tower climbed on ledges (and lifts at x 840/870) to the top floor, row 36

def stage4():
    cols, rows = 40, 96
    P = [plat(0, 2857, 1200, 2857, -2, -2)]                       # 0 ground: setupLevel (30, 2857)
    for k in range(1, 6):                                         # 1..5 lower ledges, 75 px apart
        x1, x2 = (600, 840) if k % 2 else (780, 1020)
        P.append(plat(x1, 2857 - 75 * k, x2, 2857 - 75 * k))
    P.append(plat(0, 2407, 1200, 2407, -2, -2))                   # 6 floor (spawners at y 2373)
    for k in range(1, 10):                                        # 7..15 middle ledges, 72 px apart
        x1, x2 = (500, 740) if k % 2 else (680, 920)
        P.append(plat(x1, 2407 - 72 * k, x2, 2407 - 72 * k))
    P.append(plat(0, 1687, 1200, 1687, -2, -2))                   # 16 floor (spawner at y 1653)
    for k in range(1, 20):                                        # 17..35 upper ledges, right of x 720
        y = 1687 - (k * 1457 + 10) // 20
        x1, x2 = (900, 1080) if k % 2 else (990, 1170)
        P.append(plat(x1, y, x2, y))
    P.append(plat(720, 230, 1200, 230, -2, -2))                   # 36 top floor and arena
    assert len(P) == 37
    lift_pos = [(840, 1620), (840, 750), (840, 1470), (840, 1230), (870, 600), (840, 450)]
    P += [lift_row(cx, cy) for cx, cy in lift_pos]                # 37..42 = L-6 .. L-1
    L = len(P)
    hazards = [(12, 2650), (1188, 2250), (12, 2180), (150, 2420), (350, 1700), (1188, 2100),
               (1188, 1950), (1188, 1800), (12, 1950), (700, 1300), (12, 1300), (700, 1000)]
    entities = [
        (1, 0, 400, 2847), (3, 0, 300, 2397), (2, 0, 1000, 2397), (5, 0, 1000, 1677),
        (7, 0, 200, 1677), (8, 0, 1000, 900),
    ]
    # map objects in the order of loadStage's stage-4 rows: 15 x 12, 13, 13, 15 x 3, 16, 13 x 4
    entities += [(15, 0, x, y) for x, y in hazards]
    entities += [(13, 0) + lift_pos[0], (13, 0) + lift_pos[1]]
    entities += [(15, 0, 400, 1100), (15, 0, 400, 800), (15, 0, 400, 500)]
    entities += [(16, 0, 1080, 204)]
    entities += [(13, 0) + p for p in lift_pos[2:]]
    # 0..8 spare walls outside the tower; 9 is the wall that killing kind 8 writes (the same value)
    blockers = [[-40, 0, -40, 600], [-40, 600, -40, 1200], [-40, 1200, -40, 1800], [-40, 1800, -40, 2400],
                [-40, 2400, -40, 2880], [1240, 0, 1240, 720], [1240, 720, 1240, 1440],
                [1240, 1440, 1240, 2160], [1240, 2160, 1240, 2880], [720, 0, 720, 1500]]
    flag_map = [[0, 0, 720, 0], [720, 0, 1200, 0]]                # the last is the one kind 8 rewrites
    zones = [[930, 0, 270, 240, 5], [720, 0, 300, 270, 5],        # 0, 1: as killing kind 8 writes them
             [0, 0, 1200, 2880, 1]]                               # the tower: follows, only rises
    spawns = [
        [1, 300, 2300, 700, 400, 5, 1],
        [2, 300, 1600, 700, 500, 6, 1],
        [5, 600, 300, 400, 800, 2, 1],
    ]
    # far parallax layer (drawn at x / 5): flat pillars and beams
    back = [[0] * cols for _ in range(rows)]
    for r in range(rows):
        for c in (1, 5, 9, 13):
            back[r][c] = 3
        if r % 8 == 0:
            for c in range(0, 16):
                back[r][c] = 4
    images = [flat(30, 30, 0x5c4a3d), flat(30, 10, 0x9a7f62), flat(30, 10, 0xb09070), flat(20, 30, 0x3a2f28)]
    items = [(0, 0, 2867, 1200, 13), (1, 0, 2857, 1200, 10)]
    items += [(0, 0, 2417, 1200, 14), (1, 0, 2407, 1200, 10)]
    items += [(0, 0, 1697, 1200, 14), (1, 0, 1687, 1200, 10)]
    items += ledge_items(P[1:6] + P[7:16] + P[17:36], 2)
    items += [(0, 720, 240, 480, 14), (1, 720, 230, 480, 10)]
    items += [(3, 700, 240, 20, 1260)]                            # the wall at x 720 above y 1500
    return dict(
        bin=map_bin(P, blockers, flag_map, [], [], zones, spawns),
        mtp=mtp(tileset({1: 0x5c4a3d, 2: 0x46382e, 3: 0xd8d8e0, 4: 0xc8c8d4, 21: 0x7a7a7a})),
        map=map_file(cols, rows, [back], entities),
        itm=[itm(images, items)],
        platforms=P, zones=zones, blockers=blockers, flag_map=flag_map, cols=cols, rows=rows,
        entities=entities)


# ----------------------------------------------------------------------------------------------
# stage images

def spawner_sprite(closed, opened):
    """A 30 x 48 hatch standing 34 px below its origin: action 0 closed, 1 opening (played once)."""
    image = strip(30, 48, [closed, opened])
    frames = [([(0, 0, 0, 30, 48, -15, -14)], [], []), ([(0, 30, 0, 30, 48, -15, -14)], [], [])]
    return image, act(frames, [[(0, 1)], [(1, 4), (0, 2)]])


def images():
    files = {}
    for n, (closed, opened) in ((1, (0x5a5f6e, 0x8a90a0)), (4, (0x6a5646, 0x9a8066))):
        image, sprite = spawner_sprite(closed, opened)
        files["ef%d.p1" % n] = embedded(image)
        files["ef%d.act" % n] = sprite
    files["1_b_0.p1"] = embedded(flat(48, 48, 0xb8bcc8))          # backdrop body, top centre at (70, 20)
    files["1_m_0.p1"] = embedded(flat(120, 40, 0x2a2e3a))         # bottom band, repeated every 120 px
    files["1_m_1.p1"] = embedded(flat(40, 16, 0x5a6070))          # floating strips at y 80 / 90
    files["2_b_0.p1"] = embedded(flat(48, 48, 0xc8c0a8))
    files["2_m_0.p1"] = embedded(flat(240, 40, 0x24382a))         # bottom band, repeated every 240 px
    files["3_b_0.p1"] = embedded(flat(48, 48, 0xa8b8c8))
    # stage 3's grid cell v draws frame v - 1: 14 frames of 60 x 60
    files["3_m_0.p1"] = embedded(strip(60, 60, [0x3a4050 + 0x020304 * i for i in range(14)]))
    files["4_b_0.p1"] = embedded(flat(30, 30, 0xe8e8ee))          # tiled over the view
    return files


def main():
    os.makedirs(OUT, exist_ok=True)
    files = images()
    for n, stage in ((1, stage1()), (2, stage2()), (4, stage4())):
        files["map%d.bin" % n] = stage["bin"]
        files["%d.mtp" % n] = stage["mtp"]
        files["%d.map" % n] = stage["map"]
        for i, data in enumerate(stage["itm"]):
            files["%d_%d.itm" % (n, i)] = data
    for name in sorted(files):
        path = os.path.join(OUT, name)
        data = files[name]
        old = open(path, "rb").read() if os.path.exists(path) else None
        if old != data:
            with open(path, "wb") as f:
                f.write(data)
        print("%-10s %6d bytes%s" % (name, len(data), "" if old != data else " (unchanged)"))


if __name__ == "__main__":
    main()
