/*
 * Runs a 128x128 scrolling space shooter on a Nokia canvas: one thread loops in run, updating the
 * player, enemies, shots, blasts and bonuses, and then paints them from the same state. Every
 * sprite other than the player lives in parallel per-slot arrays, where slots 0 to spriteCount-1
 * are packed and compacted on removal, slot 49 is held for the level boss, and kind[] selects each
 * slot's behaviour and image. Headings are twelve direction codes, turned one notch at a time
 * through neighborDirs. updateScreenMotion converts a sprite's heading and speed, minus the
 * player's, into a per-tick screen step, so the world moves around a player fixed at the centre.
 * Each level fills a kill quota against formation ships and then spawns a boss, and enough hits on
 * the boss (maxHits) end the level. Key events arrive on the UI thread and reach the game thread
 * only through keyDown and lastKey.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * start() runs this object's run() on a new thread, and as a SoundListener it receives the sound
 * events that playSound relies on to know whether a clip is still playing.
 */
public class GameCanvas extends FullCanvas implements Runnable, SoundListener
{
    // Nokia Key Codes
    private static final int NOKIA_KEY_LEFT = -3;
    private static final int NOKIA_KEY_RIGHT = -4;
    private static final int NOKIA_KEY_UP = -1;
    private static final int NOKIA_KEY_DOWN = -2;
    private static final int NOKIA_KEY_SELECT = -5;
    private static final int NOKIA_SOFT_LEFT = -6;
    /**
     * Shared by randomInt and randomSigned, which take its raw nextInt values modulo a bound.
     */
    public Random random;
    /**
     * Static gate that paint checks first: while it is false paint draws nothing, and run and
     * resetPlayer clear it while the background image or the player state is being replaced.
     */
    public static boolean ready = false;
    public static final int SCREEN_WIDTH = 128;
    public static final int SCREEN_HEIGHT = 128;
    /**
     * Set on the UI thread by keyPressed and keyRepeated, and cleared by keyReleased or by
     * processKeys once it has acted, so each press is handled once per game tick; volatile so the
     * game thread sees the change.
     */
    public volatile boolean keyDown;
    public int lastKey;
    public static Graphics graphics;
    public byte level;
    public boolean quitting;
    public byte lives;
    /**
     * Length of the flash that starts when the last boss dies; run counts flashTimer down from it.
     */
    public byte hitPause = 50;
    public byte flashTimer;
    public boolean dead;
    public boolean inMenu;
    public boolean bossActive;
    public short fadeTimer;
    boolean won;
    public byte levelEndTimer;
    /**
     * Ticks between the boss's destruction and the level change, counted down in run through
     * levelEndTimer.
     */
    public static byte levelEndDelay = 50;
    static final byte MAX_TICKS = 23;
    public byte killCount;
    /**
     * Formation kills needed per level before the boss appears. The reference is final but the
     * values are not: startGame raises each by 20 for a continued game and restores these values
     * for a new one.
     */
    public static final int[] killQuota = {20, 25, 30, 35};
    public byte fireCooldown;
    /**
     * Ticks between player shots: processKeys loads it into fireCooldown on each shot and ignores
     * fire until the cooldown has counted back to 0.
     */
    public byte fireDelay = 10;

        public static final int spacingX = 2, spacingY = 2;
        /**
         * Ship size per level, used to centre the player's hit rectangle in nextLevel and to space
         * formation ships in spawnFormation; the width is also passed to playerSprite.load.
         */
        public static final byte[] shipHeights = {15, 19, 20, 14};
        public static final byte[] shipWidths = {15, 19, 20, 14};
        /**
         * Spacing at which drawBackground repeats the background tile; scrollBackground wraps
         * mapOffset within one step, so the repeat is seamless.
         */
        public static final int SCROLL_STEP_X = 72;
        public static final int SCROLL_STEP_Y = 72;

        /**
         * Names for the twelve direction codes used by facing and heading. By the vectors in
         * addSprite, code 0 points left (-1,0), 3 up, 6 right and 9 down, and each higher code is
         * one notch clockwise on screen.
         */
        public static final byte DIR_0 = 0;
        public static final byte DIR_1 = 1;
        public static final byte DIR_2 = 2;
        public static final byte DIR_3 = 3;
        public static final byte DIR_4 = 4;
        public static final byte DIR_5 = 5;
        public static final byte DIR_6 = 6;
        public static final byte DIR_7 = 7;
        public static final byte DIR_8 = 8;
        public static final byte DIR_9 = 9;
        public static final byte DIR_10 = 10;
        public static final byte DIR_11 = 11;

        // offsets of the twin guns per axis
        static final int[][] gunOffsets = {{0, 10}, {5, -8}, {8, -5}, {10, 0}, {8, 5}, {5, 8}};
        // boss muzzle offsets per level and frame
        static final byte[][] bossMuzzleX = {new byte[0], {16, 16, 30, 6, 40, 3, 42, 0, 40, 3, 30, 6},
                {18, 18, 31, 6, 38, 1, 39, 0, 37, 0, 31, 5}, {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20}};
        /**
         * Per-level, per-frame muzzle offsets that bossFire adds to the boss position. Row 0 is
         * empty because the level 0 boss fires from its turrets in updateTurrets instead.
         */
        static final byte[][] bossMuzzleY = {new byte[0], {0, 42, 2, 2, 13, 13, 16, 27, 30, 30, 40, 40},
                {0, 32, 3, 3, 8, 8, 20, 20, 34, 34, 39, 39}, {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20}};

        /**
         * Size of every per-slot array: addSprite fills slots 0 to 48 and leaves slot 49 to the
         * boss.
         */
        public final static byte MAX_ENTITIES = 50;

        public final static byte SPRITE_KIND_1 = 1;

        public final static byte SPRITE_KIND_3 = 3;

        public final static byte SPRITE_KIND_4 = 4;
        public final static byte SPRITE_KIND_7 = 7;

        public final static byte SPRITE_KIND_8 = 8;

        public final static byte SPRITE_KIND_9 = 9;

        public final static byte SPRITE_KIND_10 = SPRITE_KIND_9 + 1;

        public final static byte SPRITE_KIND_11 = SPRITE_KIND_10 + 1;

        public final static byte SPRITE_KIND_12 = SPRITE_KIND_11 + 1;

        public final static byte SPRITE_KIND_13 = SPRITE_KIND_12 + 1;

        public final static byte SPRITE_KIND_14 = SPRITE_KIND_13+1;

        public final static byte SPRITE_KIND_15 = SPRITE_KIND_14+1;

        public final static byte SPRITE_KIND_16 = SPRITE_KIND_15+1;

        public final static byte SPRITE_KIND_17 = SPRITE_KIND_16+1;

        public final static byte SPRITE_KIND_18 = SPRITE_KIND_17+1;

public final static int FULL_CHARGE = 100;
public final static byte MAX_DAMAGE = 10;
/**
 * Zero when the player can be hit. resetPlayer sets it to 1 and run counts it up to 100, so the
 * player is immune and blinking for about 99 ticks after each respawn.
 */
public byte invulnTicks;
public byte blinkPhase;
public int score;
public byte hitCount;
/**
 * Player shots the boss must take before it breaks; startGame adds 8 for a continued game.
 */
public byte maxHits = 8;
/**
 * Sub-pixel scroll counters: scrollBackground moves them by heading and shifts mapOffset by one
 * pixel once either passes 2, then resets it; turnPlayer clears both.
 */
public int scrollX;
public int scrollY;
/**
 * Top-left corner of the background tiling, kept between one SCROLL_STEP to the left and 0 on each
 * axis.
 */
public int[] mapOffset;
public Sprite turretSprite;
/**
 * Static sprite that holds both the full-screen pictures from loadBackground and the scrolling
 * level tile from nextLevel, so loading one replaces the other.
 */
public static Sprite background = new Sprite();

public final Sprite playerSprite;
public Sprite flyerSprite;
public Sprite gunnerSprite;
public Sprite formationSprite;
public Sprite smallShotSprite;

public Sprite largeShotSprite;
public Sprite homingShotSprite;
public Sprite blastSprite;
public final Sprite bossSprite;
public Sprite titleSprite;
public Sprite bonusSprite;
/**
 * Player's direction code. It drives scrolling, the muzzle choice, the sides where drifters and
 * bosses enter, and the player's step vector playerDx/playerDy.
 */
public byte heading;
/**
 * Per slot, set when the sprite last changed direction by a scripted turn. On level 2
 * updateActions lets formation ships fire only while it is set, and turnPlayer clears it for every
 * slot.
 */
public final boolean[] turned;
/**
 * Per slot: ticks between shots for formation ships, or the remaining lifetime for kind 15 shots;
 * -1 disables it. shotCounter counts up toward it.
 */
public short[] shotTimer;
public short[] shotCounter;
/**
 * Per slot aim point for formation ships and kind 15 shots, picked near the player's centre by
 * initKind while it is still -1. moveSprites ends a sprite's scripted turns once it comes within
 * nearDistance of this point.
 */
public int[] targetX;
public int[] targetY;
public byte[] lockId;
/**
 * Per slot ticks between scripted actions, counted by actionCounter: an animation step for
 * drifters, a turn for enemies and for kind 14 and 15 shots. A value of -1 or 0 means none.
 * updateActions adds 2 after every turn, so turns come more and more slowly.
 */
public short[] actionDelay;
public short[] actionCounter;
/**
 * Per slot behaviour and image selector, and also the index into spriteTable. Kinds used here: 1
 * and 4 are drifters from spawnDrifter, 8 to 11 are the formation ships of levels 0 to 3, 12 is a
 * player shot, 13 a blast, 14 to 16 enemy shots, 17 the boss and 18 a bonus.
 */
public byte[] kind;
/**
 * Per slot ticks to wait between 2-pixel steps, derived by updateScreenMotion; 32000 marks a
 * sprite that never moves on its own.
 */
public int[] moveDelay;
public byte[] moveCounter;
/**
 * Per slot on-screen step vector from updateScreenMotion. The larger component says how many steps
 * are taken on that axis for each step on the other axis; the smaller component is ±1 or 0.
 */
public byte[] dirX;
public byte[] dirY;
/**
 * Per slot count of major-axis steps since the last minor-axis step, used by moveSprites to follow
 * a slope.
 */
public byte[] xMoveAccum;
public byte[] yMoveAccum;
/**
 * Per slot: diagonalX is set when |dirX| > |dirY|, diagonalY when |dirY| > |dirX|, and neither
 * when the two are equal or the vector is axis-aligned. moveSprites uses them to choose its
 * stepping rule.
 */
public boolean[] diagonalX;
public boolean[] diagonalY;
/**
 * Number of live slots, packed from 0. removeSprite compacts the arrays, so indexes shift after a
 * removal and any loop that removes walks downward.
 */
public int spriteCount;
/**
 * Per slot top-left screen position in pixels; slot 49 is the boss.
 */
public int[][] positions;
public byte[] animCounter;
public byte[] animDelay;
/**
 * Per slot image frame. For directional kinds animate sets it from facing through directionFrames,
 * and checkPlayerHit uses it to pick the sample points of kind 14 and 15 shots.
 */
public byte[] frame;
/**
 * Per slot direction code that the sprite points along; dx and dy hold its vector.
 */
public byte[] facing;
static final byte TURN_STATE_0 = 0;
static final byte TURN_STATE_1 = 1;
static final byte TURN_STATE_2 = 2;
static final byte TURN_STATE_3 = 3;
/**
 * Per slot turn sense, 1 or 2, chosen by addSprite; turnSprite turns clockwise when it is 2 and
 * counter-clockwise otherwise.
 */
byte[] turnMode;
/**
 * Ticks left for the level name drawn below the centre, set to 150 by nextLevel and decremented
 * once per paint.
 */
short titleTimer;
/**
 * Per slot multiplier on the heading vector, read only by updateScreenMotion. Drifters and blasts
 * have 0, so they move only through the player's own motion.
 */
public byte[] speed;
/**
 * Per slot world heading vector, taken from the direction code in addSprite or from neighborDirs
 * on each turn.
 */
public byte[] dx;
public byte[] dy;
/**
 * Player speed multiplier used by updateScreenMotion: 3 in play and 0 after a death in a boss
 * fight; scrollBackground does nothing while it is 0.
 */
public byte thrust;
/**
 * Player heading vector, set from neighborDirs on each turn and reset to (0,-1) for heading 3.
 */
public byte playerDx;
public byte playerDy;
/**
 * Indexed by level and passed as the third argument of bossSprite.load in spawnBoss.
 */
static final byte[] sheetSizes = {73, 43, 40, 39};

	final Sprite[] spriteTable;
         /**
          * For each shot frame 0 to 11, three points inside a kind 15 shot image, relative to its
          * top-left corner, tested against the player's pixels in checkPlayerHit.
          */
         final short[][][] bulletPoints = {{{3, 1}, {1, 8}, {5, 8}},
            {{3, 10}, {1, 3}, {5, 3}},
            {{7, 2}, {1, 7}, {5, 9}},
            {{1, 2}, {3, 9}, {7, 7}},
            {{10, 4}, {2, 6}, {5, 10}},
            {{1, 4}, {6, 10}, {9, 6}},
            {{10, 8}, {2, 6}, {2, 10}},
            {{1, 8}, {9, 6}, {9, 11}},
            {{10, 11}, {4, 5}, {2, 9}},
            {{1, 11}, {7, 5}, {9, 9}},
            {{7, 11}, {5, 3}, {1, 5}},
            {{1, 11}, {3, 2}, {7, 5}}
    };

	/**
	 * The same as bulletPoints, but for kind 14 shots.
	 */
	final short[][][] shapeOffsets = {{{3, 1}, {3, 6}, {3, 11}},
				{{6, 1}, {6, 6}, {6, 11}},
				{{2, 10}, {5, 6}, {7, 2}},
				{{1, 2}, {5, 7}, {7, 10}},
				{{2, 11}, {6, 8}, {9, 5}},
				{{2, 6}, {7, 9}, {11, 12}},
                {{2, 11}, {7, 11}, {12, 11}},
				{{2, 11}, {7, 11}, {12, 11}},
				{{2, 5}, {7, 9}, {11, 11}},
				{{2, 12}, {6, 8}, {10, 8}},
				{{2, 3}, {5, 7}, {7, 11}},
				{{1, 12}, {5, 7}, {7, 3}}
    };

        /**
         * Progress of the zoom-in that paint draws; 64 means finished. Outside boss fights, while
         * it is below 64 run only spawns drifters and moves sprites.
         */
        int fadeStep;
    /**
     * Key sequence watched by keyPressed; once it is entered in full, cheatUnlocked stops run from
     * taking lives.
     */
    static final int[] CHEAT_CODE = new int[]{Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM3};
    /**
     * Number of keys of CHEAT_CODE matched so far.
     */
    int cheatIndex = 0;
    boolean cheatUnlocked;
    /**
     * Cleared for good once the code is complete, or when a wrong key arrives after at least one
     * correct one; a wrong key before the first correct one leaves it set.
     */
    boolean cheatArmed = true;
    static boolean levelShown = false;

    // distance factor indexed by |dx| + |dy|
    public int[] distanceScale = {1, 2236, 1581, 1000};
    //countdown to the next drifting enemy
    public byte drifterTimer;
    public byte pauseTimer;
    //formation enemies currently on screen
    public byte activeEnemies;
    /**
     * Cap on formation ships alive at once, checked by spawnFormation against activeEnemies.
     */
    final byte maxActive;
    //spawn position base
    int[] spawnPos;
    //direction vector helper
    byte[] dirVector;
    //HUD digit groups
    public DigitSprite scoreHUD;
    /**
     * Kills remaining before the boss, drawn beside the formation icon; nextLevel sets its
     * position per level.
     */
    public DigitSprite killHUD;
    //intro / timing
    public boolean introPlaying;
    /**
     * While set, paint shows only background.image, and run waits until 2 seconds have passed
     * since startGame, or until a key is pressed, before play starts.
     */
    public boolean splashShown;
    /**
     * Intro countdown in 100 ms steps starting from 100. At 0 the title picture is shown, and -1
     * marks it as shown, after which any key opens the main menu.
     */
    public byte introTimer;
    /**
     * Time at which startGame began; run keeps the pre-level picture up until 2 seconds have
     * passed since then.
     */
    public long lastTickTime;
    //title/splash image
    public Sprite splashSprite;
    //scratch arrays
    byte[] dirTemp;

    // direction code to sprite frame
    static final byte[] directionFrames = {
        DIR_7, DIR_5, DIR_3, DIR_0, DIR_2, DIR_4,
        DIR_6, DIR_8, DIR_10, DIR_1, DIR_11, DIR_9
    }; // indexed by heading etc.

