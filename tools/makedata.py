#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the maps, the tile image, the sprite sets
(flat single-colour boxes), the script banks, the object lists and the placeholder sounds.
The formats are the ones TileMap, SpriteSet, Collider and Game read. Run from the repository root:
    python3 tools/makedata.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


# ---------------------------------------------------------------- PNG images

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, palette, pixels):
    """8-bit indexed PNG with the pixel rows in one stored deflate block; returns the bytes and the
    offset of the first pixel row, as SpriteSet's mirroring needs."""
    raw = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    head += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    z = b'\x78\x01' + b'\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xFFFF) + raw + struct.pack('>I', zlib.adler32(raw))
    ov = len(head) + 8 + 2 + 5
    return head + chunk(b'IDAT', z) + chunk(b'IEND', b''), ov


def flat(w, h, colour):
    return png(w, h, [colour], [0] * (w * h))


# ---------------------------------------------------------------- sprite sets

class Sprites:
    """A sprite set of flat boxes: each colour is an image, each box a frame of it."""

    def __init__(self, mode=1):
        self.mode = mode
        self.colours = []
        self.frames = []
        self.parts = []
        self.sprites = []
        self.aframes = []
        self.anims = {}

    def sprite(self, boxes):
        """boxes: (x, y, w, h, colour); returns the sprite index"""
        first = len(self.parts)
        for x, y, w, h, c in boxes:
            if c not in self.colours:
                self.colours.append(c)
            f = (0, 0, w, h, self.colours.index(c))
            if f not in self.frames:
                self.frames.append(f)
            self.parts.append((self.frames.index(f), x, y))
        self.sprites.append(len(self.parts) - first)
        return len(self.sprites) - 1

    def anim(self, ident, frames):
        """frames: (boxes, duration, origin x, origin y)"""
        self.anims[ident] = [(self.sprite(b), d, ox, oy) for b, d, ox, oy in frames]

    def write(self, name):
        out = bytearray([len(self.colours), self.mode])
        for c in self.colours:
            data, ov = flat(32, 32, c)
            out += u16(len(data)) + data
            if self.mode:
                # the rows are one colour, so the mirrored image has the same checksums
                out += u16(ov) + data[ov + 33 * 32:ov + 33 * 32 + 8]
        out += u16(len(self.frames))
        for k in range(5):
            out += bytes(f[k] for f in self.frames)
        out += u16(len(self.parts))
        for frame, x, y in self.parts:
            out += u16(frame) + bytes([x & 0xFF, y & 0xFF])
        out += u16(len(self.sprites)) + bytes(self.sprites)
        count = max(i for i in self.anims if i != 'default') + 1
        frames = []
        for i in range(count):
            frames.append(self.anims.get(i, self.anims.get('default')))
        out += u16(sum(len(f) for f in frames))
        for f in frames:
            for s, d, ox, oy in f:
                out += u16(s) + bytes([d, ox & 0xFF, oy & 0xFF])
        out += u16(count) + bytes(len(f) for f in frames)
        save(name, out)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


BLUE, SKIN, DARK, GREY, GUN, RED, YELLOW = 0x3060C0, 0xE0B080, 0x203070, 0x808080, 0x404040, 0xD02020, 0xF0E040
GREEN, OLIVE, WHITE, ORANGE = 0x30A030, 0x506020, 0xF0F0F0, 0xF08020


def person(body, legs, crouch=False, lying=False, hands=None, mark=GUN):
    """a person as boxes facing smaller x, feet on the bottom row; returns boxes, origin x, y"""
    if lying:
        return [(0, 0, 4, 4, SKIN), (4, 0, 10, 4, body), (14, 0, 6, 4, legs)], 10, 3
    if crouch:
        boxes = [(2, 0, 4, 5, SKIN), (1, 5, 6, 6, body), (1, 11, 6, 3, legs), (0, 1, 2, 2, mark)]
        oy = 13
    else:
        boxes = [(2, 0, 4, 5, SKIN), (1, 5, 6, 10, body), (1, 15, 6, 7, legs), (0, 1, 2, 2, mark)]
        oy = 21
    if hands:
        boxes += hands
    return boxes, 4, oy


def frames(*specs):
    """specs: (boxes, origin x, origin y) with a duration each"""
    return [(b, d, ox, oy) for (b, ox, oy), d in specs]


def pose(boxes_origin, dur):
    return frames((boxes_origin, dur))


