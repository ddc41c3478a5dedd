#!/usr/bin/env python3
"""Packs the game's resources: /header and the data files /res<N> that GameController's
resource manager reads (static block, initResources, loadUpTo, decodeEntry).

usage: z_resources.py <outdir> [host lbport mgport]   (the extra arguments are not used)

Runs after the other tools/*.py (the name sorts last): each <outdir>/raw/<id>.bin they wrote
becomes raw resource <id>; raw/ is removed afterwards. Everything else is made here from the
tables below: placeholder PNGs (one plain colour per kind), the two bitmap fonts, the texts
(one variant per language, dimension 0), silent AMR clips and blank 8-bit pictures."""
import os, shutil, struct, sys, zlib

LANGS = 7                      # dimension 0: en fr it de es pt nl (GameController.languages)
PNG, TEXT, RAW = 1, 5, 0       # decodeEntry types

# ---- images: ids -> (frame w, frame h, columns, rows, colour, shape) -------------------------
# 'box' fills the whole image; 'dot' draws one filled ellipse per Sprite frame; a list of strings
# draws frame i as the text shape[i] (5x7 glyphs). colour may be a list: one per frame, the last
# one for the rest.
IMAGES = {}
DIGITS = list('0123456789UPHI')  # GameController.drawNumber: frames 10-13 make the 1UP / HI suffixes
GHOSTS = [0xFF2020] * 8 + [0x20FFFF] * 8 + [0xFFA020] * 8 + [0xFF80FF] * 8 + [0x2040FF] * 4 + [0xFFFFFF] * 4
def img(ids, w, h, colour, cols=1, rows=1, shape='dot'):
    for i in (ids if isinstance(ids, (list, range)) else [ids]):
        IMAGES[i] = (w, h, cols, rows, colour, shape)

img([0], 240, 320, 0x101848, shape='box')          # menu backdrop
img([1], 240, 320, 0x281040, shape='box')          # alternate backdrop
img([2], 200, 20, 0x3050C0, shape='box')           # selected menu row
img([3, 13, 49, 50, 51, 52, 53, 54, 55, 56], 16, 16, 0x808080)
img([4], 200, 20, 0x202860, shape='box')           # menu row
img([5], 1, 6, 0xE0C020, shape='box')              # panel frame: top/bottom edge
img([6], 6, 1, 0xE0C020, shape='box')              # panel frame: side edge
img([7, 8, 9, 10], 6, 6, 0xE0C020, shape='box')    # panel frame corners
img([11], 55, 56, 0x40C0C0, 1, 1)                  # selector (GameController: 55x56)
img([12], 37, 37, 0xC0A040, 4, 4)                  # achievement icons (GameController: 37x37)
img(range(14, 20), 28, 18, 0x60A060, shape='box')  # softkey icons
img([20], 11, 13, 0xFFFFFF, 4)                     # input arrows (frames 0-3)
img([21], 9, 8, 0xFF8080, 4)                       # input cursor (frames 0-3)
img([22], 16, 16, [0x604060] * 8 + [0x203080], 8, 4)  # ghost trails, upright: 0-7, frightened 8-15
img([23], 10, 10, [0x604060] * 8 + [0x203080], 8, 4)  # same, rotated
img([24], 16, 16, 0xFF60FF, 8, 4)                  # fruit / dot marks, upright
img([25], 12, 12, 0xFF60FF, 8, 4)                  # same, rotated (spriteSize + 2)
img([26], 16, 28, 0xFF2020, 4); img([27], 16, 42, 0xFF80FF, 4); img([28], 16, 56, 0x20FFFF, 4)
img([29], 10, 20, 0xFF2020, 4); img([30], 10, 30, 0xFF80FF, 4); img([31], 10, 42, 0x20FFFF, 4)
img([32], 10, 9, 0xA0A0FF, 16, shape=DIGITS)       # small digits
img([33], 70, 70, [0xFFFF00, 0xFF2020, 0x20FFFF, 0xFFA020, 0xFF80FF, 0x2040FF], 3, 2)  # glows: player, ghosts 0 2 3 1, frightened
img([34], 16, 16, GHOSTS + [0xFFFF00], 8, 8)       # ghosts 0 2 3 1 (8 each), frightened, eyes; player 40-60
img([35], 10, 10, GHOSTS + [0xFFFF00], 8, 8)       # same, rotated
img([36], 15, 16, 0xFFFFA0, 16)                    # particles
img([37], 4, 4, 0xFFB080); img([38], 10, 10, 0xFFFFFF)  # dot, power pellet (GameScreen: 15 / 12 past the cell)
img([39], 3, 3, 0xFFB080); img([40], 5, 5, 0xFFFFFF)  # same, rotated (cell 5 px)
for k in range(8):                                 # ghost bonus 400 * (k + 1)
    img(41 + k, 32, 14, 0xFF4040, shape=[str(400 * (k + 1))])
