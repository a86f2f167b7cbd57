import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts AstroFighter in MicroEmulator's Headless host inside the test JVM, with the
 * record store in memory, and hands the running MIDlet to the test.
 */
class Emulator {
    interface Condition {
        boolean holds();
    }

    static AstroFighter start() throws Exception {
        stop();
        Headless.main(new String[] {"--appclassloader", "system", "AstroFighter"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.midlet != null && GameCanvas.midlet.gameView != null && GameCanvas.midlet.gameView.introTimer == -1;
            }
        });
        return GameCanvas.midlet;
    }

    /** Ends the MIDlet of an earlier start, so that its loop leaves the statics alone. */
    static void stop() throws Exception {
        final AstroFighter old = GameCanvas.midlet;
        if (old != null && old.gameView != null) {
            old.gameView.quitting = true;
            Thread.sleep(300);
        }
        GameCanvas.midlet = null;
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int n = 0; n < 200 && !condition.holds(); n++) {
            Thread.sleep(50);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    static Displayable current(AstroFighter midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void select(AstroFighter midlet, int index) {
        List list = (List) current(midlet);
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }
}