    // player muzzle positions per level
    public static int[][] spawnTableX =
    {
        {63, 58, 67, 63, 69, 55, 59, 59, 59, 71, 71, 71},
        {63, 58, 67, 63, 69, 55, 59, 59, 59, 71, 71, 71},
        {60, 54, 67, 60, 65, 54, 59, 56, 56, 71, 73, 73},
        {63, 58, 67, 63, 69, 55, 59, 59, 59, 71, 71, 71}
    };
    /**
     * Player muzzle positions per level, indexed by the column that fireShotFromPlayer picks for
     * the heading; the matching X values are in spawnTableX.
     */
    public static int[][] spawnTableY =
    {
        {58, 58, 58, 70, 70, 70, 64, 60, 66, 64, 68, 58},
        {58, 58, 58, 70, 70, 70, 64, 60, 66, 64, 68, 58},
        {58, 56, 56, 70, 70, 70, 67, 62, 71, 67, 75, 60},
        {58, 58, 58, 70, 70, 70, 64, 60, 66, 64, 68, 58}
    };
    int[] spawnOffsets;
    final int[] muzzlePoints;       // one or two points: x0, y0, x1, y1
    /**
     * Distance beyond each screen edge that removeOffscreen allows before it drops a sprite; the
     * bottom test also uses marginX.
     */
    public byte marginX = 25, marginY = 25;
    /**
     * Base and random range of the turn interval for formation ships: initKind sets actionDelay to
     * baseDelay plus 0 to delayRange-1.
     */
    public byte baseDelay = 50;
    public byte delayRange = 20;
    public final static byte SPAWN_DELAY_A = 100;
    public final static byte SPAWN_DELAY_B = 110;
    public final static byte SPAWN_DELAY_C = 100; 
    public final static byte SPAWN_DELAY_D = 50;
    public final static byte SPAWN_DELAY_E = 20;
    public final static byte SPAWN_DEPTH=3;
    public final static byte LIVES_STEP=1;
    public final static byte STATE_IDLE=0;
     public final static byte STATE_START = 0,STATE_NONE=0;
     public final static byte STEP_A = 1,STEP_B=1,STEP_C=1,STEP_D=1; 
    public  final static byte MAX_PARTICLES=15,ORIGIN=0;
    public final static byte PLAYER_WIDTH=6,PLAYER_HEIGHT=6,FRAME_STEP=4;
    public final static byte SPAWN_RANGE=25,SPAWN_RANGE_Y=25;
    public byte startBombs=10;
    public  final static byte FRAME_0=0, FRAME_1=1, FRAME_2=2,FRAME_3=3,FRAME_4=4,FRAME_5=5,FRAME_6=6,FRAME_7=7,FRAME_8=8,FRAME_9=9;
    /**
     * Hit boxes as offsets from a sprite's top-left corner. Boxes 0 to 3 are for formation kinds 8
     * to 11, 4 and 5 for kinds 14 and 15, 7 for player shots, 8 for the level 0 boss and 9 for
     * bonuses. hitRight and hitBottom are far-edge offsets, not sizes.
     */
    public byte[] hitLeft,hitTop,hitRight,hitBottom;
    /**
     * Player hit rectangle on screen, fixed per level by nextLevel; the player image is drawn at
     * (playerX-2, playerY-2).
     */
    public int playerX, playerY, playerRight, playerBottom;
    /**
     * Per slot, set by checkPlayerHit on the sprites that touched the player, so that run can
     * explode and remove them.
     */
    public boolean[] hitFlags;
    /**
     * Manhattan distance to targetX/targetY below which moveSprites ends a sprite's scripted
     * turns.
     */
    public byte nearDistance = 10;
    public byte rateDivisor = 5;      // shared normalization
    public short minFireDistance = 40;    // minimum distance to the player before an enemy fires
    /**
     * Points for each bonus picked up in collectBonuses.
     */
    public byte bonusPoints = 100;
        //level completion bonuses
    public int levelBonus0 = 1000;
    /**
     * nextLevel adds levelBonus0 to levelBonus2 on leaving levels 0 to 2; run adds levelBonus3
     * when the last level is won.
     */
    public int levelBonus1 = 1500;
    public int levelBonus2 = 2000;
    public int levelBonus3 = 2500;

    /**
     * Points that run adds for each destroyed kind outside boss fights; during a boss fight only
     * kinds 14 and 15 score.
     */
    public byte scoreType8 = 10;
    public byte scoreType9 = 15;
    public byte scoreType10 = 20;
    public byte scoreDefault = 25;
    public byte scoreType14 = 10;
    public byte scoreType15 = 10;
        //player status / extra lives
    public long nextLifeScore = 1000;
    /**
     * Per slot removal mark, set by checkBulletHits and updateActions and read by run.
     * checkBossHits reuses the same array for its results and overwrites the marks of the live
     * slots.
     */
    public boolean[] destroyed;
    public byte difficulty=0;
    public byte frameCounter;

    /**
     * Owning MIDlet, used for menus, labels, name entry and exit.
     */
    public static AstroFighter midlet;
    byte[] aimVector;
    /**
     * Set by moveMothership each tick. The past flags mean the boss is beyond the outer bounds on
     * that side; the inside flags mean it is within the inner bounds on that axis.
     */
    public boolean pastBottom;
    public boolean pastTop;
    public boolean pastRight;
    public boolean pastLeft;
    public boolean insideY;
    public boolean insideX;
    // mothership turrets
    public int[][] turretOffsets;
    /**
     * Per turret direction code and image frame; updateTurrets turns each turret one notch every
     * 20 ticks toward the player.
     */
    public byte[] turretDir;
    public byte[] turretFrame;
    /**
     * Per turret burst state: ticks until the next burst, shots fired in the current burst, ticks
     * to the next shot, and ticks to the next re-aim.
     */
    public int[] turretCooldown;
    public byte[] turretShots;
    public byte[] turretShotDelay;
    public byte[] turretAimTimer;
    /**
     * Turret tuning: ticks between bursts, ticks between shots within a burst, and shots per
     * burst.
     */
    public int turretReload;
    public byte turretShotGap;
    public byte turretBurst;
    // mothership movement bounds
    public byte innerTop;
    public int innerBottom;
    public int innerRight;
    public int innerLeft;
    public int outerTop;
    public int outerBottom;
    public int outerLeft;
    public int outerRight;
    public final byte bossSlot;
    /**
     * Bonus limits: how many bonuses may be alive at once, the 1-in-bonusChance roll in rollBonus,
     * and the live count that addSprite and removeSprite keep.
     */
    public byte maxBonuses;
    public byte bonusCount;
    public byte bonusChance;
    /**
     * Time at which resetPlayer found no lives left; run starts the game-over picture 800 ms
     * later.
     */
    long gameOverTime;
    boolean gameOver;
    /**
     * Bands of |100*dy/dx| that directionCode uses to choose horizontal, shallow, steep or
     * vertical codes.
     */
    public int[] slopeLimits;
    /**
     * Counters that make diagonal headings scroll the minor axis only on every second tick in
     * scrollBackground.
     */
    public byte horizontalStep;
    public byte verticalStep;
    int randomTemp;
    /**
     * 0 while playSound believes a clip is playing, 1 otherwise; written both from the game thread
     * and from the sound callback.
     */
    private volatile int soundState;
    /**
     * Byte length of each of the eight clips that loadSounds reads back to back. By call site:
     * clip 0 plays on game over, 1 on a cleared level, 2 at the intro, 3 on the win, 4 on
     * explosions, 5 when the player or a boss is destroyed, 6 on a bonus and 7 on an extra life.
     */
    static final int[] SOUND_SIZES = new int[]{68, 97, 162, 56, 75, 116, 68, 52};
    /**
     * Clip data, static and filled once by loadSounds.
     */
    static byte[][] sounds = new byte[8][];
    private Sound sound;
    static boolean soundReady;

    /**
     * Evens out vector lengths. (0,-1) is scaled by 2236, while a one-notch vector like (2,1) is
     * scaled by 1000 to (2000,1000), whose length is also about 2236. Sums of 0, 1 and 3 occur
     * with the vectors used here; a sum of 0 gives 1.
     */
    public int distanceFactor(int deltaX, int deltaY) {
        return distanceScale[Math.abs(deltaX) + Math.abs(deltaY)];
    }

    // computes the on-screen motion of a sprite relative to the moving player
    public void updateScreenMotion(int index) {
        // Blasts (kind 13) stay where they were spawned; 32000 is the value that moveSprites
        // treats as never move.
        if (kind[index] == 13) {
            moveDelay[index] = 32000;
            return;
        }
        // Relative velocity in world units: the sprite's heading times speed and distanceFactor,
        // minus the player's heading times thrust and distanceFactor. Example: with the player on
        // heading 3 (0,-1) at thrust 3, and a player shot of speed 15 on the same heading, relX =
        // 0 and relY = -33540 + 6708 = -26832.
        long relX = dx[index] * speed[index] * distanceFactor(dx[index], dy[index]) - playerDx * thrust * distanceFactor(playerDx, playerDy);
        long relY = dy[index] * speed[index] * distanceFactor(dx[index], dy[index]) - playerDy * thrust * distanceFactor(playerDx, playerDy);
        // Pure vertical motion. With relY = -26832: dirY = -1, moveDelay = 268, rate = 268/5 = 53
        // and moveDelay = 20/53 = 0, so the shot steps 2 pixels up every tick. When relY is also
        // 0, dirY is -1 and the delay comes out as 20 for kinds above 3.
        if (relX == 0) {
            dirX[index] = 0;
            if (relY > 0) {
                dirY[index] = 1;
            } else {
                dirY[index] = -1;
            }
            if (relY != 0) {
                moveDelay[index] = (int) (Math.abs(relY) / 100);
            } else {
                moveDelay[index] = rateDivisor;
            }
            diagonalX[index] = false;
            diagonalY[index] = false;
            // The diagonal flags were just cleared, so the multiplier here is 1. Dividing 20 by
            // the rate turns a large relative speed into a short delay.
            int rate = moveDelay[index] * (diagonalX[index] ? Math.abs(dirX[index]) : diagonalY[index] ? Math.abs(dirY[index]) : 1) / rateDivisor;
            // Kinds up to 3 count four times as fast. Under the thrust-3 player, a kind 1 drifter
            // has relY = 6708 and rate 13*4 = 52, giving delay 0 and a step every tick; a kind 4
            // drifter gets rate 13 and delay 1, a step every other tick.
            if (kind[index] <= 3) {
                rate *= 4;
            }
            // A rate of 0 means less than one step per 20 ticks, so the sprite is frozen with the
            // 32000 marker.
            if (rate != 0) {
                moveDelay[index] = 20 / rate;
            } else {
                moveDelay[index] = 32000;
            }
            return;
        }
        // Pure horizontal motion, handled like the vertical case with the axes swapped.
        if (relY == 0) {
            dirY[index] = 0;
            if (relX > 0) {
                dirX[index] = 1;
            } else {
                dirX[index] = -1;
            }
            if (relX != 0) {
                moveDelay[index] = (int) (Math.abs(relX) / 100);
            } else {
                moveDelay[index] = rateDivisor;
            }
            diagonalX[index] = false;
            diagonalY[index] = false;
            int rate = moveDelay[index] * (diagonalX[index] ? Math.abs(dirX[index]) : diagonalY[index] ? Math.abs(dirY[index]) : 1) / rateDivisor;
            if (kind[index] <= 3) {
                rate *= 4;
            }
            if (rate != 0) {
                moveDelay[index] = 20 / rate;
            } else {
                moveDelay[index] = 32000;
            }
            return;
        }
        // Mixed motion: the larger component becomes the number of major steps per minor step,
        // rounded to nearest; ratio is at least 100 here, so sign is 1. Example: relX = 3000, relY
        // = -1000 gives ratio 300, dirX = (300+50)/100 = 3, dirY = -1 and moveDelay = 3000/300 =
        // 10.
        if (Math.abs(relX) > Math.abs(relY)) {
            long ratio = Math.abs(relX * 100 / relY);
            int sign;
            if (ratio > 0) {
                sign = 1;
            } else {
                sign = -1;
            }
            dirX[index] = (byte) ((ratio + 50 * sign) / 100);
            if (relX < 0) {
                dirX[index] = (byte) -dirX[index];
            }
            if (relY > 0) {
                dirY[index] = 1;
            } else {
                dirY[index] = -1;
            }
            // moveDelay becomes the size of one major step: the major component divided by its
            // step count.
            moveDelay[index] = (int) Math.abs(relX / (dirX[index] * 100));
        } else {
            long ratio = Math.abs(relY * 100 / relX);
            int sign;
            if (ratio > 0) {
                sign = 1;
            } else {
                sign = -1;
            }
            dirY[index] = (byte) ((ratio + 50 * sign) / 100);
            if (relY < 0) {
                dirY[index] = (byte) -dirY[index];
            }
            if (relX > 0) {
                dirX[index] = 1;
            } else {
                dirX[index] = -1;
            }
            moveDelay[index] = (int) Math.abs(relY / (dirY[index] * 100));
        }
        // Keeps the delay at least 1 and handles a zero vector.
        if (moveDelay[index] == 0 || dirX[index] == 0 && dirY[index] == 0) {
            moveDelay[index] = 1;
        }
        diagonalX[index] = false;
        diagonalY[index] = false;
        // diagonalX or diagonalY tells moveSprites which axis steps every time; equal components
        // such as (1,1) move both axes together.
        if (Math.abs(dirX[index]) > Math.abs(dirY[index])) {
            diagonalX[index] = true;
            diagonalY[index] = false;
        } else if (Math.abs(dirX[index]) < Math.abs(dirY[index])) {
            diagonalX[index] = false;
            diagonalY[index] = true;
        }
        // The multiplier is the larger component, so in the example rate = 10*3/5 = 6 and
        // moveDelay = 20/6 = 3: x moves every 4 ticks, and y moves on every third of those steps.
        int rate = moveDelay[index] * (diagonalX[index] ? Math.abs(dirX[index]) : diagonalY[index] ? Math.abs(dirY[index]) : 1) / rateDivisor;
        if (kind[index] <= 3) {
            rate *= 4;
        }
        if (rate != 0) {
            moveDelay[index] = 20 / rate;
        } else {
            moveDelay[index] = 32000;
        }
    }

    /**
     * Formations stop during a boss fight, but drifters keep coming.
     */
    public void spawnEnemies() {
        if (!bossActive) {
            spawnFormation();
        }
        spawnDrifter();
    }

