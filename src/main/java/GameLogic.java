/*
 * Runs the maze game on pixel positions. reset builds the dot cells and the start, pen and exit
 * spots from mapData and itemMapData, so those layers must be filled before it runs. start(level)
 * then places the actors and sets the time limit. process(null) runs one movement sub-step over
 * the gap between frame.currentTime and frame.previousTime: the player moves, then eats, then the
 * four ghosts move, then contact is checked. update handles dying, the freeze and refills, and
 * advance drives the play clock and the power period. state 0 is play, 1 dying, 2 frozen after a
 * ghost is eaten.
 */
import java.util.Random;

/**
 * The maze game's rules. The board is a ring of 29 x 15 tiles (mapData walls, itemMapData dots)
 * that wraps left to right. cells holds the dots at half-tile steps, 29 rows by 57 columns:
 * cell (row, col) sits at pixel (8 col, 8 row). Columns below 29 are the left half (picture 273),
 * the others the right half. A cleared half shows a fruit in the other half (column 34 for the
 * left, 22 for the right); eating it refills the cleared half.
 */
public final class GameLogic
{
    /**
     * Indexed by direction: 0 right, 1 up, 2 left, 3 down. y grows downwards, so up is -1.
     */
    public static final int[] DX = {1, 0, -1, 0};
    public static final int[] DY = {0, -1, 0, 1};
    public Maze maze = new Maze();
    public int mapId;
    public int itemMapId;
    public byte[] mapData = new byte[29 * 15];
    public byte[] itemMapData = new byte[29 * 15];
    /**
     * A cell with bit 0x40 set holds an item, and the low bits give its kind: 1 dot, 2 power dot,
     * 3 fruit.
     */
    public byte[] cells = new byte[29 * 57];
    public int tileSize = 16;
    public int tileOffset = 0;
    public int baseSpeed = 11;
    public Player player = new Player();
    public Position playerPos = new Position();
    public Ghost[] ghosts = new Ghost[4];
    public Position[] ghostPos = new Position[4];
    public int leftRemaining;
    public int rightRemaining;
    public int leftPending;
    public int rightPending;
    public int side;
    public int leftPicture;
    public int rightPicture;
    public long lastPoints;
    public long score;
    public long ghostBonus;
    public boolean powerMode;
    public long powerStartTime;
    public long clockTime;
    public long timeLimit;
    public int timerMode = -1;
    public int[][] fruits = new int[7][3];
    public int substeps;
    public int speedFactor;
    public GameFrame frame = new GameFrame();
    public int state;
    public int deathTicks;
    private Random random;
    private boolean ready = true;
    private int level;
    private int want = -1;
    private int freezeTicks;
    private int eatenGhosts;
    private int fruitsEaten;
    private long nextLife;
    /**
     * Carry of sub-pixel distance: slots 0-3 for the ghosts, slot 4 for the player.
     */
    private int[] rest = new int[5];
    private int startX;
    private int startY;
    private int exitX;
    private int exitY;
    /**
     * Slot 0 is the exit spot, one tile above the mapData 3 tile. Slots 1-3 are the first three
     * mapData 2 tiles in row order.
     */
    private int[] penX = new int[4];
    private int[] penY = new int[4];

    public GameLogic(int seed)
    {
        setSeed(seed);
        for(int i = 0; i < 4; i++)
        {
            ghosts[i] = new Ghost();
            ghostPos[i] = new Position();
        }
    }

    public final void setSeed(long seed)
    {
        random = new Random(seed);
    }

    public final void setLives(int lives)
    {
        player.lives = lives;
    }

    /** While not ready the sub-steps move nothing. */
    public final void setReady(boolean ready)
    {
        this.ready = ready;
    }

    /** Upright (240) a sprite sits 9 px right of its cell, as GameScreen's fruit (fruitOffsetX); rotated (474) the ring is centred. */
    public final void setScreenSize(int width, int height)
    {
        // For example, a 240 x 320 screen gives origin (9, 40), and a 480 wide one gives x 8.
        frame.originX = width < 464 ? 9 : (width - 464) / 2;
        frame.originY = (height - 240) / 2;
    }

