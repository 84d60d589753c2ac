/*
 * The canvas and the MenuController are built by showScreen(1), which then starts a thread that
 * runs run(). The thread's frames and paint both hold lock, and so does postEvent from the event
 * thread, so queued keys, task steps and painting never interleave. Task state is kept in the task
 * fields: startTask writes them, and frame and paint read them. Texts, resources and records are
 * read through the platform's resource and record store APIs, and their failures come back as
 * empty or null values. The drawing helpers use the Graphics of the paint call in progress, so
 * they belong inside paint.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its frame loop, and the services every screen calls: texts by
 * number, resources, records, drawing, sound and vibration. Each frame hands the keys pressed
 * since the last one to MenuController, ticks it, runs one step of the running task and paints.
 */
public final class Engine extends Canvas implements Runnable {

    /**
     * Must be set before showScreen(1), which looks up the Display through it.
     */
    public static MIDlet midlet;
    public static boolean debugFlag = false;
    public static int width;
    public static int height;
    /**
     * Milliseconds between the starts of the last two loop passes, set before frame runs, so
     * anything ticked in frame can scale its timers by it.
     */
    public static int frameDelta;
    public static MenuController menuController;

    private static final Object lock = new Object();
    private static Engine canvas;
    private static boolean running;
    private static boolean suspended;
    private static Graphics graphics;
    /**
     * Keys posted since the last frame; postEvent drops any beyond the eighth.
     */
    private static int[] keys = new int[8];
    private static int keyCount;
    /**
     * The last key handed on in the last frame, or 0 when none was or a task was running; paint
     * passes it to processFrame.
     */
    private static int lastKey;

    private static int taskId;
    private static int taskStep;
    private static boolean taskRunning;
    /**
     * Set by startTask so that frame knows a step started another task and must not overwrite the
     * new task's step 0 with the old step's return value.
     */
    private static boolean taskReplaced;

    private static String[] softKeyText = new String[2];
    private static int[] softKeyType = new int[2];
    private static int softKeyCount;

    private static String[][] languages;
    private static int languageIndex;
    private static String[] texts;
    private static Hashtable resources = new Hashtable();

    private static Image sprite;
    private static final Font hostFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int font;
    /**
     * Entry 0 is the text colour drawSubstring uses, white at start.
     */
    private static int[] drawParams = {0xffffff, 0};

    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Player music;
    private static Player sound;

    /**
     * The MIDlet's life: 1 the first start, 2 paused, 3 resumed.
     */
    public static void showScreen(int n) {
        // Calls with 2 or 3 use menuController, so 1 must come first.
        synchronized (lock) {
            if (n == 1) {
                canvas = new Engine();
                canvas.setFullScreenMode(true);
                javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
                width = canvas.getWidth();
                height = canvas.getHeight();
                try {
                    sprite = Image.createImage("/sprite.png");
                } catch (Exception exception) {
                    sprite = Image.createImage(1, 1);
                }
                menuController = new MenuController();
            }
            suspended = n == 2;
            // Runs before the thread starts on the first call, so the first frame sees whatever
            // setup onAction did.
            menuController.onAction(n);
            if (n == 1) {
                running = true;
                new Thread(canvas).start();
            }
        }
    }

    public static void shutdown() {
        // The loop ends once its current pass finishes.
        running = false;
        stopMusic();
    }

