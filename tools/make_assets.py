#!/usr/bin/env python3
"""Writes the placeholder resources that are not stage files into src/main/resources.

Standard library only. Every image is one flat colour (no drawn art, no text), every sound is
silence, and every sprite .act holds the frames, boxes and actions that GameCanvas indexes.
Run from anywhere: python3 tools/make_assets.py. Running it again rewrites the same bytes.

Formats (all big-endian):
  .png  a plain PNG, opened with Image.createImage(path).
  .p1   int32 N, then N bytes: a PNG without its 8-byte signature and without its closing
        12-byte IEND chunk (GameCanvas.loadImage adds both back and reads the stored bytes with
        readFully).
  .act  read by Sprite.load: short frameCount; per frame: byte partCount, per part byte image,
        short srcX, srcY, w, h, dx, dy; byte bodyBoxCount, per box short dx, dy, w, h;
        byte actionBoxCount, per box short dx, dy, w, h. Then short actionCount; per action:
        byte stepCount, per step short frame, byte duration.
        (dx, dy) are offsets from the frame origin; actors have their origin at their feet.
  .mid  Standard MIDI file, format 0, one track of silence.
  .mp3  a few frames of MPEG-1 Layer III silence.
Files under /stage/ are made elsewhere and are not touched here.
"""

import os
import struct
import zlib

RES = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources'))


# ------------------------------------------------------------------------------------------------
# PNG

def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


PNG_SIGNATURE = b'\x89PNG\r\n\x1a\n'
PNG_IEND = _chunk(b'IEND', b'')


def png_body(w, h, rgb):
    """IHDR, PLTE and IDAT of a w x h image in one colour (8-bit palette, a single entry)."""
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
    plte = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
    raw = b'\x00' * ((w + 1) * h)  # filter byte 0 and palette index 0 on every row
    return _chunk(b'IHDR', ihdr) + _chunk(b'PLTE', plte) + _chunk(b'IDAT', zlib.compress(raw, 9))


def png_file(w, h, rgb):
    return PNG_SIGNATURE + png_body(w, h, rgb) + PNG_IEND


def p1_file(w, h, rgb):
    body = png_body(w, h, rgb)
    return struct.pack('>i', len(body)) + body


# ------------------------------------------------------------------------------------------------
# Sound

def midi_file():
    """Format 0, one track, 96 ticks per quarter note: tempo 120 bpm, then about two seconds of
    silence closed by a note-off and the end of the track."""
    track = (b'\x00\xff\x51\x03\x07\xa1\x20'      # delta 0: tempo 500000 us per quarter note
             b'\x83\x00\x80\x3c\x00'              # delta 384 (4 quarters = 2 s): note-off C4
             b'\x00\xff\x2f\x00')                 # delta 0: end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def mp3_file(frames=6):
    """MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo, no CRC: 417-byte frames whose side info and
    main data are all zero, which decodes as silence."""
    header = b'\xff\xfb\x90\x00'
    size = 144 * 128000 // 44100  # 417, no padding
    return (header + b'\x00' * (size - 4)) * frames


# ------------------------------------------------------------------------------------------------
# Sprite animation files

def P(w, h, dx, dy, img=0, sx=0, sy=0):
    """One image part: the region (sx, sy, w, h) of image img drawn at (dx, dy) from the origin."""
    return (img, sx, sy, w, h, dx, dy)


class Act(object):
    def __init__(self, name):
        self.name = name
        self.frames = []
        self.actions = {}

    def frame(self, parts, body, act=None):
        """Adds a frame and returns its index. body and act are lists of (dx, dy, w, h)."""
        if not body:
            raise ValueError('%s: every frame needs a body box' % self.name)
        self.frames.append((list(parts), list(body), list(act or [])))
        return len(self.frames) - 1

    def action(self, index, steps):
        """steps: list of (frame, duration in ticks)."""
        if index in self.actions:
            raise ValueError('%s: action %d defined twice' % (self.name, index))
        if not steps:
            raise ValueError('%s: action %d has no steps' % (self.name, index))
        self.actions[index] = list(steps)

    def fill(self, upto, steps):
        """Gives every action index below upto that is still missing the given steps."""
        for a in range(upto):
            if a not in self.actions:
                self.actions[a] = list(steps)

    def image_needs(self):
        """{image index: (width, height)} that the parts cut."""
        need = {}
        for parts, _, _ in self.frames:
            for img, sx, sy, w, h, _, _ in parts:
                ow, oh = need.get(img, (1, 1))
                need[img] = (max(ow, sx + w), max(oh, sy + h))
        return need

    def to_bytes(self):
        count = max(self.actions) + 1
        missing = [a for a in range(count) if a not in self.actions]
        if missing:
            raise ValueError('%s: actions %s missing' % (self.name, missing))
        out = bytearray(struct.pack('>h', len(self.frames)))
        for parts, body, act in self.frames:
            out += struct.pack('>b', len(parts))
            for img, sx, sy, w, h, dx, dy in parts:
                out += struct.pack('>bhhhhhh', img, sx, sy, w, h, dx, dy)
            for boxes in (body, act):
                out += struct.pack('>b', len(boxes))
                for box in boxes:
                    out += struct.pack('>hhhh', *box)
        out += struct.pack('>h', count)
        for a in range(count):
            steps = self.actions[a]
            out += struct.pack('>b', len(steps))
            for frame, duration in steps:
                if not 0 <= frame < len(self.frames) or not 1 <= duration <= 127:
                    raise ValueError('%s: action %d has a bad step %r' % (self.name, a, (frame, duration)))
                out += struct.pack('>hb', frame, duration)
        return bytes(out)


