/*
 * Drives a running game in the emulator: every test starts over with Emulator.pausedGame, which
 * stops any earlier MIDlet so that statics such as killQuota and midlet belong to this run, and
 * then shapes the play field by hand. A test clears spriteCount, places sprites with addSprite,
 * and then either calls one GameCanvas step directly (processKeys, updateActions, collectBonuses,
 * nextLevel) or lets one loop tick run with Emulator.tick, which comes back to the pause menu. The
 * asserts then read score, lives, level, the kill and hit counters and the sprite arrays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GameTest {
    /**
     * keyPressed is called in the order given, so a sequence such as the cheat keys arrives
     * exactly as typed.
     */
    static void keys(GameCanvas game, int... codes) {
        for (int code : codes) {
            game.keyPressed(code);
        }
    }

    /** A formation ship of the level at (30, 30) and a player shot whose point lies inside it. */
    static void shipAndShot(GameCanvas game) {
        // Emptying the table puts the ship in slot 0 and the shot in slot 1, and activeEnemies is
        // set to the one ship placed here.
        game.spriteCount = 0;
        game.activeEnemies = 1;
        // Kind 8 + level is 8 at level 0, the kind whose score
        // aShotDestroysAShipScoringByKindAndCountingAKill checks against scoreType8.
        game.addSprite(30, 30, (byte) 6, (byte) (8 + game.level));
        game.addSprite(33, 33, (byte) 3, (byte) 12);
    }

    /** An enemy shot on the player's centre. */
    static void shotOnPlayer(GameCanvas game) {
        game.spriteCount = 0;
        // Cleared so that the shot counts: a hit sets invulnTicks above 0, as
        // aHitCostsALifeAndTheLastEndsTheGame checks, and a second hit in the same test needs it
        // cleared again.
        game.invulnTicks = 0;
        // The point sits halfway between playerX and playerRight and halfway between playerY and
        // playerBottom.
        game.addSprite((game.playerX + game.playerRight) / 2, (game.playerY + game.playerBottom) / 2, (byte) 3, (byte) 16);
    }

    static boolean blasts(GameCanvas game) {
        for (int i = 0; i < game.spriteCount; i++) {
            // A kind 13 sprite is the sign the tests use that a hit on the player was handled,
            // including when the cheat keeps the life.
            if (game.kind[i] == 13) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameShowsTheFirstLevelWithTheShipInTheCentre() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        assertEquals(0, game.level);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertArrayEquals(new int[] {20, 25, 30, 35}, GameCanvas.killQuota);
        assertEquals(64 - 7 + 1, game.playerX);
        // The background frame is 72 wide, the same width LevelDataTest expects of every level's
        // background image.
        assertEquals(72, GameCanvas.background.frameWidth);
        // The paused field still has the level title timer running.
        assertTrue(game.titleTimer > 0);
    }

    @Test
    public void turningReaimsEverySpriteAndFiveFiresAlongTheHeading() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spriteCount = 0;
        // With the cooldown at 0, the first fire below adds a shot.
        game.fireCooldown = 0;
        game.addSprite(10, 10, (byte) 6, (byte) 8);
        int dirX = game.dirX[0];
        int dirY = game.dirY[0];
        assertEquals(3, game.heading);
        // processKeys is called by hand after each key, because the paused loop does not run;
        // heading starts at 3, NUM6 makes it 4 and two NUM4 bring it to 2.
        keys(game, Canvas.KEY_NUM6);
        game.processKeys();
        assertEquals(4, game.heading);
        assertEquals(4, game.playerSprite.rotationIndex);
        // The ship in slot 0 gets a new direction after the turn, so its dirX or dirY changes.
        assertTrue(dirX != game.dirX[0] || dirY != game.dirY[0]);
        keys(game, Canvas.KEY_NUM4);
        game.processKeys();
        keys(game, Canvas.KEY_NUM4);
        game.processKeys();
        assertEquals(2, game.heading);
        // The fire key adds a kind 12 shot in slot 1 facing the current heading 2.
        keys(game, Canvas.KEY_NUM5);
        game.processKeys();
        assertEquals(2, game.spriteCount);
        assertEquals(12, game.kind[1]);
        assertEquals(2, game.facing[1]);
        // A second fire with no tick in between adds no sprite, so the count stays 2.
        keys(game, Canvas.KEY_NUM5);
        game.processKeys();
        assertEquals(2, game.spriteCount);
    }

    @Test
    public void aShotDestroysAShipScoringByKindAndCountingAKill() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        shipAndShot(game);
        game.score = 0;
        game.killCount = 0;
        // One tick runs the collision pass: one kill, and the score is exactly the value for kind
        // 8.
        Emulator.tick(game);
        assertEquals(1, game.killCount);
        assertEquals(game.scoreType8, game.score);
    }

    @Test
    public void aFormationShipOfTheLastLevelWaitsItsDelayBetweenTurns() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spriteCount = 0;
        // Kind 11 is 8 + 3, the formation kind of the last level; with actionDelay 2, two
        // updateActions calls bring the turn.
        game.addSprite(30, 30, (byte) 6, (byte) 11);
        game.actionDelay[0] = 2;
        game.updateActions();
        game.updateActions();
        assertTrue(game.turned[0]);
        // After a turn, one more call does not turn again, since the delay is waited out once
        // more.
        game.turned[0] = false;
        game.updateActions();
        assertFalse(game.turned[0]);
    }

    @Test
    public void inTheBossFightAShotMeetingAnEnemyShotSparesTheOtherSprites() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spawnBoss();
        // The boss lives in slot 49, apart from the spriteCount sprites, and is moved to (200,
        // 200) so that it touches none of them.
        game.positions[49][0] = 200;
        game.positions[49][1] = 200;
        game.drifterTimer = 100;
        game.spriteCount = 0;
        // Both shots, kinds 14 and 12, sit at (20, 100), while the two kind 1 sprites are far off
        // at (10, 10) and (100, 10); after the tick both kind 1 sprites must remain.
        game.addSprite(20, 100, (byte) 3, (byte) 14);
        game.addSprite(20, 100, (byte) 3, (byte) 12);
        game.addSprite(10, 10, (byte) 3, (byte) 1);
        game.addSprite(100, 10, (byte) 3, (byte) 1);
        Emulator.tick(game);
        int drifters = 0;
        for (int i = 0; i < game.spriteCount; i++) {
            if (game.kind[i] == 1) {
                drifters++;
            }
        }
        assertEquals(2, drifters);
    }

    @Test
    public void aShotFiredBeforeTheShipCameStillDestroysIt() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spriteCount = 0;
        game.activeEnemies = 1;
        game.killCount = 0;
        // The shot is placed before the ship, so the hit must be found whatever the order of the
        // slots.
        game.addSprite(33, 33, (byte) 3, (byte) 12);
        game.addSprite(30, 30, (byte) 6, (byte) 8);
        Emulator.tick(game);
        assertEquals(1, game.killCount);
    }

    @Test
    public void theQuotaBringsTheBoss() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        shipAndShot(game);
        // With 19 kills and a first quota of 20, the kill in this tick meets the quota: the boss
        // comes, and both counters start again from 0.
        game.killCount = 19;
        Emulator.tick(game);
        assertTrue(game.bossActive);
        assertEquals(0, game.killCount);
        assertEquals(0, game.hitCount);
    }

    @Test
    public void maxHitsEndTheLevelAndTheNextLoadsWithItsBonus() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spawnBoss();
        game.positions[49][0] = 20;
        game.positions[49][1] = 20;
        // One hit short of maxHits, so the shot at (50, 45) on the boss at (20, 20) ends the
        // fight.
        game.hitCount = (byte) (game.maxHits - 1);
        game.spriteCount = 0;
        game.addSprite(50, 45, (byte) 3, (byte) 12);
        Emulator.tick(game);
        assertFalse(game.bossActive);
        assertTrue(game.levelEndTimer > 0);
        Object background = GameCanvas.background.image;
        game.score = 100;
        // nextLevel is called by hand rather than by waiting for levelEndTimer; level 0 to 1 adds
        // 1000, so 100 becomes 1100, and it loads the level's ship width, leaves the boss image
        // empty until spawnBoss, and creates a new background image.
        game.nextLevel();
        assertEquals(1, game.level);
        assertEquals(1100, game.score);
        assertEquals(GameCanvas.shipWidths[1], game.playerSprite.frameWidth);
        assertNull(game.bossSprite.image);
        assertNotSame(background, GameCanvas.background.image);
    }

    @Test
    public void theLastLevelsBossWinsAndTheGameGoesOnTougher() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        AstroFighter midlet = GameCanvas.midlet;
        game.level = 3;
        game.score = 1000;
        game.lives = 2;
        // With the timer at 1 on the last level and the loop let out of the pause, the level ends
        // at once: won is set and the score goes from 1000 to 3500.
        game.levelEndTimer = 1;
        game.inMenu = false;
        TextBox box = Emulator.screen(midlet, TextBox.class);
        assertTrue(game.won);
        assertEquals(3500, game.score);
        assertEquals(midlet.labels[15], box.getTitle());
        box.setString("Win");
        // After the name is entered, play restarts at level 0 with score and lives kept, each kill
        // quota 20 higher (20, 25, 30, 35 become 40, 45, 50, 55) and maxHits at 16.
        midlet.commandAction(new Command("OK", Command.OK, 1), box);
        Emulator.waitForLevel(game, 0);
        assertEquals(3500, game.score);
        assertEquals(2, game.lives);
        assertArrayEquals(new int[] {40, 45, 50, 55}, GameCanvas.killQuota);
        assertEquals(16, game.maxHits);
    }

    @Test
    public void aHitCostsALifeAndTheLastEndsTheGame() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        shotOnPlayer(game);
        Emulator.tick(game);
        // The first hit takes a life (3 to 2), makes a blast and starts the invulnerable time.
        assertEquals(2, game.lives);
        assertTrue(game.invulnTicks > 0);
        assertTrue(blasts(game));
        shotOnPlayer(game);
        game.lives = 1;
        Emulator.tick(game);
        assertEquals(0, game.lives);
        assertTrue(game.gameOver);
        // Leaving the pause lets the loop reach the game-over name box, whose title is labels[3].
        game.inMenu = false;
        AstroFighter midlet = GameCanvas.midlet;
        assertEquals(midlet.labels[3], Emulator.screen(midlet, TextBox.class).getTitle());
    }

    @Test
    public void aBonusGivesAHundredAndAThousandGivesALife() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spriteCount = 0;
        game.score = 950;
        // A kind 18 sprite on the player's corner is picked up: 950 + 100 = 1050 passes 1000, so
        // lives go from 3 to 4, and the sprite is removed.
        game.addSprite(game.playerX, game.playerY, (byte) 3, (byte) 18);
        game.collectBonuses();
        assertEquals(1050, game.score);
        assertEquals(4, game.lives);
        assertEquals(0, game.spriteCount);
    }

    @Test
    public void theCheatKeepsEveryLifeAfterAWrongFirstKey() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        // The wrong 9 comes before any progress, so the sequence *2183 that follows still arms the
        // cheat: the hit leaves all 3 lives but still makes a blast.
        keys(game, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM3);
        shotOnPlayer(game);
        Emulator.tick(game);
        assertEquals(3, game.lives);
        assertTrue(blasts(game));
    }

    @Test
    public void aWrongKeyAfterProgressDisarmsTheCheat() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        // *2 followed by 9 breaks the sequence after progress, and the full *2183 typed next does
        // not arm the cheat, so the hit costs a life.
        keys(game, Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM9);
        keys(game, Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM3);
        shotOnPlayer(game);
        Emulator.tick(game);
        assertEquals(2, game.lives);
    }
}
