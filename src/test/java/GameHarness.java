import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host (system class loader, RMS in memory)
 * and drives its canvas as the host does: keyPressed, then paint.
 */
public final class GameHarness {
    /**
     * Key codes as the canvas receives them; MENU opens the in-game menu.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int MENU = -7;

    /**
     * Set only by start(); a canvas returned by startWith is a class of another loader and is
     * never stored here.
     */
    static ScenarioCanvas canvas;

    private GameHarness() {
    }

    /**
     * The system class loader makes the game's ScenarioCanvas the same class the tests use, so its
     * statics can be read and set directly.
     */
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        // Up to 2 s (200 × 10 ms); canvas stays null if the MIDlet shows no displayable by then.
        for (int i = 0; i < 200 && canvas == null; i++) {
            sleep(10);
            if (Main.currentMidlet != null) {
                canvas = (ScenarioCanvas) Display.getDisplay(Main.currentMidlet).getCurrent();
            }
        }
    }

    /** Started and loaded, the key that ends the loading screen pressed: the music choice. */
    static void toMusicChoice() {
        start();
        // A key ends the loading screen only after loading reaches 100 and loadingPhase turns
        // true.
        waitFor("loadPercent", 100);
        waitFor("loadingPhase", Boolean.TRUE);
        press(FIRE);
        // Height 40 is the panel fully open; keys sent earlier could land mid-slide.
        waitFor("slideHeight", 40);
    }

    static void toMainMenu() {
        toMusicChoice();
        press(FIRE);
        waitFor("layoutMode", 1);
        waitFor("slideHeight", 40);
    }

    static void newGame() {
        toMainMenu();
        press(FIRE);
        waitFor("screenState", 10);
    }

    /** New game played along its first branch to the aiming frame 5. */
    static void toAimingFrame() {
        newGame();
        // Eight fires play the first branch from frame 0 to the aiming frame 5.
        press(FIRE, 8);
        waitFor("arcadeState", 1);
    }

    /**
     * Paints until the moving marker's offset (dragOffsetX or dragOffsetY, taken at paint)
     * is inside the winning radius 1, or at its far end 5, then fires.
     */
    static void aim(String offset, boolean hit) {
        // Readying first keeps a screen change from swallowing the fire.
        ready();
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end;) {
            // The offset is taken at paint, so each pass paints before reading it.
            screen();
            int distance = Math.abs(((Integer) get(offset)).intValue());
            // A hit needs |offset| <= 1, the winning radius; a miss waits for exactly 5, which is
            // never inside it.
            if (hit ? distance <= 1 : distance == 5) {
                // Calls keyPressed directly: press() would sleep 100 ms first while the marker
                // moves on.
                canvas.keyPressed(FIRE);
                return;
            }
            sleep(2);
        }
        throw new AssertionError(offset + " never came " + (hit ? "inside the radius" : "to its end"));
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** One key, once the canvas takes keys again; then the paint that the host does after it. */
    static void press(int key) {
        ready();
        canvas.keyPressed(key);
        sleep(100);
        screen();
    }

    /** Waits until no screen change blocks the keys, and paints (a paint readies the next key). */
    static void ready() {
        // Waits a fixed 100 ms, then up to 5 s more (100 × 50 ms) while blockInput is set.
        sleep(100);
        for (int i = 0; i < 100 && ScenarioCanvas.blockInput; i++) {
            sleep(50);
        }
        screen();
    }

    static Image screen() {
        // 128 × 160, the screen size every pixel position in these tests assumes.
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        return image;
    }

    /** The rows top..bottom of the screen hold exactly the ink of text in that font, centred on x. */
    static void assertText(Image screen, String font, String text, int x, int top, int bottom) throws IOException {
        Image expected = Image.createImage(128, 160);
        int[] codes = new CharsetReader("/charset.txt.JUTF", true).toCodes(text);
        // Anchor 17 is Graphics.HCENTER | TOP (1 | 16), so x is the centre and top the first row.
        new VectorFont(font).drawText(expected.getGraphics(), codes, x, top, 17);
        for (int y = top; y < bottom; y++) {
            for (int i = 0; i < 128; i++) {
                // Compares only black against non-black, so background colours don't matter; rows
                // run top to bottom - 1.
                if ((pixel(expected, i, y) == 0) != (pixel(screen, i, y) == 0)) {
                    throw new AssertionError(text + " differs at " + i + "," + y);
                }
            }
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    /** A field of the target, or of the canvas of a game loaded by its own class loader. */
    static Object get(Object target, String name) {
        try {
            // Only fields declared on the target's own class are found; any failure is reported as
            // IllegalArgumentException with the field name.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
    }

    /**
     * Runs the MIDlet as MicroEmulator runs a MIDlet suite, from its own class loader, with the
     * files of dataDir in front of the game's; returns its canvas, a class of that loader.
     */
    static Displayable startWith(File dataDir, String file, Vector records) throws IOException {
        // Written with writeUTF, the format records() reads, so the file can replace the game's
        // resource of the same name.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dataDir, file)));
        for (int i = 0; i < records.size(); i++) {
            out.writeUTF((String) records.elementAt(i));
        }
        out.close();
        // Remembered so the wait below ignores the MIDlet that is already running.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        String classes = ScenarioCanvas.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // dataDir comes first on the class path, so its file shadows the game's.
        Headless.main(new String[] {"--appclasspath", dataDir.getPath() + File.pathSeparator + classes, "Main"});
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Up to 2 s for a new Main that already shows a displayable.
            if (midlet != previous && midlet.getClass().getName().equals("Main")
                    && Display.getDisplay(midlet).getCurrent() != null) {
                return Display.getDisplay(midlet).getCurrent();
            }
            sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** The records of one of the game's data files. */
    static Vector records(String resource) throws IOException {
        DataInputStream in = new DataInputStream(GameHarness.class.getResourceAsStream(resource));
        Vector records = new Vector();
        try {
            // EOF is the only end of the records; the stream is closed only on that path.
            while (true) {
                records.addElement(in.readUTF());
            }
        } catch (EOFException end) {
            in.close();
        }
        return records;
    }

    static int frameId() {
        return ((ScenarioFrame) get("currentFrame")).frameId;
    }

    static void waitFor(String name, int value) {
        waitFor(name, new Integer(value));
    }

    static void waitFor(String name, Object value) {
        waitFor(canvas, name, value);
    }

    static void waitFor(Object target, String name, Object value) {
        // Up to 10 s (200 × 50 ms); value must be the field's boxed type, Integer for int and
        // Boolean for boolean, or equals never matches.
        for (int i = 0; i < 200 && !value.equals(get(target, name)); i++) {
            sleep(50);
        }
        if (!value.equals(get(target, name))) {
            throw new AssertionError(name + " is " + get(target, name) + ", not " + value);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
