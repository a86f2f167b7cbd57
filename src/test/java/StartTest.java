/*
 * Checks the MIDlet's start: the title screen, the first key leading to the main menu, and a pause
 * and resume through MIDletAccess that keep the same running game canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void aKeyAfterTheTitleOpensTheMainMenu() throws Exception {
        AstroFighter midlet = Emulator.start();
        // A fresh start leaves record 1 holding the single byte 1.
        assertArrayEquals(new byte[] {1}, RecordStore.openRecordStore("Astro", false).getRecord(1));
        assertEquals(25, midlet.labels.length);
        assertSame(midlet.gameView, Emulator.current(midlet));
        // A key on the title picture opens the main menu, which has 6 entries from labels[2] to
        // labels[8].
        midlet.gameView.keyPressed(Canvas.KEY_NUM5);
        List menu = Emulator.screen(midlet, List.class);
        assertEquals(midlet.labels[1], menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals(midlet.labels[2], menu.getString(0));
        assertEquals(midlet.labels[8], menu.getString(5));
    }

    @Test
    public void aResumeAfterAPauseKeepsTheRunningGame() throws Exception {
        AstroFighter midlet = Emulator.start();
        GameCanvas game = midlet.gameView;
        // What the emulator does when its window is minimised and restored.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // startApp after pauseApp must keep the running canvas rather than building a new one.
        access.pauseApp();
        access.startApp();
        assertSame(game, midlet.gameView);
        assertSame(game, Emulator.current(midlet));
    }
}