def feet(w, h, dx=None):
    """A w x h part standing on the origin, centred on it unless dx is given."""
    return P(w, h, -(w // 2) if dx is None else dx, -h)


def centred(w, h):
    return P(w, h, -(w // 2), -(h // 2))


def cbox(w, h):
    return (-(w // 2), -(h // 2), w, h)


def fbox(w, h, inset=2):
    """Body box of a w x h figure standing on the origin, inset on the sides and top."""
    return (-(w // 2) + inset, -h + inset, w - 2 * inset, h - inset)


def dot(cx, cy, size=4):
    """A size x size box centred on (cx, cy): muzzles and shot origins."""
    return (cx - size // 2, cy - size // 2, size, size)


# --- /1.act: HUD overlay, digits, ammo icon, weapon icons and every bullet type --------------

def act_hud():
    a = Act('1.act')
    # frames 0..2: HUD overlay drawn at (0, 320); rows = flashTimer / 20 (+1) picks 0..2
    for _ in range(3):
        a.frame([P(56, 56, 6, -74)], [(6, -74, 56, 56)])
    spare = a.frame([P(4, 4, 0, 0)], [(0, 0, 4, 4)])                   # 3
    for _ in range(10):                                                # 4..13: digits, 5 px apart
        a.frame([P(5, 8, 0, 0)], [(0, 0, 5, 8)])
    a.frame([P(16, 14, 0, 0)], [(0, 0, 16, 14)])                       # 14: ammo icon
    icons = []
    for _ in range(4):                                                 # 15..22: weapon icons
        icons.append((a.frame([P(36, 20, 0, 0)], [(0, 0, 36, 20)]),
                      a.frame([P(36, 20, 0, 0)], [(2, 2, 32, 16)])))
    # bullet types 0..12; 3 (beam) and 11 (blast) are drawn without a sprite
    sizes = [4, 3, 8, 2, 6, 4, 6, 6, 8, 10, 6, 2, 4]
    bullets = [a.frame([centred(s, s)], [cbox(s, s)]) for s in sizes]  # 23..35
    a.action(0, [(spare, 1)])
    # actions 1..4: weapon icons; controllerA/B restart them every frame with the step carried,
    # so only duration 1 advances
    for w in range(4):
        normal, bright = icons[w]
        a.action(1 + w, [(normal, 1), (normal, 1), (normal, 1), (bright, 1)])
    for t, f in enumerate(bullets):                                    # Bullet shows 20 + type
        a.action(20 + t, [(f, 1)])
    a.fill(20, [(spare, 1)])
    return a


# --- /2.act: debris kinds 0..3 (hit spark, big hit, boss-hurt debris, explosion), play once ---

def act_debris():
    a = Act('2.act')
    for kind, sizes in enumerate([(6, 8, 10), (12, 16, 20), (10, 12, 10), (20, 28, 36, 44)]):
        frames = [a.frame([centred(s, s)], [cbox(s, s)]) for s in sizes]
        a.action(kind, [(f, 2) for f in frames])
    return a


# --- /3.act: the capsule (action 0) and pickups 1..5 (weapons 1..4, 5 = ammo) ------------------

def act_items():
    a = Act('3.act')
    capsule = a.frame([centred(24, 16)], [cbox(24, 16)])
    a.action(0, [(capsule, 4)])
    for k in range(1, 6):
        f = a.frame([feet(16, 16)], [(-8, -16, 16, 16)])
        a.action(k, [(f, 4)])
    return a


# --- /12.act: sparks; spawnSparks starts action 0 at steps 0..4 --------------------------------

def act_sparks():
    a = Act('12.act')
    frames = [a.frame([centred(s, s)], [cbox(s, s)]) for s in (8, 12, 16, 20, 24, 28)]
    a.action(0, [(f, 2) for f in frames])
    return a


# --- /4.act: stage-1 drop pod (falling, impact, opening, open) ----------------------------------

def act_pod():
    a = Act('4.act')
    fall = a.frame([feet(40, 48)], [fbox(40, 48)])
    hit = a.frame([feet(44, 40)], [fbox(44, 40)])
    opening = a.frame([feet(40, 48)], [fbox(40, 48)])
    opened = a.frame([feet(48, 48)], [fbox(48, 48)])
    a.action(0, [(fall, 3), (fall, 3)])
    a.action(1, [(hit, 3), (hit, 3)])
    a.action(2, [(opening, 3), (opening, 3), (opening, 3)])
    a.action(3, [(opened, 4), (opened, 4)])
    return a


# --- /8.act: stage-3 bar detail, frames 0 and 1 drawn at the bar's top-left ----------------------

def act_detail():
    a = Act('8.act')
    f0 = a.frame([P(10, 6, 10, 16)], [(10, 16, 10, 6)])
    f1 = a.frame([P(10, 8, 10, 16)], [(10, 16, 10, 8)])
    a.action(0, [(f0, 1), (f1, 1)])
    return a


# --- /title.act on title_2.p1 --------------------------------------------------------------------

def act_title():
    a = Act('title.act')
    logo = a.frame([P(200, 60, -100, -60)], [(-100, -60, 200, 60)])        # 0: at (112, 127)
    hero = a.frame([P(96, 112, -96, -112)], [(-96, -112, 96, 112)])        # 1: slides to x 240; intro portrait
    subtitle = a.frame([P(160, 16, -80, 0)], [(-80, 0, 160, 16)])          # 2: drops from y 47 to 127
    flash = [a.frame([P(20 * k, 4 * k, -10 * k, -30 - 2 * k)], [(-10 * k, -30 - 2 * k, 20 * k, 4 * k)])
             for k in range(1, 9)]                                         # 3..10
    year = a.frame([P(60, 16, -30, -84)], [(-30, -84, 60, 16)])            # 11
    a.action(0, [(logo, 4)])
    a.action(1, [(hero, 4)])
    a.action(2, [(subtitle, 4)])
    a.action(3, [(f, 2) for f in flash])                                   # drawTitle waits for step >= 7
    a.action(4, [(year, 4)])
    return a


# --- /menu.act on menu_0..5.p1 -------------------------------------------------------------------

def act_menu():
    a = Act('menu.act')
    for _ in range(16):                                   # 0..15: items, centred on (110|127, y)
        a.frame([P(100, 20, -50, -10, img=1)], [(-50, -10, 100, 20)])
    for _ in range(16):                                   # 16..31: the same items highlighted
        a.frame([P(100, 20, -50, -10, img=2)], [(-50, -10, 100, 20)])
    for _ in range(3):                                    # 32..34: soft keys at (30|205, 304)
        a.frame([P(50, 20, -25, -10, img=1, sy=20)], [(-25, -10, 50, 20)])
    a.action(0, [(0, 1)])
    return a


# --- /player_1.act -------------------------------------------------------------------------------

def act_player():
    a = Act('player_1.act')
    stand = [feet(24, 40)]
    body = [(-8, -38, 16, 36)]

    def add(parts, box, muzzle):
        return a.frame(parts, box, [dot(*muzzle)] if muzzle else None)

    # getTilt reads the frame: 0-9 level, 10-16 up-diagonal, 17-22 down-diagonal, 23-24 level,
    # 25-26 straight up, 27-30 steered; 31 and up are hurt and death, which carry no muzzle so
    # the player cannot fire while hurt or dying.
    level = [add(stand, body, (14, -28)) for _ in range(10)]              # 0..9
    updiag = [add(stand, body, (12, -40)) for _ in range(7)]              # 10..16
    downdiag = [add(stand, body, (12, -20)) for _ in range(6)]            # 17..22
    crouch = [add([feet(32, 20)], [(-12, -18, 24, 16)], (16, -12)) for _ in range(2)]   # 23..24
    up = [add([feet(24, 48)], body, (0, -50)) for _ in range(2)]          # 25..26
    ball = [add([P(24, 24, -12, -32)], [(-10, -30, 20, 20)], (0, -20)) for _ in range(4)]  # 27..30
    hurt = [add([feet(28, 40)], body, None) for _ in range(2)]            # 31..32
    death = [add([feet(28, 36)], [(-10, -34, 20, 32)], None),             # 33..36
             add([feet(32, 28)], [(-12, -26, 24, 24)], None),
             add([feet(40, 16)], [(-18, -14, 36, 12)], None),
             add([feet(40, 12)], [(-18, -10, 36, 8)], None)]
    a.action(0, [(level[0], 8)])                                          # idle
    a.action(1, [(up[0], 4), (up[1], 4)])                                 # aim up
    a.action(2, [(f, 3) for f in level[1:7]])                             # walk; 6 steps (step is a mode 0..5 in the air)
    a.action(3, [(f, 3) for f in updiag[0:6]])                            # walk aiming up-diagonal
    a.action(4, [(f, 3) for f in downdiag[0:6]])                          # walk aiming down-diagonal
    a.action(5, [(crouch[0], 4), (crouch[1], 4)])                         # crouch / landing
    a.action(6, [(ball[0], 2), (ball[1], 2)])                             # jump start
    a.action(7, [(f, 2) for f in ball])                                   # airborne somersault
    a.action(8, [(level[7], 3), (level[8], 3), (level[9], 3)])            # falling
    a.action(9, [(hurt[0], 3), (hurt[1], 3), (hurt[0], 3)])               # hurt
    a.action(10, [(death[0], 3), (death[1], 3), (death[2], 6), (death[3], 10)])  # death, step 1 is tested
    return a


# --- enemies (art faces left; the game flips it) -------------------------------------------------

def act_enemy1():
    """Kinds 1 and 7, running soldier: 0 idle, 1 dying, 2 run, 3 jump, 4 air, 5 land."""
    a = Act('enemy1.act')
    b = [fbox(24, 40)]
    idle = a.frame([feet(24, 40)], b)
    die = [a.frame([feet(28, 36)], [fbox(28, 36)]), a.frame([feet(32, 24)], [fbox(32, 24)])]
    run = [a.frame([feet(24, 40)], b) for _ in range(4)]
    jump = a.frame([feet(24, 40)], b)
    air = a.frame([feet(24, 32)], [fbox(24, 32)])
    land = a.frame([feet(28, 34)], [fbox(28, 34)])
    a.action(0, [(idle, 6)])
    a.action(1, [(die[0], 4), (die[1], 4)])
    a.action(2, [(f, 2) for f in run])
    a.action(3, [(jump, 2)])
    a.action(4, [(air, 4)])
    a.action(5, [(land, 3)])
    return a


def act_enemy2():
    """Kind 2, gunner: 0 idle, 1 move, 2 dying / recover, 3 hurt, 4 attack (fires from box 0)."""
    a = Act('enemy2.act')
    b = [fbox(32, 40)]
    idle = a.frame([feet(32, 40)], b)
    move = [a.frame([feet(32, 40)], b) for _ in range(2)]
    down = [a.frame([feet(32, 36)], [fbox(32, 36)]), a.frame([feet(36, 24)], [fbox(36, 24)])]
    hurt = a.frame([feet(32, 40)], b)
    aim = a.frame([feet(32, 40)], b)
    fire = a.frame([feet(32, 40)], b, [dot(-20, -28)])   # the only frame with a muzzle: one shot a loop
    a.action(0, [(idle, 6)])
    a.action(1, [(move[0], 3), (move[1], 3)])
    a.action(2, [(down[0], 3), (down[1], 3)])
    a.action(3, [(hurt, 4)])
    a.action(4, [(aim, 3), (fire, 1), (aim, 3)])
    return a


def act_enemy3():
    """Kind 3, sniper: 0 idle, 1 aim, 2 fire (aimed shot from box 0), 3 duck."""
    a = Act('enemy3.act')
    b = [fbox(24, 36)]
    idle = a.frame([feet(24, 36)], b)
    aim = a.frame([feet(24, 36)], b)
    fire = a.frame([feet(24, 36)], b, [dot(-14, -26)])
    duck = a.frame([feet(24, 20)], [fbox(24, 20)])
    a.action(0, [(idle, 6)])
    a.action(1, [(aim, 2)])
    a.action(2, [(fire, 1), (aim, 4)])
    a.action(3, [(duck, 4)])
    return a


def act_enemy4():
    """Kind 4, flyer: action 0."""
    a = Act('enemy4.act')
    f = [a.frame([centred(32, 24)], [cbox(28, 20)]) for _ in range(2)]
    a.action(0, [(f[0], 3), (f[1], 3)])
    return a


def act_enemy5():
    """Kind 5, wall turret, centred so flipX / flipY turn it. Unflipped it points left (0),
    up-left (45) or up (90). Idle 0/1/3, aim 4/5/7, fire 8/9/11, open 12/14/15, close 16/17/19.
    Every action has one step, since the turret changes action with the step carried over; aim
    and fire last one tick so one shot leaves every 20 frames."""
    a = Act('enemy5.act')
    b = [cbox(28, 28)]
    idle = [a.frame([centred(32, 32)], b) for _ in range(3)]
    muzzles = [(-18, 0), (-13, -13), (0, -18)]
    fire = [a.frame([centred(32, 32)], b, [dot(*m)]) for m in muzzles]
    shut = a.frame([centred(32, 32)], b)
    for d, (rest, aim, shot) in enumerate([(0, 4, 8), (1, 5, 9), (3, 7, 11)]):
        a.action(rest, [(idle[d], 4)])
        a.action(aim, [(idle[d], 1)])
        a.action(shot, [(fire[d], 1)])
    for opening in (12, 14, 15, 16, 17, 19):
        a.action(opening, [(shut, 6)])
    a.fill(20, [(shut, 4)])
    return a


def act_enemy8():
    """Kind 8, path flyer: 0, 1, 2; fires down from box 0 every 10th frame."""
    a = Act('enemy8.act')
    m = [dot(0, 14)]
    f = [a.frame([centred(40, 32)], [cbox(36, 28)], m) for _ in range(3)]
    a.action(0, [(f[0], 3), (f[1], 3)])
    a.action(1, [(f[1], 3), (f[0], 3)])
    a.action(2, [(f[2], 4)])
    return a


def act_enemy9():
    """Kind 9, laser carrier: action 0; box 0 (read on every frame) is where the laser starts."""
    a = Act('enemy9.act')
    m = [dot(0, 12)]
    f = [a.frame([centred(32, 24)], [cbox(28, 20)], m) for _ in range(2)]
    a.action(0, [(f[0], 4), (f[1], 4)])
    return a


def act_enemy10():
    """Kind 10, falling laser / bomb: action 0."""
    a = Act('enemy10.act')
    f = [a.frame([centred(6, 16)], [cbox(6, 16)]) for _ in range(2)]
    a.action(0, [(f[0], 2), (f[1], 2)])
    return a


# --- bosses --------------------------------------------------------------------------------------

def act_boss1():
    """Stage-1 boss, 64x80 on its feet, facing left. Actions 0..17; the attack actions 2, 3,
    10, 11 have one muzzle frame (box 0), because the shot is spawned on every tick of them."""
    a = Act('boss1.act')
    b = [fbox(64, 80, 8)]
    idle = [a.frame([feet(64, 80)], b) for _ in range(2)]
    walk = [a.frame([feet(64, 80)], b) for _ in range(2)]
    aim = a.frame([feet(64, 80)], b)
    fire = a.frame([feet(64, 80)], b, [dot(-36, -48)])
    crouch = a.frame([feet(64, 64)], [fbox(64, 64, 8)])
    jump = a.frame([feet(64, 72)], [fbox(64, 72, 8)])
    air = a.frame([feet(64, 72)], [fbox(64, 72, 8)])
    land = a.frame([feet(64, 64)], [fbox(64, 64, 8)])
    hurt = [a.frame([feet(64, 80)], b) for _ in range(2)]
    dead = [a.frame([feet(64, h)], [fbox(64, h, 8)]) for h in (76, 64, 48, 32)]
    wind = a.frame([feet(64, 72)], [fbox(64, 72, 8)])
    run = [a.frame([feet(72, 72)], [fbox(72, 72, 8)]) for _ in range(2)]
    a.action(0, [(idle[0], 6), (idle[1], 6)])
    a.action(1, [(walk[0], 4), (walk[1], 4)])
    a.action(2, [(aim, 3), (fire, 1), (aim, 3)])
    a.action(3, [(aim, 3), (fire, 1), (aim, 3), (fire, 1), (aim, 3)])
    a.action(4, [(idle[0], 4), (idle[1], 4)])
    a.action(5, [(walk[0], 3), (walk[1], 3)])
    a.action(6, [(crouch, 4), (crouch, 4)])
    a.action(7, [(jump, 3)])
    a.action(8, [(air, 4)])
    a.action(9, [(land, 4)])
    a.action(10, [(aim, 2), (fire, 1), (aim, 2)])
    a.action(11, [(aim, 2), (fire, 1), (aim, 2), (fire, 1), (aim, 2)])
    a.action(12, [(hurt[i % 2], 2) for i in range(12)])       # knock-back from step 10
    a.action(13, [(hurt[i % 2], 2) for i in range(12)])
    a.action(14, [(dead[min(i // 5, 3)], 3) for i in range(20)])   # debris while step < 19
    a.action(15, [(land, 4)])
    a.action(16, [(wind, 3), (wind, 3)])
    a.action(17, [(run[0], 2), (run[1], 2)])
    return a


def act_boss2():
    """Stage-2 boss, 100x100 on its feet. Every frame has action boxes 0 and 1 (the code reads
    actionBoxes[frame].length unguarded, and a type-9 burst waits for a frame with box 1); the lob
    frame of actions 7 and 17 also has box 2. 20/21 are its kind-21 shots, 22 the intro, 23 death."""
    a = Act('boss2.act')
    boxes = [dot(-48, -60), dot(-48, -40)]

    def big(h=100, extra=None):
        return a.frame([feet(100, h)], [fbox(100, h, 10)], boxes + (extra or []))

    idle = [big(), big()]
    walk = [big(), big()]
    slide = big(96)
    recoil = big()
    settle = big()
    rise = big()
    stomp = big(90)
    windup = big()
    lob = big(extra=[dot(-10, -100, 8)])
    ball = a.frame([P(16, 16, -8, -16)], [(-6, -14, 12, 12)], boxes)
    roll = a.frame([P(16, 16, -8, -16)], [(-6, -14, 12, 12)], boxes)
    intro = [big() for _ in range(3)]
    dead = [big(h) for h in (100, 92, 84, 76)]
    for base, d in ((0, 5), (10, 4)):                          # phase 0 and phase 1 sets
        a.action(base + 0, [(idle[0], d), (idle[1], d)])
        a.action(base + 1, [(walk[0], d - 1), (walk[1], d - 1)])
        a.action(base + 2, [(slide, 2)] * 5)                   # steps[step] needs at most 5 steps
        a.action(base + 3, [(recoil, 4), (recoil, 4)])
        a.action(base + 4, [(settle, 4), (settle, 4)])
        a.action(base + 5, [(rise, 3)] * 3)
        a.action(base + 6, [(stomp, 2)] * 9)                   # shake at step 2, burst at step 8
        a.action(base + 7, [(windup, 3), (lob, 1), (windup, 3)])
    a.action(20, [(ball, 2), (ball, 2)])
    a.action(21, [(roll, 2), (roll, 2)])
    a.action(22, [(intro[0], 4), (intro[1], 4), (intro[2], 4)])  # shake at step 2
    a.action(23, [(dead[i // 2], 3) for i in range(8)])           # debris from step 6, drop at 7
    a.fill(24, [(idle[0], 4)])
    return a


def act_boss3():
    """Stage-3 boss, centred 100x100. Boss frames (actions 0, 1, 6) carry four action boxes:
    right, up, left, down. Orbiters (kind 31) use actions 2, 4, 5, 10; only the firing frame of
    action 4 has a muzzle (box 0), since the shot is spawned on every tick of that action.
    Action 7 is the muzzle flash, started at step 0 or 1."""
    a = Act('boss3.act')
    four = [dot(48, 0), dot(0, -48), dot(-48, 0), dot(0, 48)]
    normal = a.frame([centred(100, 100)], [cbox(72, 72)], four)
    flash = a.frame([centred(100, 100)], [cbox(72, 72)], four)
    dead = a.frame([centred(100, 100)], [cbox(72, 72)], four)
    orb = a.frame([centred(24, 24)], [cbox(20, 20)])
    orb_fire = a.frame([centred(24, 24)], [cbox(20, 20)], [dot(0, 0)])
    orb_off = a.frame([centred(24, 24)], [cbox(20, 20)])
    spark = [a.frame([centred(16, 16)], [cbox(16, 16)]), a.frame([centred(12, 12)], [cbox(12, 12)])]
    a.action(0, [(normal, 4)])
    a.action(1, [(flash, 2), (normal, 2)])
    a.action(2, [(orb, 4)])
    a.action(4, [(orb, 3), (orb_fire, 1), (orb, 3)])
    a.action(5, [(orb_off, 4)])
    a.action(6, [(dead, 4)])
    a.action(7, [(spark[0], 2), (spark[1], 2)])
    a.action(10, [(orb_off, 3), (orb_off, 3)])
    a.fill(11, [(orb, 4)])
    return a


def act_boss4():
    """Stage-4 fortress, all parts at the boss origin (1080, 102). Body actions 0..3 (bossPhase):
    body box 0 is part 1's target and box 1 part 2's (phase 0); phase 1 keeps the left one,
    phase 2 the right one, phase 3 the core. Part 0 (guns) 4..8 with boxes 0 and 1; actions 5
    and 7 have 22 steps (the angle table has 22 entries). Part 1 9..14, part 2 15..20, part 3
    (core) 21..24, pusher 25, bullet type 10 at action 30. Every frame has action boxes 0 and 1."""
    a = Act('boss4.act')
    guns = [dot(-28, 58), dot(28, 58)]
    left, right, core = (-56, -30, 32, 32), (24, -30, 32, 32), (-16, 0, 32, 32)
    body = [a.frame([P(160, 100, -80, -60)], boxes, guns)
            for boxes in ([left, right], [left], [right], [core])]
    part0 = [a.frame([P(64, 24, -32, 40)], [(-32, 40, 64, 24)], guns) for _ in range(4)]
    part1 = [a.frame([P(32, 32, -56, -30)], [left], guns) for _ in range(3)]
    part2 = [a.frame([P(32, 32, 24, -30)], [right], guns) for _ in range(3)]
    part3 = [a.frame([P(32, 32, -16, 0)], [core], guns) for _ in range(3)]
    pusher = a.frame([P(20, 210, 0, 0)], [(0, 0, 20, 210)], guns)
    shot = a.frame([centred(8, 8)], [cbox(8, 8)], guns)
    for phase in range(4):
        a.action(phase, [(body[phase], 1)])
    idle0, fire0a, fire0b, turn0 = part0
    a.action(4, [(idle0, 4)])
    a.action(5, [(fire0a if i % 2 == 0 else fire0b, 2) for i in range(22)])
    a.action(6, [(turn0, 3), (turn0, 3)])
    a.action(7, [(fire0b if i % 2 == 0 else fire0a, 2) for i in range(22)])
    a.action(8, [(turn0, 3), (turn0, 3)])
    for base, (rest, fire, hit) in ((9, part1), (15, part2)):
        a.action(base + 0, [(hit, 1)])                       # hit, back to idle next frame
        a.action(base + 1, [(rest, 4)])                      # idle (the only state that takes damage)
        a.action(base + 2, [(fire, 3)] * 3)                  # fires the blast when it ends
        a.action(base + 3, [(fire, 3), (rest, 3)])
        a.action(base + 4, [(rest, 4)])
        a.action(base + 5, [(rest, 3), (rest, 3)])
    opening, opened, hit3 = part3
    a.action(21, [(opening, 3), (opening, 3)])
    a.action(22, [(opened, 4)])
    a.action(23, [(opening, 3), (opening, 3)])
    a.action(24, [(hit3, 2), (hit3, 2)])
    a.action(25, [(pusher, 4)])
    a.action(30, [(shot, 2)])
    a.fill(31, [(shot, 2)])
    return a


# --- stage objects (Camera kinds 12..16) --------------------------------------------------------

def act_item0():
    """Kind 12 in stage 2: shows action = its stage parameter; actions 0..7 exist."""
    a = Act('item0.act')
    for k in range(8):
        f = a.frame([feet(16, 16)], [(-8, -16, 16, 16)])
        a.action(k, [(f, 4), (f, 4)])
    return a


def act_item1():
    """Kind 13, moving platform: 48 wide, its top 17 px above the origin."""
    a = Act('item1.act')
    f = a.frame([P(48, 20, -24, -17)], [(-24, -17, 48, 8)])
    a.action(0, [(f, 4)])
    return a


def act_item2():
    """Kind 14 (stage 2): hangs from a chain ending 45 px above the origin; its floor (a
    platform 32 wide) is 44 px below. Body box 0 (the spiked top) hurts."""
    a = Act('item2.act')
    f = a.frame([P(32, 90, -16, -45)], [(-16, -45, 32, 12)])
    a.action(0, [(f, 4)])
    return a


def act_item3():
    """Kind 15 (stage 4): a jet pointing right from the origin (direction 2 flips it left, 1 flips
    it vertically). It starts at action 0; even actions wait, odd ones fire. Pairs (0,1), (2,3),
    (4,5), (6,7) reach 32, 48, 64 and 80 px."""
    a = Act('item3.act')
    nozzle = a.frame([P(8, 16, 0, -8)], [(0, -4, 4, 8)])
    for pair, length in enumerate((32, 48, 64, 80)):
        half = a.frame([P(length // 2, 16, 0, -8)], [(0, -6, length // 2 - 4, 12)])
        full = a.frame([P(length, 16, 0, -8)], [(0, -6, length - 4, 12)])
        a.action(2 * pair, [(nozzle, 4)])
        a.action(2 * pair + 1, [(half, 2), (full, 4), (full, 4), (half, 2)])
    return a


def act_item4():
    """Kind 16 (stage 4): the block that rides beside the pusher; 1 rest, 2 struck."""
    a = Act('item4.act')
    rest = a.frame([feet(24, 24)], [(-12, -24, 24, 24)])
    struck = a.frame([feet(24, 24)], [(-12, -24, 24, 24)])
    a.action(0, [(rest, 4)])
    a.action(1, [(rest, 2)])
    a.action(2, [(struck, 2), (rest, 2)])
    return a


# ------------------------------------------------------------------------------------------------
# What is written

# .act file -> (builder, images it is built with)
ACTS = [
    ('1.act', act_hud, ['1.p1']),
    ('2.act', act_debris, ['2.p1']),
    ('3.act', act_items, ['3.p1']),
    ('4.act', act_pod, ['4.p1']),
    ('8.act', act_detail, ['8.p1']),
    ('12.act', act_sparks, ['12.p1']),
    ('title.act', act_title, ['title_2.p1']),
    ('menu.act', act_menu, ['menu_%d.p1' % i for i in range(6)]),
    ('player_1.act', act_player, ['player_1.p1']),
    ('enemy1.act', act_enemy1, ['enemy1.p1']),
    ('enemy1.act', None, ['enemy7.p1']),        # kind 7 draws enemy1.act over enemy7.p1
    ('enemy2.act', act_enemy2, ['enemy2.p1']),
    ('enemy3.act', act_enemy3, ['enemy3.p1']),
    ('enemy4.act', act_enemy4, ['enemy4.p1']),
    ('enemy5.act', act_enemy5, ['enemy5.p1']),
    ('enemy8.act', act_enemy8, ['enemy8.p1']),
    ('enemy9.act', act_enemy9, ['enemy9.p1']),
    ('enemy10.act', act_enemy10, ['enemy10.p1']),
    ('boss1.act', act_boss1, ['boss1.p1']),
    ('boss2.act', act_boss2, ['boss2.p1']),
    ('boss3.act', act_boss3, ['boss3.p1']),
    ('boss4.act', act_boss4, ['boss4.p1']),
    ('item0.act', act_item0, ['item0.p1']),
    ('item1.act', act_item1, ['item1.p1']),
    ('item2.act', act_item2, ['item2.p1']),
    ('item3.act', act_item3, ['item3.p1']),
    ('item4.act', act_item4, ['item4.p1']),
]

# .p1 -> (minimum width, minimum height, colour); sprite sheets grow to what their .act cuts
P1 = {
    '0.p1': (240, 80, 0x303848),      # HUD, drawn at (0, 320) bottom-left
    '1.p1': (1, 1, 0xe0c040),         # HUD sprite sheet (1.act)
    '2.p1': (1, 1, 0xff8020),         # debris (2.act)
    '3.p1': (1, 1, 0x40c0ff),         # pickups (3.act)
    '4.p1': (1, 1, 0x8090a0),         # stage-1 pod (4.act)
    '5.p1': (48, 3, 0xa0b0c0),        # stage-2 streak, tiled every 48 px
    '6.p1': (90, 16, 0x607080),       # stage-3 bar: left cap, middle, right cap, 30x16 each
    '7.p1': (50, 16, 0x708090),       # stage-3 rotating platform (50 wide, drawn HCENTER|TOP)
    '8.p1': (1, 1, 0xffa040),         # stage-3 bar detail (8.act)
    '9.p1': (20, 40, 0x806040),       # stage-3 block (20 wide, 40 apart)
    '10.p1': (26, 64, 0x909090),      # stage-3 intro shaft piece at (112, y)
    '11.p1': (100, 100, 0x405060),    # stage-3 intro picture at (240, 27) TOP|RIGHT
    '12.p1': (1, 1, 0xffff80),        # sparks (12.act)
    'title_0.p1': (240, 352, 0x101830),  # title backdrop, also drawn at y -31
    'title_1.p1': (240, 100, 0x203050),  # bottom strip, drawn BOTTOM|LEFT
    'title_2.p1': (400, 120, 0xc08040),  # title.act sheet; clear-screen portrait is x 277..392
    'title_3.p1': (141, 49, 0x80a0c0),   # the 141x49 picture that the ending zooms
    'menu_0.p1': (240, 320, 0x182028),   # menu backdrop
    'menu_1.p1': (1, 1, 0x3060a0),       # menu items and soft keys
    'menu_2.p1': (1, 1, 0x60a0e0),       # highlighted items
    'menu_3.p1': (240, 40, 0x283848),    # bottom bar, drawn BOTTOM|LEFT at (0, 320)
    'menu_4.p1': (120, 40, 0x405868),    # corner logo, drawn TOP|RIGHT at (240, 6)
    'menu_5.p1': (240, 320, 0x202830),   # help screen (substate 6)
    'player_1.p1': (1, 1, 0x2060ff),
    'enemy1.p1': (1, 1, 0xa04040),
    'enemy2.p1': (1, 1, 0xa06040),
    'enemy3.p1': (1, 1, 0xa08040),
    'enemy4.p1': (1, 1, 0x808040),
    'enemy5.p1': (1, 1, 0x607040),
    'enemy7.p1': (1, 1, 0xc04060),
    'enemy8.p1': (1, 1, 0x804080),
    'enemy9.p1': (1, 1, 0x6040a0),
    'enemy10.p1': (1, 1, 0xff4040),
    'boss1.p1': (1, 1, 0x802020),
    'boss2.p1': (1, 1, 0x208020),
    'boss3.p1': (1, 1, 0x202080),
    'boss4.p1': (1, 1, 0x606060),
    'item0.p1': (1, 1, 0x40a080),
    'item1.p1': (1, 1, 0x909060),
    'item2.p1': (1, 1, 0x706050),
    'item3.p1': (1, 1, 0xff6000),
    'item4.p1': (1, 1, 0x8080a0),
    'eye.p1': (141, 49, 0xa0c0e0),       # stage 4 caches it in an Eye (never drawn)
}

# plain PNGs -> (width, height, colour)
PNGS = {
    'title.png': (200, 100, 0x203060),         # HCENTER|BOTTOM at (120, 128)
    'gplus_gameGrade.png': (200, 120, 0x305070),  # HCENTER|TOP at (120, 160)
    'gplus_soundAsk.png': (240, 40, 0x405060),    # HCENTER|BOTTOM at (120, 320)
    'gplus_bg.png': (240, 200, 0x101010),      # centred vertically; logos sit at 100 + margin
    'gplus_logo0.png': (48, 48, 0xc02020),     # logo pieces, HCENTER|VCENTER at x 67/120/172
    'gplus_logo1.png': (48, 48, 0xc04020),
    'gplus_logo2.png': (48, 48, 0xc06020),
    'gplus_logo3.png': (48, 48, 0xc08020),
    'gplus_logo4.png': (48, 48, 0xc0a020),
    'gplus_logo5.png': (48, 48, 0xc0c020),
    'gplus_logo51.png': (48, 54, 0xe0e040),    # HCENTER|TOP at y 73 + margin
    'gplus_logo52.png': (48, 54, 0xe0e080),    # HCENTER|TOP at y 72 + margin
    'gplus_last.png': (240, 120, 0x203040),    # HCENTER|TOP at y 0, text starts at 140
    'gplus_confirm.png': (60, 24, 0x306030),   # soft key, bottom-left
    'gplus_exit.png': (60, 24, 0x603030),      # soft key, bottom-right
    'gplus_back.png': (60, 24, 0x604030),      # soft key, bottom-right
}


def build():
    """Returns {file name: bytes}."""
    files = {}
    sizes = dict((name, (w, h)) for name, (w, h, _) in P1.items())
    built = {}
    for act_name, builder, images in ACTS:
        if builder is not None:
            built[act_name] = builder()
            files[act_name] = built[act_name].to_bytes()
        for index, (w, h) in built[act_name].image_needs().items():
            ow, oh = sizes[images[index]]
            sizes[images[index]] = (max(ow, w), max(oh, h))
    for name, (_, _, colour) in P1.items():
        w, h = sizes[name]
        files[name] = p1_file(w, h, colour)
    for name, (w, h, colour) in PNGS.items():
        files[name] = png_file(w, h, colour)
    for i in range(8):
        files['%d.mid' % i] = midi_file()
    files['sound1.mp3'] = mp3_file()
    return files


def main():
    files = build()
    changed = 0
    for name in sorted(files):
        path = os.path.join(RES, name)
        data = files[name]
        try:
            with open(path, 'rb') as f:
                if f.read() == data:
                    continue
        except IOError:
            pass
        with open(path, 'wb') as f:
            f.write(data)
        changed += 1
    kinds = {}
    for name in files:
        ext = name.rsplit('.', 1)[1]
        kinds[ext] = kinds.get(ext, 0) + 1
    print('make_assets: %d files (%s), %d bytes, %d changed, in %s' % (
        len(files), ', '.join('%d .%s' % (kinds[k], k) for k in sorted(kinds)),
        sum(len(d) for d in files.values()), changed, os.path.relpath(RES)))


if __name__ == '__main__':
    main()
