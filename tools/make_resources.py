#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, laid out as the game's readers parse them.

Art is placeholder: one flat colour a picture. Sound is a silent MIDI. Run from the repo root:
    python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def pack(entries):
    """ResourceLoader's container: LE32 count, then LE32 offsets counted from the table's end.
    The last offset is a sentinel, so an entry's length runs to the next offset."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<I', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


def colour(i):
    return ((i * 67) % 200 + 40, (i * 131) % 200 + 40, (i * 29) % 200 + 40)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# /logo.bin: logos 0-3, menu background 4, title 5, intro pieces 6-11.
logo_sizes = [(240, 320)] * 5 + [(170, 60), (240, 320), (240, 45), (210, 60), (240, 90), (200, 40), (140, 40)]
write('logo.bin', pack([png(w, h, colour(i)) for i, (w, h) in enumerate(logo_sizes)]))

# /text.bin: LE16 width, u8 lines a page, u8 x, u8 y, u8 line height, LE16 byte length, UTF-16LE text.
HELP = ('游戏帮助\r\n掷骰子在地图上前进，\r\n买下土地收取过路费，\r\n在空地上建造建筑，\r\n买卖股票赚取分红，\r\n'
        '集齐四个印章后经过银行\r\n可领取薪水并升级。\r\n总资产达到目标并回到\r\n银行即可获胜。\r\n'
        '方向键移动，5键确认，\r\n左软键暂停菜单。')
ABOUT = '关于\r\n掷骰经营棋盘游戏\r\n版本 1.0.0\r\n左软键翻页，\r\n右软键返回。'


def text_entry(s):
    data = s.encode('utf-16-le')
    return struct.pack('<HBBBBH', 220, 8, 10, 20, 22, len(data)) + data


write('text.bin', pack([text_entry(HELP), text_entry(ABOUT)]))

# /sound.bin: track 0 (menus) and 1 (in game), each a silent standard MIDI file.
def silent_midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


write('sound.bin', pack([silent_midi(), silent_midi()]))

# /t.bin: sprites 0-39, all TiledSprite (byte 0 without bit 0x04), 128 regions of 16x16, and 8
# frames (the colour variants a draw picks by its last argument): frames past the first patch 0
# bytes of the picture, so all are the same. /actorPng.bin: the picture of each sprite.
REGIONS, SIZE = 128, 16
sprites, pictures = [], []
for sid in range(40):
    body = struct.pack('<BBH', 0, 0, REGIONS)
    body += b''.join(struct.pack('<HHBB', 0, 0, SIZE, SIZE) for _ in range(REGIONS))
    body += struct.pack('<BHH', 8, 0, 0)
    sprites.append(body)
    pictures.append(png(SIZE, SIZE, colour(sid)))
write('t.bin', pack(sprites))
write('actorPng.bin', pack(pictures))

# /a.bin: sprite sets 0-31; set n draws sprite n. One part of one piece (region 0); 64 actions of
# 4 frames each. Set 18 has a second piece, region 0 tiled over the HUD strip (240x50 above the
# anchor at 120, 320), for its actions 0 and 17, the HUD backdrop.
ACTIONS, FRAMES = 64, 4
STRIP = [struct.pack('<Hbb', 0, dx, dy) for dy in range(-50, 0, SIZE) for dx in range(-120, 120, SIZE)]
sets = []
for n in range(32):
    pieces = [[struct.pack('<Hbb', 0, 0, 0)]] + ([STRIP] if n == 18 else [])
    body = struct.pack('<BBH', 0, n, len(pieces))
    body += b''.join(struct.pack('<H', len(p)) + b''.join(p) for p in pieces)
    body += struct.pack('<H', ACTIONS)
    for a in range(ACTIONS):
        body += struct.pack('<H', FRAMES) + bytes([len(pieces) - 1 if a in (0, 17) else 0] * FRAMES)
    body += struct.pack('<hhhh', -8, -8, 16, 16)
    sets.append(body)
write('a.bin', pack(sets))

# The boards. Each is a ring on the staggered grid: A steps down-right, B down-left, A up-left and
# B up-right, so every tile has two diagonal neighbours. Tile 0 is the bank, where everyone starts.
A, B = 10, 8
TILE_W, TILE_H, OFF_X, OFF_Y = 48, 32, 40, 40
MAP_TILE = 40
DISTRICTS = [5, 5, 7, 8, 8, 7, 8, 7]


def ring():
    c, r = B // 2 + 1, 0
    cells = []
    for steps, dc_even, dc_odd, dr in ((A, 0, 1, 1), (B, -1, 0, 1), (A, -1, 0, -1), (B, 0, 1, -1)):
        for _ in range(steps):
            cells.append((c, r))
            c += dc_even if r % 2 == 0 else dc_odd
            r += dr
    return cells


# Ring positions of the TaskNodes (action, target) and the building lots; the rest is land. A
# teleport lands on a teleport (2) or the bank (3), where the game puts the player on its cell.
TASKS = {0: (3, -1), 3: (8, -1), 6: (5, -1), 9: (0, -1), 12: (9, -1), 14: (2, 0), 17: (6, -1),
         19: (10, -1), 22: (5, -1), 24: (1, -1), 27: (11, -1), 29: (16, 14), 31: (7, -1), 34: (12, -1)}
LOTS = (5, 15, 25)


def scene(d):
    cells = ring()
    land = [i for i in range(len(cells)) if i not in TASKS and i not in LOTS]
    ents = b''
    for i, (c, r) in enumerate(cells):
        if i in TASKS:
            action, target = TASKS[i]
            ents += struct.pack('>bhbhh', 1, i, action, c, r) + struct.pack('>hhh', 2, 0, target)
        elif i in LOTS:
            ents += struct.pack('>bhbhh', 2, i, 0, c, r) + struct.pack('>hhh', 2, LOTS.index(i) % DISTRICTS[d], 0)
        else:
            k = land.index(i)
            district = k * DISTRICTS[d] // len(land)
            price = 70 + 10 * d + 20 * district + 10 * (k % 3)
            ents += struct.pack('>bhbhh', 0, i, 0, c, r) + struct.pack('>hhh', 2, district, price)
    cols = max(c for c, _ in cells) + 1
    rows = max(r for _, r in cells) + 1
    name = ('board%d' % d).encode()
    return (struct.pack('>B', len(name)) + name + struct.pack('>hhbbhh', cols, rows, TILE_W, TILE_H, OFF_X, OFF_Y)
            + struct.pack('>h', len(cells)) + ents)


scenes = [scene(d) for d in range(8)]
ends, pos = [], 0
for s in scenes:
    pos += len(s)
    ends.append(pos)
write('scene.bin', struct.pack('>b', len(scenes)) + b''.join(struct.pack('>i', e) for e in ends) + b''.join(scenes))

# /m.bin: one map a district, wide enough for its board; /fpng.bin: the tile pictures.
cells = ring()
map_cols = (OFF_X * 2 + (max(c for c, _ in cells) + 1) * TILE_W + MAP_TILE - 1) // MAP_TILE
map_rows = (OFF_Y * 2 + (max(r for _, r in cells) + 2) * TILE_H // 2 + MAP_TILE - 1) // MAP_TILE
maps = []
for d in range(8):
    body = struct.pack('<bbHHbb', 0, d, map_cols, map_rows, MAP_TILE, MAP_TILE) + bytes(map_cols * map_rows)
    body += struct.pack('<bb', map_cols, map_rows) + bytes(MAP_TILE)
    maps.append(body)
write('m.bin', pack(maps))
write('fpng.bin', pack([png(MAP_TILE, MAP_TILE, (40 + 20 * d, 110, 60)) for d in range(8)]))

# /strings.bin: BE16 count, then the strings as DataOutputStream.writeUTF writes them.
from strings import STRINGS  # noqa: E402
table = [STRINGS.get(i, '') for i in range(156)]
data = struct.pack('>H', len(table))
for s in table:
    b = s.encode('utf-8')
    data += struct.pack('>H', len(b)) + b
write('strings.bin', data)
