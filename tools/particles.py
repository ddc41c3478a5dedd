"""Writes <outdir>/raw/60.bin, the particles of a lost life (SpriteRenderer.initParticles):
one row of 6 signed bytes per particle: x, y, vx, vy, divisor, gravity."""
import os
import struct
import sys

ROWS = [(0, 0, 10, 3, 4, 8), (0, 0, 7, 5, 4, 8), (0, 0, 4, -7, 4, 8),
        (0, 0, -10, 3, 4, 8), (0, 0, -5, -8, 4, 8), (0, 0, -8, 4, 4, 8)]

out = os.path.join(sys.argv[1], 'raw')
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, '60.bin'), 'wb') as f:
    for row in ROWS:
        f.write(struct.pack('6b', *row))
