#!/usr/bin/env python3
"""Writes <outdir>/adc, the leaderboard settings GameController.load() reads:
node 0 the server URL, node 1 the app id, as one packet of the leaderboard protocol
(int seed, int mul ^ mask, int mod ^ key, int length, scrambled payload, CRC-32 of the payload).
Usage: python3 tools/adc.py <outdir> <host> <lbport> <mgport>"""
import os
import struct
import sys
import zlib

APP_ID = "maze"
SEED, MUL, MOD = 0x2F1B3, 125, 2796203


def i32(x):
    x &= 0xFFFFFFFF
    return x - (1 << 32) if x & 0x80000000 else x


def jmod(a, b):  # Java's %: the sign of the dividend
    r = abs(a) % abs(b)
    return -r if a < 0 else r


def node(nid, body):
    return struct.pack(">HH", nid, len(body)) + body


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def packet(payload, seed=SEED, mul=MUL, mod=MOD):
    mask = i32(seed * -seed)
    key = k = i32(mask * -mask)
    data = bytearray(payload)
    for i in range(len(data) - 1, -1, -1):  # same walk as readPacket
        k = jmod(i32(k * mul), mod)
        data[i] ^= k & 0xFF
    return (struct.pack(">iiii", seed, mul ^ mask, mod ^ key, len(data)) + bytes(data)
            + struct.pack(">I", zlib.crc32(payload)))


def main():
    outdir, host, lbport = sys.argv[1], sys.argv[2], sys.argv[3]
    url = "http://%s:%s/leaderboard" % (host, lbport)
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, "adc"), "wb") as f:
        f.write(packet(node(0, utf(url)) + node(1, utf(APP_ID))))


if __name__ == "__main__":
    main()