    public static void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    public static void setSuspended(boolean b) {
        suspended = b;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // With frames starting at 1000 and 1040 ms this gives 40. last also advances while
            // suspended, so the first frame after a resume doesn't count the whole pause.
            frameDelta = (int) (now - last);
            last = now;
            if (!suspended) {
                synchronized (lock) {
                    frame();
                }
                repaint();
                // Makes paint finish before the sleep, so each frame's state is painted once.
                serviceRepaints();
            }
            try {
                // Aims at a 40 ms frame: a 12 ms frame sleeps 28 ms, and a frame that overran
                // still sleeps 5 ms.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException exception) {
            }
        }
    }

    // while a task runs, keys are dropped and MenuController is not ticked
    private static void frame() {
        // Keys reach Form one by one, and tick gets the last of them: keys 1 then 7 give
        // keyPressed(1), keyPressed(7), then tick(7).
        int key = 0;
        if (!taskRunning) {
            for (int i = 0; i < keyCount; i++) {
                key = keys[i];
                menuController.keyPressed(key);
            }
            int task = menuController.tick(key);
            // A task started here runs its step 0 in this same frame, below.
            if (task != 0) {
                startTask(task);
            }
        }
        // Cleared even while a task runs, so keys posted during a task are thrown away.
        keyCount = 0;
        lastKey = key;
        if (taskRunning) {
            taskReplaced = false;
            // A step returns the next step to run; 0 or less ends the task. If the step called
            // startTask, its return value is discarded and the new task runs from step 0 next
            // frame.
            int next = menuController.dispatchCommand(taskId, taskStep);
            if (!taskReplaced) {
                taskStep = next;
                taskRunning = next > 0;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            graphics = g;
            g.setClip(0, 0, width, height);
            // Mode 2 while a task runs, 1 otherwise; the clip is reset afterwards in case the
            // frame painting narrowed it.
            int task = menuController.processFrame(lastKey, taskRunning ? 2 : 1);
            g.setClip(0, 0, width, height);
            for (int i = 0; i < softKeyCount && !taskRunning; i++) {
                if (softKeyText[i] != null) {
                    // The left label sits at x 2, the right one at width - 2, both on the bottom
                    // pixel row.
                    menuController.paintLabel(i, softKeyText[i], softKeyType[i], i == 0 ? 2 : width - 2, height - 1,
                            getSoftKeyAnchor(i));
                }
            }
            // Started after painting, so the new task's first step runs in the next frame.
            if (task != 0) {
                startTask(task);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int key;
        // Digits are checked first, so KEY_NUM2 becomes 12, not up; 12 and 18 act as up and down
        // in Form.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = 10 + keyCode - KEY_NUM0;
        } else if (keyCode == -6) {
            key = 5;
        } else if (keyCode == -7) {
            key = 6;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 1;
                    break;
                case DOWN:
                    key = 2;
                    break;
                case LEFT:
                    key = 3;
                    break;
                case RIGHT:
                    key = 4;
                    break;
                case FIRE:
                    key = 7;
                    break;
                default:
                    // Keys with no game action are not queued.
                    return;
            }
        }
        postEvent(key);
    }

    /**
     * Queues a key code for MenuController; it is handed on at the next frame.
     */
    public static void postEvent(int e) {
        synchronized (lock) {
            if (keyCount < keys.length) {
                keys[keyCount++] = e;
            }
        }
    }

    /**
     * Runs menuController.dispatchCommand(n, step) from step 0, one step a frame, until a step
     * hands back 0 or less. A task started inside a step replaces the running one.
     */
    public static void startTask(int n) {
        // Not synchronized itself; frame and paint call it while holding lock.
        taskId = n;
        taskStep = 0;
        taskRunning = true;
        taskReplaced = true;
    }

    public static void requestRepaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void clearSoftKeys() {
        // Types and the count stay as they were; paint skips a null label.
        softKeyText[0] = null;
        softKeyText[1] = null;
    }

    public static void setSoftKey(int index, String text, int type) {
        softKeyText[index] = text;
        softKeyType[index] = type;
    }

    public static void setSoftKeyCount(int n) {
        // At most 2, the size of the label arrays.
        softKeyCount = n;
    }

    public static int getSoftKeyAnchor(int index) {
        return index == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;
    }

    // texts: /lang.txt lists the languages, one a line: name|locale|select|title; each language's
    // texts are in /<locale>.txt, one a line as "id text", with \n for a line break and %0, %1 ...
    // for the places formatText fills
    private static String[][] readLanguageTable() {
        String[] lines = readLines("/lang.txt");
        String[][] table = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            table[i] = new String[4];
            int from = 0;
            for (int k = 0; k < 4; k++) {
                // Fields are cut at each '|', and the last one runs to the end of the line.
                int to = lines[i].indexOf('|', from);
                table[i][k] = lines[i].substring(from, to < 0 ? lines[i].length() : to);
                from = to + 1;
            }
        }
        return table;
    }

    public static void loadLanguages() {
        languages = readLanguageTable();
    }

    public static String[][] getLanguages() {
        return languages;
    }

    public static int getLanguageCount() {
        // Reads /lang.txt anew on each call, so it works before loadLanguages.
        return readLanguageTable().length;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static void setLanguage(int index) {
        languageIndex = index;
        // The locale is field 1 of the language's line. Ids must be 0-255, and each line needs a
        // space between its id and its text.
        String[] lines = readLines("/" + readLanguageTable()[index][1] + ".txt");
        texts = new String[256];
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            StringBuffer text = new StringBuffer(lines[i].substring(space + 1));
            for (int k = 0; k < text.length() - 1; k++) {
                // Turns the two characters backslash and n into one line break: "a\nb" becomes
                // "a", a break, then "b".
                if (text.charAt(k) == '\\' && text.charAt(k + 1) == 'n') {
                    text.deleteCharAt(k + 1);
                    text.setCharAt(k, '\n');
                }
            }
            texts[Integer.parseInt(lines[i].substring(0, space))] = text.toString();
        }
    }

    public static String getText(int id) {
        // Empty before setLanguage or for an id with no line.
        return texts != null && texts[id] != null ? texts[id] : "";
    }

    public static String formatText(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            String place = "%" + i;
            int at;
            while ((at = text.indexOf(place)) >= 0) {
                // Replaces every place for argument i: "%0 of %1" with {"3", "5"} gives "3 of 5".
                text = text.substring(0, at) + args[i] + text.substring(at + place.length());
            }
        }
        return text;
    }

    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            // A missing file makes readBytes return null, the String constructor throws, and the
            // result is an empty array.
            String all = new String(readBytes(name), "UTF-8");
            int from = 0;
            while (from < all.length()) {
                int to = all.indexOf('\n', from);
                if (to < 0) {
                    to = all.length();
                }
                // trim also removes the '\r' of CRLF line ends; blank lines are skipped.
                String line = all.substring(from, to).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                from = to + 1;
            }
        } catch (Exception exception) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static byte[] readBytes(String name) throws Exception {
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        // read returns -1 at the end of the stream, which stops the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // resources by number: /res/<id>.txt, held from loadResource until unloadResource; the
    // numbers with no file (art and sound banks) hold nothing
    public static void loadResource(int id) {
        try {
            byte[] data = readBytes("/res/" + id + ".txt");
            if (data != null) {
                // Stored as the raw bytes under an Integer key; a missing file stores nothing, so
                // getResource returns null.
                resources.put(new Integer(id), data);
            }
        } catch (Exception exception) {
        }
    }

    public static void unloadResource(int id) {
        resources.remove(new Integer(id));
    }

    public static Object getResource(int id) {
        return resources.get(new Integer(id));
    }

    public static byte[] loadRecord(String name) {
        try {
            // Opening without create throws when the store doesn't exist, which gives null here.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // The first record added to a new store gets id 1, which later saves overwrite;
                // failures are ignored.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    // every sprite id draws the one blank placeholder image
    public static void drawSprite(int x, int y, int id) {
        drawSpriteAligned(x, y, Graphics.TOP | Graphics.LEFT, id);
    }

    public static void drawSpriteAligned(int x, int y, int anchor, int id) {
        // An anchor of 0 means top-left; id is not used.
        graphics.drawImage(sprite, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static int getIconDimension(int id, int dimension) {
        // Dimension 0 gives the width, any other value the height.
        return dimension == 0 ? sprite.getWidth() : sprite.getHeight();
    }

    // the game's fonts are missing art: every font number is the host's own small font; style 3,
    // the font of selected rows and soft key labels, is drawn in the highlight colour
    public static void selectFont(int f, int style) {
        font = f;
        if (style == 3) {
            // Other styles leave the colour as it was until setDrawParam(0, ...) changes it.
            drawParams[0] = 0xffcc33;
        }
    }

    public static int getFont() {
        return font;
    }

    public static int substringWidth(int f, String s, int offset, int length) {
        // f is not used; every width comes from the host font.
        return hostFont.substringWidth(s, offset, length);
    }

    public static int getLineHeight(int f) {
        return hostFont.getHeight();
    }

    /**
     * Draws in colour draw parameter 0; a vertically centred anchor is turned into a top one.
     */
    public static void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // Text can't be drawn with a VCENTER anchor, so with VCENTER | LEFT at y 50 and a
            // 14-pixel font this draws TOP | LEFT at y 43.
            anchor += Graphics.TOP - Graphics.VCENTER;
            y -= hostFont.getHeight() / 2;
        }
        graphics.setFont(hostFont);
        graphics.setColor(drawParams[0]);
        graphics.drawSubstring(s, offset, length, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void setDrawParam(int index, int value) {
        drawParams[index] = value;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean b) {
        soundEnabled = b;
        if (!b) {
            stopMusic();
        }
    }

    public static void playSound(int id) {
        if (sound != null) {
            // Closing the previous effect keeps just one effect player open.
            sound.close();
        }
        sound = play(id, 1);
    }

    public static void playMusic(int id, int loops) {
        stopMusic();
        // A null result leaves no music to stop.
        music = play(id, loops);
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    private static Player play(int id, int loops) {
        // Returns null when sound is off or the player can't be made or started; the sound comes
        // from /snd/<id>.wav.
        if (!soundEnabled) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(Engine.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            // playSound passes 1; playMusic passes its own loops, where -1 repeats until closed.
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception exception) {
            return null;
        }
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean b) {
        vibrationEnabled = b;
    }

    public static void vibrate(int ms) {
        if (vibrationEnabled) {
            // Does nothing while vibration is off.
            javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
        }
    }
}
