import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeyAfterTheTitleOpensTheMainMenu() throws Exception {
        final AstroFighter midlet = Emulator.start();
        assertEquals(25, midlet.labels.length);
        assertSame(midlet.gameView, Emulator.current(midlet));
        midlet.gameView.keyPressed(Canvas.KEY_NUM5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current(midlet) instanceof List;
            }
        });
        List menu = (List) Emulator.current(midlet);
        assertEquals(midlet.labels[1], menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals(midlet.labels[2], menu.getString(0));
        assertEquals(midlet.labels[8], menu.getString(5));
    }
}