img([57], 8, 13, 0xFFFFFF, 16, shape=DIGITS)       # digits (0-9, suffix frames 10-13)
img([58], 21, 34, 0x80FF80, 16, shape=list('0123456789:'))      # timer digits, 10 the colon
img([59], 9, 28, 0xFF8000)                         # marker (cut 9x7 after buildStrip)
img([61], 200, 60, 0xFFE000, shape='box')          # title logo
img([62], 220, 80, 0xC04000, shape='box')          # title logo backing
img([63], 120, 30, 0x00C0FF, shape='box')          # bonus flash
img([64], 200, 100, 0x3040A0, shape='box')         # splash art
img([65], 200, 40, 0x5060C0, shape='box')
img([66], 200, 100, 0x6040A0, shape='box')
img([67, 68], 16, 16, 0xFFFFFF)                    # arrows
img(range(69, 75), 30, 30, 0xFFFF00)               # intro player frames
for k in range(LANGS):                             # per-language message images (3 each)
    img(range(75 + 3 * k, 78 + 3 * k), 120, 30, 0x20A0FF + 0x200000 * k, shape='box')
    img(75 + 3 * k, 120, 14, 0x20A0FF + 0x200000 * k, shape='box')  # GameScreen slides it in from y 306
for k in range(10):                                # countdown 1..10
    img(96 + k, 40, 40, 0xFFFFFF, shape=[str(k + 1)]); img(106 + k, 30, 30, 0xFFFFFF, shape=[str(k + 1)])
img([116], 200, 100, 0x804080, shape='box')        # buy page art
img(range(117, 138), 60, 40, 0x40A040, shape='box')  # help images (#image:1..21)

# ---- texts: id -> English text (the same in every language variant) --------------------------
LANGUAGE_NAMES = {141: "English", 142: "Deutsch", 143: "Francais", 144: "Espanol",
                  145: "Italiano", 146: "Portugues", 147: "Nederlands"}
