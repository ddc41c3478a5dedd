#!/usr/bin/env python3
"""Writes the maze as raw resources: python3 tools/maze.py <outdir> (other args ignored).

The board is a ring of 29 x 15 tiles of 16 px (464 x 240 px), wrapping left to right.
  <outdir>/raw/463.bin  wall layer, 29 x 15 bytes row by row: 0 corridor, 1 wall, 2 pen, 3 pen door
  <outdir>/raw/437.bin  item layer, 29 x 15 bytes: 0 none, 1 dot, 2 power pellet, 3 player start
  <outdir>/raw/273.bin, 286.bin  upright halves (232 x 240, one byte a pixel, ring x 0..231, 232..463)
  <outdir>/raw/299.bin, 312.bin  rotated halves (145 x 150, the same pictures scaled by 0.625)
Picture bytes: 80 on walls and door, 0 elsewhere.
"""
import os
import sys

MAZE = [
    "#############################",
    ".o.......#.........#.......o.",
    ".#.#####.#.###.###.#.#####.#.",
    ".............................",
    "##.###.#####.###.#####.###.##",
    ".............. ..............",
    "##.###.####.##=##.####.###.##",
    "........... #ggg# ...........",  # no dots where the fruits show (cells 14,22 and 14,34)
    "##.###.####.#####.####.###.##",
    ".............................",
    "##.###.#####.###.#####.###.##",
    "..............P..............",
    ".#.#####.#.###.###.#.#####.#.",
    ".o.......#.........#.......o.",
    "#############################",
]
WALLS = {"#": 1, "g": 2, "=": 3}
ITEMS = {".": 1, "o": 2, "P": 3}


def picture(half, width, height, step):
    out = bytearray(width * height)
    for y in range(height):
        for x in range(width):
            ch = MAZE[y * step // 10 // 16][(half * 232 + x * step // 10) // 16]
            if ch in "#=":
                out[y * width + x] = 80
    return out


def main():
    raw = os.path.join(sys.argv[1], "raw")
    os.makedirs(raw, exist_ok=True)
    files = {
        463: bytes(WALLS.get(c, 0) for row in MAZE for c in row),
        437: bytes(ITEMS.get(c, 0) for row in MAZE for c in row),
        273: picture(0, 232, 240, 10),
        286: picture(1, 232, 240, 10),
        299: picture(0, 145, 150, 16),
        312: picture(1, 145, 150, 16),
    }
    for rid, data in files.items():
        with open(os.path.join(raw, "%d.bin" % rid), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
