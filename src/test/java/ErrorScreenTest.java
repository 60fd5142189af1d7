/*
 * Starts the game with a conf.txt.JUTF that lacks the record "WINNING_AREA_RADIUS=1", waits for
 * screen state 99 and checks errorMessage. It then paints the screen and checks for a white
 * background and more than 100 black pixels in rows 60..99. After that it presses FIRE and waits
 * up to about 2 s for the current MIDlet to stop being Main.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** A data key missing shows the error screen with its message; a key then exits. */
public class ErrorScreenTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void missingKeyShowsItsMessageAndAKeyExits() throws Exception {
        // removeElement drops only that exact string, so the key is missing altogether, not just
        // given another value.
        Vector conf = GameHarness.records("/conf.txt.JUTF");
        conf.removeElement("WINNING_AREA_RADIUS=1");
        Displayable canvas = GameHarness.startWith(data.getRoot(), "conf.txt.JUTF", conf);
        GameHarness.waitFor(canvas, "screenState", new Integer(99));
        assertEquals("Can't read WINNING_AREA_RADIUS", GameHarness.get(canvas, "errorMessage"));

        Image screen = Image.createImage(128, 160);
        // The canvas class comes from the MIDlet's own class loader, so a cast to ScenarioCanvas
        // would fail and paint and keyPressed are called by reflection.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, screen.getGraphics());
        assertEquals(0xFFFFFF, GameHarness.pixel(screen, 0, 0));
        // Only pure black (0) counts as ink.
        int ink = 0;
        for (int x = 0; x < 128; x++) {
            for (int y = 60; y < 100; y++) {
                ink += GameHarness.pixel(screen, x, y) == 0 ? 1 : 0;
            }
        }
        assertTrue(ink > 100);

        Method keyPressed = canvas.getClass().getMethod("keyPressed", int.class);
        keyPressed.invoke(canvas, new Object[] {new Integer(GameHarness.FIRE)});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"); i++) {
            GameHarness.sleep(20);
        }
        assertTrue(!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"));
    }
}
