/*
 * Tests the menus, the score table and the record store "Astro" through commandAction and the
 * screens it brings up. endGame stands in for the end of a round: it sets the score, calls
 * showNameEntry and answers the name box only when screenState is 6, then waits for the main menu
 * only when the state is 1. back fetches backCommand by reflection, and loopRunning looks for
 * GameCanvas.run on any thread's stack to tell whether the game loop still runs. The assertions
 * treat record 1 as the sound flag, a single byte that exit writes and syncSound reads back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    /** Ends a game with this score as run does, and enters the name if the box comes up. */
    static void endGame(AstroFighter midlet, int score, String name) throws Exception {
        midlet.gameView.score = score;
        midlet.showNameEntry();
        // A score that does not reach the table leaves screenState other than 6, and no box is
        // answered.
        if (midlet.screenState == 6) {
            TextBox box = Emulator.screen(midlet, TextBox.class);
            box.setString(name);
            midlet.commandAction(new Command("OK", Command.OK, 1), box);
            // State 1 means the main menu comes back; after a win the state is 10 instead, as
            // aScoreTakesItsRank shows, and no menu is waited for.
            if (midlet.screenState == 1) {
                Emulator.menu(midlet, midlet.labels[1]);
            }
        }
    }

    static void back(AstroFighter midlet) throws Exception {
        // getDeclaredField with setAccessible reads the field whatever its access.
        Field field = AstroFighter.class.getDeclaredField("backCommand");
        field.setAccessible(true);
        midlet.commandAction((Command) field.get(midlet), Emulator.current(midlet));
    }

    static boolean loopRunning() {
        // Every live thread's stack is searched, so the answer is true as long as any thread is
        // inside GameCanvas.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aRankingScoreIsNamedAndListed() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        midlet.gameView.score = 500;
        midlet.showNameEntry();
        TextBox box = Emulator.screen(midlet, TextBox.class);
        assertEquals(midlet.labels[3], box.getTitle());
        // The box starts out holding today's date in yyyy-mm-dd form (%tF).
        assertEquals(String.format("%tF", new Date()), box.getString());
        box.setString("Ann");
        midlet.commandAction(new Command("OK", Command.OK, 1), box);
        Emulator.menu(midlet, midlet.labels[1]);
        Emulator.select(midlet, 1);
        Form scores = Emulator.screen(midlet, Form.class);
        assertEquals(midlet.labels[3], scores.getTitle());
        assertEquals(1, scores.size());
        // Each entry shows as "name: score" followed by a newline.
        assertEquals("Ann: 500\n", ((StringItem) scores.get(0)).getText());
    }

    @Test
    public void aScoreTakesItsRank() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        for (int n = 1; n <= 10; n++) {
            // Ten scores 100 to 1000 fill all ten places.
            endGame(midlet, n * 100, "p" + n);
        }
        // An equal score goes after the one already there: p5 stays at index 5, "tie" takes 6, and
        // 100 drops off the end.
        endGame(midlet, 500, "tie");
        assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 500, 500, 400, 300, 200}, midlet.recordScores);
        assertEquals("p5", midlet.recordNames[5]);
        assertEquals("tie", midlet.recordNames[6]);
        // Below all ten: nothing recorded; a loss goes to the main menu, a win on to the next round.
        endGame(midlet, 200, "low");
        // 200 only equals the lowest score and is not recorded, so p2 keeps the last place and a
        // loss returns to the main menu (state 1).
        assertEquals("p2", midlet.recordNames[9]);
        assertEquals(1, midlet.screenState);
        midlet.gameView.won = true;
        endGame(midlet, 200, "low");
        // With won set, the same score leads to state 10: the game canvas is shown again and the
        // first kill quota has become 40.
        assertEquals(10, midlet.screenState);
        assertSame(midlet.gameView, Emulator.screen(midlet, GameCanvas.class));
        assertEquals(40, GameCanvas.killQuota[0]);
    }

    @Test
    public void theTableKeepsTenHighestFirstAndReadsBack() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        int[] scores = {300, 1200, 50, 700, 700, 90, 4000, 10, 800, 60, 500, 20};
        for (int n = 0; n < scores.length; n++) {
            endGame(midlet, scores[n], "n" + n);
        }
        String[] names = midlet.recordNames.clone();
        // Of twelve scores the table keeps the ten highest in descending order, both 700s
        // included, while 20 and 10 drop off.
        assertArrayEquals(new int[] {4000, 1200, 800, 700, 700, 500, 300, 90, 60, 50}, midlet.recordScores);
        midlet.recordScores = new int[10];
        midlet.recordNames = new String[10];
        // Clearing both arrays and loading again gives the same scores and names, so the table is
        // read back from the store.
        midlet.loadScores();
        assertArrayEquals(new int[] {4000, 1200, 800, 700, 700, 500, 300, 90, 60, 50}, midlet.recordScores);
        assertArrayEquals(names, midlet.recordNames);
        RecordStore store = RecordStore.openRecordStore("Astro", false);
        // The store holds two records, and record 1 is the sound flag, still 1 here.
        assertEquals(2, store.getNumRecords());
        assertArrayEquals(new byte[] {1}, store.getRecord(1));
    }

    @Test
    public void anEmptyNameKeepsTheBoxAndRecordsNothing() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        endGame(midlet, 300, "");
        // An empty name keeps the box up in state 6, and after a reload the first slot is still
        // -1, the value of an empty place.
        assertEquals(6, midlet.screenState);
        assertTrue(Emulator.current(midlet) instanceof TextBox);
        midlet.loadScores();
        assertEquals(-1, midlet.recordScores[0]);
    }

    @Test
    public void theSoundEntryFlipsInPlaceAndMutesPlay() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        AstroFighter.toggles[0] = true;
        List menu = Emulator.screen(midlet, List.class);
        // Entry 2 of the main menu flips toggles[0] and relabels itself in the same List, which
        // stays current.
        Emulator.select(midlet, 2);
        assertSame(menu, Emulator.current(midlet));
        assertEquals(midlet.labels[5], menu.getString(2));
        assertFalse(AstroFighter.toggles[0]);
        Field state = GameCanvas.class.getDeclaredField("soundState");
        state.setAccessible(true);
        midlet.gameView.playSound(4);
        // soundState is read by reflection: with sound off, playSound(4) leaves it at 1, and with
        // sound back on it is 0.
        assertEquals(1, state.getInt(midlet.gameView));
        Emulator.select(midlet, 2);
        assertEquals(midlet.labels[4], menu.getString(2));
        midlet.gameView.playSound(4);
        assertEquals(0, state.getInt(midlet.gameView));
    }

    @Test
    public void theSoundFlagIsSavedAtExitAndReadAtTheNextStart() throws Exception {
        Emulator.pausedGame();
        AstroFighter midlet = GameCanvas.midlet;
        AstroFighter.toggles[0] = true;
        List menu = Emulator.screen(midlet, List.class);
        // In the pause menu every entry sits one place lower than in the main menu, so sound is
        // entry 3 and exit is entry 6.
        Emulator.select(midlet, 3);
        assertEquals(midlet.labels[5], menu.getString(3));
        Emulator.select(midlet, 6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !loopRunning();
            }
        });
        // Exit writes the flag as the single byte 0 to record 1 once the loop has ended.
        assertArrayEquals(new byte[] {0}, RecordStore.openRecordStore("Astro", false).getRecord(1));
        AstroFighter.toggles[0] = true;
        // What startApp reads the flag with.
        midlet.syncSound(true);
        assertFalse(AstroFighter.toggles[0]);
    }

    @Test
    public void backReturnsToTheMenuItCameFrom() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        // These main menu entries each open a Form; in the pause menu the same screens are at
        // index + 1, and back must return to the menu of the same title.
        int[] entries = {1, 3, 4};
        for (int n = 0; n < 3; n++) {
            Emulator.select(midlet, entries[n]);
            Emulator.screen(midlet, Form.class);
            back(midlet);
            Emulator.menu(midlet, midlet.labels[1]);
        }
        Emulator.pausedGame();
        midlet = GameCanvas.midlet;
        for (int n = 0; n < 3; n++) {
            Emulator.select(midlet, entries[n] + 1);
            Emulator.screen(midlet, Form.class);
            back(midlet);
            Emulator.menu(midlet, midlet.labels[9]);
        }
    }

    @Test
    public void pauseHoldsTheFieldAndContinueResumesIt() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        AstroFighter midlet = GameCanvas.midlet;
        // The pause menu has 7 entries.
        assertEquals(7, Emulator.menu(midlet, midlet.labels[9]).size());
        game.spriteCount = 0;
        game.addSprite(60, 60, (byte) 3, (byte) 12);
        Thread.sleep(300);
        // While paused, a shot placed at y 60 stays there for 300 ms.
        assertEquals(60, game.positions[0][1]);
        Emulator.select(midlet, 0);
        assertSame(game, Emulator.screen(midlet, GameCanvas.class));
        Thread.sleep(300);
        // After Continue (entry 0) the canvas is current again and the shot has moved up or has
        // become some other kind.
        assertTrue(game.positions[0][1] < 60 || game.kind[0] != 12);
    }

    @Test
    public void newGameFromThePauseMenuStartsOver() throws Exception {
        GameCanvas game = Emulator.pausedGame();
        game.score = 700;
        game.lives = 1;
        GameCanvas.killQuota[0] = 5;
        game.level = 2;
        // Entry 1 of the pause menu starts a new game: level 0, score 0, 3 lives and the first
        // kill quotas again.
        Emulator.select(GameCanvas.midlet, 1);
        Emulator.waitForLevel(game, 0);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertArrayEquals(new int[] {20, 25, 30, 35}, GameCanvas.killQuota);
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        AstroFighter midlet = Emulator.mainMenu();
        AstroFighter.toggles[0] = false;
        // With sound off, Exit (main menu entry 5) ends the game loop and saves 0 as the flag.
        Emulator.select(midlet, 5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !loopRunning();
            }
        });
        assertArrayEquals(new byte[] {0}, RecordStore.openRecordStore("Astro", false).getRecord(1));
    }
}