    /** clearScore starts a new game's score and clock; refill rebuilds the dots from the layers. */
    public final void reset(boolean clearScore, boolean refill)
    {
        if(clearScore)
        {
            score = 0L;
            lastPoints = 0L;
            clockTime = 0L;
            // The first extra life comes at 10000 points.
            nextLife = 10000L;
            fruitsEaten = 0;
            substeps = 0;
        }
        if(refill)
        {
            // fill only sets cells and never clears them, so they are cleared first.
            for(int i = 0; i < cells.length; i++)
                cells[i] = 0;
            leftRemaining = fill(true);
            rightRemaining = fill(false);
            leftPending = 0;
            rightPending = 0;
            side = 0;
            for(int i = 0; i < 7; i++)
                fruits[i][2] = 127;
            int pen = 1;
            for(int i = 0; i < 29 * 15; i++)
            {
                // Tile to pixel: i = 60 is column 2, row 2, which is (32, 32) with tileSize 16 and
                // offset 0.
                int x = i % 29 * tileSize + tileOffset;
                int y = i / 29 * tileSize + tileOffset;
                // If several tiles are marked 3, the last one in row order becomes the start.
                if(itemMapData[i] == 3)
                {
                    startX = x;
                    startY = y;
                }
                if(mapData[i] == 3)
                {
                    exitX = x;
                    exitY = y - tileSize;
                    penX[0] = x;
                    penY[0] = y - tileSize;
                }
                if(mapData[i] == 2 && pen < 4)
                {
                    penX[pen] = x;
                    penY[pen++] = y;
                }
            }
        }
    }

    /** Puts the player and the ghosts at their start; ghost 0 starts outside, the rest leave the pen 2 s apart. */
    public final void start(int level)
    {
        this.level = level;
        timerMode = level;
        // Levels 0 and 3 get 5 minutes; every other level gets 10.
        timeLimit = (level == 0 || level == 3 ? 5 : 10) * 60000L;
        state = 0;
        deathTicks = 0;
        powerMode = false;
        eatenGhosts = 0;
        ghostBonus = 0L;
        playerPos.x = startX;
        playerPos.y = startY;
        player.direction = 2;
        player.moving = false;
        // Half-tile column, rounded to the nearest 8 px: x = 20 gives 3.
        player.column = startX + 4 >> 3;
        want = 2;
        frame.turnFlashTime = 0L;
        for(int i = 0; i < 4; i++)
        {
            ghostPos[i].x = penX[i];
            ghostPos[i].y = penY[i];
            ghostPos[i].mode = 0;
            ghosts[i].state = i == 0 ? 1 : 0;
            ghosts[i].direction = i == 0 ? 2 : 1;
            // Ghost i may leave the pen 2000 * i ms after start. Ghost 0 starts already out.
            ghosts[i].releaseTime = clockTime + 2000L * i;
            rest[i] = 0;
        }
        rest[4] = 0;
        // Called after fruitsEaten is known, because the speed depends on it.
        setSpeeds();
    }

    /** Once a frame: the dying count, the bonus freeze and the refill of the half whose fruit was eaten. */
    public final void update()
    {
        // After 96 dying frames the level restarts, unless lives have fallen to -1.
        if(state == 1 && ++deathTicks > 96 && player.lives > -1)
            start(level);
        // The 15-frame freeze set in touch counts down here.
        if(state == 2 && --freezeTicks <= 0)
            state = 0;
        // side is set by eat: 1 refills the left half, 2 the right.
        if(side == 1)
        {
            leftRemaining = fill(true);
            leftPending = 0;
            side = 0;
        }
        if(side == 2)
        {
            rightRemaining = fill(false);
            rightPending = 0;
            side = 0;
        }
    }

    /** With input, notes the requested direction; with null, runs one sub-step of play. */
    public final void process(EffectState effect)
    {
        if(effect != null)
        {
            int value = effect.value;
            // Key 1 maps to left (2), 2 to down (3), 4 to right (0) and 8 to up (1). Any other
            // value, such as 127, keeps the previous request.
            want = value == 1 ? 2 : value == 2 ? 3 : value == 4 ? 0 : value == 8 ? 1 : want;
            return;
        }
        int ms = (int)(frame.currentTime - frame.previousTime);
        if(state != 0 || !ready || ms <= 0)
            return;
        // Movement is capped at 100 ms, so after a long pause the player moves at most speed/10
        // px; for example, 88 px/s gives 8.8 px.
        movePlayer(ms > 100 ? 100 : ms);
        eat();
        for(int i = 0; i < 4; i++)
            moveGhost(i, ms > 100 ? 100 : ms);
        touch();
        // turnFlashTime counts up from 1 once a turn sets it, and advance clears it past 500.
        if(frame.turnFlashTime > 0L)
            frame.turnFlashTime += ms;
    }

