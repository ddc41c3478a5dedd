#!/usr/bin/env python3
"""More Games data: /gs_moregames.bin (GameController.findRecord) and the bundle
/gs_mg.bin + /gs_mg_<lang>.bin (GameController.loadBundleRecord) with MoreGamesScreen's settings
key names, images and texts, plus the bundled entries' images under /mg/.
Usage: moregames.py <outdir> <host> <lbport> <mgport>"""
import os, struct, sys, zlib

out = sys.argv[1]
LANGS = ["en", "fr", "it", "de", "es", "pt", "nl"]


def i32(n):
    return struct.pack(">i", n)


def s(text):  # tag 0: UTF-8 string
    data = text.encode("utf-8")
    return b"\0" + i32(len(data)) + data


def img(data):  # tag 1: PNG
    return b"\1" + i32(len(data)) + data


def arr(items):  # tag 3: size, count, values
    body = i32(len(items)) + b"".join(v if isinstance(v, bytes) else s(v) for v in items)
    return b"\3" + i32(len(body)) + body


def records(recs):
    return b"".join(i32(k) + v for k, v in sorted(recs.items()))


def png(w, h, px):
    raw = b"".join(b"\0" + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))
    chunk = lambda t, d: i32(len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def rgb(c, a=255):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, a)


CLEAR = (0, 0, 0, 0)


def disk(size, top, bottom):  # four corner quadrants of a rounded box
    r = size / 2.0
    return png(size, size, lambda x, y: CLEAR if (x + .5 - r) ** 2 + (y + .5 - r) ** 2 > r * r
               else rgb(top if y < size // 2 else bottom))


def tri(w, h, inside, colour=0x333333):
    return png(w, h, lambda x, y: rgb(colour) if inside(x, y) else CLEAR)


def near(x, y, pts, d=1.3):  # pixel within d of the polyline
    for (ax, ay), (bx, by) in zip(pts, pts[1:]):
        dx, dy = bx - ax, by - ay
        t = max(0, min(1, ((x - ax) * dx + (y - ay) * dy) / float(dx * dx + dy * dy)))
        if (x - ax - t * dx) ** 2 + (y - ay - t * dy) ** 2 <= d * d:
            return True
    return False


def tiles():  # 7 tiles of 8x10: caps and body of the empty track (0-2), of the fill (3-6)
    def px(x, y):
        t, tx = divmod(x, 8)
        if y in (0, 9) or (t in (0, 3) and tx == 0) or (t in (2, 6) and tx == 7):
            return rgb(0x555555)
        if t < 3:
            return rgb(0xDDDDDD)
        return rgb(0x33AA33) if t != 5 or tx < 5 else rgb(0xDDDDDD)
    return png(56, 10, px)


def picture(w, h, c1, c2):
    return png(w, h, lambda x, y: rgb(c1 if (x // 10 + y // 10) % 2 else c2))


common = {
    23: s("Mg-Site"),          # property: site named on the static-link page
    24: img(disk(12, 11408136, 10957850)),   # selected row frame
    25: s("Mg-Own"),           # property: groups that offer the server's catalogue row
    26: img(picture(64, 48, 0xCCCCCC, 0xEEEEEE)),  # placeholder picture
    27: img(disk(12, 16474624, 14432768)),   # frame
    28: s("Mg-Sms"),           # setting: Y enables sending a link by SMS
    29: img(tiles()),
    30: img(png(20, 14, lambda x, y: rgb(0x228822) if near(x, y, [(3, 7), (8, 12), (17, 2)]) else CLEAR)),
    31: img(png(20, 14, lambda x, y: rgb(0xBB2222) if near(x, y, [(4, 2), (16, 12)]) or near(x, y, [(16, 2), (4, 12)]) else CLEAR)),
    32: s("1"),               # token sent with every request
    33: s("Language"),
    34: s("200x150"),         # picture box WxH
    35: s(""),                # no SMS port suffix
    36: arr(["en", "English", "fr", "Français", "it", "Italiano", "de", "Deutsch",
             "es", "Español", "pt", "Português", "nl", "Nederlands"]),
    37: img(tri(16, 16, lambda x, y: abs(x - 7.5) <= (y if y < 8 else 15 - y))),    # up / down
    38: s("Mg-navigation"),    # setting: wap, static or off
    39: s("Mg-Server"),        # setting: catalogue server URL
    40: s("Mg-Groups"),        # property: group order
    41: s("Mg-Group-"),        # property prefix: a group's members
    42: img(disk(12, 15000804, 15000804)),  # text box corners
    43: s("Mg-Impl"),          # setting: partner key (off disables the server)
    44: img(tri(16, 16, lambda x, y: abs(y - 7.5) <= (7 - x if x < 8 else x - 8))),  # left / right
}
texts = {
    1: "\nOperator charges may apply.",
    2: "Visit ",
    3: "The browser will open to get this game. Continue?",
    5: "More games...",
    7: "Send this by SMS:\n",
    8: "Press 0 to send this game to a friend",
    10: "The game server could not be reached. Please try again later.",
    12: " with your phone's browser for more games.",
    14: "Sending...",
    15: "Press OK to get it",
    16: "Try this game: ",
    17: "Please hold your phone upright",
    18: "Message sent.",
    20: "The message could not be sent.",
    21: "This connects to the network; operator charges may apply. Continue?",
}
# entries: id, title, description, link property, icon, picture, single, bundled
apps = [["maze2", "Maze Deluxe", "A bigger maze, faster ghosts.", "Mg-Link-maze2", "mg/i1.png", "mg/s1.png", "0", "1"],
        ["puzzle", "Block Drop", "Drop the blocks, clear the rows.", "Mg-Link-puzzle", "mg/i2.png", "mg/s2.png", "0", "1"]]
groups = [["top", "Top games", "All our games", "Mg-Link-top", "mg/i3.png", "", "0", "0"],
          ["solo", "Game of the week", "Race the clock through ten mazes.", "Mg-Link-solo", "", "mg/s3.png", "1", "0"]]
lang_apps = [a[:3] for a in apps]
lang_groups = [g[:3] + [g[3]] for g in groups]  # id, title, row label, link setting

os.makedirs(os.path.join(out, "mg"), exist_ok=True)


def write(name, data):
    with open(os.path.join(out, name), "wb") as f:
        f.write(data)


def block(name, recs):
    body = records(recs)
    return s(name) + i32(len(body)) + body


write("gs_moregames.bin", block("common", {1: arr([arr(a) for a in apps]), 2: arr([arr(g) for g in groups])})
      + b"".join(block(l, {1: arr([arr(a) for a in lang_apps]), 2: arr([arr(g) for g in lang_groups])}) for l in LANGS))
write("gs_mg.bin", records(common))
for l in LANGS:
    write("gs_mg_%s.bin" % l, records(dict((k, s(v)) for k, v in texts.items())))
for n, (c1, c2) in enumerate([(0x3366CC, 0x99BBEE), (0xCC6633, 0xEEBB99), (0x33AA55, 0x99DDAA)], 1):
    write("mg/i%d.png" % n, disk(24, c1, c2))
    write("mg/s%d.png" % n, picture(120, 90, c1, c2))