TEXTS = {
    157: "Set up sound and vibration.",
    158: "Music and FX", 159: "FX only", 160: "Off", 161: "On", 162: "Off", 163: "Continue",
    164: "Play", 165: "Achievements", 166: "More Games", 167: "Hiscores", 168: "Options",
    169: "Help", 170: "Buy full game", 171: "Quit",
    173: "Classic", 174: "Marathon", 175: "Silent", 176: "Sprint", 177: "Hard", 178: "Endless",
    179: "5 levels", 180: "10 levels",
    181: "Rotated", 182: "Sound", 183: "Vibration", 184: "Reset records", 185: "Layout",
    186: "Language", 187: "Upright",
    188: "How to play", 189: "Online", 190: "Scoring", 191: "More Games", 192: "About",
    193: "Power pellets",
    194: "Yes", 195: "No",
    198: "Resume", 199: "Main menu", 200: "Do you really want to quit?",
    205: "Change name", 206: "Classic", 207: "Classic 2", 208: "Marathon", 209: "Silent",
    210: "Sprint", 211: "Hard", 212: "Endless", 213: "Resume", 214: "Restart",
    215: "Sound", 216: "Vibration", 217: "Main menu", 218: "Quit", 219: "My scores", 220: "Online: all",
    221: "Online: week", 222: "Select",
    223: "Send your scores to the online leaderboard?", 224: "Connecting...",
    225: "#image:1\nEat all the dots in the maze while the ghosts chase you.",
    226: "Send your scores from the Hiscores menu and see the best players online.",
    227: "Dot: 10 points. Power pellet: 50 points.\n#image:2\nGhosts: 400, 800, 1600 and 3200.",
    228: "A power pellet turns the ghosts blue for a short time. Eat them then!",
    229: "More Games shows other games you can get.",
    230: "A maze game.\n#MIDlet-Version#\nMade with placeholder art.",
    231: "The connection failed. Please try again later.",
    234: "Your current game will be lost.", 238: "This mode is in the full game only.",
    239: "Buy now", 240: "Later", 241: "Loading", 242: "Please wait",
    243: "Achievements", 244: "First game", 245: "100 dots", 246: "1000 dots", 247: "First ghost",
    248: "Four ghosts", 249: "First fruit", 250: "Half cleared", 251: "Maze cleared",
    252: "10000 points", 253: "50000 points", 254: "No life lost", 255: "All modes",
    256: "Time left", 258: "Game over", 259: "New high score!",
    260: "Enter your nickname.", 261: "This name is already taken.",
    262: "Enter your name:", 263: "Your score was sent.",
    264: "Reset all records?", 265: "Restart the level?",
    266: "Your trial has ended.", 267: "Get the full game to keep playing.",
    272: "Online features are not available.",
}
TEXT_IDS = range(140, 273)      # every id here is a text; ids without an entry are empty

# ---- other kinds ----------------------------------------------------------------------------
FONTS = {138: 20, 139: 18}      # the font data is the same; sizes are given by the code
PICTURES = [(i, 232 * 240) for i in range(273, 299)] + [(i, 145 * 150) for i in range(299, 325)]
SOUNDS = range(489, 521)        # 32 clips, played as audio/amr
COUNT = 521

# 5x7 font, columns low bit at the top, for ' ' .. '~'
GLYPHS = bytes.fromhex(
    "0000000000 00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000"
    "001c224100 0041221c00 082a1c2a08 08083e0808 0050300000 0808080808 0060600000 2010080402"
    "3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503"
    "3649494936 064949291e 0036360000 0056360000 0008142241 1414141414 4122140800 0201510906"
    "324979413e 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090101 3e41415132"
    "7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f0204027f 7f0408107f 3e4141413e"
    "7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f 1f2040201f 7f2018207f"
    "6314081463 0304780403 6151494543 00007f4141 0204081020 41417f0000 0402010204 4040404040"
    "0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102 081454543c"
    "7f08040478 00447d4000 2040443d00 007f102844 00417f4000 7c0418047c 7c08040478 3844444438"
    "7c14141408 081414187c 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c"
    "4428102844 0c5050503c 4464544c44 0008364100 00007f0000 0041360800 0201020402")

