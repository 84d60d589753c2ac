/*
 * Drives the MIDlet in MicroEmulator run headless, one instance per JVM, so every test class
 * shares one game. start() keeps the Engine canvas, and key() turns the key numbering into canvas
 * key codes and presses them. Reflection reads private fields of MenuController and Game so checks
 * can see the current form, state and player position. waitFor() polls a condition for up to 20
 * seconds, and waitTitle, waitState and toMainMenu build on it. walkToExit() plays a level to its
 * end, taking each move from nextStep(), a breadth-first search over the 32 by 32 tile map.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RMIDlet in MicroEmulator without a window, once a JVM, and plays it with keys.
 */
public class Phone {

    /**
     * Null until start() first runs; the null check is what keeps Headless.main from being called
     * a second time.
     */
    static Engine canvas;

    static void start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RMIDlet",
                "--propertiesjad", "target/test-classes/test.jad"});
            // The cast below needs a current displayable, so this polls until the display has one.
            waitFor(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, "the canvas");
            canvas = (Engine) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
    }

    /** Presses a key as MenuController numbers it: 1-4 arrows, 5 / 6 soft keys, 7 fire, 10 + d digits. */
    static void key(int key) throws Exception {
        int[] actions = {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        // Soft keys 5 and 6 go out as the raw codes -6 and -7, and digits as KEY_NUM0 plus the
        // rest, so 13 presses KEY_NUM3. Arrows 1 to 4 use the canvas's game-action mapping, and so
        // does fire (7).
        int code = key == 5 ? -6 : key == 6 ? -7 : key == 7 ? canvas.getKeyCode(Canvas.FIRE)
                : key >= 10 ? Canvas.KEY_NUM0 + key - 10 : canvas.getKeyCode(actions[key]);
        canvas.keyPressed(code);
        // Gives the MIDlet 150 ms to handle the press before the caller goes on or sends the next
        // key.
        Thread.sleep(150);
    }

    static void keys(int... keys) throws Exception {
        for (int k : keys) {
            key(k);
        }
    }

    /**
     * Reads a private field of the one MenuController in Engine.menuController; a wrong name makes
     * getDeclaredField throw NoSuchFieldException.
     */
    static Object field(String name) throws Exception {
        Field f = MenuController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Engine.menuController);
    }

    static Form screen() throws Exception {
        return (Form) field("currentScreen");
    }

    static String title() throws Exception {
        Form f = screen();
        // Returns null when no form is shown or it has no header, so title checks in waitFor keep
        // polling rather than throw.
        return f == null || f.header == null ? null : f.header.getText();
    }

    static String text(int i) throws Exception {
        return screen().getItem(i).getText();
    }

    /** Waits until the current form's title is the text with this id. */
    static void waitTitle(int textId) throws Exception {
        waitFor(() -> Engine.getText(textId).equals(title()), "title " + Engine.getText(textId));
    }

    static void waitState(int state) throws Exception {
        // An int field comes back boxed as Integer and is unboxed for the comparison.
        waitFor(() -> ((Integer) field("state")) == state, "state " + state);
    }

    /** Whether a frame painted now has a pixel of this colour in the rectangle. */
    static boolean paints(int colour, int x, int y, int w, int h) throws Exception {
        // Paints a whole frame off screen, reads back only the asked rectangle, and masks off the
        // alpha byte so colours compare as plain 0xRRGGBB.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Engine.width, Engine.height);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int c : rgb) {
            if ((c & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, String what) throws Exception {
        // On timeout the error carries the current title, which shows where the game stood when it
        // stuck.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; title is " + title());
            }
            Thread.sleep(50);
        }
        // Even once the check passes, it sleeps 100 ms more before returning.
        Thread.sleep(100);
    }

    /** From the splash to the main menu: language, sound off, vibration off. */
    static void toMainMenu() throws Exception {
        start();
        // The first form is recognised by its type 19, not by a title. Soft key 5 then takes the
        // first language, and each soft key 6 answers the next question, each time waiting for the
        // title that proves it arrived.
        waitFor(() -> screen() != null && screen().type == 19, "the language list");
        key(5);
        waitTitle(15);
        key(6);
        waitTitle(16);
        key(6);
        waitTitle(8);
    }

    static int gameField(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field, so the name must be a static int field of Game.
        return (Integer) f.get(null);
    }

    /** Walks to the exit of the level being played, a step at a time, and dismisses messages. */
    static void walkToExit() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Stops when Game.stepMode leaves 0 or after 60 seconds; on timeout it returns quietly,
        // and the caller's next wait is what fails.
        while (Game.stepMode == 0 && System.currentTimeMillis() < end) {
            // Any shown form is dismissed with soft key 5. Moves are sent only while Game.mode is
            // 1, and a 0 from nextStep means wait while enemies move.
            if (screen() != null) {
                key(5);
            } else if (Game.mode == 1) {
                int step = nextStep(gameField("playerX"), gameField("playerY"));
                if (step > 0) {
                    key(step);
                } else {
                    Thread.sleep(20);
                }
            } else {
                Thread.sleep(50);
            }
        }
    }

    // a step into an enemy beside the player, else none (0) while enemies are left, else the first
    // step of a shortest way to the exit: 1 up, 2 down, 3 left, 4 right
    static int nextStep(int px, int py) throws Exception {
        // Cells are numbered row * 32 + column, so the moves -32, 32, -1 and 1 follow key numbers
        // 1 to 4. For example, a player at (3, 2) is cell 67, and cell 35 above it is reached with
        // key 1.
        int start = py * 32 + px;
        int[] moves = {-32, 32, -1, 1};
        Field fx = Game.class.getDeclaredField("enemyX");
        Field fy = Game.class.getDeclaredField("enemyY");
        fx.setAccessible(true);
        fy.setAccessible(true);
        for (int i = 0; i < gameField("enemyCount"); i++) {
            int enemy = ((int[]) fy.get(null))[i] * 32 + ((int[]) fx.get(null))[i];
            for (int k = 0; k < 4; k++) {
                // An enemy counts only on a tile equal to 0, the same value the search below
                // treats as open.
                if (start + moves[k] == enemy && Game.tileMap[enemy] == 0) {
                    return k + 1;
                }
            }
        }
        // While enemies remain and none is adjacent, 0 makes walkToExit wait, so the exit is
        // sought only once no enemies are left.
        if (gameField("enemyCount") > 0) {
            return 0;
        }
        int[] from = new int[32 * 32];
        java.util.Arrays.fill(from, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        // from[] holds each reached cell's predecessor, or -1 when unvisited; the start points to
        // itself, which ends the walk back.
        from[start] = start;
        queue.add(start);
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            if (Game.objectMap[cell] == 'x') {
                // Follows predecessors back to the cell one step from the start, then matches that
                // cell against the four moves to get the key.
                while (from[cell] != start) {
                    cell = from[cell];
                }
                for (int k = 0; k < 4; k++) {
                    if (start + moves[k] == cell) {
                        return k + 1;
                    }
                }
            }
            for (int move : moves) {
                int next = cell + move;
                // The bounds keep next within the 1024 cells, and only tiles equal to 0 are
                // entered.
                if (next >= 0 && next < from.length && from[next] < 0 && Game.tileMap[next] == 0) {
                    from[next] = cell;
                    queue.add(next);
                }
            }
        }
        // The queue emptied without reaching an 'x' object, so no open path joins the player to
        // the exit.
        throw new AssertionError("no way to the exit");
    }
}
