import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts AstroFighter in MicroEmulator's Headless host inside the test JVM, with the
 * record store in memory, and hands the running MIDlet to the test.
 */
class Emulator {
    static final int SOFT_LEFT = -6;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits on the title picture for a key. */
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

    /** Starts the MIDlet and opens the main menu with a key. */
    static AstroFighter mainMenu() throws Exception {
        AstroFighter midlet = start();
        midlet.gameView.keyPressed(Canvas.KEY_POUND);
        screen(midlet, List.class);
        return midlet;
    }

    /**
     * Starts a new game from the main menu and pauses it with the left soft key once the play
     * field shows, so that the loop stands still while the test drives GameCanvas.
     */
    static GameCanvas pausedGame() throws Exception {
        AstroFighter midlet = mainMenu();
        final GameCanvas game = midlet.gameView;
        select(midlet, 0);
        waitFor(new Condition() {
            public boolean holds() {
                return game.level == 0 && game.splashShown;
            }
        });
        game.keyPressed(Canvas.KEY_POUND);
        waitFor(new Condition() {
            public boolean holds() {
                return !game.splashShown;
            }
        });
        pause(game);
        return game;
    }

    static void waitForLevel(final GameCanvas game, final int level) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return game.level == level;
            }
        });
    }

    static void pause(GameCanvas game) throws Exception {
        game.keyPressed(SOFT_LEFT);
        menu(GameCanvas.midlet, GameCanvas.midlet.labels[9]);
        Thread.sleep(100);
    }

    /** Lets the loop run one game tick, which ends in the pause menu again. */
    static void tick(final GameCanvas game) throws Exception {
        game.keyPressed(SOFT_LEFT);
        game.inMenu = false;
        waitFor(new Condition() {
            public boolean holds() {
                return game.inMenu;
            }
        });
        Thread.sleep(100);
    }

    /** Ends the MIDlet of an earlier start, so that its loop leaves the statics alone. */
    static void stop() throws Exception {
        AstroFighter old = GameCanvas.midlet;
        if (old != null && old.gameView != null) {
            old.gameView.quitting = true;
            Thread.sleep(200);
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

    /** Display.setCurrent takes effect on the emulator's event thread: waits for a screen of the type. */
    static <T> T screen(final AstroFighter midlet, final Class<T> type) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(current(midlet));
            }
        });
        return type.cast(current(midlet));
    }

    /** Waits for a list with this title. */
    static List menu(final AstroFighter midlet, final String title) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return current(midlet) instanceof List && ((List) current(midlet)).getTitle().equals(title);
            }
        });
        return (List) current(midlet);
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