    /** Once a frame: the play clock and the end of a power period. */
    public final void advance(int ms)
    {
        if(state != 0)
            return;
        // The clock runs only in play, so dying and the freeze also pause the 7 s power period.
        clockTime += ms;
        if(frame.turnFlashTime > 500L)
            frame.turnFlashTime = 0L;
        // Frightened ghosts return to chasing. Eyes (state 3) keep going home, but mode is reset
        // for all.
        if(powerMode && clockTime - powerStartTime >= 7000L)
        {
            powerMode = false;
            eatenGhosts = 0;
            ghostBonus = 0L;
            for(int i = 0; i < 4; i++)
            {
                if(ghosts[i].state == 2)
                    ghosts[i].state = 1;
                ghostPos[i].mode = 0;
            }
        }
    }

    private void setSpeeds()
    {
        // A baseSpeed of 11 gives 88 px/s. Each fruit adds 4, up to ten fruits, for at most 128.
        player.speed = baseSpeed * 8 + 4 * (fruitsEaten < 10 ? fruitsEaten : 10);
        speedFactor = player.speed * 2;
    }

    /** Puts the dots of one half into cells: on dotted tiles and between two dotted neighbours. */
    private int fill(boolean left)
    {
        int count = 0;
        for(int row = 0; row < 29; row++)
        {
            for(int col = 0; col < 57; col++)
            {
                // The left half is columns 0-28 and the right half 29-56.
                if(col < 29 != left)
                    continue;
                // a is the tile at or up-left of the half-tile, and b the tile down-right. For
                // example, row 0, col 3 gives a at tile (1, 0) and b at (2, 0).
                int a = itemMapData[(row >> 1) * 29 + (col >> 1)];
                int b = itemMapData[(row + 1 >> 1) * 29 + (col + 1 >> 1) % 29];
                int kind = 0;
                // Even row and column is a tile centre. Odd in just one axis lies between two
                // tiles and gets a dot only if both are 1 or 2. Odd in both is skipped. Start
                // tiles (3) get no item.
                if(((row | col) & 1) == 0)
                    kind = a == 3 ? 0 : a;
                else if((row & col & 1) == 0 && (a == 1 || a == 2) && (b == 1 || b == 2))
                    kind = 1;
                if(kind != 0)
                {
                    cells[row * 57 + col] = (byte)(0x40 | kind);
                    count++;
                }
            }
        }
        return count;
    }

    private boolean open(int tileX, int tileY)
    {
        // Rows outside 0-14 are closed. Columns wrap, so tileX -1 reads column 28. Only mapData 0
        // is open.
        return tileY >= 0 && tileY < 15 && mapData[tileY * 29 + (tileX + 29) % 29] == 0;
    }

    private boolean atCentre(Position p)
    {
        // Actors move one pixel at a time, so they cannot skip a centre.
        return (p.x - tileOffset) % tileSize == 0 && (p.y - tileOffset) % tileSize == 0;
    }

    private void step(Position p, int direction)
    {
        // x wraps around the 464 px ring: x 463 moving right becomes 0. y does not wrap.
        p.x = (p.x + DX[direction] + 29 * tileSize) % (29 * tileSize);
        p.y += DY[direction];
    }

    /** Whole pixels to move for actor i at speed px/s over ms; the rest carries over. */
    private int distance(int i, int speed, int ms)
    {
        // For example, speed 88 over 30 ms gives 2640: 2 pixels, with 640 carried to the next
        // call.
        rest[i] += speed * ms;
        int pixels = rest[i] / 1000;
        rest[i] %= 1000;
        return pixels;
    }