def font_data(scale=2):
    """s16 count, the chars, 5 bytes per glyph (width, height, y offset, x offset, extra advance;
    GameController.readFont adds width + x offset to the last), then width*height bytes per glyph (0 or -1)."""
    chars, metrics, bitmap = [], b"", b""
    for c in range(32, 127):
        cols = GLYPHS[(c - 32) * 5:(c - 31) * 5]
        used = [i for i in range(5) if cols[i]]
        cols = cols[used[0]:used[-1] + 1] if used else b""
        w, h = len(cols) * scale, (7 * scale if cols else 0)
        chars.append(c)
        metrics += struct.pack("5b", w, h, 2, 0, 4 if cols else 8)
        for y in range(h):
            bitmap += bytes(0xFF if cols[x // scale] >> (y // scale) & 1 else 0 for x in range(w))
    return struct.pack(">h%dH" % len(chars), len(chars), *chars) + metrics + bitmap

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

def glyph(text, u, v):
    """Is (u, v) in 0..1 on a pixel of text, drawn with the 5x7 glyphs across the frame?"""
    n = len(text)
    ch, gx, gy = text[min(int(u * n), n - 1)], int((u * n) % 1 * 6), int(v * 9) - 1
    return gx < 5 and 0 <= gy < 7 and GLYPHS[(ord(ch) - 32) * 5 + gx] >> gy & 1

def png(w, h, cols, rows, colour, shape):
    W, H = w * cols, h * rows
    raw = b""
    for y in range(H):
        line = bytearray(b"\0")
        for x in range(W):
            f = y // h * cols + x // w
            c = colour[min(f, len(colour) - 1)] if isinstance(colour, list) else colour
            fx, fy = (x % w + 0.5) / w - 0.5, (y % h + 0.5) / h - 0.5
            if isinstance(shape, list):
                on = f < len(shape) and glyph(shape[f], fx + 0.5, fy + 0.5)
            else:
                on = shape == 'box' or fx * fx + fy * fy <= 0.25
            line += bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255)) if on else b"\0\0\0\0"
        raw += line
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def resources(rawdir):
    """id -> (type, [variant bytes]); one variant, or LANGS variants along dimension 0."""
    res = {i: (RAW, [b""]) for i in range(COUNT)}
    for i, spec in IMAGES.items():
        res[i] = (PNG, [png(*spec)])
    for i in TEXT_IDS:
        if i in LANGUAGE_NAMES:
            res[i] = (TEXT, [LANGUAGE_NAMES[i].encode()])
        else:
            res[i] = (TEXT, [TEXTS.get(i, "").encode("utf-8")] * LANGS)
    font = font_data()
    for i in FONTS:
        res[i] = (RAW, [font])
    for i, size in PICTURES:
        res[i] = (RAW, [bytes(size)])
    silent_amr = b"#!AMR\n" + b"\x7c" * 25            # 25 NO_DATA frames: half a second
    for i in SOUNDS:
        res[i] = (RAW, [silent_amr])
    if os.path.isdir(rawdir):
        for name in os.listdir(rawdir):
            with open(os.path.join(rawdir, name), "rb") as f:
                res[int(name.split(".")[0])] = (RAW, [f.read()])
    return res

def main(outdir):
    rawdir = os.path.join(outdir, "raw")
    res = resources(rawdir)
    count = max(res) + 1
    table, blocks = b"", []
    for i in range(count):
        kind, variants = res.get(i, (RAW, [b""]))
        if len(variants) > 1:       # type, dimension list [0], one variant per value
            table += struct.pack(">BBBB", 7, kind, 1, 0)
        else:
            table += struct.pack(">BB", 1, kind) if kind else b"\0"
        blocks += variants
    files, current = [], []         # a new data file every 32 blocks or 64 KB
    for data in blocks:
        if current and (len(current) == 32 or sum(map(len, current)) + len(data) > 65536):
            files.append(current); current = []
        current.append(data)
    files.append(current)
    os.makedirs(outdir, exist_ok=True)
    filetable = struct.pack(">H", len(files))
    for n, group in enumerate(files):
        name = "/res%d" % n
        with open(os.path.join(outdir, name[1:]), "wb") as f:
            f.write(b"".join(struct.pack(">i", len(d)) + d for d in group))
        filetable += struct.pack(">H", len(name)) + name.encode() + struct.pack(">i", len(group))
    with open(os.path.join(outdir, "header"), "wb") as f:
        f.write(struct.pack(">iiBB", count, len(blocks), 1, LANGS) + table + filetable)
    shutil.rmtree(rawdir, ignore_errors=True)

if __name__ == "__main__":
    main(sys.argv[1])
