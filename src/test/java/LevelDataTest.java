/*
 * Checks the level data GameCanvas loads and the pixel-exact hit tests, and one Sprite load from a
 * resource stream. Each level's loader is reached through nextLevel and spawnBoss; the hit tests
 * set frame bits and positions by hand and call checkPlayerHit or checkBossHits directly.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class LevelDataTest {
    @Test
    public void eachLevelLoadsItsShipsBossAndBackground() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        for (int level = 0; level < 4; level++) {
            // nextLevel moves one level on, so starting from level - 1 loads exactly this level,
            // beginning from -1 for level 0.
            game.level = (byte) (level - 1);
            game.nextLevel();
            assertEquals(level, game.level);
            assertEquals(GameCanvas.shipWidths[level], game.playerSprite.frameWidth);
            assertEquals(3, game.playerSprite.frameCount);
            // frameBits holds one row per pixel line of the sheet.
            assertEquals(game.playerSprite.frameHeight, game.playerSprite.frameBits.length);
            assertEquals(game.formationSprite.frameHeight, game.formationSprite.frameWidth);
            assertEquals(3, game.formationSprite.frameCount);
            assertEquals(72, GameCanvas.background.image.getWidth());
            game.spawnBoss();
            assertTrue(game.bossActive);
            assertEquals(GameCanvas.sheetSizes[level], game.bossSprite.frameWidth);
            // Only bosses after level 0 are checked for frameBits rows.
            if (level > 0) {
                assertEquals(game.bossSprite.frameHeight, game.bossSprite.frameBits.length);
            }
        }
    }

    @Test
    public void aShotOnTheShipsBottomRowHitsIt() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.spriteCount = 0;
        game.invulnTicks = 0;
        // The shot's point is one pixel in from its corner; the ship is drawn at playerX-2, playerY-2.
        game.addSprite(game.playerX + 2, game.playerY - 4 + game.playerSprite.frameHeight, (byte) 3, (byte) 16);
        assertTrue(game.checkPlayerHit());
    }

    @Test
    public void aShotMeetsALaterBossOnlyWhereItsFrameHasBits() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.level = 2;
        game.spawnBoss();
        Sprite boss = game.bossSprite;
        // Frames lie side by side in one bit row, so frame 11 starts at bit 11 * frameWidth; the
        // byte is bit >> 3 and the mask 0x80 >> (bit & 7) counts from the top bit down.
        int row = boss.frameHeight - 3;
        // Only pixel (5, row) of frame 11 is solid.
        for (int y = 0; y < boss.frameHeight; y++) {
            java.util.Arrays.fill(boss.frameBits[y], (byte) 0);
        }
        int bit = 5 + 11 * boss.frameWidth;
        boss.frameBits[row][bit >> 3] = (byte) (0x80 >> (bit & 7));
        game.frame[49] = 11;
        game.positions[49][0] = 20;
        game.positions[49][1] = 10;
        game.spriteCount = 0;
        // Going by the one-pixel inset of the shot's point, this shot's point lands on (25, 10 +
        // row), the one solid pixel, while the second shot's point is one row above it on a clear
        // bit, so only the first hits.
        game.addSprite(20 + 5 - 1, 10 + row - 1, (byte) 3, (byte) 12);
        game.addSprite(20 + 5 - 1, 10 + row - 2, (byte) 3, (byte) 12);
        boolean[] hits = game.checkBossHits();
        assertTrue(hits[0]);
        assertFalse(hits[1]);
    }

    @Test
    public void aSheetLoadsFromAStreamThatHandsItOverInPieces() throws Exception {
        Emulator.start();
        // Each read hands back at most 20 bytes, so the Sprite constructor must keep reading until
        // the whole sheet has arrived.
        InputStream in = new FilterInputStream(Sprite.class.getResourceAsStream("gr")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 20));
            }
        };
        Sprite flyer = new Sprite(in, 818, 17, true);
        assertNotNull(flyer.image);
        assertEquals(17, flyer.frameWidth);
    }
}