    /** The player keeps the requested turn until a junction allows it; reversing is at once. */
    private void movePlayer(int ms)
    {
        for(int d = distance(4, player.speed, ms); d > 0; d--)
        {
            int direction = player.direction;
            if(atCentre(playerPos))
            {
                int x = (playerPos.x - tileOffset) / tileSize;
                int y = (playerPos.y - tileOffset) / tileSize;
                // A turn waits until the tile in the requested direction is open, and the request
                // is kept until then.
                if(want >= 0 && want != direction && open(x + DX[want], y + DY[want]))
                {
                    if(want != (direction + 2 & 3))
                    {
                        frame.turnFlashTime = 1L;
                        // (want - direction) & 3 == 1 is a counter-clockwise quarter turn: facing
                        // right (0) and turning up (1) counts as left.
                        frame.turnedLeft = (want - direction & 3) == 1;
                    }
                    player.direction = direction = want;
                }
                // At a wall the player stops. The break drops the rest of this sub-step's pixels.
                player.moving = open(x + DX[direction], y + DY[direction]);
                if(!player.moving)
                    break;
            } else if(want == (direction + 2 & 3))
                player.direction = direction = want;
            step(playerPos, direction);
        }
        // Half-tile column wrapped at 58: x 460 gives 58, which becomes 0.
        player.column = (playerPos.x + 4 >> 3) % 58;
    }

    private void eat()
    {
        int col = player.column;
        int row = playerPos.y + 4 >> 3;
        // Column 57 has no cell, so nothing is eaten there.
        if(col > 56 || (cells[row * 57 + col] & 0x40) == 0)
            return;
        // Clearing 0x40 leaves the kind in the low bits.
        int kind = cells[row * 57 + col] & 0xbf;
        cells[row * 57 + col] = 0;
        if(kind == 3)
        {
            fruitsEaten++;
            // Fruit n is worth 500n, capped at 5000 from the tenth onward.
            lastPoints = 500L * (fruitsEaten < 10 ? fruitsEaten : 10);
            addScore(lastPoints);
            // A fruit right of column 29 (column 34) was placed because the left half was cleared,
            // so side 1 refills the left half.
            side = col > 29 ? 1 : 2;
            if(side == 1)
                leftPending = 1;
            else
                rightPending = 1;
            setSpeeds();
            return;
        }
        // A power dot scores 50, and any other dot 10.
        addScore(kind == 2 ? 50L : 10L);
        if(kind == 2)
        {
            powerMode = true;
            powerStartTime = clockTime;
            for(int i = 0; i < 4; i++)
            {
                // Only chasing ghosts reverse. Ghosts in the pen or going home as eyes are left
                // alone.
                if(ghosts[i].state == 1)
                    ghosts[i].direction = ghosts[i].direction + 2 & 3;
                if(ghosts[i].state == 1 || ghosts[i].state == 2)
                {
                    ghosts[i].state = 2;
                    ghostPos[i].mode = 1;
                }
            }
        }
        // Eating a half's last dot places a fruit in row 14 of the other half. A fruit is eaten
        // before this point and never counts as a dot.
        if(col < 29 && --leftRemaining == 0)
            cells[14 * 57 + 34] = 0x40 | 3;
        if(col >= 29 && --rightRemaining == 0)
            cells[14 * 57 + 22] = 0x40 | 3;
    }

    private void addScore(long points)
    {
        score += points;
        // Each call advances nextLife by at most 10000, so one gain crossing two thresholds adds
        // one life. Lives stop at 15.
        if(score >= nextLife)
        {
            nextLife += 10000L;
            if(player.lives < 15)
                player.lives++;
        }
    }

