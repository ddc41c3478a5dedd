import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * GameScreen's effects: the particles of a lost life, the trail, the burst and points of an eaten
 * ghost, the fruit sparkle, the clock and the banner pixels. Angles are in 256ths of a turn.
 */
public final class SpriteRenderer
{
    // Raw resource 60: a row of 6 signed bytes per particle, {x, y, vx, vy, divisor, gravity}.
    public byte[] data;
    public int particleTick;
    public int burstTurn;

    /** Copies the rows of data into particles and starts the particles again. */
    public void initParticles(byte[][] particles)
    {
        for(int i = 0; i < particles.length; i++)
            System.arraycopy(data, i * 6, particles[i], 0, 6);
        particleTick = 0;
    }

    /**
     * Turns a picture a quarter clockwise. src holds w rows of h pixels (the upright picture, h
     * wide); dst gets h rows of w. bufW x bufH is the size of the scratch buffer src.
     */
    public void rotate(int[] src, int bufW, int bufH, int[] dst, int w, int h)
    {
        for(int j = 0; j < h; j++)
            for(int i = 0; i < w; i++)
                dst[j * w + i] = src[(w - 1 - i) * h + j];
    }

    /** Draws each particle at t ticks: x + px + vx*t/d, y + py + (vy*t + t*t/gravity)/d. */
    public void drawParticles(Graphics g, int x, int y, byte[][] particles, Sprite sprite, int frame)
    {
        // Time counts paint calls, not milliseconds; initParticles starts it again.
        int t = particleTick++;
        sprite.setFrame(frame);
        for(int i = 0; i < particles.length; i++)
        {
            byte[] p = particles[i];
            // Divisor and gravity must be nonzero. Division truncates: t 10, vy -20, gravity 2,
            // divisor 4 gives (-200 + 50) / 4 = -37.
            sprite.setPosition(x + p[0] + p[2] * t / p[4], y + p[1] + (p[3] * t + t * t / p[5]) / p[4]);
            sprite.paint(g);
        }
    }

    /** Draws the trail points {x, y, state} in use; state 127 marks an empty point. */
    public void drawTrail(Graphics g, int[][] points, Sprite sprite, int scroll, int frame)
    {
        sprite.setFrame(frame);
        for(int i = 0; i < points.length; i++)
        {
            if(points[i][2] == 127)
                continue;
            sprite.setPosition(points[i][0] - scroll, points[i][1]);
            sprite.paint(g);
        }
    }

    public void resetBurst()
    {
        burstTurn = 0;
    }

    /** Draws 12 rays around (x, y) from radius stage*speed/2, tick*speed/3 long, turning 4 a frame. */
    public void drawBurst(Graphics g, int x, int y, int tick, int speed, int angle, int stage)
    {
        int r = stage * speed / 2;
        int r2 = r + tick * speed / 3;
        g.setColor(0xFFFF00);
        for(int i = 0; i < 12; i++)
        {
            // 256 units a turn. 256 / 12 rounds to 21, so the rays sit 21 apart and the last gap
            // is 25.
            double a = (angle + burstTurn + i * 256 / 12) * Math.PI / 128;
            double c = Math.cos(a);
            double s = Math.sin(a);
            g.drawLine(x + (int)(c * r), y + (int)(s * r), x + (int)(c * r2), y + (int)(s * r2));
        }
        // Grows on every call until resetBurst.
        burstTurn += 4;
    }

    /**
     * Draws the points sprite opened to step/6 of its height (layout 0, top-left at x, y) or of its
     * width (layout 1, the rotated board: left of it 16 past x, centred on y). Step 0 hides it.
     */
    public void drawBonus(Graphics g, int x, int y, int step, Sprite sprite, int layout)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        if(layout == 0)
        {
            sprite.setPosition(x, y);
            // The visible band is centred: h 18 at step 3 shows 9 rows from y + 4.
            g.clipRect(x, y + (h - h * step / 6) / 2, w, h * step / 6);
        } else
        {
            sprite.setPosition(x + 16, y - h / 2);
            g.clipRect(x + 16 + (w - w * step / 6) / 2, y - h / 2, w * step / 6, h);
        }
        sprite.paint(g);
        // clipRect only narrows the clip, so the caller's clip is restored here.
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws 8 sprites on a ring of radius spread around (x, y), turned by step/32 of a turn. */
    public void drawSparkle(Graphics g, int x, int y, int step, int spread, Sprite sprite, int frame)
    {
        sprite.setFrame(frame);
        for(int i = 0; i < 8; i++)
        {
            // The sprites are 32 units (an eighth turn) apart, so every 4 steps each one reaches
            // its neighbour's place.
            double a = (i * 32 + step * 8) * Math.PI / 128;
            sprite.setPosition(x + (int)(Math.cos(a) * spread), y + (int)(Math.sin(a) * spread));
            sprite.paint(g);
        }
    }

    /**
     * Draws the time left as m:ss in four cells from (x, y), rightwards (layout 0) or downwards
     * (layout 1). Frames 0-9 are the digits and 10 the colon.
     */
    public void drawTimer(Graphics g, int x, int y, int seconds, Sprite sprite, int layout)
    {
        if(seconds < 0)
            seconds = 0;
        // 125 s shows 2:05. Minutes have one digit, so 600 s shows 0:00.
        int[] cells = {seconds / 60 % 10, 10, seconds % 60 / 10, seconds % 10};
        for(int i = 0; i < 4; i++)
        {
            sprite.setFrame(cells[i]);
            if(layout == 0)
                sprite.setPosition(x + i * sprite.getWidth(), y);
            else
                sprite.setPosition(x, y + i * sprite.getHeight());
            sprite.paint(g);
        }
    }

    /**
     * Scales src (srcW x srcH) into dst (w x h) and fades it: full at step 0, gone at step steps.
     * The caller draws dst.
     */
    public void scaleAndFade(Graphics g, int[] dst, int w, int h, int[] src, int srcW, int srcH, int step, int steps)
    {
        // The fade is linear: with steps 4, step 1 gives 191. It scales each pixel's own alpha.
        int alpha = step < steps ? 255 * (steps - step) / steps : 0;
        for(int j = 0; j < h; j++)
            for(int i = 0; i < w; i++)
            {
                // Nearest-neighbour sampling. Doubling the size uses each source pixel twice on
                // each axis.
                int p = src[j * srcH / h * srcW + i * srcW / w];
                dst[j * w + i] = ((p >>> 24) * alpha / 255) << 24 | p & 0xFFFFFF;
            }
    }
}