    /**
     * Launches one V of 3 to 5 formation ships from a random edge. It does nothing while the level
     * is ending, when kills plus ships alive already cover the quota, or when the group would push
     * activeEnemies past maxActive.
     */
    void spawnFormation() {
        if (levelEndTimer == 0) {
            int count = 3 + randomInt(3);
            if (count > killQuota[level] - killCount - activeEnemies) {
                count = killQuota[level] - killCount - activeEnemies;
            }
            if (count <= 0) {
                return;
            }
            if (activeEnemies + count > maxActive) {
                return;
            }
            byte enemyKind = (byte) (8 + level);
            // side is a random direction code. Codes 11, 0 and 1 point left, 2 to 4 up, 5 to 7
            // right and 8 to 10 down, and the group starts on the edge on that side.
            byte side = (byte) randomInt(12);
            int edge;
            if (side != 11 && side != 0 && side != 1) {
                if (side >= 2 && side <= 4) {
                    edge = 1;
                } else if (side >= 5 && side <= 7) {
                    edge = 2;
                } else {
                    edge = 3;
                }
            } else {
                edge = 0;
            }
            // Edge 0 starts 15 pixels left of the screen and edge 1 15 pixels above it; edges 2
            // and 3 start at the right and bottom edges. Each starts at a random point along its
            // edge.
            switch (edge) {
                case 0:
                    spawnPos[0] = -15;
                    spawnPos[1] = randomInt(SCREEN_HEIGHT);
                    break;
                case 1:
                    spawnPos[1] = -15;
                    spawnPos[0] = randomInt(SCREEN_WIDTH);
                    break;
                case 2:
                    spawnPos[0] = SCREEN_WIDTH;
                    spawnPos[1] = randomInt(SCREEN_HEIGHT);
                    break;
                case 3:
                    spawnPos[1] = SCREEN_HEIGHT;
                    spawnPos[0] = randomInt(SCREEN_WIDTH);
                    break;
                default:
                    break;
            }
            // The group heads away from side, into the screen: side 0 gives 6 (right), side 4
            // gives 10 (down-left).
            byte direction = (byte) ((side + 6) % 12);
            // removeSprite decrements this as each ship of the current formation kind leaves.
            activeEnemies += count;
            switch (edge) {
                case 0:
                    // Ships spread along the edge around spawnPos. The middle ship leads, and the
                    // ships further out are set back by one ship per place. Example: level 0,
                    // count 3, y 40 gives (-30,25), (-15,40) and (-30,55).
                    for (int n = 0; n < count; n++) {
                        addSprite(spawnPos[0] - Math.abs(n - count / 2) * shipWidths[level], spawnPos[1] + (n - count / 2) * shipHeights[level], direction, enemyKind);
                    }
                    break;
                case 1:
                    // For the top and bottom edges, both offsets use the ship width.
                    for (int n = 0; n < count; n++) {
                        addSprite(spawnPos[0] + (n - count / 2) * shipWidths[level], spawnPos[1] - Math.abs(n - count / 2) * shipWidths[level], direction, enemyKind);
                    }
                    break;
                case 2:
                    for (int n = 0; n < count; n++) {
                        addSprite(spawnPos[0] + Math.abs(n - count / 2) * shipWidths[level], spawnPos[1] + (n - count / 2) * shipHeights[level], direction, enemyKind);
                    }
                    break;
                case 3:
                    for (int n = 0; n < count; n++) {
                        addSprite(spawnPos[0] + (n - count / 2) * shipWidths[level], spawnPos[1] + Math.abs(n - count / 2) * shipWidths[level], direction, enemyKind);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts down drifterTimer. When it runs out, places a kind 1 or 4 object just beyond the edge
     * the player is heading toward, then waits 10 to 24 calls before the next. Drifters have speed
     * 0, so they move only as the player moves.
     */
    public void spawnDrifter() {
        // resetPlayer sets drifterTimer to 0, so the first call after a reset takes it to -1 and
        // spawns at once.
        drifterTimer--;
        if (drifterTimer > 0) {
            return;
        }
        drifterTimer = (byte) (10 + randomInt(15));
        int drifterKind = (random.nextInt() & 1) == 0 ? 1 : 4;
        switch (heading) {
            case 0:
            case 1:
            case 11:
                // The direction given does not change the motion, because drifters have speed 0.
                addSprite(-15, randomInt(SCREEN_HEIGHT), (byte) 6, (byte) drifterKind);
                break;
            case 2:
            case 3:
            case 4:
                addSprite(randomInt(SCREEN_WIDTH), -15, (byte) 3, (byte) drifterKind);
                break;
            case 5:
            case 6:
            case 7:
                addSprite(SCREEN_WIDTH, randomInt(SCREEN_HEIGHT), (byte) 0, (byte) drifterKind);
                break;
            case 8:
            case 9:
            case 10:
                addSprite(randomInt(SCREEN_WIDTH), SCREEN_HEIGHT, (byte) 3, (byte) drifterKind);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a small vector toward (toX,toY) in the shared dirVector: the larger axis holds the
     * rounded ratio of the two deltas, the other ±1. Example from (0,0): to (30,-10) the ratio is
     * 300, giving (3,-1); to (26,10) it is 260, and the remainder 60 rounds up to (3,1); to
     * (25,10) the remainder 50 stays at (2,1). Use the result before the next call.
     */
    public byte[] directionTo(int fromX, int fromY, int toX, int toY) {
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        // When both deltas are 0, the result is (0,-1).
        if (deltaX == 0) {
            dirVector[0] = 0;
            if (deltaY > 0) {
                dirVector[1] = 1;
            } else {
                dirVector[1] = -1;
            }
            return dirVector;
        }
        if (deltaY == 0) {
            if (deltaX > 0) {
                dirVector[0] = 1;
            } else {
                dirVector[0] = -1;
            }
            dirVector[1] = 0;
            return dirVector;
        }
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            int ratio = Math.abs(deltaX * 100 / deltaY);
            if (ratio % 100 > 50) {
                if (deltaX > 0) {
                    dirVector[0] = (byte) (ratio / 100 + 1);
                } else {
                    dirVector[0] = (byte) (-ratio / 100 - 1);
                }
            } else if (deltaX > 0) {
                dirVector[0] = (byte) (ratio / 100);
            } else {
                dirVector[0] = (byte) (-ratio / 100);
            }
            if (deltaY > 0) {
                dirVector[1] = 1;
            } else {
                dirVector[1] = -1;
            }
        } else {
            int ratio = Math.abs(deltaY * 100 / deltaX);
            if (ratio % 100 > 50) {
                if (deltaY > 0) {
                    dirVector[1] = (byte) (ratio / 100 + 1);
                } else {
                    dirVector[1] = (byte) (-ratio / 100 - 1);
                }
            } else if (deltaY > 0) {
                dirVector[1] = (byte) (ratio / 100);
            } else {
                dirVector[1] = (byte) (-ratio / 100);
            }
            if (deltaX > 0) {
                dirVector[0] = 1;
            } else {
                dirVector[0] = -1;
            }
        }
        return dirVector;
    }

    /**
     * Resets per-game state and shows the title picture while run loads the first level. With
     * newGame false, score and lives carry over and the game gets harder.
     */
    public void startGame(boolean newGame) {
        for (int n = 0; n < 10; n++) {
            System.gc();
        }
        titleTimer = 0;
        keyDown = false;
        // The player's image is freed here; nextLevel reloads it for the new level.
        playerSprite.releaseImage();
        System.gc();
        System.gc();
        loadBackground('t');
        splashShown = true;
        won = false;
        lastTickTime = System.currentTimeMillis();
        killCount = 0;
        fadeTimer = 0;
        if (newGame) {
            score = 0;
            nextLifeScore = 1000L;
            lives = 3;
            // killQuota is static and continued games raise it, so a new game puts back the
            // starting values.
            killQuota[0] = 20;
            killQuota[1] = 25;
            killQuota[2] = 30;
            killQuota[3] = 35;
        } else {
            for (int n = 0; n < 4; n++) {
                killQuota[n] += 20;
            }
            maxHits += 8;
        }
        bossActive = false;
        // -1 marks no flash running; run counts only positive values down.
        flashTimer = -1;
        quitting = false;
        spriteCount = 0;
        scrollX = 0;
        scrollY = 0;
        // -1 so that run's splash step calls nextLevel, whose increment makes it level 0.
        level = -1;
        dead = false;
        // 64 means no zoom-in transition is running.
        fadeStep = 64;
    }

    /**
     * Sets fixed tuning values, loads the shared sprite sheets from gr and the sound clips, and
     * sizes every per-slot array to MAX_ENTITIES. playerSprite, bossSprite and formationSprite
     * start empty; nextLevel and spawnBoss fill them for each level.
     */
    public GameCanvas()
    {
        maxActive = 10;
        spawnPos = new int[2];
        dirVector = new byte[2];
        dirTemp = new byte[3];
        spawnOffsets = new int[2];
        muzzlePoints = new int[4];
        aimVector = new byte[2];
        turretOffsets = new int[][]{{35, 10}, {35, 30}};
        turretDir = new byte[]{9, 9};
        turretFrame = new byte[]{0, 0};
        turretCooldown = new int[]{0, 0};
        turretShots = new byte[]{0, 0};
        turretShotDelay = new byte[]{0, 0};
        turretAimTimer = new byte[]{0, 0};
        turretReload = 100;
        turretShotGap = 10;
        turretBurst = 5;
        innerTop = -40;
        innerBottom = 128;
        innerRight = 128;
        innerLeft = -20;
        outerTop = -60;
        outerBottom = 138;
        outerLeft = -60;
        outerRight = 138;
        bossSlot = 49;
        maxBonuses = 4;
        bonusChance = 6;
        slopeLimits = new int[]{26, 100, 373};
        soundState = 1;
        keyDown = false;
        inMenu = false;
        introPlaying = true;
        introTimer = 100;
        lastTickTime = System.currentTimeMillis();
        //random init
        random = new Random();
        // Each Sprite and DigitSprite reads its part from this one stream in turn, so the order of
        // these calls has to follow the order of the data in gr.
        InputStream is = getClass().getResourceAsStream("gr");
        flyerSprite = new Sprite(is, 818, 17, true);
        gunnerSprite = new Sprite(is, 539, 10, true);
        blastSprite = new Sprite(is, 858, 20, true);
        largeShotSprite = new Sprite(is, 300, 14, true);
        homingShotSprite = new Sprite(is, 191, 12, true);
        smallShotSprite = new Sprite(is, 109, 3, true);
        turretSprite = new Sprite(is, 883, 17, true);
        scoreHUD = new DigitSprite(is, 193, 6, 0, 9, 118, 0, 8);
        killHUD = new DigitSprite(is, 180, 3, 0, 5, 22, 116, 5);
        titleSprite = new Sprite(is, 811, 18, true);
        bonusSprite = new Sprite(is, 221, 9, true);
        bonusSprite.setFrame(1);
        try {
            is.close();
        } catch (IOException e) {
        }
        is = null;
        System.gc();
        // formationSprite is a single object shared by spriteTable entries 8 to 11, so it must
        // exist before spriteTable is built.
        formationSprite = new Sprite();
        destroyed = new boolean[MAX_ENTITIES];
        turned = new boolean[MAX_ENTITIES];
        actionDelay = new short[MAX_ENTITIES];
        actionCounter = new short[MAX_ENTITIES];
        targetX = new int[MAX_ENTITIES];
        targetY = new int[MAX_ENTITIES];
        shotTimer = new short[MAX_ENTITIES];
        shotCounter = new short[MAX_ENTITIES];
        kind = new byte[MAX_ENTITIES];
        moveDelay= new int[MAX_ENTITIES];
        xMoveAccum = new byte[MAX_ENTITIES];
        yMoveAccum = new byte[MAX_ENTITIES];
        dirX = new byte[MAX_ENTITIES];
        dirY = new byte[MAX_ENTITIES];
        moveCounter = new byte[MAX_ENTITIES];
        diagonalX = new boolean[MAX_ENTITIES];
        diagonalY = new boolean[MAX_ENTITIES];
        lockId = new byte[MAX_ENTITIES];
        positions = new int[MAX_ENTITIES][2];
        animCounter = new byte[MAX_ENTITIES];
        animDelay= new byte[MAX_ENTITIES];
        frame = new byte[MAX_ENTITIES];
        facing = new byte[MAX_ENTITIES];
        turnMode = new byte[MAX_ENTITIES];
        dx = new byte[MAX_ENTITIES];
        dy = new byte[MAX_ENTITIES];
        speed = new byte[MAX_ENTITIES];
        hitFlags = new boolean[MAX_ENTITIES];
        hitTop = new byte[]{3, 3, 3, 3, 3, 3, 0, 0, 5, 1};
        // hitLeft is the same array as hitTop, so left and top offsets are always equal, and
        // changing one changes the other.
        hitLeft = hitTop;
        hitRight = new byte[]{11, 11, 11, 11, 10, 10, 5, 5, 65, 12};
        hitBottom = new byte[]{14, 14, 14, 14, 10, 10, 5, 5, 50, 12};
                mapOffset = new int[2];
        // paint may now draw.
        ready = true;
        // Indexed by kind. Kinds 8..11 share formationSprite, which nextLevel reloads for each
        // level. Null kinds are never drawn or exploded through this table.
        spriteTable = new Sprite[]
        {
            null, flyerSprite, null, null, gunnerSprite, null, null, null, formationSprite, formationSprite, formationSprite,
            formationSprite, smallShotSprite,
            blastSprite, largeShotSprite, homingShotSprite, smallShotSprite, null, bonusSprite
        };
        initSound();
        bossSprite = new Sprite();
        playerSprite = new Sprite();
    }

    /**
     * Returns, in the shared dirTemp, the code one notch clockwise or counter-clockwise from
     * dirCode in [2], and that code's step vector in [0] and [1]. Example: 3 (up) clockwise gives
     * (1,-2) and code 4; 0 counter-clockwise gives (-2,1) and code 11. A code outside 0 to 11
     * leaves dirTemp unchanged, and the next call overwrites the result.
     */
    public byte[] neighborDirs(byte dirCode, boolean clockwise)
    {
        if (clockwise)
        {
            if (dirCode == 9)
            {
                dirTemp[0] = -1;
                dirTemp[1] = 2;
                dirTemp[2] = 10;
            }

            if (dirCode == 10)
            {
                dirTemp[0] = -2;
                dirTemp[1] = 1;
                dirTemp[2] = 11;
            }

            // Clockwise wraps from 11 to 0.
            if (dirCode == 11)
            {
                dirTemp[0] = -1;
                dirTemp[1] = 0;
                dirTemp[2] = 0;
            }

            if (dirCode == 0)
            {
                dirTemp[0] = -2;
                dirTemp[1] = -1;
                dirTemp[2] = 1;
            }

            if (dirCode == 1)
            {
                dirTemp[0] = -1;
                dirTemp[1] = -2;
                dirTemp[2] = 2;
            }

            if (dirCode == 2)
            {
                dirTemp[0] = 0;
                dirTemp[1] = -1;
                dirTemp[2] = 3;
            }

            if (dirCode == 3)
            {
                dirTemp[0] = 1;
                dirTemp[1] = -2;
                dirTemp[2] = 4;
            }

            if (dirCode == 4)
            {
                dirTemp[0] = 2;
                dirTemp[1] = -1;
                dirTemp[2] = 5;
            }

            if (dirCode == 5)
            {
                dirTemp[0] = 1;
                dirTemp[1] = 0;
                dirTemp[2] = 6;
            }

            if (dirCode == 6)
            {
                dirTemp[0] = 2;
                dirTemp[1] = 1;
                dirTemp[2] = 7;
            }

            if (dirCode == 7)
            {
                dirTemp[0] = 1;
                dirTemp[1] = 2;
                dirTemp[2] = 8;
            }

            if (dirCode == 8)
            {
                dirTemp[0] = 0;
                dirTemp[1] = 1;
                dirTemp[2] = 9;
            }
        }
        else
        {
            if (dirCode == 9)
            {
                dirTemp[0] = 1;
                dirTemp[1] = 2;
                dirTemp[2] = 8;
            }

            if (dirCode == 10)
            {
                dirTemp[0] = 0;
                dirTemp[1] = 1;
                dirTemp[2] = 9;
            }

            if (dirCode == 11)
            {
                dirTemp[0] = -1;
                dirTemp[1] = 2;
                dirTemp[2] = 10;
            }

            if (dirCode == 0)
            {
                dirTemp[0] = -2;
                dirTemp[1] = 1;
                dirTemp[2] = 11;
            }

            // Counter-clockwise wraps from 1 to 0 and from 0 to 11.
            if (dirCode == 1)
            {
                dirTemp[0] = -1;
                dirTemp[1] = 0;
                dirTemp[2] = 0;
            }

            if (dirCode == 2)
            {
                dirTemp[0] = -2;
                dirTemp[1] = -1;
                dirTemp[2] = 1;
            }

            if (dirCode == 3)
            {
                dirTemp[0] = -1;
                dirTemp[1] = -2;
                dirTemp[2] = 2;
            }

            if (dirCode == 4)
            {
                dirTemp[0] = 0;
                dirTemp[1] = -1;
                dirTemp[2] = 3;
            }

            if (dirCode == 5)
            {
                dirTemp[0] = 1;
                dirTemp[1] = -2;
                dirTemp[2] = 4;
            }

            if (dirCode == 6)
            {
                dirTemp[0] = 2;
                dirTemp[1] = -1;
                dirTemp[2] = 5;
            }

            if (dirCode == 7)
            {
                dirTemp[0] = 1;
                dirTemp[1] = 0;
                dirTemp[2] = 6;
            }

            if (dirCode == 8)
            {
                dirTemp[0] = 2;
                dirTemp[1] = 1;
                dirTemp[2] = 7;
            }
        }

        return dirTemp;
    }

    /**
     * Turns the player one notch, restarts the scroll counters and recomputes every sprite's
     * screen motion, because relative motion depends on the player's vector.
     */
    public void turnPlayer(boolean clockwise) {
        horizontalStep = 0;
        verticalStep = 0;
        byte[] turn = neighborDirs(heading, clockwise);
        heading = turn[2];
        // playerDx and playerDy become the player's step vector for the new heading.
        playerDx = turn[0];
        playerDy = turn[1];
        scrollX = 0;
        scrollY = 0;
        playerSprite.setRotation(heading);
        for (int i = 0; i < spriteCount; i++) {
            // After a player turn every sprite counts as not turned, so on level 2 formation ships
            // hold fire until their own next turn.
            this.turned[i] = false;
            updateScreenMotion(i);
        }
        if (bossActive) {
            // Slot 49 lies outside spriteCount, so the boss is updated separately.
            updateScreenMotion(49);
        }
    }

    /**
     * Maps a direction code to a frame of the rotation sheets; for example, code 3 (up) gives
     * frame 0 and code 9 (down) gives frame 1.
     */
    public byte directionFrame(byte dirCode)
    {
        return directionFrames[dirCode];
    }

    //handle key events
    public void processKeys()
    {
        // Counts down every tick, even while the player is dead.
        if (fireCooldown > 0)
        {
            fireCooldown--;
        }

        // Input is ignored after the last life is gone.
        if (lives <= 0)
        {
            return;
        }

        // One key per tick: keyDown is cleared here, and a held key acts again only when
        // keyRepeated sets it.
        if (keyDown)
        {
            keyDown = false;

            switch (lastKey)
            {
                case NOKIA_SOFT_LEFT:
                    // run idles while inMenu is set, so the game stands still behind the pause
                    // menu.
                    inMenu = true;
                    midlet.showGameMenu();
                    break;

                case NOKIA_KEY_SELECT:
                case Canvas.KEY_NUM5:
                    // Fire is ignored during the cooldown and while the player is exploding.
                    if (fireCooldown > 0 || dead)
                    {
                        break;
                    }

                    fireCooldown = fireDelay;
                    fireShotFromPlayer();
                    break;

                // Right, down and the right-hand number keys turn clockwise; left, up and the
                // left-hand number keys turn counter-clockwise.
                case NOKIA_KEY_RIGHT:
                case NOKIA_KEY_DOWN:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM9:
                    turnPlayer(true);
                    break;

                case NOKIA_KEY_LEFT:
                case NOKIA_KEY_UP:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM7:
                    turnPlayer(false);
                    break;

                default:
                    break;
            }
        }
    }

    //fires a shot from the muzzle of the player's ship
    public void fireShotFromPlayer()
    {
        // Picks the muzzle column for the heading and spawns a kind 12 shot along it. Example on
        // level 0: heading 3 (up) uses column 0, (63,58), just above the ship; heading 9 (down)
        // uses column 3, (63,70).
        switch (heading)
        {
            case 0:
                spawnOffsets[0] = spawnTableX[level][6];
                spawnOffsets[1] = spawnTableY[level][6];
                break;
            case 1:
                spawnOffsets[0] = spawnTableX[level][7];
                spawnOffsets[1] = spawnTableY[level][7];
                break;
            case 2:
                spawnOffsets[0] = spawnTableX[level][1];
                spawnOffsets[1] = spawnTableY[level][1];
                break;
            case 3:
                spawnOffsets[0] = spawnTableX[level][0];
                spawnOffsets[1] = spawnTableY[level][0];
                break;
            case 4:
                spawnOffsets[0] = spawnTableX[level][2];
                spawnOffsets[1] = spawnTableY[level][2];
                break;
            case 5:
                spawnOffsets[0] = spawnTableX[level][11];
                spawnOffsets[1] = spawnTableY[level][11];
                break;
            case 6:
                spawnOffsets[0] = spawnTableX[level][9];
                spawnOffsets[1] = spawnTableY[level][9];
                break;
            case 7:
                spawnOffsets[0] = spawnTableX[level][10];
                spawnOffsets[1] = spawnTableY[level][10];
                break;
            case 8:
                spawnOffsets[0] = spawnTableX[level][4];
                spawnOffsets[1] = spawnTableY[level][4];
                break;
            case 9:
                spawnOffsets[0] = spawnTableX[level][3];
                spawnOffsets[1] = spawnTableY[level][3];
                break;
            case 10:
                spawnOffsets[0] = spawnTableX[level][5];
                spawnOffsets[1] = spawnTableY[level][5];
                break;
            case 11:
                spawnOffsets[0] = spawnTableX[level][8];
                spawnOffsets[1] = spawnTableY[level][8];
                break;
            default:
                break;
        }
        // The shot takes the player's heading, so updateScreenMotion gives it speed 15 minus the
        // player's own motion.
        addSprite(spawnOffsets[0], spawnOffsets[1], heading, (byte) 12);
    }

    // muzzle points of a sprite with two guns
    public int[] twinMuzzles(int index) {
        // Codes d and d+6 point opposite ways along one axis, so they share a pair of gun
        // positions. The two points lie on either side of the spot 11 pixels right and down from
        // the sprite's top-left, half a gunOffsets row each way. Example: facing 6 gives axis 0
        // and offsets (0,10), so the points are (x+11,y+16) and (x+11,y+6).
        int axis = facing[index] > 5 ? facing[index] - 6 : facing[index];
        muzzlePoints[0] = positions[index][0] + 11 + gunOffsets[axis][0] / 2;
        muzzlePoints[1] = positions[index][1] + 11 + gunOffsets[axis][1] / 2;
        muzzlePoints[2] = positions[index][0] + 11 - gunOffsets[axis][0] / 2;
        muzzlePoints[3] = positions[index][1] + 11 - gunOffsets[axis][1] / 2;
        return muzzlePoints;
    }

    /**
     * Puts the muzzle at the middle of the hit-box edge the sprite faces, in the shared
     * muzzlePoints; kind 9 and any other kind use box 0. Example: kind 8 facing 0 (left) at
     * (50,40) gives (50+3, 40+3+7) = (53,50).
     */
    public int[] muzzlePoint(int index) {
        int box = 0;
        switch (kind[index]) {
            case 8:
                box = 0;
                break;
            case 10:
                box = 2;
                break;
            case 11:
                box = 3;
                break;
            default:
                break;
        }
        muzzlePoints[0] = positions[index][0];
        muzzlePoints[1] = positions[index][1];
        switch (facing[index]) {
            case 0:
            case 1:
            case 11:
                muzzlePoints[0] += hitLeft[box];
                muzzlePoints[1] += hitTop[box] + (hitBottom[box] >> 1);
                break;
            case 2:
            case 3:
            case 4:
                muzzlePoints[0] += hitLeft[box] + (hitRight[box] >> 1);
                muzzlePoints[1] += hitTop[box];
                break;
            case 5:
            case 6:
            case 7:
                muzzlePoints[0] += hitLeft[box] + hitRight[box];
                muzzlePoints[1] += hitTop[box] + (hitBottom[box] >> 1);
                break;
            case 8:
            case 9:
            case 10:
                muzzlePoints[0] += hitLeft[box] + (hitRight[box] >> 1);
                muzzlePoints[1] += hitTop[box] + hitBottom[box];
                break;
            default:
                break;
        }
        return muzzlePoints;
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * drift is the player's own heading vector: stepping one notch back and then clockwise returns
     * the heading's vector, and code 0 is reached from 1 counter-clockwise.
     */
    public void removeOffscreen() {
        byte[] drift;
        if (heading > 0) {
            drift = neighborDirs((byte) (heading - 1), true);
        } else {
            drift = neighborDirs((byte) 1, false);
        }
        // Walks from the top slot down, because removeSprite shifts later slots down.
        byte last = (byte) (spriteCount - 1);
        int formationKind = 8 + level;
        for (byte i = last; i > -1; i--) {
            // Example: a ship 30 pixels left of the screen stays while its dx is positive, unless
            // the player heads right (drift[0] > 0).
            if (kind[i] == formationKind) {
                // formation enemies stay while they still move toward the screen
                if (positions[i][0] < 0 - marginX && (dx[i] <= 0 || drift[0] > 0)
                        || positions[i][0] > SCREEN_WIDTH + marginX && (dx[i] >= 0 || drift[0] < 0)
                        || positions[i][1] < 0 - marginY && (dy[i] <= 0 || drift[1] > 0)
                        || positions[i][1] > SCREEN_HEIGHT + marginX && (dy[i] >= 0 || drift[1] < 0)) {
                    removeSprite(i);
                }
            } else if (positions[i][0] < 0 - marginX || positions[i][0] > SCREEN_WIDTH + marginX || positions[i][1] < 0 - marginY || positions[i][1] > SCREEN_HEIGHT + marginX) {
                removeSprite(i);
            }
        }
    }

    // decodes a 2-bit paletted 128x128 image from "tbg" into the background buffer
    public void loadBackground(char which) {
        System.gc();
        // Frees the previous picture before the new 128x128 image is allocated.
        background.releaseImage();
        System.gc();
        background.image = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        Graphics tileGraphics = background.image.getGraphics();
        tileGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("tbg"));
        try {
            short[] palette = new short[4];
            short[] pixels = new short[64];
            byte[] packed = new byte[16];
            // Each picture is 16 by 16 tiles of 24 bytes (8 palette bytes and 16 pixel bytes),
            // 6144 bytes in all: 't' reads the first picture, 'g' skips one and 'w' skips two.
            if (which != 't') {
                in.skip(6144L);
                if (which == 'w') {
                    in.skip(6144L);
                }
            }
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(tileGraphics);
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 16; col++) {
                    for (int p = 0; p < 4; p++) {
                        // Four 16-bit palette entries, low byte first.
                        palette[p] = (short) in.read();
                        palette[p] |= in.read() << 8;
                    }
                    in.readFully(packed);
                    int out = 0;
                    for (int b = 0; b < 16; b++) {
                        // Each byte packs four 2-bit palette indexes, highest bits first, giving
                        // 64 pixels per 8x8 tile.
                        pixels[out] = palette[(packed[b] & 0xc0) >> 6];
                        pixels[out + 1] = palette[(packed[b] & 0x30) >> 4];
                        pixels[out + 2] = palette[(packed[b] & 0xc) >> 2];
                        pixels[out + 3] = palette[packed[b] & 3];
                        out += 4;
                    }
                    // Tile (row, col) lands at (col*8, row*8), with 8 as the scan length of the
                    // pixel array.
                    directGraphics.drawPixels(pixels, false, 0, 8, col << 3, row << 3, 8, 8, 0, 444);
                }
            }
            in.close();
        } catch (IOException e) {}
        in = null;
        tileGraphics = null;
        System.gc();
    }

    /**
     * Draws from the shared state in layers. Full-screen pictures (splash, fade, intro) return
     * early; otherwise it draws the background tiles, kind 4 drifters, the boss, the player, kinds
     * above 7 and kind 1 to 3 drifters, then the HUD and the zoom or level-name overlay.
     */
    public void paint(Graphics screen) {
        if (!ready) {
            return;
        }
        if (splashShown) {
            screen.drawImage(background.image, 0, 0, 0);
            return;
        }
        // Sprite drawing goes through this static DirectGraphics, so it must be set before any
        // sprite is drawn in this frame.
        Sprite.gfx = DirectUtils.getDirectGraphics(screen);
        // During the end fade, a fadeTimer above 1 shows the loaded game-over or win picture, and
        // 1 clears the screen to white.
        if (fadeTimer > 0 && fadeStep >= 64) {
            if (fadeTimer > 1) {
                graphics = screen;
                screen.drawImage(background.image, 0, 0, 0);
            } else {
                screen.setColor(16777215);
                screen.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            return;
        }
        if (introPlaying) {
            graphics = screen;
            if (splashSprite != null) {
                splashSprite.draw();
            }
            return;
        }
        graphics = screen;
        drawBackground();
        // spriteTable[4] is gunnerSprite; the one sprite object is moved and drawn for each slot
        // of that kind.
        Sprite gunners = spriteTable[4];
        for (int i = 0; i < spriteCount; i++) {
            if (kind[i] == 4) {
                gunners.setPosition(positions[i][0], positions[i][1]);
                gunners.setFrame(frame[i]);
                gunners.draw();
            }
        }
        if (bossActive) {
            bossSprite.setPosition(positions[49][0], positions[49][1]);
            // The level 0 boss is drawn unrotated, with its two turrets at fixed offsets; the
            // later bosses are drawn rotated by the facing that moveBoss sets.
            if (level == 0) {
                bossSprite.draw();
                for (byte t = 0; t < turretOffsets.length; t++) {
                    turretSprite.setFrame(turretFrame[t]);
                    turretSprite.setPosition(positions[49][0] + turretOffsets[t][0], positions[49][1] + turretOffsets[t][1]);
                    turretSprite.draw();
                }
            } else {
                bossSprite.drawRotated();
            }
        }
        if (!dead) {
            playerSprite.drawRotated();
        }
        for (int i = 0; i < spriteCount; i++) {
            if (kind[i] > 7) {
                Sprite sprite = spriteTable[kind[i]];
                sprite.setPosition(positions[i][0], positions[i][1]);
                // Player shots, blasts, kind 16 shots and bonuses are drawn with their frame;
                // formation ships and kind 14 and 15 shots are drawn rotated to their facing.
                if (kind[i] > 11 && kind[i] != 14 && kind[i] != 15) {
                    sprite.setFrame(frame[i]);
                    sprite.draw();
                } else {
                    sprite.setRotation(facing[i]);
                    sprite.drawRotated();
                }
            }
        }
        Sprite flyers = spriteTable[1];
        for (int i = 0; i < spriteCount; i++) {
            if (kind[i] <= 3) {
                flyers.setPosition(positions[i][0], positions[i][1]);
                flyers.setFrame(frame[i]);
                flyers.draw();
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The level-cleared label shows during the end delay unless a flash is counting down.
        if (levelEndTimer > 0 && flashTimer <= 0) {
            graphics.setColor(0, 255, 0);
            graphics.drawString(midlet.labels[19], 64, 64, Graphics.HCENTER | Graphics.TOP);
        }
        scoreHUD.draw();
        // remaining lives as small ships in the top row
        boolean wasVisible = playerSprite.visible;
        playerSprite.setFrame(0);
        playerSprite.visible = true;
        for (byte n = 0; n < lives; n++) {
            playerSprite.setPosition(n * playerSprite.frameWidth, 0);
            playerSprite.draw();
        }
        playerSprite.visible = wasVisible;
        // The kill counter and the formation icon show only while a quota is running.
        if (!bossActive && levelEndTimer <= 0) {
            Sprite icon = spriteTable[8 + level];
            icon.setFrame(0);
            icon.setPosition(2, SCREEN_HEIGHT - icon.frameHeight);
            icon.draw();
            killHUD.draw();
        }
        // Below 64, the background image is drawn inside a square that shrinks by 2 pixels per
        // side each frame, from the full 128 at fadeStep 0 down to 4x4 at 62.
        if (fadeStep < 64) {
            screen.setClip(fadeStep, fadeStep, SCREEN_WIDTH - 2 * fadeStep, SCREEN_HEIGHT - 2 * fadeStep);
            screen.drawImage(background.image, 0, 0, 0);
            fadeStep += 2;
        } else if (titleTimer > 0) {
            screen.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // The colour is recomputed from titleTimer on every frame, so the level name changes
            // colour as it counts down.
            screen.setColor(0x7f ^ titleTimer ^ titleTimer >> 2, 0xa5 ^ titleTimer - 1, 0xff ^ titleTimer);
            screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            screen.drawString(midlet.labels[20] + midlet.labels[21 + level], 64, 85, Graphics.HCENTER | Graphics.TOP);
            titleTimer--;
        }
    }

    /**
     * Sets the per-kind timers and speed for a slot and recomputes its screen motion. It is called
     * both on spawn and after each scripted turn; on a turn the existing target is kept, because
     * it is no longer -1.
     */
    public void initKind(byte spriteKind, int index) {
        // For kind 15, shotTimer holds the lifetime, so it is left as is; addSprite sets it after
        // this call.
        if (spriteKind != 15) {
            shotTimer[index] = -1;
        }
        actionDelay[index] = -1;
        animDelay[index] = 4;
        kind[index] = spriteKind;
        switch (spriteKind) {
            case 1:
                speed[index] = 0;
                // Drifters use actionDelay to step their animation frame in updateActions.
                actionDelay[index] = (short) (3 + randomInt(2));
                break;
            case 4:
                speed[index] = 0;
                actionDelay[index] = (short) (4 + randomInt(3));
                break;
            case 8:
                // Formation ships first fire after about 100 ticks (50 on level 3), turn every 50
                // to 69 ticks, and aim at a point within 24 pixels of the player's centre on each
                // axis.
                shotTimer[index] = (short) (100 + randomInt(12));
                actionDelay[index] = (short) (baseDelay + randomInt(delayRange));
                speed[index] = 1;
                if (targetX[index] == -1) {
                    targetX[index] = (playerRight + playerX >> 1) + randomSigned(25);
                    targetY[index] = (playerBottom + playerY >> 1) + randomSigned(25);
                }
                break;
            case 9:
                shotTimer[index] = (short) (110 + randomInt(12));
                actionDelay[index] = (short) (baseDelay + randomInt(delayRange));
                speed[index] = 1;
                if (targetX[index] == -1) {
                    targetX[index] = (playerRight + playerX >> 1) + randomSigned(25);
                    targetY[index] = (playerBottom + playerY >> 1) + randomSigned(25);
                }
                break;
            case 10:
                shotTimer[index] = (short) (100 + randomInt(12));
                actionDelay[index] = (short) (baseDelay + randomInt(delayRange));
                speed[index] = 1;
                if (targetX[index] == -1) {
                    targetX[index] = (playerRight + playerX >> 1) + randomSigned(25);
                    targetY[index] = (playerBottom + playerY >> 1) + randomSigned(25);
                }
                break;
            case 11:
                shotTimer[index] = (short) (50 + randomInt(12));
                actionDelay[index] = (short) (baseDelay + randomInt(delayRange));
                speed[index] = 1;
                if (targetX[index] == -1) {
                    targetX[index] = (playerRight + playerX >> 1) + randomSigned(25);
                    targetY[index] = (playerBottom + playerY >> 1) + randomSigned(25);
                }
                break;
            case 12:
                speed[index] = 15;
                break;
            case 13:
                speed[index] = 0;
                // Each blast gets its own frame delay of 4 to 13 ticks.
                animDelay[index] = (byte) (4 + randomInt(10));
                break;
            case 14:
                speed[index] = 6;
                // During a boss fight actionDelay stays -1, so kind 14 shots fly straight without
                // scripted turns.
                if (!bossActive) {
                    actionDelay[index] = (short) (20 + randomInt(8));
                }
                break;
            case 15:
                // Kind 15 shots re-aim through turnSprite and steerSprite, first after 20 to 34
                // ticks.
                actionDelay[index] = (short) (20 + randomInt(15));
                speed[index] = 4;
                if (targetX[index] == -1) {
                    targetX[index] = (playerRight + playerX >> 1) + -randomSigned(25);
                    targetY[index] = (playerBottom + playerY >> 1) + randomSigned(25);
                }
                break;
            case 16:
                speed[index] = 6;
                break;
            case 18:
                speed[index] = 0;
                animDelay[index] = 4;
                break;
            default:
                break;
        }
        // Needs positions, dx, dy and speed already set for this slot.
        updateScreenMotion(index);
    }

    /**
     * Removal compacts the arrays: every slot above index moves down one, so callers that remove
     * inside a loop walk downward. destroyed moves with its sprite, so no flag is left behind at a
     * slot that now holds another sprite.
     */
    public void removeSprite(int index) {
        if (index <= 0 && index >= spriteCount) {
            return;
        }
        // Keeps activeEnemies and bonusCount matched to the slots that hold current-level
        // formation ships and bonuses.
        if (kind[index] == 8 + level) {
            activeEnemies--;
        } else if (kind[index] == 18) {
            bonusCount--;
        }
        int to = index;
        for (int from = index + 1; from < spriteCount; from++) {
            turned[to] = turned[from];
            facing[to] = facing[from];
            turnMode[to] = turnMode[from];
            frame[to] = frame[from];
            animCounter[to] = animCounter[from];
            animDelay[to] = animDelay[from];
            xMoveAccum[to] = xMoveAccum[from];
            yMoveAccum[to] = yMoveAccum[from];
            positions[to][0] = positions[from][0];
            positions[to][1] = positions[from][1];
            moveDelay[to] = moveDelay[from];
            moveCounter[to] = moveCounter[from];
            dirX[to] = dirX[from];
            dirY[to] = dirY[from];
            kind[to] = kind[from];
            diagonalX[to] = diagonalX[from];
            diagonalY[to] = diagonalY[from];
            lockId[to] = lockId[from];
            actionDelay[to] = actionDelay[from];
            actionCounter[to] = actionCounter[from];
            targetX[to] = targetX[from];
            targetY[to] = targetY[from];
            shotTimer[to] = shotTimer[from];
            shotCounter[to] = shotCounter[from];
            speed[to] = speed[from];
            dx[to] = dx[from];
            dy[to] = dy[from];
            hitFlags[to] = hitFlags[from];
            destroyed[to] = destroyed[from];
            to++;
        }
        // Values above the new spriteCount are left stale; addSprite resets them when the slot is
        // reused.
        spriteCount--;
    }

    // marks player bullets and the targets they hit
    public void checkBulletHits() {
        // Clears every flag except kind 15's before any shot is tested, so that a hit on a later
        // slot keeps its mark. updateActions marks a kind 15 shot when its lifetime runs out, and
        // that mark must carry over to the removal loop in run.
        for (int i = 0; i < spriteCount; i++) {
            if (kind[i] != 15) {
                destroyed[i] = false;
            }
        }
        // Each player shot is tested at its tip, one pixel in from its top-left: against formation
        // ships by pixel, and against kind 14 and 15 shots by box overlap. The inner break stops a
        // shot after its first hit.
        for (int i = 0; i < spriteCount; i++) {
            if (kind[i] == 12) {
                int tipX = positions[i][0] + 1;
                int tipY = positions[i][1] + 1;
                for (int j = 0; j < spriteCount; j++) {
                    boolean hit = false;
                    switch (kind[j]) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            // Bounding box first, then formationSprite.hitTest at the tip's offset
                            // inside the frame.
                            if (positions[j][0] <= tipX && positions[j][0] + formationSprite.frameWidth > tipX && positions[j][1] <= tipY
                                    && positions[j][1] + formationSprite.frameHeight > tipY && formationSprite.hitTest(tipX - positions[j][0], tipY - positions[j][1], frame[j])) {
                                destroyed[i] = true;
                                destroyed[j] = true;
                                destroyed[49] = true;
                                hit = true;
                            }
                            break;
                        case 14:
                            // On x, overlap holds when the target's left or right edge falls
                            // within the shot box, or when the target box spans it; the same three
                            // cases apply on y.
                            if ((positions[j][0] + hitLeft[4] >= positions[i][0] + hitLeft[7] && positions[j][0] + hitLeft[4] <= positions[i][0] + hitRight[7]
                                    || positions[j][0] + hitRight[4] >= positions[i][0] + hitLeft[7] && positions[j][0] + hitRight[4] <= positions[i][0] + hitRight[7]
                                    || positions[j][0] + hitLeft[4] <= positions[i][0] + hitLeft[7] && positions[j][0] + hitRight[4] >= positions[i][0] + hitRight[7])
                                    && (positions[j][1] + hitTop[4] >= positions[i][1] + hitTop[7] && positions[j][1] + hitTop[4] <= positions[i][1] + hitBottom[7]
                                    || positions[j][1] + hitBottom[4] > positions[i][1] + hitTop[7] && positions[j][1] + hitBottom[4] <= positions[i][1] + hitBottom[7]
                                    || positions[j][1] + hitTop[4] <= positions[i][1] + hitTop[7] && positions[j][1] + hitBottom[4] >= positions[i][1] + hitBottom[7])) {
                                destroyed[i] = true;
                                destroyed[j] = true;
                                destroyed[49] = true;
                                hit = true;
                            }
                            break;
                        case 15:
                            if ((positions[j][0] + hitLeft[5] >= positions[i][0] + hitLeft[7] && positions[j][0] + hitLeft[5] <= positions[i][0] + hitRight[7]
                                    || positions[j][0] + hitRight[5] >= positions[i][0] + hitLeft[7] && positions[j][0] + hitRight[5] <= positions[i][0] + hitRight[7]
                                    || positions[j][0] + hitLeft[5] <= positions[i][0] + hitLeft[7] && positions[j][0] + hitRight[5] >= positions[i][0] + hitRight[7])
                                    && (positions[j][1] + hitTop[5] >= positions[i][1] + hitTop[7] && positions[j][1] + hitTop[5] <= positions[i][1] + hitBottom[7]
                                    || positions[j][1] + hitBottom[5] > positions[i][1] + hitTop[7] && positions[j][1] + hitBottom[5] <= positions[i][1] + hitBottom[7]
                                    || positions[j][1] + hitTop[5] <= positions[i][1] + hitTop[7] && positions[j][1] + hitBottom[5] >= positions[i][1] + hitBottom[7])) {
                                destroyed[i] = true;
                                destroyed[j] = true;
                                destroyed[49] = true;
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (hit) {
                        break;
                    }
                }
            }
        }
    }

    // marks player bullets that hit the boss
    public boolean[] checkBossHits() {
        // The results are written into destroyed itself, replacing the marks of every live slot.
        boolean[] hits = this.destroyed;
        for (int i = 0; i < spriteCount; i++) {
            hits[i] = false;
            if (kind[i] == 12) {
                // The level 0 boss uses box 8; later bosses are tested by pixel at the shot tip,
                // with frame[49] selecting the rotation.
                if (level == 0) {
                    boolean overlapX = false;
                    boolean overlapY = false;
                    if (positions[49][0] + hitLeft[8] >= positions[i][0] + hitLeft[7] && positions[49][0] + hitLeft[8] <= positions[i][0] + hitRight[7]
                            || positions[49][0] + hitRight[8] >= positions[i][0] + hitLeft[7] && positions[49][0] + hitRight[8] <= positions[i][0] + hitRight[7]
                            || positions[49][0] + hitLeft[8] <= positions[i][0] + hitLeft[7] && positions[49][0] + hitRight[8] >= positions[i][0] + hitRight[7]) {
                        overlapX = true;
                    }
                    if (overlapX && (positions[49][1] + hitTop[8] >= positions[i][1] + hitTop[7] && positions[49][1] + hitTop[8] <= positions[i][1] + hitBottom[7]
                            || positions[49][1] + hitBottom[8] > positions[i][1] + hitTop[7] && positions[49][1] + hitBottom[8] <= positions[i][1] + hitBottom[7]
                            || positions[49][1] + hitTop[8] <= positions[i][1] + hitTop[7] && positions[49][1] + hitBottom[8] >= positions[i][1] + hitBottom[7])) {
                        overlapY = true;
                    }
                    if (overlapX && overlapY) {
                        hits[i] = true;
                    }
                } else {
                    int tipX = positions[i][0] + 1;
                    int tipY = positions[i][1] + 1;
                    if (positions[49][0] <= tipX && positions[49][0] + bossSprite.frameWidth > tipX && positions[49][1] <= tipY && positions[49][1] + bossSprite.frameHeight > tipY
                            && bossSprite.hitTest(tipX - positions[49][0], tipY - positions[49][1], frame[49])) {
                        hits[i] = true;
                    }
                }
            }
        }
        return hits;
    }

    public void collectBonuses() {
        // Walks downward because a pickup removes the slot.
        for (int i = spriteCount - 1; i > -1; i--) {
            if (kind[i] == 18) {
                boolean overlapX = false;
                boolean overlapY = false;
                // Box 9 of the bonus against the player rectangle, with the same three overlap
                // cases as the other tests but strict at the player's edges.
                if (positions[i][0] + hitLeft[9] > playerX && positions[i][0] + hitLeft[9] < playerRight || positions[i][0] + hitRight[9] > playerX && positions[i][0] + hitRight[9] < playerRight
                        || positions[i][0] + hitLeft[9] <= playerX && positions[i][0] + hitRight[9] >= playerRight) {
                    overlapX = true;
                }
                if (positions[i][1] + hitTop[9] > playerY && positions[i][1] + hitTop[9] < playerBottom || positions[i][1] + hitBottom[9] > playerY && positions[i][1] + hitBottom[9] < playerBottom
                        || positions[i][1] + hitTop[9] <= playerY && positions[i][1] + hitBottom[9] >= playerBottom) {
                    overlapY = true;
                }
                if (overlapX && overlapY) {
                    score += bonusPoints;
                    // A pickup can also cross the extra-life score; then the extra-life clip plays
                    // instead of the bonus clip.
                    if (score >= nextLifeScore) {
                        nextLifeScore += 1000;
                        lives++;
                        playSound(7);
                    } else {
                        playSound(6);
                    }
                    removeSprite(i);
                }
            }
        }
    }

    /**
     * Point test against the boss's current frame: the point must be inside the frame rectangle
     * and on a solid pixel by bossSprite.hitTest.
     */
    public boolean hitsBoss(int x, int y) {
        if (positions[49][0] <= x && positions[49][0] + bossSprite.frameWidth > x && positions[49][1] <= y && positions[49][1] + bossSprite.frameHeight > y
                && bossSprite.hitTest(x - positions[49][0], y - positions[49][1], frame[49])) {
            return true;
        }
        return false;
    }

    public boolean playerTouchesBoss() {
        // Tests four points of the player: the top-left, and the corners 4 pixels in from its
        // frame's right and bottom edges.
        return hitsBoss(playerX, playerY) || hitsBoss(playerX + playerSprite.frameWidth - 4, playerY) || hitsBoss(playerX, playerY + playerSprite.frameHeight - 4)
                || hitsBoss(playerX + playerSprite.frameWidth - 4, playerY + playerSprite.frameHeight - 4);
    }

    public boolean bossHitsPlayer() {
        // No contact while the player is invulnerable or already exploding.
        if (invulnTicks <= 0 && !dead) {
            if (level > 0) {
                return playerTouchesBoss();
            }
            boolean overlapX = false;
            boolean overlapY = false;
            if (positions[49][0] + hitLeft[8] > playerX && positions[49][0] + hitLeft[8] < playerRight || positions[49][0] + hitRight[8] > playerX && positions[49][0] + hitRight[8] < playerRight
                    || positions[49][0] + hitLeft[8] <= playerX && positions[49][0] + hitRight[8] >= playerRight) {
                overlapX = true;
            }
            if (positions[49][1] + hitTop[8] > playerY && positions[49][1] + hitTop[8] < playerBottom || positions[49][1] + hitBottom[8] > playerY && positions[49][1] + hitBottom[8] < playerBottom
                    || positions[49][1] + hitTop[8] <= playerY && positions[49][1] + hitBottom[8] >= playerBottom) {
                overlapY = true;
            }
            if (overlapX && overlapY) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Marks in hitFlags each slot touching the player and returns whether any did. Formation ships
     * are tested by box, kind 14 and 15 shots by three sample points, and kind 16 by one point,
     * each against the player's pixels. Nothing hits while invulnTicks is above 0.
     */
    public boolean checkPlayerHit() {
        boolean hit = false;
        if (invulnTicks > 0) {
            return false;
        }
        for (int i = 0; i < spriteCount; i++) {
            hitFlags[i] = false;
            boolean overlapX = false;
            boolean overlapY = false;
            switch (kind[i]) {
                case 8:
                    if (positions[i][0] + hitLeft[0] > playerX && positions[i][0] + hitLeft[0] < playerRight
                            || positions[i][0] + hitRight[0] > playerX && positions[i][0] + hitRight[0] < playerRight
                            || positions[i][0] + hitLeft[0] <= playerX && positions[i][0] + hitRight[0] >= playerRight) {
                        overlapX = true;
                    }
                    if (positions[i][1] + hitTop[0] > playerY && positions[i][1] + hitTop[0] < playerBottom || positions[i][1] + hitBottom[0] > playerY && positions[i][1] + hitBottom[0] < playerBottom
                            || positions[i][1] + hitTop[0] <= playerY && positions[i][1] + hitBottom[0] >= playerBottom) {
                        overlapY = true;
                    }
                    if (overlapX && overlapY) {
                        hitFlags[i] = true;
                        hit = true;
                        // A ship that rams the player counts toward the quota.
                        killCount++;
                    }
                    break;
                case 9:
                    if (positions[i][0] + hitLeft[1] > playerX && positions[i][0] + hitLeft[1] < playerRight
                            || positions[i][0] + hitRight[1] > playerX && positions[i][0] + hitRight[1] < playerRight
                            || positions[i][0] + hitLeft[1] <= playerX && positions[i][0] + hitRight[1] >= playerRight) {
                        overlapX = true;
                    }
                    if (positions[i][1] + hitTop[1] > playerY && positions[i][1] + hitTop[1] < playerBottom || positions[i][1] + hitBottom[1] > playerY && positions[i][1] + hitBottom[1] < playerBottom
                            || positions[i][1] + hitTop[1] <= playerY && positions[i][1] + hitBottom[1] >= playerBottom) {
                        overlapY = true;
                    }
                    if (overlapX && overlapY) {
                        hitFlags[i] = true;
                        hit = true;
                        killCount++;
                    }
                    break;
                case 10:
                    if (positions[i][0] + hitLeft[2] > playerX && positions[i][0] + hitLeft[2] < playerRight
                            || positions[i][0] + hitRight[2] > playerX && positions[i][0] + hitRight[2] < playerRight
                            || positions[i][0] + hitLeft[2] <= playerX && positions[i][0] + hitRight[2] >= playerRight) {
                        overlapX = true;
                    }
                    if (positions[i][1] + hitTop[2] > playerY && positions[i][1] + hitTop[2] < playerBottom || positions[i][1] + hitBottom[2] > playerY && positions[i][1] + hitBottom[2] < playerBottom
                            || positions[i][1] + hitTop[2] <= playerY && positions[i][1] + hitBottom[2] >= playerBottom) {
                        overlapY = true;
                    }
                    if (overlapX && overlapY) {
                        hitFlags[i] = true;
                        hit = true;
                        killCount++;
                    }
                    break;
                case 11:
                    if (positions[i][0] + hitLeft[3] > playerX && positions[i][0] + hitLeft[3] < playerRight
                            || positions[i][0] + hitRight[3] > playerX && positions[i][0] + hitRight[3] < playerRight
                            || positions[i][0] + hitLeft[3] <= playerX && positions[i][0] + hitRight[3] >= playerRight) {
                        overlapX = true;
                    }
                    if (positions[i][1] + hitTop[3] > playerY && positions[i][1] + hitTop[3] < playerBottom || positions[i][1] + hitBottom[3] > playerY && positions[i][1] + hitBottom[3] < playerBottom
                            || positions[i][1] + hitTop[3] <= playerY && positions[i][1] + hitBottom[3] >= playerBottom) {
                        overlapY = true;
                    }
                    if (overlapX && overlapY) {
                        hitFlags[i] = true;
                        hit = true;
                        killCount++;
                    }
                    break;
                case 14:
                    {
                        // frame equals directionFrame(facing), so it selects the sample points for
                        // the shot's rotation.
                        byte shape = frame[i];
                        for (int n = 0; n < 3; n++) {
                            int px = positions[i][0] + shapeOffsets[shape][n][0];
                            int py = positions[i][1] + shapeOffsets[shape][n][1];
                            // The player image is drawn at (playerX-2, playerY-2), so points are
                            // taken relative to that corner and tested against the current
                            // rotation frame.
                            if (playerX - 2 <= px && playerX - 2 + playerSprite.frameWidth > px && playerY - 2 <= py && playerY - 2 + playerSprite.frameHeight > py
                                    && playerSprite.hitTest(px - (playerX - 2), py - (playerY - 2), playerSprite.rotationIndex)) {
                                hitFlags[i] = true;
                                hit = true;
                                break;
                            }
                        }
                        break;
                    }
                case 15:
                    {
                        byte shape = frame[i];
                        for (int n = 0; n < 3; n++) {
                            int px = positions[i][0] + bulletPoints[shape][n][0];
                            int py = positions[i][1] + bulletPoints[shape][n][1];
                            if (playerX - 2 <= px && playerX - 2 + playerSprite.frameWidth > px && playerY - 2 <= py && playerY - 2 + playerSprite.frameHeight > py
                                    && playerSprite.hitTest(px - (playerX - 2), py - (playerY - 2), playerSprite.rotationIndex)) {
                                hitFlags[i] = true;
                                hit = true;
                                break;
                            }
                        }
                        break;
                    }
                case 16:
                    {
                        int px = positions[i][0] + 1;
                        int py = positions[i][1] + 1;
                        if (playerX - 2 <= px && playerX - 2 + playerSprite.frameWidth > px && playerY - 2 <= py && playerY - 2 + playerSprite.frameHeight > py
                                && playerSprite.hitTest(px - (playerX - 2), py - (playerY - 2), playerSprite.rotationIndex)) {
                            hitFlags[i] = true;
                            hit = true;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return hit;
    }

    /**
     * Clears formation ships and all shots, blasts and bonuses, loads this level's boss image, and
     * places the boss in slot 49 just off the edge the player is heading toward, moving into the
     * screen.
     */
    public void spawnBoss() {
        hitCount = 0;
        // Kinds above 7 go; drifters of kinds 1 and 4 stay.
        for (int i = this.spriteCount - 1; i > -1; i--) {
            if (kind[i] > 7) {
                removeSprite(i);
            }
        }
        InputStream in = getClass().getResourceAsStream("bs");
        DataInputStream lengths = new DataInputStream(getClass().getResourceAsStream("bl"));
        try {
            int offset = 0;
            // bl holds big-endian int lengths; the first level entries sum to the start of this
            // level's sheet in bs.
            for (int n = 0; n < level; n++) {
                offset += lengths.readInt();
            }
            in.skip(offset);
            bossSprite.load(in, lengths.readInt(), sheetSizes[level], true);
            // Later levels also carry frame data. To reach it, the code skips the lengths of the
            // remaining sheets (level+1 to 3) and of the next level-1 entries. For level 2 that is
            // one sheet and one further block; for level 1, two sheets.
            if (level > 0) {
                int extra = 0;
                for (int n = level + 1; n < 4; n++) {
                    extra += lengths.readInt();
                }
                for (int n = 1; n < level; n++) {
                    extra += lengths.readInt();
                }
                in.skip(extra);
                bossSprite.loadFrames(in, true);
            }
            in.close();
            lengths.close();
        } catch (IOException e) {}
        in = null;
        lengths = null;
        System.gc();
        bossActive = true;
        int direction = 0;
        int x = 0;
        int y = 0;
        // The boss starts centred on the other axis and faces into the screen; for example,
        // heading 3 puts it above the screen facing 9 (down).
        switch (heading) {
            case 0:
            case 1:
            case 11:
                x = -bossSprite.frameWidth * 2;
                y = 64 - (bossSprite.frameHeight >> 1);
                direction = 6;
                break;
            case 2:
            case 3:
            case 4:
                x = 64 - (bossSprite.frameWidth >> 1);
                y = -bossSprite.frameHeight * 2;
                direction = 9;
                break;
            case 5:
            case 6:
            case 7:
                x = SCREEN_WIDTH;
                y = 64 - (bossSprite.frameHeight >> 1);
                direction = 0;
                break;
            case 8:
            case 9:
            case 10:
                direction = 3;
                x = 64 - (bossSprite.frameWidth >> 1);
                y = SCREEN_HEIGHT;
                break;
            default:
                break;
        }
        // the boss always occupies the last slot
        int count = this.spriteCount;
        // addSprite writes at spriteCount, so spriteCount is pointed at slot 49 for the call and
        // put back afterwards; kind 17 is the one kind that addSprite accepts past slot 48.
        this.spriteCount = 49;
        addSprite(x, y, (byte) direction, (byte) 17);
        this.spriteCount = count;
        // initKind leaves speed alone for kind 17, so speed is set here and the screen motion is
        // recomputed with it.
        speed[49] = 4;
        updateScreenMotion(49);
        // For the bosses that use bossFire, the boss fires every 30 ticks on level 2 and every 39
        // otherwise; moveBoss turns it every 40 ticks.
        shotTimer[49] = (short) (level == 2 ? 30 : 39);
        shotCounter[49] = 0;
        actionDelay[49] = 40;
        actionCounter[49] = 0;
        bossSprite.visible = true;
        turretSprite.visible = true;
    }

    /**
     * Appends a sprite at slot spriteCount and resets every per-slot field that the kind does not
     * set itself. direction is a code from 0 to 11, and its vector seeds both the world heading
     * and the first screen motion.
     */
    public void addSprite(int x, int y, byte direction, byte spriteKind) {
        // Slots 0 to 48 are for ordinary sprites; when they are full, the new sprite is dropped
        // without notice.
        if (spriteCount > 48 && spriteKind != 17) {
            return;
        }
        turned[spriteCount] = false;
        shotCounter[spriteCount] = 0;
        actionCounter[spriteCount] = 0;
        animCounter[spriteCount] = 0;
        moveCounter[spriteCount] = 0;
        xMoveAccum[spriteCount] = 0;
        yMoveAccum[spriteCount] = 0;
        targetX[spriteCount] = -1;
        targetY[spriteCount] = -1;
        lockId[spriteCount] = -1;
        hitFlags[spriteCount] = false;
        destroyed[spriteCount] = false;
        facing[spriteCount] = direction;
        // Random turn sense: 2 turns clockwise in turnSprite, 1 counter-clockwise.
        turnMode[spriteCount] = randomInt(2) == 0 ? (byte) 1 : (byte) 2;
        positions[spriteCount][0] = x;
        positions[spriteCount][1] = y;
        // Vectors per code, the same ones neighborDirs gives: 9 is (0,1) down, 0 is (-1,0) left, 6
        // right, 3 up, and the others lie one or two notches between.
        if (direction == 9) {
            dirY[spriteCount] = 1;
            dirX[spriteCount] = 0;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = false;
        }
        if (direction == 10) {
            dirY[spriteCount] = 2;
            dirX[spriteCount] = -1;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = true;
        }
        if (direction == 0) {
            dirY[spriteCount] = 0;
            dirX[spriteCount] = -1;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = false;
        }
        if (direction == 11) {
            dirY[spriteCount] = 1;
            dirX[spriteCount] = -2;
            diagonalX[spriteCount] = true;
            diagonalY[spriteCount] = false;
        }
        if (direction == 1) {
            dirY[spriteCount] = -1;
            dirX[spriteCount] = -2;
            diagonalX[spriteCount] = true;
            diagonalY[spriteCount] = false;
        }
        if (direction == 2) {
            dirY[spriteCount] = -2;
            dirX[spriteCount] = -1;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = true;
        }
        if (direction == 8) {
            dirY[spriteCount] = 2;
            dirX[spriteCount] = 1;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = true;
        }
        if (direction == 6) {
            dirY[spriteCount] = 0;
            dirX[spriteCount] = 1;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = false;
        }
        if (direction == 7) {
            dirY[spriteCount] = 1;
            dirX[spriteCount] = 2;
            diagonalX[spriteCount] = true;
            diagonalY[spriteCount] = false;
        }
        if (direction == 5) {
            dirY[spriteCount] = -1;
            dirX[spriteCount] = 2;
            diagonalX[spriteCount] = true;
            diagonalY[spriteCount] = false;
        }
        if (direction == 4) {
            dirY[spriteCount] = -2;
            dirX[spriteCount] = 1;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = true;
        }
        if (direction == 3) {
            dirY[spriteCount] = -1;
            dirX[spriteCount] = 0;
            diagonalX[spriteCount] = false;
            diagonalY[spriteCount] = false;
        }
        // dx and dy keep the heading's vector. dirX and dirY are replaced with the on-screen
        // motion by updateScreenMotion inside initKind.
        dx[spriteCount] = dirX[spriteCount];
        dy[spriteCount] = dirY[spriteCount];
        // Must come after the position and vectors are set, since updateScreenMotion reads them.
        initKind(spriteKind, spriteCount);
        // animate sets the first real frame: the facing frame for directional kinds, frame 1 for a
        // blast and frame 2 for a bonus.
        frame[spriteCount] = 0;
        animate(spriteCount);
        // A kind 15 shot lives 300 to 399 ticks, after which updateActions marks it for removal.
        if (spriteKind == 15) {
            shotTimer[spriteCount] = (short) (300 + randomInt(100));
        } else if (spriteKind == 18) {
            bonusCount++;
        }
        spriteCount++;
    }

    /**
     * Advances the image frame of one slot; moveSprites calls it every animDelay ticks.
     */
    public void animate(int index) {
        switch (kind[index]) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
                // The frame follows the facing through directionFrames.
                frame[index] = directionFrame(facing[index]);
                break;
            case 13:
                // Plays once through blastSprite's frames, then removes itself.
                frame[index]++;
                if (frame[index] >= blastSprite.frameCount) {
                    frame[index] = 0;
                    removeSprite(index);
                }
                break;
            case 18:
                // Bonuses alternate between frames 2 and 3.
                if (frame[index] == 2) {
                    frame[index] = 3;
                    break;
                }
                frame[index] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Advances animations, then moves each sprite 2 pixels whenever its moveCounter reaches
     * moveDelay, following the slope in dirX/dirY.
     */
    public void moveSprites() {
        // Keeps the player image aligned with the hit rectangle for drawing and pixel tests.
        playerSprite.setPosition(playerX - 2, playerY - 2);
        for (int i = 0; i < spriteCount; i++) {
            animCounter[i]++;
            if (animCounter[i] >= animDelay[i]) {
                animate(i);
                animCounter[i] = 0;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            moveCounter[i]++;
            if (moveDelay[i] != 32000 && moveCounter[i] >= moveDelay[i]) {
                // -1 makes the next increment give 0, so a sprite steps every moveDelay + 1 ticks.
                moveCounter[i] = -1;
                // A sprite that has reached its target stops making scripted turns.
                if (actionDelay[i] >= 0 && Math.abs(positions[i][0] - targetX[i]) + Math.abs(positions[i][1] - targetY[i]) < nearDistance) {
                    actionDelay[i] = -1;
                }
                // Example: with dirX = 3 and dirY = -1, x moves 2 pixels on every step and y moves
                // 2 up on every third step.
                if (diagonalX[i]) {
                    if (dirX[i] > 0) {
                        xMoveAccum[i]++;
                        positions[i][0] += 2;
                    } else {
                        xMoveAccum[i]--;
                        positions[i][0] -= 2;
                    }
                    if (Math.abs(xMoveAccum[i]) >= Math.abs(dirX[i])) {
                        xMoveAccum[i] = 0;
                        if (dirY[i] > 0) {
                            positions[i][1] += 2;
                        } else {
                            positions[i][1] -= 2;
                        }
                    }
                } else if (diagonalY[i]) {
                    if (dirY[i] > 0) {
                        yMoveAccum[i]++;
                        positions[i][1] += 2;
                    } else {
                        yMoveAccum[i]--;
                        positions[i][1] -= 2;
                    }
                    if (Math.abs(yMoveAccum[i]) >= Math.abs(dirY[i])) {
                        yMoveAccum[i] = 0;
                        if (dirX[i] > 0) {
                            positions[i][0] += 2;
                        } else {
                            positions[i][0] -= 2;
                        }
                    }
                } else {
                    // Equal or axis-aligned vectors move both axes on every step.
                    if (dirX[i] > 0) {
                        positions[i][0] += 2;
                    } else if (dirX[i] < 0) {
                        positions[i][0] -= 2;
                    }
                    if (dirY[i] > 0) {
                        positions[i][1] += 2;
                    } else if (dirY[i] < 0) {
                        positions[i][1] -= 2;
                    }
                }
            }
        }
    }

    /**
     * Two passes per tick: first the scripted actions, when actionCounter reaches actionDelay;
     * then shots and lifetimes, when shotCounter reaches shotTimer.
     */
    public void updateActions() {
        for (int i = 0; i < spriteCount; i++) {
            if (actionDelay[i] > 0 && ++actionCounter[i] >= actionDelay[i]) {
                // Kinds up to 7 (drifters) cycle their image frame instead of turning.
                if (kind[i] <= 7) {
                    if (++frame[i] == spriteTable[kind[i]].frameCount) {
                        frame[i] = 0;
                    }
                } else {
                    // Level 3 ships jump to a random code, one notch clockwise from a random draw,
                    // keeping their delay unchanged.
                    if (kind[i] == 11) {
                        byte[] turn = neighborDirs((byte) randomInt(12), true);
                        facing[i] = turn[2];
                        dx[i] = turn[0];
                        dy[i] = turn[1];
                        turned[i] = true;
                        actionCounter[i] = 0;
                        continue;
                    }
                    turnSprite(i);
                    // initKind restores the kind's default actionDelay, so the old value is saved
                    // first; each turn then waits 2 ticks longer than the last.
                    short delay = actionDelay[i];
                    initKind(kind[i], i);
                    actionDelay[i] = (short) (delay + 2);
                }
                actionCounter[i] = 0;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (shotTimer[i] >= 0 && ++shotCounter[i] >= shotTimer[i]) {
                // For kind 15, reaching the timer ends its lifetime, and run removes it.
                if (kind[i] == 15) {
                    destroyed[i] = true;
                } else {
                    shotCounter[i] = 0;
                    // Every formation kind fires its next shot 100 to 111 ticks later, whatever
                    // its first delay was.
                    shotTimer[i] = (short) (100 + randomInt(12));
                    // Fire only when at least minFireDistance (40, Manhattan) from the player centre
                    // and with the muzzle on screen; on level 2, only just after a turn.
                    if (Math.abs(positions[i][0] - (playerX + playerRight >> 1)) + Math.abs(positions[i][1] - (playerY + playerBottom >> 1)) >= minFireDistance) {
                        // On level 1 the ships fire from two guns; on the other levels from one
                        // muzzle.
                        int[] muzzle = level == 1 ? twinMuzzles(i) : muzzlePoint(i);
                        if (muzzle[0] <= SCREEN_WIDTH && muzzle[0] >= 0 && muzzle[1] <= SCREEN_HEIGHT && muzzle[1] >= 0 && (level != 2 || turned[i])) {
                            switch (kind[i]) {
                                case 8:
                                    addSprite(muzzle[0], muzzle[1], facing[i], (byte) 16);
                                    break;
                                case 9:
                                    addSprite(muzzle[0], muzzle[1], facing[i], (byte) 16);
                                    addSprite(muzzle[2], muzzle[3], facing[i], (byte) 16);
                                    break;
                                case 10:
                                    addSprite(muzzle[0], muzzle[1], facing[i], (byte) 15);
                                    break;
                                case 11:
                                    addSprite(muzzle[0], muzzle[1], facing[i], (byte) 14);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Game loop on its own thread. Each pass handles one mode and continues: quit, intro,
     * pre-level picture, paused menu, end fade and game over, or play. Play runs either a normal
     * update or a boss-fight update, and every second pass sleeps to keep at least 60 ms between
     * frames and repaints.
     */
    public void run() {
        long lastFrame = 0L;
        while (true) {
            if (quitting) {
                midlet.destroyApp(true);
                return;
            }
            if (introPlaying) {
                // On the first intro pass the intro clip plays; without a splash image the
                // countdown is skipped.
                if (introTimer == 100) {
                    playSound(2);
                    if (splashSprite == null) {
                        introTimer = 0;
                    }
                }
                if (introTimer > 0) {
                    introTimer--;
                }
                // A key during the countdown goes straight to the main menu below.
                if (introTimer > 0 && !keyDown) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                    Thread.yield();
                    repaint();
                    serviceRepaints();
                    continue;
                }
                // When the countdown is done, the title picture shows for 1.5 seconds; then -1
                // marks it as shown and the loop waits for a key.
                if (introTimer == 0) {
                    loadBackground('t');
                    splashShown = true;
                    repaint();
                    try {
                        Thread.sleep(1500L);
                    } catch (Exception e) {}
                    splashSprite = null;
                    System.gc();
                    keyDown = false;
                    introTimer = -1;
                    continue;
                }
                if (keyDown) {
                    introPlaying = false;
                    inMenu = true;
                    midlet.showMainMenu();
                }
                continue;
            }
            if (splashShown) {
                // The pass after startGame sees level -1 and loads the level while the picture
                // stays up.
                if (level != 0) {
                    repaint();
                    serviceRepaints();
                    nextLevel();
                }
                if (System.currentTimeMillis() - lastTickTime < 2000 && !keyDown) {
                    continue;
                }
                splashSprite = null;
                System.gc();
                splashShown = false;
                continue;
            }
            // The menu owns the screen, so the game thread idles until inMenu is cleared.
            if (inMenu) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                Thread.yield();
                continue;
            }
            if (gameOver || fadeTimer > 0) {
                // fadeTimer counts down only while no zoom is running. paint is disabled
                // meanwhile, except at 1 when it clears the screen to white; at 0 the name-entry
                // screen is shown.
                if (fadeTimer > 0) {
                    ready = false;
                    if (fadeStep == 64) {
                        fadeTimer--;
                    }
                    if (fadeTimer == 1) {
                        ready = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (fadeTimer == 0) {
                        System.gc();
                        inMenu = true;
                        ready = true;
                        midlet.showNameEntry();
                    }
                    continue;
                }
                // 800 ms after the last life is lost, the game-over picture is loaded and shown
                // for 800 ms. Then paint is disabled before the image is freed, so paint skips it,
                // and the fade path takes over.
                if (System.currentTimeMillis() - gameOverTime > 800) {
                    gameOver = false;
                    serviceRepaints();
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {}
                    fadeTimer = 50;
                    loadBackground('g');
                    repaint();
                    try {
                        Thread.sleep(800L);
                    } catch (InterruptedException e) {}
                    ready = false;
                    background.releaseImage();
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {}
                    continue;
                }
            }
            // Counts up from 1 to 100. Over each 10-tick cycle, blinkPhase hides the player for
            // phases 1 to 4 and shows it for phases 5 to 9.
            if (invulnTicks > 0) {
                // the player blinks while invulnerable
                invulnTicks++;
                blinkPhase++;
                if (blinkPhase < 5) {
                    playerSprite.visible = false;
                } else if (blinkPhase < 10) {
                    playerSprite.visible = true;
                } else {
                    blinkPhase = 0;
                }
                if (invulnTicks >= 100) {
                    invulnTicks = 0;
                    playerSprite.visible = true;
                }
            }
            if (flashTimer > 0) {
                flashTimer--;
                if (flashTimer == 0) {
                    flashTimer = -1;
                }
            }
            // When the delay after a boss ends: after the last level come the win picture and
            // bonus and the end fade starts; otherwise the next level loads.
            if (levelEndTimer > 0) {
                levelEndTimer--;
                if (levelEndTimer == 0) {
                    if (level == 3) {
                        won = true;
                        fadeTimer = 50;
                        score += levelBonus3;
                        loadBackground('w');
                        playSound(3);
                        repaint();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {}
                        continue;
                    }
                    nextLevel();
                    continue;
                }
            }
            if (!bossActive) {
                collectBonuses();
                checkBulletHits();
                // Walks downward: explode appends blasts above i and removeSprite shifts later
                // slots, and neither disturbs lower slots.
                for (int i = spriteCount - 1; i > -1; i--) {
                    if (this.destroyed[i]) {
                        if (kind[i] == 12) {
                            removeSprite(i);
                        } else {
                            if (kind[i] == 14) {
                                score += scoreType14;
                            } else if (kind[i] == 15) {
                                score += scoreType15;
                            } else if (kind[i] == 8) {
                                score += scoreType8;
                            } else if (kind[i] == 9) {
                                score += scoreType9;
                            } else if (kind[i] == 10) {
                                score += scoreType10;
                            } else {
                                score += scoreDefault;
                            }
                            explode(i);
                            // Only the current level's formation kind counts toward the quota.
                            if (kind[i] == 8 + level) {
                                killCount++;
                            }
                            removeSprite(i);
                        }
                    }
                }
                // The boss appears once the kills reach the quota, and killCount starts again from
                // 0.
                if (killCount == killQuota[level]) {
                    killCount = 0;
                    scoreHUD.setValue(score);
                    spawnBoss();
                }
                if (score >= nextLifeScore) {
                    nextLifeScore += 1000;
                    lives++;
                    playSound(7);
                }
                // While the zoom-in transition runs, input, scrolling, removal and scripted
                // actions wait; only drifters spawn and sprites move.
                if (fadeStep == 64) {
                    spawnEnemies();
                    processKeys();
                    moveSprites();
                    scrollBackground();
                    removeOffscreen();
                    updateActions();
                } else {
                    spawnDrifter();
                    moveSprites();
                }
                if (dead) {
                    // wait until the player's explosion has finished
                    dead = false;
                    for (int i = spriteCount - 1; i > -1; i--) {
                        if (kind[i] == 13) {
                            dead = true;
                            break;
                        }
                    }
                    // Once no blast remains, the player respawns with the sprite list cleared.
                    if (!dead) {
                        resetPlayer(true);
                        continue;
                    }
                } else if (checkPlayerHit()) {
                    // With the cheat entered, deaths cost no life.
                    if (!cheatUnlocked) {
                        lives--;
                    }
                    dead = true;
                    // Three blasts scattered around the player's centre.
                    addSprite(playerX + (playerSprite.frameWidth >> 1) + randomSigned(5) - 10, playerY + (playerSprite.frameHeight >> 1) + randomSigned(5) - 10, (byte) 3, (byte) 13);
                    addSprite(playerX + (playerSprite.frameWidth >> 1) + randomSigned(5) - 10, playerY + (playerSprite.frameHeight >> 1) + randomSigned(5) - 10, (byte) 3, (byte) 13);
                    addSprite(playerX + (playerSprite.frameWidth >> 1) + randomSigned(5) - 10, playerY + (playerSprite.frameHeight >> 1) + randomSigned(5) - 10, (byte) 3, (byte) 13);
                    playSound(5);
                    // Ships and shots that touched the player explode with it.
                    for (int i = spriteCount - 1; i > -1; i--) {
                        updateScreenMotion(i);
                        if (hitFlags[i]) {
                            explode(i);
                            removeSprite(i);
                        }
                    }
                    // resetPlayer(false) clears dead and starts invulnerability at once, keeping
                    // the other sprites.
                    resetPlayer(false);
                    continue;
                }
                scoreHUD.setValue(score);
                killHUD.setValue(killQuota[level] - killCount);
            } else {
                // Boss fight: only drifters spawn, and the level 0 mothership moves and fires by
                // its own rules.
                spawnEnemies();
                if (level == 0) {
                    moveMothership();
                } else {
                    moveBoss();
                }
                if (dead) {
                    dead = false;
                    for (int i = spriteCount - 1; i > -1; i--) {
                        if (kind[i] == 13) {
                            dead = true;
                            break;
                        }
                    }
                    if (!dead) {
                        resetPlayer(true);
                        continue;
                    }
                } else if (checkPlayerHit() || bossHitsPlayer()) {
                    if (!cheatUnlocked) {
                        lives--;
                    }
                    dead = true;
                    // The player stops, so after the motion recompute the sprites move only by
                    // their own speed.
                    thrust = 0;
                    playerDx = 0;
                    playerDy = 0;
                    addSprite(playerX + (playerSprite.frameWidth >> 1) + randomSigned(5) - 10, playerY + (playerSprite.frameHeight >> 1) + randomSigned(5) - 10, (byte) 3, (byte) 13);
                    addSprite(playerX + (playerSprite.frameWidth >> 1) + randomSigned(5) - 10, playerY + (playerSprite.frameHeight >> 1) + randomSigned(5) - 10, (byte) 3, (byte) 13);
                    addSprite(playerX + (playerSprite.frameWidth >> 1) + randomSigned(5) - 10, playerY + (playerSprite.frameHeight >> 1) + randomSigned(5) - 10, (byte) 3, (byte) 13);
                    playSound(5);
                    for (int i = spriteCount - 1; i > -1; i--) {
                        updateScreenMotion(i);
                    }
                }
                checkBulletHits();
                for (int i = spriteCount - 1; i > -1; i--) {
                    if (this.destroyed[i]) {
                        if (kind[i] == 12) {
                            removeSprite(i);
                        } else {
                            if (kind[i] == 14) {
                                score += scoreType14;
                            } else if (kind[i] == 15) {
                                score += scoreType15;
                            }
                            explode(i);
                            removeSprite(i);
                        }
                    }
                }
                processKeys();
                moveSprites();
                scrollBackground();
                removeOffscreen();
                updateActions();
                // Removes, with a blast, the kind 15 shots whose lifetime ran out in
                // updateActions.
                for (int i = spriteCount - 1; i >= 0; i--) {
                    if (this.destroyed[i]) {
                        explode(i);
                        removeSprite(i);
                    }
                }
                // checkBossHits returns the destroyed array, which now holds only the shots that
                // hit the boss.
                boolean[] bossHits = checkBossHits();
                for (int i = spriteCount - 1; i > -1; i--) {
                    if (bossHits[i]) {
                        explode(i);
                        removeSprite(i);
                        hitCount++;
                    }
                }
                // Nine blasts around the boss's centre, then every shot, ship and bonus is
                // cleared; the blasts stay and play out during the end delay.
                if (hitCount >= maxHits) {
                    // the boss is destroyed
                    dead = true;
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    addSprite(positions[49][0] + (bossSprite.frameWidth >> 1) + randomSigned(15) - 10, positions[49][1] + (bossSprite.frameHeight >> 1) + randomSigned(15) - 10,
                            (byte) 3, (byte) 13);
                    dead = false;
                    playSound(5);
                    bossActive = false;
                    levelEndTimer = levelEndDelay;
                    // On the last level the flash runs for the whole delay, so the cleared label
                    // stays hidden; on the other levels the level-cleared clip plays.
                    if (level == 3) {
                        flashTimer = hitPause;
                    } else {
                        levelEndTimer = levelEndDelay;
                        playSound(1);
                    }
                    for (int i = spriteCount - 1; i > -1; i--) {
                        if (kind[i] > 7 && kind[i] != 13) {
                            removeSprite(i);
                        }
                    }
                    continue;
                }
            }
            // While no end fade is on, logic runs twice per painted frame: odd passes skip the
            // sleep and the repaint.
            frameCounter++;
            if (fadeTimer <= 0) {
                if (frameCounter < 2) {
                    continue;
                }
                frameCounter = 0;
            }
            // Sleeps whatever is left of 60 ms since the last frame.
            long elapsed = System.currentTimeMillis() - lastFrame;
            if (elapsed < 60) {
                try {
                    Thread.sleep(60 - elapsed);
                } catch (InterruptedException e) {}
            }
            lastFrame = System.currentTimeMillis();
            if (levelEndTimer <= 0) {
                repaint();
                continue;
            }
            repaint();
        }
    }

    // fires the mothership turrets and turns them toward the player
    public void updateTurrets() {
        // Each turret fires bursts of turretBurst kind 16 shots along its current code, one shot
        // every turretShotGap + 1 ticks, then waits turretReload ticks.
        for (int i = 0; i < turretOffsets.length; i++) {
            turretCooldown[i]--;
            if (turretCooldown[i] <= 0) {
                turretShotDelay[i]--;
                if (turretShotDelay[i] < 0) {
                    turretShots[i]++;
                    addSprite(positions[49][0] + turretOffsets[i][0], positions[49][1] + turretOffsets[i][1], turretDir[i], (byte) 16);
                    if (turretShots[i] < turretBurst) {
                        turretShotDelay[i] = turretShotGap;
                    } else {
                        turretShots[i] = 0;
                        turretShotDelay[i] = 0;
                        turretCooldown[i] = turretReload;
                    }
                }
            }
            turretAimTimer[i]--;
            if (turretAimTimer[i] <= 0) {
                turretAimTimer[i] = 20;
                // Aims every 20 ticks. steps counts the extra clockwise notches to the target, so
                // a clockwise distance of up to 6 notches turns clockwise and a larger one turns
                // the other way. Example: from 9 to 3 is 6 notches (steps 5), so the turret turns
                // clockwise; from 9 to 8 is 11 notches, so it turns counter-clockwise.
                byte steps = 0;
                // aimVector ends up as the shared dirVector array that directionTo returns.
                aimVector = directionTo(positions[49][0] + turretOffsets[i][0], positions[49][1] + turretOffsets[i][1], playerX + playerRight >> 1, playerY + playerBottom >> 1);
                byte target = directionCode(aimVector[0], aimVector[1]);
                if (turretDir[i] != target) {
                    byte[] next = neighborDirs(turretDir[i], true);
                    for (int n = 0; n < 12; n++) {
                        if (target == next[2]) {
                            break;
                        }
                        next = neighborDirs(next[2], true);
                        steps++;
                    }
                    byte[] turn;
                    if (steps > 5) {
                        turn = neighborDirs(turretDir[i], false);
                    } else {
                        turn = neighborDirs(turretDir[i], true);
                    }
                    turretDir[i] = turn[2];
                    turretFrame[i] = directionFrame(turn[2]);
                }
            }
        }
    }

    /**
     * Fires when shotCounter reaches shotTimer exactly, then restarts the count; the shot starts
     * at the per-frame muzzle offset from bossMuzzleX/Y.
     */
    public void bossFire() {
        if (++shotCounter[49] == shotTimer[49]) {
            // Level 1 fires a twin pair, spread like twinMuzzles around the muzzle point.
            if (level == 1) {
                byte axis = facing[49];
                if (axis > 5) {
                    axis -= 6;
                }
                addSprite(positions[49][0] + gunOffsets[axis][0] / 2 + bossMuzzleX[level][frame[49]], positions[49][1] + gunOffsets[axis][1] / 2 + bossMuzzleY[level][frame[49]],
                        facing[49], (byte) 16);
                addSprite(positions[49][0] - gunOffsets[axis][0] / 2 + bossMuzzleX[level][frame[49]], positions[49][1] - gunOffsets[axis][1] / 2 + bossMuzzleY[level][frame[49]],
                        facing[49], (byte) 16);
            } else if (level == 3) {
                // Level 3 aims a kind 14 shot at the player's centre, turned one notch either way
                // or not at all at random; the +12 wraps -1 to 11 and 12 to 0.
                byte[] aim = directionTo(positions[49][0], positions[49][1], playerX + playerRight >> 1, playerY + playerBottom >> 1);
                int direction = directionCode(aim[0], aim[1]);
                switch (randomInt(3)) {
                    case 0:
                        direction++;
                        break;
                    case 1:
                        direction--;
                        break;
                    default:
                        break;
                }
                addSprite(positions[49][0] + bossMuzzleX[level][frame[49]], positions[49][1] + bossMuzzleY[level][frame[49]], (byte) ((direction + 12) % 12), (byte) 14);
            } else {
                // On level 2 this fires a kind 15 homing shot along the boss's facing.
                addSprite(positions[49][0] + bossMuzzleX[level][frame[49]], positions[49][1] + bossMuzzleY[level][frame[49]], facing[49],
                        level < 2 ? (byte) 16 : level == 2 ? (byte) 15 : (byte) 14);
            }
            shotCounter[49] = 0;
        }
    }

    /**
     * Moves the bosses after level 0: clamps the position, fires, turns toward the player every
     * actionDelay ticks, and steps one pixel.
     */
    public void moveBoss() {
        boolean clamped = false;
        actionCounter[49]++;
        // A boss beyond the clamp box is held at its edge for that tick and neither turns nor
        // moves; on the next tick it is inside the box again. A boss starting further out than -40
        // is pulled to -40 at once.
        if (positions[49][0] < -40) {
            positions[49][0] = -40;
            clamped = true;
        }
        if (positions[49][1] < -40) {
            positions[49][1] = -40;
            clamped = true;
        }
        // The far edges are checked only when the near ones did not clamp.
        if (!clamped) {
            if (positions[49][0] > 133) {
                positions[49][0] = 133;
                clamped = true;
            }
            if (positions[49][1] > 138) {
                positions[49][1] = 138;
                clamped = true;
            }
        }
        bossFire();
        if (clamped) {
            return;
        }
        if (actionCounter[49] >= actionDelay[49]) {
            // turn one step toward the player
            actionCounter[49] = 0;
            byte[] aim = directionTo(positions[49][0], positions[49][1], playerX + playerRight >> 1, playerY + playerBottom >> 1);
            byte target = directionCode(aim[0], aim[1]);
            // When the codes are more than one notch apart, the boss turns a single notch the
            // shorter way; (12 + target - facing) % 12 below 6 means clockwise. Example: facing 0
            // and target 11 gives |11 - 0| > 1, but 23 % 12 = 11, so it turns counter-clockwise to
            // 11.
            if (Math.abs(target - facing[49]) > 1) {
                if ((12 + target - facing[49]) % 12 < 6) {
                    target = (byte) (facing[49] + 1);
                    if (target > 11) {
                        target = 0;
                    }
                } else {
                    target = (byte) (facing[49] - 1);
                    if (target < 0) {
                        target = 11;
                    }
                }
            }
            byte[] turn;
            // neighborDirs taken clockwise from one notch before the target yields the target's
            // own vector; code 0 is reached from 1 counter-clockwise.
            if (target == 0) {
                turn = neighborDirs((byte) 1, false);
            } else {
                turn = neighborDirs((byte) (target - 1), true);
            }
            facing[49] = target;
            speed[49] = 1;
            dx[49] = turn[0];
            dy[49] = turn[1];
            updateScreenMotion(49);
            frame[49] = directionFrame(facing[49]);
        }
        bossSprite.setRotation(facing[49]);
        // The boss steps 1 pixel per tick, not 2, with no moveDelay pacing.
        if (diagonalX[49]) {
            if (dirX[49] > 0) {
                xMoveAccum[49]++;
                positions[49][0]++;
            } else {
                xMoveAccum[49]--;
                positions[49][0]--;
            }
            if (Math.abs(xMoveAccum[49]) >= Math.abs(dirX[49])) {
                xMoveAccum[49] = 0;
                if (dirY[49] > 0) {
                    positions[49][1]++;
                } else {
                    positions[49][1]--;
                }
            }
            return;
        }
        if (diagonalY[49]) {
            if (dirY[49] > 0) {
                yMoveAccum[49]++;
                positions[49][1]++;
            } else {
                yMoveAccum[49]--;
                positions[49][1]--;
            }
            if (Math.abs(yMoveAccum[49]) >= Math.abs(dirY[49])) {
                yMoveAccum[49] = 0;
                if (dirX[49] > 0) {
                    positions[49][0]++;
                } else {
                    positions[49][0]--;
                }
            }
            return;
        }
        if (dirX[49] > 0) {
            positions[49][0]++;
        } else if (dirX[49] < 0) {
            positions[49][0]--;
        }
        if (dirY[49] > 0) {
            positions[49][1]++;
        } else if (dirY[49] < 0) {
            positions[49][1]--;
        }
    }

    // the first level's mothership bounces around the play field
    public void moveMothership() {
        // The flags are recomputed each tick from the position alone.
        pastBottom = false;
        pastTop = false;
        pastRight = false;
        pastLeft = false;
        insideX = false;
        insideY = false;
        updateTurrets();
        byte oldFacing = facing[49];
        boolean outside = false;
        // Beyond an outer bound the mothership speeds up to 5; inside the inner box it slows to 1.
        if (positions[49][0] < outerLeft) {
            outside = true;
            speed[49] = 5;
            pastLeft = true;
        }
        if (positions[49][0] > outerRight) {
            outside = true;
            speed[49] = 5;
            pastRight = true;
        }
        if (positions[49][1] < outerTop) {
            outside = true;
            speed[49] = 5;
            pastTop = true;
        }
        if (positions[49][1] > outerBottom) {
            outside = true;
            speed[49] = 5;
            pastBottom = true;
        }
        if (positions[49][1] < innerBottom && positions[49][1] > 64) {
            if (!outside) {
                speed[49] = 1;
            }
            insideY = true;
        }
        if (positions[49][1] > innerTop && positions[49][1] < 64) {
            if (!outside) {
                speed[49] = 1;
            }
            insideY = true;
        }
        if (positions[49][0] > innerLeft && positions[49][0] < 64) {
            if (!outside) {
                speed[49] = 1;
            }
            insideX = true;
        }
        if (positions[49][0] < innerRight && positions[49][0] > 64) {
            if (!outside) {
                speed[49] = 1;
            }
            insideX = true;
        }
        updateScreenMotion(49);
        // Bottom wins over top, top over left, and left over right. Past the bottom it heads up,
        // or up-right from the left and up-left from the right, each picked from two codes at
        // random. Past the top it heads down, past the left it heads right, and past the right it
        // heads left.
        if (pastBottom && (!insideY || insideX)) {
            if (pastLeft) {
                facing[49] = randomInt(2) == 0 ? (byte) 5 : (byte) 4;
            } else if (pastRight) {
                facing[49] = randomInt(2) == 0 ? (byte) 1 : (byte) 2;
            } else {
                facing[49] = 3;
            }
        } else if (pastTop && (!insideY || insideX)) {
            if (pastLeft) {
                facing[49] = randomInt(2) == 0 ? (byte) 7 : (byte) 8;
            } else if (pastRight) {
                facing[49] = randomInt(2) == 0 ? (byte) 11 : (byte) 10;
            } else {
                facing[49] = 9;
            }
        } else if (pastLeft && (!insideX || insideY)) {
            facing[49] = 6;
        } else if (pastRight && (!insideX || insideY)) {
            facing[49] = 0;
        }
        if ((pastLeft || pastRight || pastBottom || pastTop) && oldFacing != facing[49]) {
            // A notch clockwise and back gives facing[49]'s own vector.
            byte[] turn = neighborDirs(neighborDirs(facing[49], true)[2], false);
            speed[49] = 1;
            dx[49] = turn[0];
            dy[49] = turn[1];
            updateScreenMotion(49);
        }
        moveCounter[49]++;
        // Paced by moveDelay, as in moveSprites.
        if (moveCounter[49] >= moveDelay[49]) {
            moveCounter[49] = -1;
            // Unlike in moveSprites, the accumulators grow by 2 per step, so with dirX = 2 the
            // minor axis moves on every step and with dirX = 3 on every second step.
            if (diagonalX[49]) {
                if (dirX[49] > 0) {
                    xMoveAccum[49] += 2;
                    positions[49][0] += 2;
                } else {
                    xMoveAccum[49] -= 2;
                    positions[49][0] -= 2;
                }
                if (Math.abs(xMoveAccum[49]) >= Math.abs(dirX[49])) {
                    xMoveAccum[49] = 0;
                    if (dirY[49] > 0) {
                        positions[49][1] += 2;
                    } else {
                        positions[49][1] -= 2;
                    }
                }
                return;
            }
            if (diagonalY[49]) {
                if (dirY[49] > 0) {
                    yMoveAccum[49] += 2;
                    positions[49][1] += 2;
                } else {
                    yMoveAccum[49] -= 2;
                    positions[49][1] -= 2;
                }
                if (Math.abs(yMoveAccum[49]) >= Math.abs(dirY[49])) {
                    yMoveAccum[49] = 0;
                    if (dirX[49] > 0) {
                        positions[49][0] += 2;
                    } else {
                        positions[49][0] -= 2;
                    }
                }
                return;
            }
            if (dirX[49] > 0) {
                positions[49][0] += 2;
            } else if (dirX[49] < 0) {
                positions[49][0] -= 2;
            }
            if (dirY[49] > 0) {
                positions[49][1] += 2;
            } else if (dirY[49] < 0) {
                positions[49][1] -= 2;
            }
        }
    }

    /**
     * Returns a value that explode compares with maxBonuses. With a chance of 1 in bonusChance it
     * returns the number of bonuses alive, otherwise maxBonuses + 1, so a bonus drops only on a
     * lucky roll while fewer than maxBonuses exist.
     */
    public byte rollBonus() {
        if (randomInt(bonusChance) != 0) {
            return (byte) (maxBonuses + 1);
        }
        return bonusCount;
    }

    /**
     * Adds two blasts around the sprite's centre (offset -10, plus up to ±9 pixels), a possible
     * bonus for kinds up to 11, the explosion clip unless the player is dying, and a third blast
     * at the sprite's top-left. The caller removes the sprite itself.
     */
    public void explode(int index) {
        byte spriteKind = kind[index];
        Sprite sprite = spriteTable[spriteKind];
        addSprite(positions[index][0] + (sprite.frameWidth >> 1) - 10 + randomSigned(10), positions[index][1] + (sprite.frameHeight >> 1) - 10 + randomSigned(10), (byte) 3,
                (byte) 13);
        addSprite(positions[index][0] + (sprite.frameWidth >> 1) - 10 + randomSigned(10), positions[index][1] + (sprite.frameHeight >> 1) - 10 + randomSigned(10), (byte) 3,
                (byte) 13);
        if (spriteKind <= 11 && rollBonus() < maxBonuses) {
            addSprite(positions[index][0], positions[index][1], (byte) 3, (byte) 18);
        }
        if (!dead) {
            playSound(4);
        }
        addSprite(positions[index][0], positions[index][1], (byte) 9, (byte) 13);
    }

    /**
     * Moves to the next level, wrapping from 3 to 0. It pays the clear bonus, centres the player's
     * hit box, loads the player and formation images and the background tile, and respawns the
     * player with an empty sprite list.
     */
    public void nextLevel() {
        for (int n = 0; n < 10; n++) {
            System.gc();
        }
        bossSprite.releaseImage();
        System.gc();
        // Bonuses for levels 0 to 2; run adds the level 3 bonus on the win. Level -1, set by
        // startGame, pays nothing.
        switch (level) {
            case 0:
                score += levelBonus0;
                break;
            case 1:
                score += levelBonus1;
                break;
            case 2:
                score += levelBonus2;
                break;
            default:
                break;
        }
        turretSprite.visible = false;
        activeEnemies = 0;
        killCount = 0;
        levelEndTimer = 0;
        level++;
        if (level > 3) {
            level = 0;
        }
        // Example: level 0 with a 15x15 ship gives playerX 58, playerY 61, playerRight 70 and
        // playerBottom 71.
        playerX = 64 - (shipWidths[level] >> 1) + 1;
        playerY = 64 - (shipHeights[level] >> 1) + 4;
        playerRight = 64 - (shipWidths[level] >> 1) + shipWidths[level] - 2;
        playerBottom = 64 - (shipHeights[level] >> 1) + shipHeights[level] - 1;
        System.gc();
        System.gc();
        InputStream in = getClass().getResourceAsStream("lv");
        DataInputStream lengths = new DataInputStream(getClass().getResourceAsStream("ll"));
        try {
            int offset = 0;
            // ll holds four lengths per level, so skipping each earlier level adds four of them.
            for (int n = 0; n < level; n++) {
                for (int m = 0; m < 4; m++) {
                    offset += lengths.readInt();
                }
            }
            in.skip(offset);
            // The first length is the player sheet, and its frames follow directly. The second
            // length is read only to move past it, and the third gives the formation sheet.
            playerSprite.load(in, lengths.readInt(), shipWidths[level], true);
            playerSprite.loadFrames(in, true);
            lengths.readInt();
            formationSprite.load(in, lengths.readInt(), -1, true);
            formationSprite.loadFrames(in, true);
            in.close();
            lengths.close();
        } catch (IOException e) {}
        in = null;
        lengths = null;
        System.gc();
        System.gc();
        if (level > 0 || !levelShown) {
            background.loadResource(String.valueOf(level + 1), SCROLL_STEP_X, true);
            levelShown = false;
        }
        mapOffset[1] = 0;
        mapOffset[0] = 0;
        background.setPosition(mapOffset[0], mapOffset[1]);
        playerSprite.setPosition(playerX - 2, playerY - 2);
        // Puts the kill counter to the right of the formation icon that paint draws at x 2.
        killHUD.setPosition(8 + spriteTable[8 + level].frameWidth, SCREEN_HEIGHT - killHUD.frameHeight - 4);
        resetPlayer(true);
        titleTimer = 150;
        bonusCount = 0;
    }

    /**
     * Respawns the player in place. With clearSprites it also empties the sprite list, which does
     * not include the boss slot, and faces the player up at thrust 3. With no lives left it starts
     * the game-over sequence instead of invulnerability.
     */
    public void resetPlayer(boolean clearSprites) {
        dead = false;
        // ready stays false while the state changes, so paint skips a half-reset frame.
        ready = false;
        fireCooldown = 0;
        pauseTimer = 0;
        if (clearSprites) {
            spriteCount = 0;
            activeEnemies = 0;
            // 0 makes spawnDrifter spawn on its first call.
            drifterTimer = 0;
            heading = 3;
            thrust = 3;
            playerDx = 0;
            playerDy = -1;
            playerSprite.setRotation((byte) 3);
        }
        ready = true;
        if (lives <= 0) {
            gameOver = true;
            playerSprite.visible = false;
            playSound(0);
            gameOverTime = System.currentTimeMillis();
        } else {
            invulnTicks = 1;
            blinkPhase = 0;
        }
    }

    /**
     * Tiles the background at SCROLL_STEP intervals, starting from mapOffset, until past the
     * screen edge. Example: offset -10 gives columns at -10 and 62, covering 0 to 127.
     */
    public void drawBackground() {
        for (int y = mapOffset[1]; y < SCREEN_HEIGHT; y += SCROLL_STEP_Y) {
            for (int x = mapOffset[0]; x < SCREEN_WIDTH; x += SCROLL_STEP_X) {
                background.setPosition(x, y);
                background.draw();
            }
        }
    }

    // maps a vector to one of the 12 direction codes
    public byte directionCode(int deltaX, int deltaY) {
        // Maps a vector to a code by the band its |slope| falls in. Example: (10,-3) has slope
        // -30, in the band 26 to 99, with deltaX > 0 and deltaY < 0, so it gives code 5, the
        // (2,-1) direction. (0,0) gives 9.
        if (deltaX == 0) {
            if (deltaY < 0) {
                return 3;
            }
            return 9;
        }
        if (deltaY == 0) {
            if (deltaX < 0) {
                return 0;
            }
            return 6;
        }
        // Integer division truncates toward zero, so |slope| is 100*|dy/dx| rounded down.
        int slope = 100 * deltaY / deltaX;
        if (Math.abs(slope) < slopeLimits[0]) {
            if (deltaX > 0) {
                return 6;
            }
            return 0;
        }
        if (Math.abs(slope) >= slopeLimits[0] && Math.abs(slope) < slopeLimits[1]) {
            if (deltaX > 0) {
                if (deltaY < 0) {
                    return 5;
                }
                return 7;
            }
            if (deltaY < 0) {
                return 1;
            }
            return 11;
        }
        if (Math.abs(slope) >= slopeLimits[1] && Math.abs(slope) < slopeLimits[2]) {
            if (deltaX > 0) {
                if (deltaY < 0) {
                    return 4;
                }
                return 8;
            }
            if (deltaY < 0) {
                return 2;
            }
            return 10;
        }
        if (Math.abs(slope) >= slopeLimits[2]) {
            if (deltaY > 0) {
                return 9;
            }
            return 3;
        }
        return 10;
    }

    /**
     * Kind 15 shots steer toward a target; every other kind turns one notch in its fixed turnMode
     * sense and is marked turned.
     */
    public void turnSprite(int index) {
        if (kind[index] == 15) {
            steerSprite(index);
        } else {
            byte[] turn = neighborDirs(facing[index], turnMode[index] == 2);
            facing[index] = turn[2];
            dx[index] = turn[0];
            dy[index] = turn[1];
            turned[index] = true;
        }
    }

    public void steerSprite(int index) {
        if (kind[index] != 15) {
            byte[] turn = neighborDirs(facing[index], turnMode[index] == 3 || turnMode[index] == 2);
            switch (turnMode[index]) {
                case 0:
                    turnMode[index] = 1;
                    break;
                case 1:
                    turnMode[index] = 3;
                    break;
                case 2:
                    turnMode[index] = 0;
                    break;
                case 3:
                    turnMode[index] = 2;
                    break;
                default:
                    break;
            }
            facing[index] = turn[2];
            dx[index] = turn[0];
            dy[index] = turn[1];
            turned[index] = true;
            return;
        }
        // homing: turn one step toward the target, the shorter way round
        byte[] aim;
        // Aims at the stored target when there is one, otherwise at the player's centre.
        if (targetX[index] != -1) {
            aim = directionTo(positions[index][0], positions[index][1], targetX[index], targetY[index]);
        } else {
            aim = directionTo(positions[index][0], positions[index][1], playerX + playerRight >> 1, playerY + playerBottom >> 1);
        }
        byte target = directionCode(aim[0], aim[1]);
        byte direction = facing[index];
        byte steps = 0;
        // Already on course: marked turned, with no change.
        if (target == direction) {
            turned[index] = true;
            return;
        }
        turned[index] = false;
        // steps counts the clockwise notches beyond the first; up to 5, a clockwise distance of 6
        // or less, turns clockwise.
        for (int n = 0; n < 12; n++) {
            direction = neighborDirs(direction, true)[2];
            if (direction == target) {
                break;
            }
            steps++;
        }
        byte[] turn = neighborDirs(facing[index], steps <= 5);
        facing[index] = turn[2];
        dx[index] = turn[0];
        dy[index] = turn[1];
    }

    /**
     * Builds sub-pixel scroll from the heading. Axis headings move one counter per tick; the
     * others move the main axis every tick and the other axis every second tick. Once a counter
     * passes 2, which is every third tick on the main axis, mapOffset moves one pixel the opposite
     * way and wraps within one tile.
     */
    public void scrollBackground() {
        if (thrust > 0 && !dead) {
            if (heading == 9) {
                scrollY++;
            }
            if (heading == 3) {
                scrollY--;
            }
            if (heading == 0) {
                scrollX--;
            }
            if (heading == 6) {
                scrollX++;
            }
            if (heading == 10) {
                scrollY++;
                verticalStep++;
                if (verticalStep >= 2) {
                    scrollX--;
                    verticalStep = 0;
                }
            }
            if (heading == 11) {
                scrollX--;
                horizontalStep++;
                if (horizontalStep >= 2) {
                    horizontalStep = 0;
                    scrollY++;
                }
            }
            if (heading == 1) {
                scrollX--;
                horizontalStep++;
                if (horizontalStep >= 2) {
                    horizontalStep = 0;
                    scrollY--;
                }
            }
            if (heading == 2) {
                scrollY--;
                verticalStep++;
                if (verticalStep >= 2) {
                    verticalStep = 0;
                    scrollX--;
                }
            }
            if (heading == 8) {
                scrollY++;
                verticalStep++;
                if (verticalStep >= 2) {
                    verticalStep = 0;
                    scrollX++;
                }
            }
            if (heading == 7) {
                scrollX++;
                horizontalStep++;
                if (horizontalStep >= 2) {
                    horizontalStep = 0;
                    scrollY++;
                }
            }
            if (heading == 5) {
                scrollX++;
                horizontalStep++;
                if (horizontalStep >= 2) {
                    horizontalStep = 0;
                    scrollY--;
                }
            }
            if (heading == 4) {
                scrollY--;
                verticalStep++;
                if (verticalStep >= 2) {
                    verticalStep = 0;
                    scrollX++;
                }
            }
            // Wraps at SCROLL_STEP_X: -72 becomes 0 and 1 becomes -71, which show the same picture
            // because the tiles repeat every 72 pixels.
            if (Math.abs(scrollX) > 2) {
                if (scrollX > 0) {
                    mapOffset[0]--;
                    if (mapOffset[0] <= -SCROLL_STEP_X) {
                        mapOffset[0] = 0;
                    }
                } else {
                    mapOffset[0]++;
                    if (mapOffset[0] > 0) {
                        mapOffset[0] = -71;
                    }
                }
                scrollX = 0;
            }
            if (Math.abs(scrollY) > 2) {
                if (scrollY > 0) {
                    mapOffset[1]--;
                    if (mapOffset[1] <= -SCROLL_STEP_Y) {
                        mapOffset[1] = 0;
                    }
                } else {
                    mapOffset[1]++;
                    if (mapOffset[1] > 0) {
                        mapOffset[1] = -71;
                    }
                }
                scrollY = 0;
            }
        }
    }

    /**
     * Absolute value of a random int modulo bound, giving 0 to bound-1.
     */
    private int randomInt(int bound) {
        return ((randomTemp = random.nextInt()) >= 0 ? randomTemp : -randomTemp) % bound;
    }

    /**
     * Keeps the sign of the random int, so the result lies between -(bound-1) and bound-1.
     */
    private int randomSigned(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Runs on the UI thread: advances the cheat check, then records the key for processKeys.
     */
    protected void keyPressed(int keyCode) {
        if (cheatArmed) {
            if (keyCode == CHEAT_CODE[cheatIndex]) {
                if (++cheatIndex == CHEAT_CODE.length) {
                    cheatUnlocked = true;
                    cheatArmed = false;
                }
            } else {
                cheatArmed = cheatIndex == 0;
            }
        }
        keyDown = true;
        this.lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        keyDown = false;
    }

    protected void keyRepeated(int keyCode) {
        keyDown = true;
        this.lastKey = keyCode;
    }

    /**
     * Event 1 sets soundState to 1, which playSound treats as nothing playing.
     */
    public void soundStateChanged(Sound sound, int event) {
        if (event == 1) {
            setSoundState(1);
        }
    }

    private synchronized void setSoundState(int soundState) {
        this.soundState = soundState;
    }

    /**
     * The Sound object is created once from clip 0, and playSound re-initialises it with other
     * clips.
     */
    public void initSound() {
        loadSounds();
        sound = new Sound(sounds[0], 1);
        sound.setSoundListener(this);
    }

    /**
     * Skips the first 618 bytes of hlps and reads eight clips back to back; an exception ends
     * loading and leaves the remaining entries null.
     */
    public void loadSounds() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("hlps"));
            in.skip(618L);
            for (int n = 0; n < 8; n++) {
                sounds[n] = new byte[SOUND_SIZES[n]];
                in.readFully(sounds[n]);
            }
            in.close();
            in = null;
            System.gc();
        } catch (Exception e) {}
    }

    public void playSound(int index) {
        // Muted unless toggles[0] is set.
        if (!AstroFighter.toggles[0]) {
            return;
        }
        try {
            // A clip still marked as playing is stopped before the new one is loaded.
            if (soundState == 0) {
                sound.stop();
            }
            sound.init(sounds[index], 1);
            sound.setGain(255);
            sound.play(1);
            // soundState stays 0 until the listener reports event 1 or a later call fails.
            setSoundState(0);
        } catch (Exception e) {
            setSoundState(1);
        }
    }
}