    private void moveGhost(int i, int ms)
    {
        Ghost ghost = ghosts[i];
        Position p = ghostPos[i];
        // Ghosts run at 7/8 of the player's speed: 88 gives 77.
        int speed = player.speed * 7 / 8;
        if(ghost.state == 0)
        {
            // Before release a ghost does not move, and its carry does not grow.
            if(clockTime < ghost.releaseTime)
                return;
            // Leaving the pen at half speed, a ghost first lines up with the exit column, then
            // moves vertically.
            for(int d = distance(i, speed / 2, ms); d > 0; d--)
            {
                if(p.x != exitX)
                    p.x += p.x < exitX ? 1 : -1;
                else if(p.y != exitY)
                    p.y += p.y < exitY ? 1 : -1;
            }
            if(p.x == exitX && p.y == exitY)
            {
                ghost.state = 1;
                // On leaving, a ghost heads right (0) or left (2) at random.
                ghost.direction = random.nextInt(2) * 2;
            }
            return;
        }
        // Frightened ghosts move at half speed, eyes at double speed and chasing ghosts at full
        // speed.
        for(int d = distance(i, ghost.state == 2 ? speed / 2 : ghost.state == 3 ? speed * 2 : speed, ms); d > 0; d--)
        {
            if(atCentre(p))
            {
                // Eyes that reach the exit spot chase again, and choose then treats the ghost as
                // chasing.
                if(ghost.state == 3 && p.x == exitX && p.y == exitY)
                    ghost.state = 1;
                // Direction changes only at tile centres. Between centres the ghost keeps its
                // heading.
                ghost.direction = choose(i, (p.x - tileOffset) / tileSize, (p.y - tileOffset) / tileSize);
            }
            step(p, ghost.direction);
        }
    }

    /**
     * The way out of a tile, never back: eyes head for the pen exit, frightened ghosts and ghost
     * 3 turn at random, ghost 0 chases the player's tile, ghost 1 four tiles ahead of it, ghost 2
     * four tiles behind.
     */
    private int choose(int i, int x, int y)
    {
        Ghost ghost = ghosts[i];
        // The exit tile is the default target, which eyes use.
        int targetX = (exitX - tileOffset) / tileSize;
        int targetY = (exitY - tileOffset) / tileSize;
        if(ghost.state == 1)
        {
            // With the player at tile (10, 5) facing right, ghost 1 targets (14, 5) and ghost 2
            // targets (6, 5).
            int ahead = i == 1 ? 4 : i == 2 ? -4 : 0;
            targetX = (playerPos.x - tileOffset) / tileSize + ahead * DX[player.direction];
            targetY = (playerPos.y - tileOffset) / tileSize + ahead * DY[player.direction];
        }
        boolean wander = ghost.state == 2 || ghost.state == 1 && i == 3;
        int back = ghost.direction + 2 & 3;
        // If no other way is open, best stays as back and the ghost reverses.
        int best = back;
        int bestDistance = Integer.MAX_VALUE;
        for(int k = 0; k < 4; k++)
        {
            if(k == back || !open(x + DX[k], y + DY[k]))
                continue;
            // Horizontal distance around the ring: from x 1 to target 27 gives ((1 - 27) % 29 +
            // 29) % 29 = 3.
            int dx = ((x + DX[k] - targetX) % 29 + 29) % 29;
            dx = dx > 14 ? 29 - dx : dx;
            int dy = y + DY[k] - targetY;
            // Candidates are tried right, up, left, down, and a later one must be strictly closer
            // to win, so ties keep the earlier direction.
            int distance = wander ? random.nextInt(100) : dx * dx + dy * dy;
            if(distance < bestDistance)
            {
                best = k;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** A frightened ghost touched is eaten (play freezes while its bonus shows); a chasing one kills. */
    private void touch()
    {
        for(int i = 0; i < 4; i++)
        {
            int dx = Math.abs(ghostPos[i].x - playerPos.x);
            // Distance taken around the ring: a raw gap of 460 becomes 464 - 460 = 4.
            dx = dx > 14 * tileSize ? 29 * tileSize - dx : dx;
            // Contact means being within half a tile (8 px) on both axes.
            if(dx >= tileSize / 2 || Math.abs(ghostPos[i].y - playerPos.y) >= tileSize / 2)
                continue;
            if(ghosts[i].state == 2)
            {
                ghosts[i].state = 3;
                ghostPos[i].mode = 0;
                eatenGhosts++;
                // Ghosts eaten in one power period score 400, 800, 1200 and so on, capped at 3200
                // from the eighth.
                ghostBonus = 400L * (eatenGhosts < 8 ? eatenGhosts : 8);
                addScore(ghostBonus);
                state = 2;
                freezeTicks = 15;
                // Only one contact is handled per sub-step.
                return;
            }
            if(ghosts[i].state == 1)
            {
                state = 1;
                deathTicks = 0;
                player.moving = false;
                // The lost life shows at once, and update restarts the level after 96 frames.
                player.lives--;
                return;
            }
        }
    }
}