def player_set(body, legs, gun_only=False):
    s = Sprites(1)
    empty = ([], 4, 21)
    stand = person(body, legs)
    if gun_only:
        s.anims['default'] = [(s.sprite([]), 0, 4, 21)]
    else:
        s.anim('default', pose(stand, 0))
    walk2 = ([(2, 0, 4, 5, SKIN), (1, 5, 6, 10, body), (0, 15, 2, 7, legs), (6, 15, 2, 7, legs), (0, 1, 2, 2, GUN)], 4, 21)
    crouch = person(body, legs, crouch=True)
    lying = person(body, legs, lying=True)
    half = ([(2, 4, 4, 5, SKIN), (1, 9, 6, 7, body), (1, 16, 6, 2, legs)], 4, 17)
    flatten = ([(3, 0, 3, 5, SKIN), (3, 5, 3, 10, DARK), (3, 15, 3, 7, DARK)], 4, 21)
    arms_up = person(body, legs, hands=[(2, -4, 2, 4, SKIN), (6, -4, 2, 4, SKIN)])
    arms_fwd = person(body, legs, hands=[(-4, 7, 5, 2, SKIN)])
    hurt = person(RED, legs)
    if not gun_only:
        s.anim(0, pose(stand, 0))
        s.anim(1, frames((walk2, 3), (stand, 3)))
        s.anim(2, frames((([(1, 0, 6, 22, body)], 4, 21), 3), (stand, 3)))
        s.anim(3, pose(crouch, 0))
        s.anim(4, frames((half, 3), (crouch, 3)))
        s.anim(6, pose(arms_up, 0))
        s.anim(7, frames((half, 3), (flatten, 3)))
        s.anim(8, frames((arms_fwd, 3), (arms_fwd, 3)))
        s.anim(9, frames((hurt, 3), (stand, 3)))
        s.anim(10, frames((person(body, legs, hands=[(1, 12, 3, 3, GUN)]), 3), (stand, 3), (arms_fwd, 3)))
        s.anim(11, frames((arms_fwd, 6), (stand, 6), (arms_fwd, 6)))
        s.anim(26, frames((half, 6), (crouch, 6), (half, 6)))
        s.anim(43, pose(flatten, 0))
        s.anim(44, pose(stand, 3))
        s.anim(45, frames((arms_fwd, 3), (stand, 3), (arms_fwd, 3)))
        s.anim(46, pose(arms_fwd, 0))
        s.anim(47, frames((arms_fwd, 9), (half, 9)))
        s.anim(48, frames((half, 6), (crouch, 6), (lying, 6)))
        s.anim(49, pose(lying, 0))
        s.anim(50, frames((crouch, 6), (lying, 6), (lying, 6)))
        s.anim(51, pose(lying, 0))
        s.anim(52, frames((half, 3), (crouch, 3)))
        s.anim(53, frames((arms_up, 3), (stand, 3)))
        s.anim(54, frames((arms_up, 6), (lying, 6)))
        s.anim(55, frames((crouch, 3), (([(2, 4, 4, 5, SKIN), (1, 9, 6, 5, body), (0, 14, 8, 2, legs)], 4, 15), 3)))
        s.anim(90, pose(arms_up, 0))
        s.anim(110, frames((arms_up, 3), (half, 3)))
    # aim poses: 12..25 standing, 27..40 crouched; even ids aim, odd ids fire (crouched: the reverse)
    for base, top, oy in ((12, 7, 21), (27, 7, 13)):
        for k in range(14):
            gy = top - 3 + (k // 2)
            gun = [(-6, gy, 8, 2, GUN), (-1, gy - 1, 2, 3, SKIN)]
            if k % 2 == 1:
                gun.append((-8, gy - 1, 2, 4, YELLOW))
            body_boxes = [] if gun_only else person(body, legs, crouch=base == 27)[0]
            s.anim(base + k, [(body_boxes + gun, 0, 4, oy)])
    return s


def guard_set():
    s = Sprites(1)
    stand = person(GREEN, OLIVE)
    kneel = person(GREEN, OLIVE, crouch=True)
    lying = person(GREEN, OLIVE, lying=True)
    walk2 = ([(2, 0, 4, 5, SKIN), (1, 5, 6, 10, GREEN), (0, 15, 2, 7, OLIVE), (6, 15, 2, 7, OLIVE), (0, 1, 2, 2, GUN)], 4, 21)
    s.anim('default', pose(stand, 30))
    s.anim(0, pose(stand, 30))
    s.anim(1, frames((walk2, 3), (stand, 3)))
    for base, (b, oy), top in ((2, (stand, 21), 7), (8, (kneel, 13), 7)):
        for k in range(6):
            gun = [(-6, top - 2 + 2 * (k % 3), 8, 2, GUN)]
            if k >= 3:
                gun.append((-8, top - 3 + 2 * (k % 3), 2, 4, YELLOW))
            s.anim(base + k, [(b[0] + gun, 24 if k < 3 else 6, 4, oy)])
    s.anim(14, pose(kneel, 30))
    s.anim(15, frames((([(1, 0, 6, 22, GREEN)], 4, 21), 3), (stand, 3)))
    s.anim(16, frames((person(RED, OLIVE), 3), (stand, 3)))
    s.anim(17, frames((kneel, 3), (lying, 3), (lying, 3)))
    s.anim(18, pose(lying, 0))
    s.anim(19, frames((person(GREEN, OLIVE, hands=[(2, -4, 2, 4, SKIN), (6, -4, 2, 4, SKIN)]), 6), (stand, 6)))
    s.anim(20, pose(person(GREEN, OLIVE, hands=[(2, -4, 2, 4, SKIN), (6, -4, 2, 4, SKIN)]), 0))
    s.anim(21, frames((person(GREEN, OLIVE, hands=[(2, -4, 2, 4, SKIN), (6, -4, 2, 4, SKIN)]), 6), (stand, 6)))
    s.anim(22, frames((kneel, 6), (kneel, 6)))
    s.anim(23, frames((([(1, 2, 6, 20, GREEN)], 4, 21), 3), (stand, 3)))
    s.anim(24, pose(lying, 0))
    s.anim(25, frames((lying, 6), (lying, 6)))
    return s


def effect_set(anims):
    """anims: id -> list of (boxes, duration, origin x, origin y)"""
    s = Sprites(0)
    s.anim('default', [([(0, 0, 2, 2, WHITE)], 3, 1, 1), ([(0, 0, 2, 2, WHITE)], 3, 1, 1)])
    for i, fl in anims.items():
        s.anim(i, [(b, d, ox, oy) for b, d, ox, oy in fl])
    return s


def burst(colour, sizes, dur=3, oy=None):
    return [([(0, 0, n, n, colour)], dur, n // 2, n // 2 if oy is None else oy + n // 2) for n in sizes]


def objects_set():
    s = Sprites(0)
    s.anim('default', pose(([(0, 0, 6, 6, GREY)], 3, 5), 0))
    s.anim(0, pose(([(0, 0, 6, 6, GREY)], 3, 5), 0))
    s.anim(1, pose(([(0, 0, 4, 10, GREY), (4, 0, 2, 4, GREEN)], 2, 9), 0))       # switch on
    s.anim(2, pose(([(0, 0, 4, 10, GREY), (4, 6, 2, 4, RED)], 2, 9), 0))         # switch off
    s.anim(3, pose(([(0, 0, 8, 8, GUN), (-2, 2, 2, 3, RED)], 4, 17), 30))         # laser turret
    s.anim(4, frames((([(0, 0, 6, 2, GUN)], 3, 1), 6), (([(0, 0, 6, 2, GUN), (2, -1, 2, 1, RED)], 3, 1), 6)))  # mine
    s.anim(5, pose(([(0, 0, 6, 4, GUN), (2, 4, 2, 2, RED)], 3, 7), 3))          # turning sensor
    s.anim(6, pose(([(0, 0, 6, 6, WHITE), (2, 2, 2, 2, RED)], 3, 5), 3))        # watching sensor
    s.anim(7, pose(([(0, 0, 4, 4, ORANGE)], 2, 2), 0))                           # beam grid centre
    s.anim(8, pose(([(0, 0, 16, 4, GREY)], 8, 3), 24))                          # moving block
    s.anim(9, pose(([(0, 0, 4, 3, YELLOW)], 2, 0), 0))                           # lamp
    s.anim(10, pose(([(0, 0, 6, 6, GUN)], 3, 5), 0))                             # broken sensor
    return s


# ---------------------------------------------------------------- tiles and maps

TILES = [  # (colour, type)
    (0x707880, 4),   # 0 wall / floor
    (0x182038, 0),   # 1 lit background
    (0x080810, 1),   # 2 shadow background
    (0x906030, 2),   # 3 ladder
    (0x2050C0, 0xA),  # 4 water
    (0xB09060, 4),   # 5 step block
    (0x303840, 9),   # 6 wall in shadow
    (0x806040, 0),   # 7 crate (background)
    (0x20A040, 0),   # 8 exit door
    (0x102060, 0xB),  # 9 water in shadow
]


def tile_image():
    cols = 8
    rows = (len(TILES) + cols - 1) // cols
    w, h = cols * 8, rows * 8
    pixels = [0] * (w * h)
    for i in range(len(TILES)):
        tx, ty = (i % cols) * 8, (i // cols) * 8
        for y in range(8):
            for x in range(8):
                pixels[(ty + y) * w + tx + x] = i
    data = png(w, h, [c for c, t in TILES], pixels)[0]
    save('tiles.png', data)


def layer(grid):
    w, h = len(grid[0]), len(grid)
    types = [t for c, t in TILES] + ([0] if len(TILES) % 2 else [])
    out = bytearray([0x0A, 8, 8]) + u16(len(TILES)) + bytes([0x18])
    out += bytes(types[i] | (types[i + 1] << 4) for i in range(0, len(types), 2))
    out += bytes([0x10]) + u16(w) + u16(h)
    out += bytes(0xFF if c is None else c for row in grid for c in row)
    return out


class Map:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.base = [[1] * w for _ in range(h)]
        self.over = [[None] * w for _ in range(h)]

    def fill(self, x0, y0, x1, y1, t, over=False):
        g = self.over if over else self.base
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                g[y][x] = t

    def write(self, name):
        save(name, layer(self.base) + layer(self.over))


# ---------------------------------------------------------------- scripts

PARAM = [1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1]
UP, DOWN, FRONT, BACK, PRI, SEC, FUP, BUP, FDN, BDN = range(1, 11)
INV = 0x80


def T(n):
    return n << 12


def anim(v): return (0, v)
def go(v): return (1, v)
def mx(v): return (2, v)
def my(v): return (3, v)
def vy(v): return (5, v)
def face(v): return (6, v)
def aim(v): return (7, v)
def weapon(v): return (9, v)
def special(v): return (10, v)
def end(): return (11, 0)
def event(v): return (12, v)
def alarm(v): return (13, v)
def stance(v): return (14, v)


def A(*acts): return ('always', 0, acts)
def W(n, *acts): return ('wait', n, acts)
def IF(operand, *acts): return ('if', operand, acts)


def phase(flags=0, *records):
    body = bytearray()
    for kind, operand, acts in records:
        if kind == 'always':
            body.append(0)
        elif kind == 'wait':
            body += bytes([1, operand])
        elif operand <= 0xFF:
            body += bytes([2, operand])
        elif operand <= 0xFFFF:
            body.append(3)
            body += u16(operand)
        else:
            body.append(4)
            body += struct.pack('<I', operand)
        a = bytearray()
        for op, v in acts:
            a.append(op)
            a += bytes([v & 0xFF]) if PARAM[op] == 1 else u16(v)
        body.append(len(a))
        body += a
    return bytes([len(body) + 5]) + struct.pack('<I', flags) + bytes(body)


def script(p0=None, p1=None, p2=None):
    return (p0 or phase()) + (p1 or phase()) + (p2 or phase())


FINISH = script(phase(0, A(end())))


def bank(name, scripts):
    count = max(scripts) + 1
    out = bytearray([count])
    for i in range(count):
        s = scripts.get(i, FINISH)
        out += u16(len(s)) + s
    save(name, out)


def timed(anim_id, *acts, then=None, flags=0):
    """plays anim_id once after acts, then runs then (the actions of the last phase)"""
    return script(phase(flags, A(anim(anim_id), *acts)), phase(), phase(0, A(*(then or ()))))


SWITCH_EVENT = 20

# bank 0: the player (type 1) and the figure (type 7)
START, IDLE, WALK, PAUSE, TURN, FALL, LAND, CROUCH, CROUCHED, STANDUP = range(1, 11)
AIM, AIMING, FIRE, CLICK, RELOAD, LOWER = range(11, 17)
CAIM, CAIMING, CFIRE, CCLICK, CRELOAD, CLOWER = range(17, 23)
CLIMB, LADDER, CLIMBDOWN, STEPUP, HIDE, HIDDEN, UNHIDE = range(23, 30)
GRAB, HOLD, HOLDACT, RELEASE, USE, HURT, DROP, LADDERTURN, CRAWL = range(30, 39)
FIGURE = 220


def player_bank():
    b = {}
    b[START] = script(phase(0, A(special(1), go(FALL))))
    b[IDLE] = script(
        phase(0, A(anim(0), weapon(0), stance(12))),
        phase(0x300,
              IF(T(2), go(FALL)),
              IF(0x20, go(HURT)),
              IF(0x100 | SEC, go(GRAB)),
              IF(0x200 | SEC, go(GRAB)),
              IF(SEC, go(HIDE)),
              IF(T(12) | PRI, go(USE)),
              IF(PRI, go(AIM)),
              IF(T(10) | UP, go(CLIMB)),
              IF(T(7) | UP, go(STEPUP)),
              IF(T(5) | DOWN, go(DROP)),
              IF(DOWN, go(CROUCH)),
              IF(FRONT, go(WALK)),
              IF(BACK, go(TURN))))
    b[WALK] = script(phase(0, IF(T(3), go(PAUSE)), A(anim(1))),
                     phase(0, W(0, mx(128)), W(1, mx(128))),
                     phase(0, A(go(IDLE))))
    b[PAUSE] = timed(44, then=[go(IDLE)])
    b[TURN] = timed(2, face(2), then=[go(IDLE)])
    b[FALL] = script(phase(0, A(anim(6), weapon(3), vy(128))),
                     phase(0, IF(T(2) | INV, special(0), go(LAND))),
                     phase(0, A(special(0), go(LAND))))
    b[LAND] = timed(52, then=[go(IDLE)])
    b[CROUCH] = timed(4, stance(2), then=[go(CROUCHED)])
    b[STANDUP] = timed(4, stance(12), then=[go(IDLE)])
    b[CROUCHED] = script(phase(0, A(anim(3))),
                         phase(0, IF(T(2), go(FALL)), IF(0x20, go(HURT)), IF(PRI, go(CAIM)), IF(UP, go(STANDUP)),
                               IF(FRONT, go(CRAWL))))
    # crawling (stance 3) does not set off mines
    b[CRAWL] = script(phase(0, IF(T(3), go(CROUCH)), A(anim(55), stance(3))),
                      phase(0, W(0, mx(128)), W(1, mx(128))),
                      phase(0, A(go(CROUCHED))))
    for aim_, aiming, fire, click, reload, lower, raise_, pose_, back in (
            (AIM, AIMING, FIRE, CLICK, RELOAD, LOWER, 11, 18, IDLE),
            (CAIM, CAIMING, CFIRE, CCLICK, CRELOAD, CLOWER, 26, 33, CROUCHED)):
        b[aim_] = timed(raise_, weapon(1), then=[go(aiming)])
        b[aiming] = script(phase(0, A(anim(pose_))),
                           phase(0, IF(0x20, go(HURT)), IF(UP, aim(512)), IF(DOWN, aim(-512)),
                                 IF(PRI, go(fire)), IF(BACK, go(lower)), IF(SEC, go(lower))))
        b[fire] = script(phase(0x100800, IF(0x100000, go(click)), IF(0x800, go(reload)), A(weapon(2))),
                         phase(0, W(1, weapon(1), go(aiming))),
                         phase(0, A(weapon(1), go(aiming))))
        b[click] = timed(raise_, then=[weapon(1), go(aiming)])
        b[reload] = timed(10, weapon(0), then=[weapon(7), go(back)])
        b[lower] = timed(raise_, weapon(0), then=[go(back)])
    b[CLIMB] = script(phase(0, A(anim(53))), phase(0, W(0, my(-128)), W(1, my(-128))), phase(0, A(go(LADDER))))
    b[CLIMBDOWN] = script(phase(0, A(anim(53))), phase(0, W(0, my(128)), W(1, my(128))), phase(0, A(go(LADDER))))
    b[LADDER] = script(phase(0, A(anim(90))),
                       phase(0, IF(T(10) | UP, go(CLIMB)), IF(T(7) | UP, go(STEPUP)),
                             IF(T(2) | DOWN, go(CLIMBDOWN)), IF(DOWN, go(IDLE)), IF(BACK, go(LADDERTURN))))
    b[LADDERTURN] = timed(53, face(2), then=[go(LADDER)])
    b[STEPUP] = timed(110, then=[my(-512), mx(256), go(IDLE)])
    b[HIDE] = timed(7, stance(1), then=[go(HIDDEN)])
    b[HIDDEN] = script(phase(0, A(anim(43))),
                       phase(0, IF(SEC, go(UNHIDE)), IF(FRONT, go(UNHIDE)), IF(BACK, go(UNHIDE)), IF(0x20, go(UNHIDE))))
    b[UNHIDE] = timed(7, stance(11), then=[go(IDLE)])
    b[GRAB] = timed(8, weapon(4), then=[go(HOLD)])
    b[HOLD] = script(phase(0, A(anim(46))),
                     phase(0, IF(0x20, weapon(4), go(HURT)), IF(SEC, weapon(4), go(RELEASE)),
                           IF(PRI, event(504), go(RELEASE)), IF(FDN, event(505), go(RELEASE)),
                           IF(FUP, event(507), go(HOLDACT)), IF(UP, event(500), go(HOLDACT)),
                           IF(DOWN, event(501), go(HOLDACT)), IF(FRONT, event(502), go(HOLDACT)),
                           IF(BACK, event(503), go(HOLDACT))))
    b[HOLDACT] = timed(47, then=[go(HOLD)])
    b[RELEASE] = timed(11, then=[go(IDLE)])
    b[USE] = timed(45, event(SWITCH_EVENT), then=[go(IDLE)])
    b[HURT] = timed(9, weapon(0), then=[go(IDLE)])
    b[DROP] = script(phase(0, A(anim(6), mx(256), weapon(5), vy(128))),
                     phase(0, IF(T(2) | INV, special(0), go(LAND))),
                     phase(0, A(special(0), go(LAND))))
    # deaths: off a ladder or ledge (the body falls to the floor), under water, and on the floor
    b[180] = script(phase(0, A(anim(54))), phase(0, IF(T(2) | INV, special(2))), phase(0, A(special(2), anim(49))))
    b[206] = timed(50, then=[anim(51)])
    b[207] = timed(48, then=[anim(49)])
    # the figure sways its aim up and down
    for i in range(30):
        b[FIGURE + i] = timed(18, aim(1024 if i < 15 else -1024), then=[go(FIGURE + (i + 1) % 30)])
    return b


# the guard (type 2); frameIds rows start at 1, 40, 50, 25 and 30
PATROL_A, PATROL_B, SENTRY, SHOOT, KSHOOT, ALERT = 1, 2, 3, 4, 5, 6


def guard_bank():
    b = {}
    for me, stance_, other in ((PATROL_A, 2, PATROL_B), (PATROL_B, 1, PATROL_A)):
        b[me] = script(phase(1, A(weapon(0)), IF(1, weapon(1), anim(3)), IF(1 | INV, anim(0))),
                       phase(0),
                       phase(1, IF(1, go(SHOOT)), A(stance(stance_), special(3), go(other))))
    b[SENTRY] = script(phase(1, A(weapon(0)), IF(1, weapon(1), anim(9)), IF(1 | INV, anim(14))),
                       phase(0),
                       phase(1, IF(1, go(KSHOOT)), A(go(1))))
    b[SHOOT] = script(phase(0, A(weapon(1), weapon(2), anim(6))), phase(0, W(1, weapon(1), go(ALERT))))
    b[KSHOOT] = script(phase(0, A(weapon(1), weapon(2), anim(12))), phase(0, W(1, weapon(1), go(1))))
    # once it has fired, a guard keeps the player in sight: it turns after the player and shoots again
    b[ALERT] = script(phase(0, A(anim(3))), phase(0),
                      phase(0x401, IF(1, go(SHOOT)), IF(0x400, face(2), go(ALERT)), A(weapon(0), go(1))))
    b[7] = timed(15, then=[face(2)])
    for step in (9, 10, 11, 12):
        b[step] = script(phase(0, A(weapon(0), anim(1))), phase(0, W(0, mx(128)), W(1, mx(128))))
    b[21] = timed(16, weapon(0))
    b[22] = timed(16, event(503), alarm(2))
    b[25] = script(phase(0, A(go(1))))
    b[30] = script(phase(0, A(go(1))))
    for down in (23, 24, 39, 46, 47, 78):
        b[down] = timed(17, weapon(0), then=[anim(18)])
    b[73] = timed(19, then=[anim(20)])
    b[74] = timed(23, then=[anim(20)])
    b[75] = timed(21, then=[anim(20)])
    b[76] = timed(21, then=[anim(20)])
    b[77] = timed(22, then=[anim(20)])
    for body in (80, 81, 82, 83, 84):
        b[body] = timed(25, then=[anim(18)])
    b[86] = timed(21, event(503), then=[anim(20)])
    return b


def sensor_banks():
    broken = script(phase(0, A(anim(10))))
    turret = {1: script(phase(1, A(weapon(0), anim(3))), phase(1), phase(1, IF(1, weapon(2)), A(go(1))))}
    sweeper = {0: broken, 1: script(phase(0, A(anim(5))), phase(1, A(aim(150)), IF(1, alarm(3), event(501))),
                                    phase(0, A(go(1))))}
    watcher = {0: broken, 1: script(phase(0, A(anim(6))), phase(1, IF(1, alarm(3), event(503))), phase(0, A(go(1))))}
    grid = {0: broken, 1: script(phase(0, A(anim(7))), phase(1, A(aim(256)), IF(1, alarm(3))))}
    mover = {1: script(phase(0, A(anim(8))), phase(0, A(my(-32))), phase(0, A(go(2)))),
             2: script(phase(0, A(anim(8))), phase(0, A(my(32))), phase(0, A(go(1))))}
    return {9: sweeper, 17: watcher, 25: grid, 33: mover, 41: turret}


# ---------------------------------------------------------------- levels

def px(col):
    return col * 8 + 4


def py(row):
    return row * 8 + 7


def objects(name, rows):
    out = bytearray([len(rows)])
    for type_, set_, group, data in rows:
        out += bytes([type_, set_, group, len(data)])
        out += b''.join(struct.pack('>i', v) for v in data)
    save(name, out)


def walls(m):
    m.fill(0, 0, m.w - 1, 0, 0)
    m.fill(0, 13, m.w - 1, 15, 0)
    m.fill(0, 0, 0, 15, 0)
    m.fill(m.w - 1, 0, m.w - 1, 15, 0)


def upper_floor(m, ladder, x1):
    """a ladder at column ladder up to a floor on row 8 that runs on to x1, with a wall below it"""
    m.fill(ladder, 9, ladder, 12, 3, over=True)
    m.fill(ladder + 1, 8, x1, 8, 0)
    m.fill(ladder + 2, 9, ladder + 2, 12, 0)


def level0():
    m = Map(80, 16)
    walls(m)
    m.fill(7, 9, 9, 12, 2)                 # room A: shadow to hide in
    upper_floor(m, 19, 34)                 # up to room B, over its wall
    m.fill(28, 5, 34, 7, 2)                # shadow on the upper floor
    m.fill(24, 11, 25, 12, 5)              # room B: a ledge to step up on
    m.fill(43, 13, 49, 14, 9)              # a dark pool under the wall between rooms B and C
    m.fill(46, 1, 46, 11, 0)
    m.fill(47, 9, 52, 12, 2)               # room C: shadow
    m.fill(65, 1, 65, 9, 6)                # the lintel of room D's door
    m.fill(60, 11, 60, 12, 7, over=True)   # crates
    m.fill(75, 11, 75, 12, 7, over=True)
    m.fill(78, 10, 78, 12, 8, over=True)   # exit door
    m.write('map0')
    P, G, O = 0, 2, 5
    objects('objects0', [
        (6, O, 0, [0, px(2), 16, 0, 0, 9, 0]),                              # lamp
        (55, O, 0, [SWITCH_EVENT, px(4), py(12), 0]),                       # switch
        (5, O, 0, [SWITCH_EVENT, px(20), py(12), 0, 0, 0, 0]),              # laser over the ladder (lasers face smaller x)
        (52, O, 0, [25, px(16), py(1), 0x4, 0, 25, 0]),                     # turning sensor on the ceiling
        (7, 6, 1, [0, px(23), py(12), 0x80, FIGURE, 0]),                    # figure
        (56, O, 0, [0, px(30), py(2), 0, 0]),                               # moving block
        (2, G, 1, [0, px(40), py(12), 0x4, 0, 0, 0, 0, 0, -5, 0]),          # guard below the end of the upper floor
        (10, O, 0, [0, px(54) - 4, py(12) - 23, 0, 8, 24, 26]),             # trigger box: starts the timer
        (11, O, 0, [26, 45, 28, 0x2]),                                      # timer: turns the second laser back on
        (5, O, 0, [28, px(69), py(12), 0, 0, 0, 0]),                        # second laser, across room D's door
        (50, O, 0, [0, 60 * 8, 11 * 8, 0x4, 8, 16, 28]),                    # box: turns the second laser off
        (90, O, 0, [0, px(53), py(2), py(7), 40, 0xC02020, 0x601010]),      # scanning line
        (51, O, 0, [0, px(57), py(12), 0x4, 0]),                            # mine
        (2, G, 1, [0, px(62), py(12), 0x4, 0, 0, 0, 0, 0, -3, 0]),          # guard near the mine
        (2, G, 1, [8, px(63), py(12), 0x84, 2, 0, 0, 0, 0, 0, 0]),          # sentry of kind 8, watching room D's door
        (2, G, 1, [0, px(68), py(12), 0x84, 0, 0, 0, 0, 0, 5, 0]),          # room D: guard walking away
        (53, O, 0, [22, px(74), py(6), 0x4, 0, 22, 0]),                     # watching sensor
        (12, O, 0, [22, 0, 0, 0, 28]),                                      # pulse when the sensor sees the player
        (50, O, 0, [0, 75 * 8, 11 * 8, 0x4, 8, 16, 21]),                    # box: turns off the beam grid
        (54, O, 0, [21, px(77), py(6), 0x4, 0, 0, 0, 1024, 3, 40, 0xF8F8, 0]),  # beam grid
        (10, O, 0, [0, 78 * 8, 10 * 8, 0, 8, 24, 1000]),                    # exit
        (1, P, 1, [0, px(2), py(12), 0x4, START]),                          # the player
    ])


def level1():
    m = Map(56, 16)
    walls(m)
    m.fill(7, 9, 8, 12, 2)
    upper_floor(m, 19, 30)
    m.fill(26, 5, 30, 7, 2)
    m.fill(31, 9, 33, 12, 2)
    m.fill(53, 10, 54, 12, 8, over=True)
    m.write('map1')
    P, G, O = 0, 2, 5
    objects('objects1', [
        (55, O, 0, [SWITCH_EVENT, px(4), py(12), 0]),
        (5, O, 0, [SWITCH_EVENT, px(20), py(12), 0, 0, 0, 0]),
        (2, G, 1, [8, px(31), py(12), 0x4, 2, 0, 0, 0, 0, 0, 0]),
        (51, O, 0, [0, px(37), py(12), 0x4, 0]),
        (2, G, 1, [0, px(46), py(12), 0x4, 0, 0, 0, 0, 0, -4, 0]),
        (10, O, 0, [0, 53 * 8, 10 * 8, 0, 16, 24, 1000]),
        (1, P, 1, [0, px(2), py(12), 0x4, START]),
    ])


# ---------------------------------------------------------------- sounds

def tone(name, freq, ms, falling=False):
    rate = 8000
    n = rate * ms // 1000
    data = bytearray()
    for i in range(n):
        f = freq * (1 - 0.5 * i / n) if falling else freq
        data.append(128 + int(60 * math.sin(2 * math.pi * f * i / rate)))
    head = b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    save(name, head + b'data' + struct.pack('<I', n) + data)


def main():
    os.makedirs(OUT, exist_ok=True)
    tile_image()
    level0()
    level1()
    sets = {
        0: player_set(BLUE, DARK),
        1: player_set(BLUE, DARK, gun_only=True),
        2: guard_set(),
        3: effect_set({0: burst(WHITE, (2, 4)), 1: burst(WHITE, (2, 4)), 2: burst(WHITE, (2, 4)), 3: burst(WHITE, (2, 4))}),
        4: effect_set({0: [([], 0, 0, 0)]}),
        5: objects_set(),
        6: player_set(0x909090, 0x606060),
        7: effect_set({0: burst(RED, (4, 6, 8), oy=0), 1: burst(YELLOW, (2, 4), oy=0)}),
        8: effect_set({1: burst(WHITE, (4, 6, 4), oy=2)}),
        9: effect_set({0: burst(ORANGE, (6, 12, 18, 12), oy=4)}),
        10: effect_set({i: [([(0, 0, 2, 6, c), (0, 7, 2, 2, c)], 3, 1, 20), ([(0, 0, 2, 6, c), (0, 7, 2, 2, c)], 3, 1, 21)]
                        for i, c in ((0, RED), (1, YELLOW), (2, WHITE), (3, ORANGE), (5, RED))}),
        11: effect_set({i: [([(0, 0, 3, 3, YELLOW)], 3, 10, 12 if i < 27 else 6)] * 2 for i in range(41)}),
        12: effect_set({i: [([(0, 0, 3, 3, YELLOW)], 3, 10, 12 if i < 8 else 6)] * 2 for i in range(14)}),
    }
    for i, s in sets.items():
        s.write('sprites%d' % i)
    bank('bank0', player_bank())
    for lvl in (0, 1):
        bank('bank%d' % (1 + lvl), guard_bank())
        for base, scripts in sensor_banks().items():
            bank('bank%d' % (base + lvl), scripts)
    for i, (f, ms, fall) in enumerate([(880, 80, False), (220, 150, True), (660, 120, False), (440, 200, False),
                                       (120, 400, True), (1200, 60, False), (330, 150, False)]):
        tone('sound%d.wav' % i, f, ms, fall)


if __name__ == '__main__':
    main()
