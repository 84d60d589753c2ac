/*
 * Runs the menus, the startup splash and the hand-over between menus, the game and LevelScreen, on
 * top of Engine and Game. A single Form, menuScreen, is rebuilt by buildScreen for each numbered
 * screen. The numbers given to its buttons and items come back through handleSoftKey, which either
 * rebuilds a screen or starts an Engine task that dispatchCommand runs one step at a time. The
 * state field decides what keyPressed, tick and processFrame do: splash (2), menus (3), game (4)
 * or LevelScreen (5). Resource loading is split into fixed step sequences that swap menu and game
 * resources around each level. Progress lives in two records, and a queue of up to three messages
 * stops the game on popup panels.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController
{
    public static final boolean sandboxEnabled = false;
    /**
     * Music for a level is picked by selectedLevel modulo the length, so with three ids level 4
     * plays 24 and level 5 plays 25.
     */
    public static final int levelMusicIds[] = {
        23, 24, 25
    };
    /**
     * Null while the game or LevelScreen draws on its own; otherwise it is menuScreen, set by
     * buildScreen, and keyPressed, tick and processFrame forward to it.
     */
    private Form currentScreen = null;
    /**
     * One Form is reused for every screen; buildScreen clears its items, buttons, header and
     * footer before filling it again.
     */
    private Form menuScreen = new Form();
    /**
     * Read by the input, tick and paint paths: 1 before startup, 2 while splash images show, 3 in
     * the menus, 4 while Game runs and 5 while LevelScreen runs.
     */
    private int state = 1;
    /**
     * Set by loadExtras; when true, screen 23 gets an entry firing event 55, which hands extrasUrl
     * to platformRequest.
     */
    private static boolean hasExtras;
    private static String extrasUrl;
    /**
     * Position reached in cheatCode; it goes back to 0 on any key that breaks the sequence and
     * once the whole sequence is entered.
     */
    private byte cheatIndex;
    // key sequence on the main menu that unlocks every level
    private static final byte cheatCode[] = {
        2, 3, 2, 13, 17, 19, 1, 2
    };
    private static Graphics graphics;
    /**
     * Screen number to rebuild after an interruption: onAction stores it, screen 24 waits, and
     * command 60 rebuilds it.
     */
    private static int pendingScreen;
    /**
     * True once a save is past the starting point (savedLevel above 2 on load) or after any
     * saveProgress; it adds entries to screens 23 and 27 and changes several back targets.
     */
    private static boolean hasProgress;
    /**
     * Loading-bar fill step, cycling 0 to 10 and back to 0 on each drawLoadingBar call.
     */
    private int animFrame;
    /**
     * Both bar sizes are fixed in the static block from the screen size when the class loads; for
     * example, a 240 by 320 screen gives a 144 by 17 bar.
     */
    private static final int barWidth;
    private static final int barHeight;
    private static String imagePrefix = "/d";
    /**
     * Milliseconds each splash image stays up before processFrame loads the next one.
     */
    private static int splashDelay = 3000;
    /**
     * Background behind every splash image except index 0, whose background comes from
     * readPngValue.
     */
    private static int splashColor = 0xffffff;
    /**
     * Splash position: -2 before the first image, -1 for the first image and 0 upward for numbered
     * images; loadSplashImage advances it.
     */
    private int imageIndex;
    /**
     * Reset each time a new splash image is loaded, so splashDelay counts per image.
     */
    private long splashStartTime;
    private Image splashImage;
    /**
     * Number of levels open on screen 25, where rows below it are enabled. It starts at 2, is
     * clamped to levelCount on load, and the cheat sets it to levelCount.
     */
    public static byte savedLevel = 2;
    /**
     * Tells command 8/51 whether to call Game.start for a fresh run or Game.resume; it is cleared
     * whenever play goes back to level selection or progress is reset.
     */
    public boolean gameStarted;
    /**
     * Set by onAction or key 5 during play; pollGame then opens screen 32, and tick stops
     * animating a message panel while it is set.
     */
    public static boolean pauseRequested;
    /**
     * Index into the per-level tables, chosen by event 45 from the highlighted level-select row.
     */
    public static byte selectedLevel;
    /**
     * Shown on screens 53 and 54 together with coins; a nonzero coins count sends the results
     * button to screen 40.
     */
    public static short score;
    public static byte coins;
    /**
     * Every per-level array in the static block holds this many (16) entries; high scores hold one
     * fewer, because slot i belongs to level i+1.
     */
    public static final byte levelCount;
    /**
     * Resource id of each level's data; runGameSequence loads this id and the next one, so entry
     * 36 also brings in 37.
     */
    public static final short levelIds[];
    /**
     * Text ids of level names, used for level-select rows, high-score rows (offset by one) and the
     * briefing tab.
     */
    private static final short labelKeys[];
    /**
     * Text ids of each level's briefing, shown on screens 26 and 33.
     */
    private static final short briefingKeys[];
    private static final boolean bonusFlags[];
    private static final boolean wideFlags[];
    /**
     * Sprite drawn inside the preview slider, indexed by level; used for the highlighted row on
     * screen 25 and for selectedLevel on screen 26.
     */
    private static final short sliderSpriteIds[];
    /**
     * Queue of up to three popup messages with matching icon ids; queueMessage appends and
     * dismissMessage shifts the rest forward.
     */
    public static String pendingMessages[] = new String[3];
    public static int pendingMessageIds[] = new int[3];
    public static int pendingCount;
    public static boolean hasPending = false;
    /**
     * One entry per whole degree, filled by buildSineTable from loadStartResources; lookups made
     * before that read zeros.
     */
    public static short sineTable[] = new short[360];

    /**
     * Reads the optional /gmg resource during startup (command 1, step 0). When the resource is
     * missing it returns at once, leaving hasExtras false.
     */
    private static void loadExtras() {
        try {
            InputStream input = Engine.midlet.getClass().getResourceAsStream("/gmg");
            if (input == null) {
                return;
            }
            // The first byte of the resource is a flag, where "t" enables the Extras entry. The
            // remaining bytes are read one per char, not decoded as UTF-8, and form its address.
            DataInputStream dataInput = new DataInputStream(input);
            hasExtras = String.valueOf((char) dataInput.read()).equals("t");
            StringBuffer buffer = new StringBuffer(200);

            int ch = 0;
            while ((ch = dataInput.read()) != -1) {
                buffer.append((char) ch);
            }
            dataInput.close();
            // trim removes whitespace and line breaks around the address, so a trailing newline in
            // the resource does not reach platformRequest.
            extrasUrl = buffer.toString().trim();
            // An empty address or the literal "null" turns the entry off even when the flag says on.
            if (hasExtras && (extrasUrl == null
                || extrasUrl.trim().equals("")
                || extrasUrl.toLowerCase().equals("null"))) {
                extrasUrl = "";
                hasExtras = false;
            }
        } catch (Exception exception) {
            return;
        }
    }

    // reads the first palette colour of the current splash image
    private int readPngValue() {
        int value = 0;
        DataInputStream dataInput = null;
        try {
            int skipLength = 0;
            String pngPath = imagePrefix + String.valueOf(imageIndex) + ".png";
            dataInput = new DataInputStream(Engine.midlet.getClass().getResourceAsStream(pngPath));
            // Skips the 8-byte PNG signature so the next int read is the first chunk's length.
            dataInput.skip(8L);

            // walk the chunks until the PLTE chunk is reached
            for (int chunkType = 0; chunkType != 0x504C5445; chunkType = dataInput.readInt()) {
                // The first pass skips nothing. Each later pass skips the previous chunk's data
                // plus its four CRC bytes (length + 4) before reading the next length and type.
                dataInput.skip(skipLength);
                skipLength = dataInput.readInt() + 4;
            }

            // The stream now sits at the start of the PLTE data, whose first three bytes are red,
            // green and blue; they pack into 0xRRGGBB, so bytes 0x12 0x34 0x56 give 0x123456.
            for (int i = 0; i < 3; i++) {
                value = (value << 8) + dataInput.readUnsignedByte();
            }
        } catch (Exception exception) {
        } finally {
            // A missing resource, a PNG without PLTE or a short file throws, and the method
            // returns what it has built, which is 0 when the palette was never reached.
            try {
                dataInput.close();
            } catch (Exception exception) {}
        }
        return value;
    }

    /**
     * Rebuilds menuScreen for a screen number and makes it current. The number is first stored as
     * the form type, and some cases replace it with a small type that paintItem,
     * handleKeyForScreen and onAction test: 0 for screen 23, 1 for 25, 2 for 26, 3 for 40, 4 for
     * 39, 5 for 32 to 38, 6 for 21 and 7 for 22. Numbers passed to buttons and items match the
     * event codes handleSoftKey routes.
     */
    private void buildScreen(int screenId) {
        int i = 0;
        menuScreen.clear();
        menuScreen.removeButton(0);
        menuScreen.removeButton(1);
        menuScreen.header = null;
        menuScreen.footer = null;
        menuScreen.type = screenId;
        menuScreen.wrapAround = false;
        menuScreen.setStyle(9, 27);
        menuScreen.setLayout(12, 26);
        switch (screenId) {
            // Screens 14 and 15 list high scores for levels 1 to 15, since score slot i belongs to
            // level i+1. Screen 14 has a back button to 23, and 15 has a single confirm button to
            // 23.
            case 14:
            case 15:
                menuScreen.setTitle(Engine.getText(20), -1, 1);
                if (screenId == 14) {
                    menuScreen.setButton(1, Engine.getText(73), 0, 23, true);
                } else {
                    menuScreen.setButton(0, Engine.getText(100), 0, 23, true);
                }
                for (; i < levelCount - 1; i++) {
                    menuScreen.addItem(new MenuItem(Engine.getText(labelKeys[i + 1]) + Engine.getText(188) + ": " +
                        Integer.toString(Game.highScores[i]), -1, menuScreen, -1));
                }

                break;

            // Screens 19 and 20 list every language; 19 preselects one from the device locale, and
            // 20 preselects the language in use.
            case 19:
            case 20:
                String localeTable[][] = null;
                i = Engine.getLanguageIndex();
                localeTable = Engine.getLanguages();
                if (screenId == 19) {
                    String sysLocale;
                    // Only the first two letters of microedition.locale are compared, so "en-US"
                    // matches any entry whose code starts with "en". When several match, the last
                    // one wins, and without a locale entry 0 is chosen.
                    if ((sysLocale = System.getProperty("microedition.locale")) != null) {
                        if (sysLocale.length() > 2) {
                            sysLocale = sysLocale.substring(0, 2);
                        }
                        for (int k = 0; k < localeTable.length; k++) {
                            if (localeTable[k][1].startsWith(sysLocale)) {
                                i = k;
                            }
                        }
                    } else {
                        i = 0;
                    }
                    menuScreen.setTitle(" ", -1, 1);
                } else {
                    menuScreen.setTitle(localeTable[i][3], -1, 1);
                }
                // Columns used from each language row: 0 is the item text, 1 the locale code, 2
                // the button and description text, and 3 the title.
                menuScreen.setButton(0, localeTable[i][2], 0, -2, true);
                if (screenId == 20) {
                    menuScreen.setButton(1, Engine.getText(73), 0, 27, true);
                }
                for (int k = 0; k < localeTable.length; k++) {
                    MenuItem item = new MenuItem(localeTable[k][0], -1, menuScreen, 2);
                    if (screenId == 19) {
                        item.description = localeTable[k][2];
                    }
                    menuScreen.addItem(item);
                }

                // Style keys 11 and 12 set to 4 are how rows are highlighted throughout this
                // class; handleKeyForScreen moves the same pair when the selection changes.
                menuScreen.getItem(i).setStyle(11, 4);
                menuScreen.getItem(i).setStyle(12, 4);
                menuScreen.select(i);
                break;

            // Screens 21 and 22 are yes/no questions reached after the language step; their
            // buttons fire commands 3/4 and then 5/6, which set sound and then vibration.
            case 21:
                menuScreen.type = 6;
                menuScreen.setTitle(Engine.getText(15), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 3, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 4, false);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(17), -1, menuScreen, -1));
                break;

            case 22:
                menuScreen.type = 7;
                menuScreen.setTitle(Engine.getText(16), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 5, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 6, false);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(18), -1, menuScreen, -1));
                break;

            // With saved progress, screen 23 offers event 25 and the confirm screen 28; without
            // it, only event 42, so a new player goes straight to screen 42.
            case 23:
                menuScreen.type = 0;
                menuScreen.setTitle(Engine.getText(8), -1, 1);
                menuScreen.setButton(0, Engine.getText(72), 0, -2, true);
                menuScreen.setLayout(14, 5);
                menuScreen.setLayout(15, 5);
                if (hasProgress) {
                    menuScreen.addItem(new MenuItem(Engine.getText(83), -1, menuScreen, 25));
                    menuScreen.addItem(new MenuItem(Engine.getText(21), -1, menuScreen, 28));
                } else {
                    menuScreen.addItem(new MenuItem(Engine.getText(21), -1, menuScreen, 42));
                }
                if (hasExtras) {
                    menuScreen.addItem(new MenuItem(Engine.getText(9), -1, menuScreen, 55));
                }
                menuScreen.addItem(new MenuItem(Engine.getText(20), -1, menuScreen, 14));
                menuScreen.addItem(new MenuItem(Engine.getText(75), -1, menuScreen, 27));
                menuScreen.addItem(new MenuItem(Engine.getText(76), -1, menuScreen, 30));
                menuScreen.addItem(new MenuItem(Engine.getText(23), -1, menuScreen, 29));
                menuScreen.addItem(new MenuItem(Engine.getText(74), -1, menuScreen, 31));
                menuScreen.getItem(0).setStyle(11, 4);
                menuScreen.getItem(0).setStyle(12, 4);
                break;

            // Screen 24 is shown after onAction interrupts a menu; its one button fires event 12,
            // which rebuilds pendingScreen through command 60.
            case 24:
                menuScreen.setTitle(Engine.getText(83), -1, 1);
                menuScreen.setButton(0, Engine.getText(100), 0, 12, true);
                break;

            // Rows below savedLevel are enabled, and the rest carry icon 331 and are disabled. For
            // example, savedLevel 3 enables rows 0 to 2, disables rows 3 to 15 and highlights row
            // 2.
            case 25:
                menuScreen.type = 1;
                menuScreen.setTitle(Engine.getText(10), -1, 1);
                menuScreen.setButton(0, Engine.getText(72), 0, -2, true);
                // Back leads to screen 23 with progress, otherwise to screen 42, where a new
                // player's path began.
                menuScreen.setButton(1, Engine.getText(73), 0, hasProgress ? 23 : 42, true);
                menuScreen.setLayout(17, 45);
                int level = 0;
                for (; level < savedLevel; level++) {
                    MenuItem item = new MenuItem(Engine.getText(labelKeys[level]), -1, menuScreen, 45);
                    menuScreen.addItem(item);
                }

                for (level = savedLevel; level < levelCount; level++) {
                    MenuItem item = new MenuItem(Engine.getText(labelKeys[level]), 331, menuScreen, 45);
                    menuScreen.addItem(item);
                    menuScreen.getItem(level).enabled = false;
                }

                menuScreen.getItem(savedLevel - 1).setStyle(11, 4);
                menuScreen.getItem(savedLevel - 1).setStyle(12, 4);
                // Only with saved progress is the cursor moved to the newest open level.
                if (hasProgress) {
                    menuScreen.select(savedLevel - 1);
                }
                break;

            // Briefing for selectedLevel; button 0 fires event 11 to start the level, and button 1
            // returns to level select.
            case 26:
                menuScreen.type = 2;
                menuScreen.setTitle(Engine.getText(11), -1, 1);
                menuScreen.setButton(0, Engine.getText(4), 0, 11, true);
                menuScreen.setButton(1, Engine.getText(73), 0, 25, true);
                menuScreen.setLayout(16, 63);
                menuScreen.setLayout(17, 7);
                menuScreen.addItem(new MenuItem(Engine.getText(briefingKeys[selectedLevel]), -1, menuScreen, -1));
                break;

            // Rows toggle sound (17) and vibration (59) in place and open languages (20). The row
            // firing 42 appears only with saved progress, and it is then row 0.
            case 27:
                menuScreen.setTitle(Engine.getText(75), -1, 1);
                menuScreen.setButton(0, Engine.getText(72), 0, -2, true);
                menuScreen.setButton(1, Engine.getText(73), 0, 23, true);
                if (hasProgress) {
                    menuScreen.addItem(new MenuItem(Engine.getText(25), -1, menuScreen, 42));
                }
                menuScreen.addItem(new MenuItem(Engine.getText(Engine.isSoundEnabled() ? 79 : 80), -1, menuScreen, 17));
                menuScreen.addItem(new MenuItem(Engine.getText(Engine.isVibrationEnabled() ? 81 : 82), -1, menuScreen, 59));
                menuScreen.addItem(new MenuItem(Engine.getText(7), -1, menuScreen, 20));
                menuScreen.getItem(0).setStyle(11, 4);
                menuScreen.getItem(0).setStyle(12, 4);
                break;

            // Confirmation for event 16, which wipes saved progress; the other button returns to
            // screen 23.
            case 28:
                menuScreen.setTitle(Engine.getText(24), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 16, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 23, true);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(22), -1, menuScreen, -1));
                break;

            case 29:
                menuScreen.setTitle(Engine.getText(23), -1, 1);
                menuScreen.setButton(1, Engine.getText(73), 0, 23, true);
                // The version text is filled from the MIDlet-Version application property.
                menuScreen.addItem(new MenuItem(Engine.formatText(45, new String[] {
                    Engine.midlet.getAppProperty("MIDlet-Version")
                }), -1, menuScreen, -1));
                break;

            case 30:
                menuScreen.setTitle(Engine.getText(76), -1, 1);
                menuScreen.setButton(1, Engine.getText(73), 0, 23, true);
                // Text 186 or 187 is passed into text 86 depending on whether soft key 1 is
                // anchored RIGHT; the mask 0xd keeps HCENTER, LEFT and RIGHT.
                menuScreen.addItem(new MenuItem(Engine.formatText(86, new String[] {
                    Engine.getText((Engine.getSoftKeyAnchor(1) & 0xd) == 8 ? 187 : 186)
                }), -1, menuScreen, -1));
                menuScreen.addItem(new MenuItem(Engine.getText(87), -1, menuScreen, -1));
                break;

            case 31:
                menuScreen.setTitle(Engine.getText(74), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 13, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 23, true);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(85), -1, menuScreen, -1));
                break;

            // Screens 32 to 38 are type 5 panels drawn over the paused game. Each sub-screen's
            // back button returns to 32, and their yes buttons fire events 11 (start the selected
            // level), 7 (command 7, back to the menus) and 13 (exit).
            case 32:
                menuScreen.type = 5;
                menuScreen.setTitle(null, -1, 1);
                menuScreen.setButton(0, Engine.getText(72), 0, -2, true);
                menuScreen.setLayout(10, 122);
                menuScreen.addItem(new MenuItem(Engine.getText(83), -1, menuScreen, 12));
                menuScreen.addItem(new MenuItem(Engine.getText(84), -1, menuScreen, 33));
                menuScreen.addItem(new MenuItem(Engine.getText(75), -1, menuScreen, 34));
                menuScreen.addItem(new MenuItem(Engine.getText(76), -1, menuScreen, 35));
                menuScreen.addItem(new MenuItem(Engine.getText(77), -1, menuScreen, 38));
                menuScreen.addItem(new MenuItem(Engine.getText(78), -1, menuScreen, 36));
                menuScreen.addItem(new MenuItem(Engine.getText(74), -1, menuScreen, 37));
                break;

            case 33:
                menuScreen.type = 5;
                menuScreen.setTitle(Engine.getText(84), -1, 1);
                menuScreen.setButton(1, Engine.getText(73), 0, 32, true);
                menuScreen.setLayout(10, 122);
                menuScreen.addItem(new MenuItem(Engine.getText(briefingKeys[selectedLevel]), -1, menuScreen, -1));
                break;

            case 34:
                menuScreen.type = 5;
                menuScreen.setTitle(Engine.getText(75), -1, 1);
                menuScreen.setButton(0, Engine.getText(72), 0, -2, true);
                menuScreen.setButton(1, Engine.getText(73), 0, 32, true);
                menuScreen.setLayout(10, 122);
                menuScreen.addItem(new MenuItem(Engine.getText(Engine.isSoundEnabled() ? 79 : 80), -1, menuScreen, 17));
                menuScreen.addItem(new MenuItem(Engine.getText(Engine.isVibrationEnabled() ? 81 : 82), -1, menuScreen, 59));
                break;

            case 35:
                menuScreen.type = 5;
                menuScreen.setTitle(Engine.getText(76), -1, 1);
                menuScreen.setButton(1, Engine.getText(73), 0, 32, true);
                menuScreen.setLayout(10, 122);
                menuScreen.addItem(new MenuItem(Engine.formatText(86, new String[] {
                    Engine.getText((Engine.getSoftKeyAnchor(1) & 0xd) == 8 ? 187 : 186)
                }), -1, menuScreen, -1));
                menuScreen.addItem(new MenuItem(Engine.getText(87), -1, menuScreen, -1));
                break;

            case 36:
                menuScreen.type = 5;
                menuScreen.setTitle(Engine.getText(78), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 7, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 32, true);
                menuScreen.setLayout(10, 122);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(85), -1, menuScreen, -1));
                break;

            case 37:
                menuScreen.type = 5;
                menuScreen.setTitle(Engine.getText(74), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 13, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 32, true);
                menuScreen.setLayout(10, 122);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(85), -1, menuScreen, -1));
                break;

            case 38:
                menuScreen.type = 5;
                menuScreen.setTitle(Engine.getText(77), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 11, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 32, true);
                menuScreen.setLayout(10, 122);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(85), -1, menuScreen, -1));
                break;

            // Screen 39 shows the oldest queued message. When hintState is 2 outside stage 164 it
            // has buttons 43 and 44, where 44 also clears Game.hintActive, and tick may fire 44 by
            // itself after 4000 ms; otherwise it has only button 43.
            case 39:
                menuScreen.type = 4;
                menuScreen.setLayout(10, 102);
                menuScreen.setLayout(4, 64);
                menuScreen.setTitle("", -1, 1);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                if (Game.hintState == 2 && Game.stageId != 164) {
                    menuScreen.setButton(0, Engine.getText(101), 0, 43, true);
                    menuScreen.setButton(1, Engine.getText(102), 0, 44, true);
                } else {
                    menuScreen.setButton(0, Engine.getText(100), 0, 43, true);
                }
                Game.hintActive = true;
                Game.hintTimer = 0;
                menuScreen.setLayout(2, 0);
                menuScreen.addItem(new MenuItem(pendingMessages[0], pendingMessageIds[0], menuScreen, -1));
                // Panel size depends on the text: content over 103 pixels sets layout 11 to 103,
                // and shorter content sets layout 3 to 32, the same rule the type 5 panels use
                // below.
                if (menuScreen.getContentHeight() > 103) {
                    menuScreen.setLayout(11, 103);
                } else {
                    menuScreen.setLayout(3, 32);
                }
                break;

            // Screen 40 lists four OptionItem rows, and paintItem draws the token count above
            // them; button 0 fires event 47.
            case 40:
                OptionItem.mode = 0;
                menuScreen.type = 3;
                menuScreen.setTitle(Engine.getText(14), -1, 1);
                // Layout 6 is sized to one line of text 46 plus 8 pixels, the height paintItem
                // subtracts when it places the token line.
                menuScreen.setLayout(6, (new MenuItem(Engine.getText(46), -1, menuScreen, -1)).getHeight() + 8);
                menuScreen.setButton(0, Engine.getText(4), 0, 47, true);
                menuScreen.setLayout(14, 0);
                menuScreen.setLayout(15, 0);
                menuScreen.setLayout(17, 0);
                menuScreen.setStyle(11, 4);
                menuScreen.addItem(new OptionItem(Engine.getText(47), 322, menuScreen));
                menuScreen.addItem(new OptionItem(Engine.getText(48), 320, menuScreen));
                menuScreen.addItem(new OptionItem(Engine.getText(49), 323, menuScreen));
                menuScreen.addItem(new OptionItem(Engine.getText(50), 321, menuScreen));
                break;

            // Confirmation reached through handleKeyForScreen while tokens remain; yes continues
            // to event 47, and no returns to screen 40 with the remaining tokens shown.
            case 41:
                menuScreen.setTitle(Engine.getText(14), -1, 1);
                menuScreen.setButton(0, Engine.getText(101), 0, 47, false);
                menuScreen.setButton(1, Engine.getText(102), 0, 40, true);
                menuScreen.setStyle(11, 4);
                menuScreen.setStyle(12, 4);
                menuScreen.addItem(new MenuItem(Engine.getText(85), -1, menuScreen, -1));
                menuScreen.addItem(new MenuItem(Engine.formatText(46, new String[] {
                    Integer.toString(Game.tokens)
                }), -1, menuScreen, -1));
                break;

            // With progress, rows fire 58, which saves the new difficulty and returns to screen
            // 27. Without progress they fire 46, which sets the difficulty and opens level select.
            // The row index equals the difficulty value.
            case 42:
                menuScreen.setTitle(Engine.getText(25), -1, 1);
                menuScreen.setButton(0, Engine.getText(72), 0, hasProgress ? 58 : 46, true);
                menuScreen.setButton(1, Engine.getText(73), 0, hasProgress ? 27 : 23, true);
                menuScreen.addItem(new MenuItem(Engine.getText(26), -1, menuScreen, hasProgress ? 58 : 46));
                menuScreen.addItem(new MenuItem(Engine.getText(27), -1, menuScreen, hasProgress ? 58 : 46));
                menuScreen.addItem(new MenuItem(Engine.getText(28), -1, menuScreen, hasProgress ? 58 : 46));
                menuScreen.getItem(hasProgress ? Game.difficulty : 0).setStyle(11, 4);
                menuScreen.getItem(hasProgress ? Game.difficulty : 0).setStyle(12, 4);
                if (hasProgress) {
                    menuScreen.select(Game.difficulty);
                }
                break;

            // Button 0 leads to level select after a failure, to screen 40 when this is not the
            // last level and coins or tokens are nonzero, and otherwise to event 47. Screen 53 has
            // a button to 54, whose breakdown shows each count with its multiplier; for example,
            // scoreCounts[0] = 3 shows "3 x 50".
            case 53:
            case 54:
                menuScreen.setTitle(Engine.getText(Game.failed ? 13 : 12), -1, 1);
                menuScreen.setButton(0, Engine.getText(4), 0, Game.failed ? 25
                    : selectedLevel != levelCount - 1 && (coins != 0 || Game.tokens != 0) ? 40 : 47, true);
                String s = "";
                if (screenId == 54) {
                    // Screens taller than 320 pixels put blank spacer lines between entries;
                    // smaller screens use single line breaks.
                    if (Engine.height > 320) {
                        s = Engine.getText(88) + "\n \n" + Game.scoreCounts[0] + " x 50\n \n" + Engine.getText(89) +
                            "\n \n" + Game.scoreCounts[2] + " x 1\n \n" + Engine.getText(90) + "\n \n" + Game.scoreCounts[3] +
                            " x 5\n \n" + Engine.getText(91) + "\n \n" + Game.scoreCounts[12] + " x 5\n \n" +
                            Engine.getText(92) + "\n \n" + Game.scoreCounts[1] + " x 1\n \n" + Engine.getText(93) + "\n \n" +
                            Game.scoreCounts[5] + " x 1\n \n" + Engine.getText(95) + "\n \n" + Game.scoreCounts[4] + " x -10\n \n" +
                            Engine.getText(96) + "\n \n" + Game.scoreCounts[10] + " x -5\n \n" +
                            "\n";
                    } else {
                        s = Engine.getText(88) + "\n" + Game.scoreCounts[0] + " x 50\n" + Engine.getText(89) +
                            "\n" + Game.scoreCounts[2] + " x 1\n" + Engine.getText(90) + "\n" + Game.scoreCounts[3] +
                            " x 5\n" + Engine.getText(91) + "\n" + Game.scoreCounts[12] + " x 5\n" +
                            Engine.getText(92) + "\n" + Game.scoreCounts[1] + " x 1\n" + Engine.getText(93) + "\n" +
                            Game.scoreCounts[5] + " x 1\n" + Engine.getText(95) + "\n" + Game.scoreCounts[4] + " x -10\n" +
                            Engine.getText(96) + "\n" + Game.scoreCounts[10] + " x -5\n" +
                            "\n";
                    }
                } else {
                    menuScreen.setButton(1, Engine.getText(5), 0, 54, true);
                }
                if (Engine.height > 320) {
                    s = s + Engine.getText(97) + "\n \n" + score + "\n \n \n" + Engine.getText(98) + "\n \n" + coins;
                } else {
                    s = s + Engine.getText(97) + "\n" + score + "\n \n" + Engine.getText(98) + "\n" + coins;
                }
                menuScreen.addItem(new MenuItem(s, -1, menuScreen, -1));
                break;
        }
        // In state 3, full-screen forms set layout 2 to 0, and all but type 0 also set layout 7 to
        // 7. Type 5 panels instead get the highlight style and a height chosen from their content.
        if (state == 3 && menuScreen.type != 5 && menuScreen.type != 4) {
            if (menuScreen.type != 0) {
                menuScreen.setLayout(7, 7);
            }
            menuScreen.setLayout(2, 0);
        } else if (menuScreen.type == 5) {
            menuScreen.setStyle(12, 4);
            if (menuScreen.getContentHeight() > 103) {
                menuScreen.setLayout(11, 103);
            } else {
                menuScreen.setLayout(3, 32);
            }
            menuScreen.setLayout(4, 64);
        }
        if (state != 4) {
            menuScreen.getSelectedItem();
        }
        // The form becomes current only once it is complete; refresh and the repaint request let
        // the next frame show it.
        currentScreen = menuScreen;
        menuScreen.refresh();
        Engine.setSoftKeyCount(2);

        Engine.requestRepaint();
    }

    /**
     * Drops the form so the game or LevelScreen draws alone, and sets two soft keys. Key 0 fires
     * event 1, and key 1 fires event 2, except in Game.mode 6, where it shows text 73 with event
     * 0.
     */
    private void showStartScreen() {
        currentScreen = null;
        Engine.clearSoftKeys();
        Engine.setSoftKey(0, Engine.getText(99), 1);
        if (Game.mode != 6) {
            Engine.setSoftKey(1, Engine.getText(103), 2);
        } else {
            Engine.setSoftKey(1, Engine.getText(73), 0);
        }
        Engine.setSoftKeyCount(2);
        Engine.requestRepaint();
    }

    /**
     * Handles a key before the form does. It always returns false, so keyPressed then passes every
     * key on to the form.
     */
    private boolean handleKeyForScreen(int key, Form screen) {
        if (screen.type == 5 || screen.type == 3) {
            // On screen 40, keys 15, 7 and 5 turn button 0 into a path through confirmation screen
            // 41, but only while tokens remain and some attack or defense value is below 6.
            if (screen.type == 3 && (key == 15 || key == 7 || key == 5)
                && Game.tokens > 0 && !allLevelsDone()) {
                screen.setButton(0, Engine.getText(4), 0, 41, true);
            }
        } else {
            if (screen.type == 0) {
                // A key matching the next code entry advances the position. Any other key restarts
                // at 0 without counting as a first entry, so a wrong key equal to cheatCode[0]
                // still needs a fresh press.
                if (cheatCode[cheatIndex] == key) {
                    cheatIndex++;
                    if (cheatIndex == cheatCode.length) {
                        cheatIndex = 0;
                        // Completing the code opens every level and sets all attack and defense
                        // values to 6, the value allLevelsDone checks for.
                        savedLevel = levelCount;
                        Game.attackLevel = 6;
                        Game.defenseLevel = 6;
                        for (byte i = 0; i < 3; i++) {
                            Game.attackLevels[i] = 6;
                            Game.defenseLevels[i] = 6;
                        }
                    }
                } else {
                    cheatIndex = 0;
                }
            }
            // Keys 1 and 12 move the highlight pair to the row above the selected one, and keys 2
            // and 18 to the row below, before the form moves its selection. For example, with 4
            // rows and row 2 selected, key 1 clears rows 1 to 3 and highlights row 1.
            if (state == 3) {
                if (key == 1 || key == 12) {
                    int k = screen.getItemCount();
                    for (int i = k - 1; i > 0; i--) {
                        screen.getItem(i).setStyle(11, 1);
                        screen.getItem(i).setStyle(12, 1);
                    }

                    for (int i = k - 1; i > 0; i--) {
                        if (i > 0 && i == screen.selectedIndex) {
                            screen.getItem(i - 1).setStyle(11, 4);
                            screen.getItem(i - 1).setStyle(12, 4);
                        } else if (i == 0 && i == screen.selectedIndex) {
                            screen.getItem(i).setStyle(11, 4);
                            screen.getItem(i).setStyle(12, 4);
                        }
                    }
                } else if (key == 2 || key == 18) {
                    int k = screen.getItemCount();
                    for (int i = 0; i < k - 1; i++) {
                        screen.getItem(i).setStyle(11, 1);
                        screen.getItem(i).setStyle(12, 1);
                    }

                    for (int i = 0; i < k - 1; i++) {
                        if (i < k - 1 && i == screen.selectedIndex) {
                            screen.getItem(i + 1).setStyle(11, 4);
                            screen.getItem(i + 1).setStyle(12, 4);
                        } else if (i == k - 1 && i == screen.selectedIndex) {
                            screen.getItem(i).setStyle(11, 4);
                            screen.getItem(i).setStyle(12, 4);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when Game.attackLevel, Game.defenseLevel and all three entries of both per-slot
     * arrays have reached 6; the first value below 6 returns false.
     */
    private static boolean allLevelsDone() {
        if (Game.attackLevel < 6 || Game.defenseLevel < 6) {
            return false;
        }
        for (byte i = 0; i < 3; i++) {
            if (Game.attackLevels[i] < 6) {
                return false;
            }
            if (Game.defenseLevels[i] < 6) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws the parts of a form by part number. It returns true straight away in states 1 and 5
     * and for parts it does not draw itself, and returns false after drawing a part here.
     */
    public final boolean paintItem(Form menu, MenuItem item, int part, int x,
                                   int y, int w, int h) {
        if (state == 1) {
            return true;
        }
        if (state == 5) {
            return true;
        }
        if (part == 2) {
            return false;
        }
        if (part == 9 && menu.type != 5) {
            return false;
        }
        // Part 1 is the background: full-screen forms clear the whole screen, while types 4 and 5
        // clear only their own rectangle and draw a panel there.
        if (part == 1) {
            graphics.setColor(0x000000);
            if (menu.type != 4 && menu.type != 5) {
                graphics.fillRect(0, 0, Engine.width, Engine.height);
            } else {
                graphics.fillRect(x, y, w, h);
            }
            if (menu.type == 4 || menu.type == 5) {
                Game.drawPanel(x, y, w, h, (byte) 0);
                // The countdown bar uses the same 4000 ms limit as tick and is filled by 4000
                // minus hintTimer; the clip is opened to the whole screen for it and then set back
                // to the panel.
                if (menu.type == 4 && Game.hintState == 2 && selectedLevel > 0 && Game.stageId != 164) {
                    graphics.setClip(0, 0, Engine.width, Engine.height);
                    Game.drawTimer(Engine.width >> 1, Engine.height > 128 ? 14 : 3, Engine.width - 30, 19, 4000, 4000 - Game.hintTimer);
                    graphics.setClip(x, y, w, h);
                }
            } else {
                if (state == 3) {
                    Engine.drawSprite((x + w >> 1), 11 + (y + h >> 1), 313);
                    Engine.drawSprite(0, 0, 318);
                    // Top border: corner sprites 318 and 319 at the two ends, with sprite 317
                    // tiled every 42 pixels from x = 7 across the form width.
                    for (int tileX = 7; tileX < w; tileX += 42) {
                        Engine.drawSprite(tileX, y, 317);
                    }
                    Engine.drawSprite(Engine.width - 1, y, 319);
                    // Type 3 prints the token count just above the list area, offset by layout 6.
                    if (menu.type == 3) {
                        Engine.drawSubstring(Engine.formatText(46, new String[] {
                            Integer.toString(Game.tokens)
                        }), 0, (Engine.formatText(46, new String[] {
                            Integer.toString(Game.tokens)
                        })).length(), x + 2, (menu.getArea(2) - menu.getLayout(6)) + 8, Graphics.TOP | Graphics.LEFT);
                    } else if (menu.type == 1) {
                        // The slider takes 80% of the width and is centred. For w=200 it is 160
                        // wide and starts 20 pixels in.
                        drawSlider((x + (w - (w * 80) / 100) >> 1),
                                   y + h - menu.getLayout(17) + 7,
                                   (w * 80) / 100, sliderSpriteIds[menu.selectedIndex]);
                    } else if (menu.type == 2) {
                        // Type 2 draws a tab with the level name, a framed box below it, and a
                        // slider preview of selectedLevel inset by layout 14 on each side.
                        String name = Engine.getText(labelKeys[selectedLevel]);
                        int nameWidth = Engine.substringWidth(Engine.getFont(), name, 0, name.length());
                        graphics.setColor(0x535683);
                        graphics.fillRect(x + menu.getLayout(14), 20,
                                          ((x + menu.getLayout(14)) + nameWidth) + 2, 8);
                        Engine.drawSprite(((x + (menu.getLayout(14) << 1)) + nameWidth) + 2, 20, 330);
                        Engine.drawSubstring(name, 0, name.length(), x + menu.getLayout(14) + 2, 20, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(x + menu.getLayout(14), 28,
                                          ((x + w - (menu.getLayout(14) << 1)) - 1),
                                          ((h - 28) - menu.getLayout(17)));
                        graphics.setColor(0);
                        graphics.fillRect(x + menu.getLayout(14) + 1, 29,
                                          ((x + w - (menu.getLayout(14) << 1)) - 2),
                                          ((h - 28) - menu.getLayout(17) - 1));
                        drawSlider(x + (menu.getLayout(14) << 1), 36,
                                   ((x + w - (menu.getLayout(14) << 2)) - 1),
                                   sliderSpriteIds[selectedLevel]);
                    }
                }
            }
            // The bottom border is tiled every 31 pixels across the full width, so the clip is
            // reset to the whole screen first.
            if (menu.type != 4 && menu.type != 5) {
                graphics.setClip(0, 0, Engine.width, Engine.height);
                for (int tileX = 0; tileX < Engine.width; tileX += 31) {
                    Engine.drawSprite(tileX, Engine.height - 1, 314);
                }

            }
            return false;
        }
        // Part 10 draws rows as a pill on every type except 3 and 5: cap 332 on the left, body
        // sprite 333 tiled every 16 pixels and cap 334 on the right.
        if (part == 10) {
            if (menu.type != 5 && menu.type != 3) {
                // rows lower than 15 pixels are centred in a 15 pixel band
                int rowY = 1 + (h < 15 ? y - (15 - h >> 1) : y);

                if (h < 15) {
                    h = 15;
                }
                graphics.setClip(x, rowY, w, h);
                String text = null;
                if (item == menu.getCurrentItem()) {
                    Engine.selectFont(27, 3);

                    text = item.getText();
                }
                // For example, text 40 pixels wide in a 200-pixel row at x = 0 gives pillWidth 44
                // and pillX 78. A disabled level row grows to 53 wide from x = 69 to make room for
                // icon 331.
                int pillWidth = Engine.substringWidth(Engine.getFont(), text, 0, text.length()) + 4;
                int pillX = x + (w - pillWidth >> 1);
                if (menu.type == 1 && !item.enabled) {
                    pillWidth += 9;
                    pillX -= 9;
                }
                Engine.drawSprite(pillX - 5, rowY + (h >> 1), 332);
                graphics.setClip(pillX, rowY, pillWidth, h);
                for (int pieceX = pillX; pieceX < pillX + pillWidth; pieceX += 16) {
                    Engine.drawSprite(pieceX, rowY + (h >> 1), 333);
                }

                graphics.setClip(x, rowY, w, h);
                Engine.drawSprite(pillX + pillWidth, rowY + (h >> 1), 334);
                if (menu.type == 1 && !item.enabled) {
                    Engine.drawSprite(pillX + 2 + 3, rowY + ((h - 9 >> 1) - 1), 331);
                }
                Engine.drawSubstring(text, 0, text.length(), (x + (w >> 1)), rowY + (h >> 1) - 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            return false;
        }
        // Part 8: for type 5, only the selected item's text is drawn, centred. Types other than 3
        // and 5 return true, and type 3 falls through to the checks below.
        if (part == 8) {
            if (menu.type != 5) {
                if (menu.type != 3) {
                    return true;
                }
            } else if (item == menu.getSelectedItem()) {
                Engine.selectFont(27, 3);

                String text = item.getText();
                Engine.drawSubstring(text, 0, text.length(), x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
                return false;
            }
        }
        // Parts 6 and 7 draw marker sprites 312 and 311, centred on the form, for types 0 and 1
        // only.
        if (part == 6 && (menu.type == 0 || menu.type == 1)) {
            graphics.setClip(x, y - 2, w, h);
            Engine.drawSprite(x + (w >> 1), (y + 3) - 2, 312);
            return false;
        }
        if (part == 7 && (menu.type == 0 || menu.type == 1)) {
            graphics.setClip(x, y + 4, w, h);
            Engine.drawSprite(x + (w >> 1), y + 4 + h - 3, 311);
            return false;
        }
        return true;
    }

    /**
     * Draws a 31-pixel-high black grid with lines every 10 pixels, a frame one pixel larger at top
     * and bottom, and spriteId centred inside.
     */
    private static void drawSlider(int x, int y, int width, int spriteId) {
        int frameColor = 0x434563;
        int gridColor = 0x2b2c43;
        int sliderWidth;
        // round the width down to a multiple of ten
        for (sliderWidth = width; sliderWidth % 10 != 0; sliderWidth--) {
        }
        // The rounded slider is centred in the given width; for example, width 173 rounds to 170
        // and x moves right by 1.
        x += width - sliderWidth >> 1;
        graphics.setColor(0);
        graphics.fillRect(x, y, sliderWidth, 31);
        graphics.setColor(gridColor);
        graphics.drawLine(x, y + 10, x + sliderWidth, y + 10);
        graphics.drawLine(x, (y + 31) - 1 - 10, x + sliderWidth, (y + 31) - 1 - 10);
        // Vertical grid lines are drawn every 10 pixels across the slider.
        for (int lineX = x + 10; lineX < x + sliderWidth; lineX += 10) {
            graphics.drawLine(lineX, y, lineX, y + 31);
        }

        graphics.setColor(frameColor);
        graphics.drawRect(x, y - 1, sliderWidth, 32);
        Engine.drawSprite(x + (sliderWidth >> 1), y + 15, spriteId);
    }

    /**
     * A visible form receives every key, first through handleKeyForScreen. With no form, the
     * splash state drops keys, the game gets them through routeKey, and LevelScreen gets them
     * through handleKey.
     */
    public final void keyPressed(int key) {
        if (currentScreen != null) {
            if (handleKeyForScreen(key, currentScreen)) {
                return;
            }
            currentScreen.keyPressed(key);
            return;
        }
        if (state == 2) {
            return;
        }
        if (state == 4) {
            routeKey(key);
            return;
        }
        if (state == 5) {
            LevelScreen.handleKey(key);
        }
    }

    /**
     * Per-frame update. A visible form is refreshed and animated, except a type 4 panel while a
     * pause is pending. With no form, the game's or LevelScreen's result is returned, and 0
     * otherwise.
     */
    public final int tick(int key) {
        if (currentScreen != null && (!pauseRequested || currentScreen.type != 4)) {
            currentScreen.refresh();
            currentScreen.animate();
            if (currentScreen.type == 4 && Game.hintState == 2 && Game.stageId != 164 &&
                selectedLevel > 0) {
                // frameDelta adds up in hintTimer; past 4000 ms the panel is dismissed as if event
                // 44 were chosen. Level 0 never times out.
                Game.hintTimer += Engine.frameDelta;
                if (Game.hintTimer > 4000) {
                    Game.hintTimer = 0;
                    handleSoftKey(44);
                }
            }
        } else {
            if (state == 2) {
                return 0;
            }
            if (state == 4) {
                return pollGame(key);
            }
            if (state == 5) {
                return LevelScreen.getProgress();
            }
        }
        return 0;
    }

    /**
     * In the splash state it fills the background and shows splashImage until splashDelay passes.
     * Type 1 paints the game or LevelScreen, returning a nonzero result at once, and then the form
     * on top. Type 2 draws the loading bar outside states 1 and 2.
     */
    public final int processFrame(int key, int type) {
        graphics = Engine.getGraphics();
        if (state == 2) {
            // imageIndex below -1 means nothing is loaded yet, so this frame only loads the first
            // image and starts its timer.
            if (imageIndex < -1) {
                loadSplashImage(false);
            } else {
                graphics.setColor(imageIndex == 0 ? readPngValue()
                    : splashColor);
                graphics.fillRect(0, 0, Engine.width, Engine.height);
                drawSplash();
                if (System.currentTimeMillis() - splashStartTime > splashDelay) {
                    loadSplashImage(false);
                }
            }
            return 0;
        }
        if (type == 1) {
            if (state == 4) {
                int cmd;
                if ((cmd = Game.paint()) != 0) {
                    return cmd;
                }
            } else if (state == 5) {
                int cmd;
                if ((cmd = LevelScreen.paintLevel()) != 0) {
                    return cmd;
                }
            }
            if (currentScreen != null && state != 5) {
                currentScreen.paint();
            }
        } else if (type == 2 && state != 1 && state != 2) {
            drawLoadingBar();
        }
        return 0;
    }

    /**
     * Draws soft-key labels and markers. Type 1 picks sprite 312 when flags hold nothing but TOP
     * and 311 otherwise; type 2 draws sprite 262 only in Game.mode 1 or 2. Other types draw the
     * text, with a bar behind it on full-screen menu forms.
     */
    public final void paintLabel(int selector, String text, int type,
                                 int x, int y, int flags) {
        if (type == 1) {
            Engine.drawSpriteAligned(x, y, flags,
                  ((flags | 0x10) == 16) ? 312 : 311);
            return;
        }
        if (type == 2) {
            if (Game.mode == 1 || Game.mode == 2) {
                Engine.drawSpriteAligned(x, y, flags, 262);
            }
            return;
        }

        Engine.selectFont(27, 3);

        int textWidth = Engine.substringWidth(Engine.getFont(), text, 0, text.length());

        if (state == 3 && menuScreen.type != 5 && menuScreen.type != 4) {
            // A LEFT-anchored label gets a bar from the left edge to the end of its text, finished
            // with sprite 315. Otherwise the bar runs from textWidth left of x to the right edge,
            // with sprite 316.
            if ((Engine.getSoftKeyAnchor(selector) & 0xd) == 4) {
                graphics.setColor(0x3b3c5b);
                graphics.fillRect(0, Engine.height - 1 - 10, x + textWidth, 10);
                graphics.setColor(0x6d709a);
                graphics.drawLine(0, Engine.height - 1 - 10,
                                  (x + textWidth) - 1,
                                  Engine.height - 1 - 10);
                Engine.drawSprite((x + textWidth), Engine.height - 1, 315);
            } else {
                graphics.setColor(0x3b3c5b);
                graphics.fillRect(x - textWidth, (Engine.height - 1) - 10,
                                  Engine.width - x + textWidth, 10);
                graphics.setColor(0x6d709a);
                graphics.drawLine((x - textWidth) + 1,
                                  (Engine.height - 1) - 10,
                                  Engine.width, (Engine.height - 1) - 10);
                Engine.drawSprite(x - textWidth, Engine.height - 1, 316);
            }
        }

        Engine.drawSubstring(text, 0, text.length(), x, y, flags);
    }

    public static int getMargin() {
        return 10;
    }

    /**
     * Type 1 starts the program: Game.mode 0, the start resources and sine table, then task 1.
     * Type 3 pauses the game, or in the menus records the screen to come back to and shows screen
     * 24 with the music stopped.
     */
    public final void onAction(int type) {
        if (type == 1) {
            Game.mode = 0;
            loadStartResources();
            Engine.startTask(1);
        }
        if (type == 3) {
            if (state == 4) {
                pauseRequested = true;
            } else if (state == 3) {
                // Screen 19, screen 24 and the type 6 and 7 questions are left as they are. Small
                // types map back to their screen numbers (0 to 23, 1 to 25, 2 to 26, and 3 to 40
                // with OptionItem reset), and other screens kept their number as the type.
                if (menuScreen.type != 19 && menuScreen.type != 6 &&
                    menuScreen.type != 7 && menuScreen.type != 24) {
                    pendingScreen = menuScreen.type;
                    switch (pendingScreen) {
                        case 0:
                            pendingScreen = 23;
                            break;

                        case 1:
                            pendingScreen = 25;
                            break;

                        case 2:
                            pendingScreen = 26;
                            break;

                        case 3:
                            OptionItem.reset();
                            pendingScreen = 40;
                            break;
                    }
                    Engine.stopMusic();
                    buildScreen(24);
                }
            }
        }
    }

    /**
     * Runs one step of an Engine task and returns the step to run next for the same command. The
     * sequences here return 0 after their last step; most walk steps 0, 1, 2, while game loading
     * uses steps 100 to 199.
     */
    public final int dispatchCommand(int command, int step) {
        switch (command) {
            case 0:
                if (step == 0) {
                    byte languageRecord[];
                    // A stored language index is used only if it lies within the language count,
                    // and the task then jumps to task 2. Otherwise the language list is loaded,
                    // and step 1 shows screen 19.
                    if ((languageRecord = Engine.loadRecord("swlang")) != null && languageRecord[0] >= 0 &&
                        languageRecord[0] < Engine.getLanguageCount()) {
                        Engine.setLanguage(languageRecord[0]);
                        Engine.startTask(2);
                    } else {
                        Engine.loadLanguages();
                        Engine.loadResource(17);
                        return 1;
                    }
                } else if (step == 1) {
                    buildScreen(19);
                }
                return 0;

            // Startup task: step 0 reads the Extras resource, step 1 enters the splash state from
            // imageIndex -2, and step 2 loads menu resources and saved progress.
            case 1:
                if (step == 0) {
                    loadExtras();
                    return 1;
                }
                if (step == 1) {
                    imageIndex = -2;
                    state = 2;
                    return 2;
                }
                if (step == 2) {
                    resetMenuState();
                    loadProgress();
                }
                return 0;

            case 2:
                if (step == 0) {
                    Engine.unloadResource(20);
                    Engine.unloadResource(18);
                    Engine.unloadResource(19);
                    return 1;
                }
                // With a form showing, the chosen row index is saved to the swlang record and
                // applied. On the saved-language path there is no form, and the stored choice
                // stays.
                if (step == 1) {
                    if (currentScreen != null) {
                        int languageIndex = currentScreen.selectedIndex;
                        Engine.saveRecord("swlang", new byte[] {
                            (byte) languageIndex
                        });
                        Engine.setLanguage(languageIndex);
                    }
                    Engine.loadResource(20);
                    Engine.loadResource(18);
                    Engine.loadResource(19);
                    return 2;
                }
                if (step == 2) {
                    // Only the options path (screen 20) returns to screen 27; the first-start path
                    // goes on to the sound question on screen 21.
                    if (currentScreen != null && currentScreen.type != 19) {
                        buildScreen(27);
                    } else {
                        currentScreen = null;
                        buildScreen(21);
                    }
                }
                return 0;

            case 3:
            case 4:
                if (step == 0) {
                    // Command 3 turns sound on and plays sound 0 as a check, and command 4 turns
                    // it off; step 1 asks about vibration.
                    Engine.setSoundEnabled(command == 3);
                    if (Engine.isSoundEnabled()) {
                        Engine.playSound(0);
                    }
                    return 1;
                }
                if (step == 1) {
                    buildScreen(22);
                    return 0;
                }
                // any further step continues with the vibration choice below

            case 5:
            case 6:
                // Command 5 enables vibration and 6 disables it; this ends the startup questions
                // with state 3, screen 23 and music 22.
                Engine.setVibrationEnabled(command == 5);
                state = 3;
                buildScreen(23);
                Engine.playMusic(22, -1);
                return 0;

            // Return from the game to the menus. Step 0 swaps game resources for menu ones. Step 1
            // picks the screen from Game.result: 1 shows 53, 2 shows 40 (or level select after a
            // failure), and anything else shows 23.
            case 7:
                if (step == 0) {
                    Engine.stopMusic();
                    resetMenuState();
                    return 1;
                }
                if (step == 1) {
                    state = 3;
                    pauseRequested = false;
                    if (Game.result == 1) {
                        buildScreen(53);
                    } else if (Game.result == 2) {
                        if (!Game.failed) {
                            buildScreen(40);
                        } else {
                            gameStarted = false;
                            buildScreen(25);
                        }
                    } else {
                        gameStarted = false;
                        buildScreen(23);
                    }
                    Engine.playMusic(22, -1);
                }
                return 0;

            // Enters the game, and 51 first frees resource 21. From step 100 runGameSequence runs,
            // and its final 199 is mapped to step 1. There the game starts or resumes, state
            // becomes 4, and the level's music plays unless a pause is already pending.
            case 8:
            case 51:
                if (step == 0) {
                    Engine.stopMusic();
                    if (command == 51) {
                        loadSceneResources(false);
                    }
                    return 100;
                }
                if (step >= 100 && step < 200) {
                    int nextStep;
                    if ((nextStep = runGameSequence(step)) == 199) {
                        nextStep = 1;
                    }
                    return nextStep;
                }
                if (step == 1) {
                    if (!gameStarted) {
                        gameStarted = true;
                        pauseRequested = false;
                        Game.start();
                    } else {
                        Game.resume();
                    }
                    state = 4;
                    showStartScreen();
                    if (!pauseRequested) {
                        Engine.playMusic(
                            levelMusicIds
                            [selectedLevel %
                            levelMusicIds.length], -1);
                    }
                }
                return 0;

            case 9:
                return runLevelSetupSequence(step);

            case 10:
                Game.restarting = false;
                return runStartupSequence(step);

            case 16:
                // saveProgress sets hasProgress, so it is cleared after the save; the wiped record
                // is written before screen 42 asks for a new difficulty.
                resetProgress();
                saveProgress();
                hasProgress = false;
                gameStarted = false;
                buildScreen(42);
                return 0;

            case 58:
                if (step == 0) {
                    // The highlighted row index is stored as the difficulty; row 2 stores 2.
                    Game.difficulty = (byte) currentScreen.selectedIndex;
                    saveProgress();
                    return 1;
                }
                if (step == 1) {
                    buildScreen(27);
                    return 0;
                }

            // Flips sound and rewrites the row text in place, keeping its icon. When sound turns
            // on a test sound plays, and step 1 restarts menu music unless a pause is pending.
            case 17:
                currentScreen.getSelectedItem();

                MenuItem item = null;
                if (step == 0) {
                    Engine.setSoundEnabled(!Engine.isSoundEnabled());
                    item = currentScreen.getSelectedItem();
                    item.setText(Engine.getText(
                        Engine.isSoundEnabled() ? 79 : 80), item.textLayout.iconId);
                    if (Engine.isSoundEnabled()) {
                        Engine.playSound(0);
                        return 1;
                    }
                    return 0;
                }
                if (step == 1 && !pauseRequested) {
                    Engine.playMusic(22, -1);
                }
                return 0;

            // With languages already loaded, step 0 shows screen 20 at once. Otherwise step 0
            // frees resource 17, step 1 loads the language list and 17, and step 2 shows screen
            // 20.
            case 20:
                if (Engine.getLanguages() != null || step != 0) {
                    if (step == 1) {
                        Engine.loadLanguages();
                        Engine.loadResource(17);
                        return 2;
                    } else {
                        buildScreen(20);
                        return 0;
                    }
                }
                Engine.unloadResource(17);
                return 1;

            case 29:
            case 30:
                buildScreen(command);
                return 0;

            // Suspends the engine, asks the platform to open extrasUrl and exits; the exit runs
            // whether or not platformRequest throws.
            case 55:
                if (step == 0) {

                    try {
                        Engine.setSuspended(true);
                        Engine.midlet.platformRequest(extrasUrl);
                        Engine.exit();
                    } catch (Exception exception) {}
                    Engine.exit();
                    return 0;
                }

            case 47:
                // Unlocks the next level only when the finished level is the newest open one; for
                // example, savedLevel 3 with selectedLevel 2 gives 4, and replaying an older level
                // changes nothing. Progress is saved either way.
                if (step == 0) {
                    if (selectedLevel < levelCount - 1 &&
                        selectedLevel + 1 == savedLevel) {
                        savedLevel++;
                    }
                    saveProgress();
                    return 1;
                }
                if (step == 1) {
                    gameStarted = false;
                    // After the last level, LevelScreen index 1 runs through task 49; otherwise
                    // level select follows.
                    if (selectedLevel == levelCount - 1) {
                        LevelScreen.levelIndex = 1;
                        Engine.startTask(49);
                    } else {
                        buildScreen(25);
                    }
                }
                return 0;

            // Flips vibration, rewrites the row text, and vibrates for 1000 ms as a check when it
            // turns on.
            case 59:
                if (step == 0) {
                    Engine.setVibrationEnabled(!Engine.isVibrationEnabled());
                    item = currentScreen.getSelectedItem();
                    item.setText(Engine.getText(
                        Engine.isVibrationEnabled() ? 81 : 82), item.textLayout.iconId);
                    if (Engine.isVibrationEnabled()) {
                        Engine.vibrate(1000);
                    }
                }
                return 0;

            // Step 0 frees the game and loads resources 8 and 21. Step 1 sets state 5, drops the
            // form and starts LevelScreen with music 22.
            case 49:
                if (step == 0) {
                    Engine.stopMusic();
                    loadSceneResources(true);
                    return 1;
                }
                if (step == 1) {
                    state = 5;
                    currentScreen = null;
                    LevelScreen.buildStep();
                    Engine.playMusic(22, -1);
                }
                return 0;

            // Return from LevelScreen into a running game. It uses the load steps of
            // runGameSequence, but step 103 jumps to 105, so level data is neither reloaded nor
            // set up again.
            case 50:
                switch (step) {
                    case 0:
                        loadSceneResources(false);
                        return 100;

                    case 100:
                    case 101:
                    case 102:
                    case 105:
                    case 106:
                        return runGameSequence(step);

                    case 103:
                        return 105;

                    case 199:
                        Engine.requestRepaint();
                        state = 4;
                        Game.loading = false;
                        Game.resume();
                        // Game.mode is forced to 1 unless it is 8, and the level music starts here
                        // only when sound is enabled.
                        if (Game.mode != 8) {
                            Game.mode = 1;
                        }
                        Engine.setSoftKey(0, Engine.getText(99), 1);
                        Engine.setSoftKey(1, Engine.getText(103), 2);
                        if (Engine.isSoundEnabled()) {
                            Engine.playMusic(
                                levelMusicIds
                                [selectedLevel %
                                levelMusicIds.length], -1);
                        }
                        if (LevelScreen.levelIndex == 13 && sandboxEnabled) {
                            Engine.postEvent(-31);
                        }
                        return 0;
                }

                return -1;

            // Leaves LevelScreen for high-score screen 15, with menu resources loaded and music
            // 22.
            case 52:
                if (step == 0) {
                    loadSceneResources(false);
                    return 1;
                }
                if (step == 1) {
                    Engine.stopMusic();
                    resetMenuState();
                    return 2;
                }
                if (step == 2) {
                    state = 3;
                    buildScreen(15);
                    Engine.playMusic(22, -1);
                }
                return 0;

            // Pause: one idle step, then screen 32 is built and the music stops.
            case 56:
                if (step == 0) {
                    return 1;
                }
                if (step == 1) {
                    buildScreen(32);
                    Engine.stopMusic();
                }
                return 0;

            // Resume from pause: two idle steps, then the form is dropped and soft keys restored,
            // then level music restarts unless another pause was requested in the meantime.
            case 57:
                if (step == 0) {
                    return 1;
                }
                if (step == 1) {
                    return 2;
                }
                if (step == 2) {
                    showStartScreen();
                    return 3;
                }
                if (step == 3) {
                    if (!pauseRequested) {
                        Engine.playMusic(
                            levelMusicIds
                            [selectedLevel %
                            levelMusicIds.length], -1);
                    }
                }
                return 0;

            // Rebuilds the screen that onAction interrupted and restarts menu music on the next
            // step.
            case 60:
                if (step == 0) {
                    pauseRequested = false;
                    buildScreen(pendingScreen);
                    return 1;
                }
                if (step == 1) {
                    Engine.playMusic(22, -1);
                }
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Routes an event code from a button, item or soft key. Some start an Engine task of the same
     * number, screen numbers rebuild menuScreen, and the rest are handled inline.
     */
    public final void handleSoftKey(int event) {
        switch (event) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 16:
            case 17:
            case 20:
            case 30:
            case 47:
            case 49:
            case 58:
            case 59:
                Engine.startTask(event);
                return;

            // gameStarted is cleared so command 8 calls Game.start rather than Game.resume.
            case 11:
                gameStarted = false;
                Engine.requestRepaint();
                byte i;

                // levels followed by a cutscene start it, the others start the game
                for (i = 0; i < LevelScreen.pairTable.length; i++) {
                    if (selectedLevel == LevelScreen.pairTable[i][0]) {
                        LevelScreen.levelIndex = LevelScreen.pairTable[i][1];
                        LevelScreen.pendingHint = true;
                        Engine.startTask(49);
                        break;
                    }
                }
                // The loop index reaching the table length means no pair matched, so the level
                // starts through task 8.
                if (i >= LevelScreen.pairTable.length) {
                    LevelScreen.pendingHint = false;
                    Engine.startTask(8);
                }
                return;

            // In the game, event 12 starts task 57; in the menus, task 60 restores the interrupted
            // screen.
            case 12:
                pauseRequested = false;
                if (state == 4) {
                    Engine.startTask(57);
                }
                else if (state == 3) {
                    Engine.startTask(60);
                }
                Engine.requestRepaint();
                return;

            case 13:
                Engine.exit();
                return;

            case 18:
                return;

            // Leaving the splash for screen 23 drops the last splash image.
            case 23:
                splashImage = null;
                buildScreen(event);
                return;

            case 14:
            case 15:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 53:
            case 54:
                buildScreen(event);
                return;

            // Both buttons move hintState from 2 to 3, so later panels show only button 43; 44
            // also clears Game.hintActive. Then the next queued message, if any, is shown.
            case 43:
            case 44:
                if (Game.hintState == 2) {
                    Game.hintState = 3;
                }
                if (event == 44) {
                    Game.hintActive = false;
                }
                dismissMessage();
                return;

            case 55:
                Engine.startTask(event);
                return;

            // Events 45 and 46 read the highlighted row from menuScreen: 46 stores it as the
            // difficulty and opens level select, and 45 stores it as the level and opens its
            // briefing.
            case 46:
                Game.difficulty = (byte) menuScreen.selectedIndex;
                buildScreen(25);
                return;

            case 45:
                selectedLevel = (byte) menuScreen.selectedIndex;
                buildScreen(26);
                return;

            default:
                return;
        }
    }

    /**
     * Record swat layout: byte 0 is savedLevel, 1 difficulty, 2 and 3 attack and defense, 4 to 6
     * attackLevels, 7 to 9 defenseLevels, 10 to 25 one rating per level, 26 to 30 tip flags (1
     * means true), and 31 tokens. A record that is too short throws partway and keeps the fields
     * read so far.
     */
    private static void loadProgress() {
        byte record[];
        if ((record = Engine.loadRecord("swat")) != null) {
            try {
                int pos = 0;
                savedLevel = record[pos++];
                // Only a save past the starting value 2 counts as progress for the menus; larger
                // values are clamped to levelCount, so 20 becomes 16.
                if (savedLevel > 2) {
                    hasProgress = true;
                }
                if (savedLevel > levelCount) {
                    savedLevel = levelCount;
                }
                Game.difficulty = record[pos++];
                Game.attackLevel = record[pos++];
                Game.defenseLevel = record[pos++];
                Game.attackLevels[0] = record[pos++];
                Game.attackLevels[1] = record[pos++];
                Game.attackLevels[2] = record[pos++];
                Game.defenseLevels[0] = record[pos++];
                Game.defenseLevels[1] = record[pos++];
                Game.defenseLevels[2] = record[pos++];
                for (byte level = 0; level < levelCount; level++) {
                    Game.levelRatings[level] = record[pos++];
                }
                byte scoreRecord[];
                if ((scoreRecord = Engine.loadRecord("hisc")) != null) {
                    for (byte level = 0; level < levelCount - 1; level++) {
                        // High scores come from a separate hisc record with one unsigned byte per
                        // level 1 to 15, so stored values read back as 0 to 255.
                        Game.highScores[level] = (short) (scoreRecord[level] & 0xff);
                    }
                }
                for (byte tip = 0; tip < 5; tip++) {
                    Game.tipFlags[tip] = record[pos++] == 1;
                }
                // The token byte is the last field, read without advancing pos.
                Game.tokens = record[pos];
                return;
            } catch (Exception exception) {
                return;
            }
        } else {
            resetProgress();
        }
    }

    /**
     * Writes the layout loadProgress reads: 10 fixed bytes, 16 ratings, 5 tip flags and the token
     * byte fill all 32 bytes of 10 + 16 + 6.
     */
    private static void saveProgress() {
        byte record[] = new byte[10 + levelCount + 6];
        int pos = 0;
        record[pos++] = savedLevel;
        record[pos++] = Game.difficulty;
        record[pos++] = Game.attackLevel;
        record[pos++] = Game.defenseLevel;
        record[pos++] = Game.attackLevels[0];
        record[pos++] = Game.attackLevels[1];
        record[pos++] = Game.attackLevels[2];
        record[pos++] = Game.defenseLevels[0];
        record[pos++] = Game.defenseLevels[1];
        record[pos++] = Game.defenseLevels[2];
        for (byte level = 0; level < levelCount; level++) {
            record[pos++] = Game.levelRatings[level];
        }

        for (byte tip = 0; tip < 5; tip++) {
            record[pos++] = (byte) (Game.tipFlags[tip] ? 1 : 0);
        }

        record[pos] = Game.tokens;
        Engine.saveRecord("swat", record);
        hasProgress = true;
        byte scoreRecord[] = new byte[levelCount - 1];
        for (byte level = 0; level < levelCount - 1; level++) {
            // Each high score is stored in one byte and read back unsigned, so values 0 to 255
            // survive the round trip.
            scoreRecord[level] = (byte) Game.highScores[level];
        }

        Engine.saveRecord("hisc", scoreRecord);
    }

    /**
     * Values for a new player: two levels open, difficulty and all attack, defense and rating
     * values 0, every tip flag on, no tokens and no high scores. Nothing is written until
     * saveProgress runs.
     */
    private static final void resetProgress() {
        savedLevel = 2;
        Game.difficulty = 0;
        Game.attackLevel = 0;
        Game.defenseLevel = 0;
        Game.attackLevels[0] = 0;
        Game.attackLevels[1] = 0;
        Game.attackLevels[2] = 0;
        Game.defenseLevels[0] = 0;
        Game.defenseLevels[1] = 0;
        Game.defenseLevels[2] = 0;
        for (byte level = 0; level < levelCount; level++) {
            Game.levelRatings[level] = 0;
        }

        for (byte tip = 0; tip < 5; tip++) {
            Game.tipFlags[tip] = true;
        }

        Game.tokens = 0;
        for (byte level = 0; level < levelCount - 1; level++) {
            Game.highScores[level] = 0;
        }

    }

    /**
     * Draws a bar 60% of the screen width: a light outline, a black inside, and a fill of
     * animFrame tenths. With barWidth 144, frame 5 fills 70 pixels; at frame 0 the width is -2 and
     * nothing is filled.
     */
    private void drawLoadingBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        graphics.setColor(0x6c709a);
        graphics.fillRect((Engine.width - barWidth) / 2,
                          (Engine.height - barHeight) / 2, barWidth, barHeight);
        graphics.setColor(0);
        graphics.fillRect(1 + (Engine.width - barWidth) / 2,
                          1 + (Engine.height - barHeight) / 2, barWidth - 2,
                          barHeight - 2);
        graphics.setColor(0x3a3c5b);
        graphics.fillRect(1 + (Engine.width - barWidth) / 2,
                          1 + (Engine.height - barHeight) / 2,
                          ((barWidth * animFrame) / 10) - 2,
                          barHeight - 2);
        animFrame++;
        if (animFrame > 10) {
            animFrame = 0;
        }
    }

    /**
     * Loads the next splash image and restarts its timer; with flag true it reloads /d0.png
     * without moving on. When the image cannot be created, the splash ends: state 3, task 0, and
     * the image is dropped.
     */
    private void loadSplashImage(boolean flag) {
        try {
            String s;
            if (flag) {
                s = "/d0.png";
            } else {
                imageIndex++;
                // From -2 the first call gives -1 and /vive.png, then 0, 1, 2 give /d0.png,
                // /d1.png and so on, until one is missing.
                if (imageIndex == -1) {
                    s = "/vive.png";
                } else {
                    s = imagePrefix + String.valueOf(imageIndex) + ".png";
                }
                splashStartTime = System.currentTimeMillis();
            }
            splashImage = Image.createImage(s);
            if (splashImage != null) {
                return;
            }
        } catch (Exception exception) {}
        state = 3;
        Engine.startTask(0);
        splashImage = null;
    }

    private void drawSplash() {
        graphics.drawImage(splashImage, Engine.width >> 1, Engine.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Task 10 frees level resources 9, 12, 10 and 11, then runs the shared load steps with 103
     * jumping to 105, so no new level data is loaded. At 199 a Game.mode 5 run is restored before
     * the mode becomes 1.
     */
    private int runStartupSequence(int step) {
        switch (step) {
            case 0:
                Engine.unloadResource(9);
                Engine.unloadResource(12);
                Engine.unloadResource(10);
                Engine.unloadResource(11);
                Game.release();
                return 100;

            case 100:
            case 101:
            case 102:
            case 105:
            case 106:
                return runGameSequence(step);

            case 103:
                return 105;

            case 199:
                Engine.requestRepaint();
                Game.loading = false;
                Game.resume();
                if (Game.mode == 5) {
                    Game.restore();
                }
                Game.mode = 1;
                return 0;
        }

        return -1;
    }

    /**
     * Task 9 frees game resources, loads the level's data and, only in Game.mode 5, parses it into
     * Game.tileMap and Game.objectMap. It then frees that data and loads resources 9, 12, 10, 16
     * and 11 before setting Game.levelReady.
     */
    private int runLevelSetupSequence(int step) {
        switch (step) {
            case 0:
                unloadCommon();
                Game.release();
                return 1;

            case 1:
                Engine.loadResource(levelIds[selectedLevel]);
                if (Game.mode == 5) {
                    return 2;
                }
                return 3;

            case 2:
                Game.loadLevel((byte[]) Engine.getResource(levelIds[selectedLevel]), Game.tileMap, Game.objectMap);
                return 3;

            case 3:
                Engine.unloadResource(levelIds[selectedLevel]);
                return 4;

            case 4:
                Engine.loadResource(9);
                Engine.loadResource(12);
                Engine.loadResource(10);
                Engine.loadResource(16);
                Engine.loadResource(11);
                Game.levelReady = true;
                return 0;
        }

        return -1;
    }

    /**
     * Shared loading steps, one per call. Step 100 frees the game and menu resources; 101 and 102
     * only pass on; 103 loads the level pair and resource 31; 104 sets the level up; 105 and 106
     * load in-game resources; and 199 tells the caller it is done.
     */
    private int runGameSequence(int step) {
        switch (step) {
            case 100:
                Game.release();
                unloadCommon();
                Engine.unloadResource(7);
                Engine.unloadResource(8);
                Engine.unloadResource(15);
                Engine.unloadResource(18);
                return 101;

            case 101:
                return 102;

            case 102:
                return 103;

            case 103:
                short levelId = levelIds[selectedLevel];
                Engine.loadResource(levelId);
                // For example, selectedLevel 3 has id 36, so resources 36 and 37 load; both are
                // freed again at the end of step 104 once setup is done.
                Engine.loadResource(levelId + 1);
                Engine.loadResource(31);
                return 104;

            case 104:
                clearPendingMessages();
                Game.setupLevel(selectedLevel);
                Game.setupEnemies(selectedLevel);
                levelId = levelIds[selectedLevel];
                Game.cameraFollow = true;
                // Ids 50, 52 and 36, which belong to levels 11, 12 and 3, turn camera follow off.
                if (levelId == 50 || levelId == 52 || levelId == 36) {
                    Game.cameraFollow = false;
                }
                if (bonusFlags != null) {
                    Game.bonusLevel = bonusFlags[selectedLevel];
                    // The limit in milliseconds drops by two minutes per difficulty step: 600000
                    // at 0, 480000 at 1 and 360000 at 2.
                    Game.timeLimit = 600000 - Game.difficulty * 2 * 60 * 1000;
                }
                Game.wideLevel = false;
                if (wideFlags[selectedLevel]) {
                    Game.wideLevel = true;
                }
                Engine.unloadResource(levelId);
                Engine.unloadResource(levelId + 1);
                Engine.unloadResource(31);
                return 105;

            case 105:
                Engine.loadResource(5);
                Engine.loadResource(3);
                Engine.loadResource(0);
                Engine.loadResource(4);
                return 106;

            case 106:
                Engine.loadResource(1);
                Engine.loadResource(2);
                Engine.loadResource(16);
                Engine.loadResource(13);
                Engine.loadResource(14);
                return 199;
        }

        return -1;
    }

    /**
     * Frees exactly the nine resources that runGameSequence loads in steps 105 and 106.
     */
    private static void unloadCommon() {
        Engine.unloadResource(5);
        Engine.unloadResource(4);
        Engine.unloadResource(0);
        Engine.unloadResource(3);
        Engine.unloadResource(1);
        Engine.unloadResource(2);
        Engine.unloadResource(16);
        Engine.unloadResource(13);
        Engine.unloadResource(14);
    }

    /**
     * Frees game resources and loads 18, 7, 8 and 15, the four menu resources that step 100 of
     * runGameSequence frees.
     */
    private void resetMenuState() {
        Game.release();
        unloadCommon();
        Engine.loadResource(18);
        Engine.loadResource(7);
        Engine.loadResource(8);
        Engine.loadResource(15);
    }

    /**
     * With load true, frees the game and loads resources 8 and 21; with false, only resource 21 is
     * freed.
     */
    private void loadSceneResources(boolean load) {
        if (load) {
            Game.release();
            unloadCommon();
            Engine.loadResource(8);
        }
        if (load) {
            Engine.loadResource(21);
        } else {
            Engine.unloadResource(21);
        }
    }

    /**
     * Builds sineTable together with the start resources, so cosLookup and sinLookup have values
     * from task 1 onward.
     */
    private static void loadStartResources() {
        Engine.loadResource(6);
        Engine.loadResource(27);
        Engine.loadResource(26);
        Engine.loadResource(28);
        buildSineTable();
    }

    /**
     * Runs one game update while nothing is pending. A pending pause starts task 56 ahead of any
     * queued message, and a queued message builds screen 39; both open a form, after which tick no
     * longer calls here.
     */
    private int pollGame(int key) {
        if (!pauseRequested && !hasPending) {
            return Game.update();
        }
        if (pauseRequested) {
            Engine.startTask(56);
            Engine.requestRepaint();
        } else if (hasPending) {
            buildScreen(39);
        }
        return 0;
    }

    /**
     * Key 5 requests a pause instead of reaching the game; every other key goes to
     * Game.keyPressed.
     */
    private static void routeKey(int key) {
        switch (key) {
            case 5:
                pauseRequested = true;
                return;
        }
        Game.keyPressed(key);
    }

    /**
     * Empties all three message slots; runGameSequence calls this before each level is set up.
     */
    private static void clearPendingMessages() {
        for (byte slot = 0; slot < 3; slot++) {
            pendingMessages[slot] = null;
            pendingMessageIds[slot] = -1;
        }

        pendingCount = 0;
        hasPending = false;
    }

    /**
     * Drops the oldest message by shifting the rest forward and clearing the freed slots, so three
     * queued messages become two, in slots 0 and 1. Remaining messages reopen screen 39, and the
     * last one hands control back to the game and acts on Game.result 3.
     */
    private void dismissMessage() {
        if (pendingCount > 0) {
            int slot;
            for (slot = 0; slot < pendingCount - 1; slot++) {
                pendingMessages[slot] = pendingMessages[slot + 1];
                pendingMessageIds[slot] = pendingMessageIds[slot + 1];
            }

            for (; slot < 3; slot++) {
                pendingMessages[slot] = null;
                pendingMessageIds[slot] = -1;
            }

            pendingCount--;
            if (pendingCount > 0) {
                hasPending = true;
                buildScreen(39);
            } else {
                hasPending = false;
                showStartScreen();
                // Game.lastEvent is read and reset to -1 so it is acted on once. With result 3,
                // event 148 runs LevelScreen index 9, and anything else changes the game to state
                // 1.
                int lastEvent = Game.lastEvent;
                Game.lastEvent = -1;
                if (Game.result == 3) {
                    if (lastEvent == 148) {
                        LevelScreen.levelIndex = 9;
                        Engine.startTask(49);
                    } else {
                        Game.changeState((byte) 1, -1);
                    }
                }
            }
        }
    }

    /**
     * Appends a message to the next free slot, storing a negative iconId as -1; pollGame sees
     * hasPending on the next tick.
     */
    public static final void queueMessage(String text, int iconId) {
        int id = -1;
        if (iconId >= 0) {
            id = iconId;
        }
        hasPending = true;
        pendingMessages[pendingCount] = text;
        pendingMessageIds[pendingCount++] = id;
    }

    // fixed-point sine table built by stepping a rotation one degree at a time
    private static void buildSineTable() {
        // Entry angle is sine/57 before the step, so entry 0 is 0. cosine is then updated from the
        // old sine, and sine from the new cosine, which keeps the rotation from drifting outward.
        // Worked start: angle=0 stores 0, cosine stays 20520, sine becomes 360; angle=1 stores 6,
        // cosine becomes 20514, sine becomes 719.
        int cosine = 20520;
        int sine = 0;
        for (int angle = 0; angle < 360; angle++) {
            sineTable[angle] = (short) (sine / 57);
            cosine -= sine / 57;
            sine += cosine / 57;
        }

    }

    public static final short cosLookup(int angle) {
        // Only valid for 0 <= angle < 360; adding 90 turns the sine table into cosine, with one
        // wrap. For example, angle=300 reads entry 30.
        return sineTable[angle + 90 < 360 ?  angle + 90 : (angle + 90) - 360];
    }

    /**
     * Adding 720 keeps angles from -720 upward in range; for example, -30 reads entry 330 and 400
     * reads entry 40.
     */
    public static final int sinLookup(int angle) {
        return sineTable[(angle + 720) % 360];
    }

    static {
        barWidth = Engine.width * 60 / 100;
        barHeight = (Engine.height * 5) / 100 + 1;
        selectedLevel = 0;
        score = 0;
        levelCount = 16;
        levelIds = (new short[] {
            60, 29, 34, 36, 38, 40, 32, 42,
            44, 46, 48, 50, 52, 54, 56, 58
        });
        labelKeys = new short[] {
            29, 30, 31, 32, 33, 34, 35, 36,
            37, 38, 39, 40, 41, 42, 43, 44
        };
        briefingKeys = new short[] {
            56, 57, 58, 59, 60, 61, 62, 63,
            64, 65, 66, 67, 68, 69, 70, 71
        };
        // Read into Game.bonusLevel and Game.wideLevel by runGameSequence step 104, one flag per
        // level.
        bonusFlags
            = (new boolean[] {
            false, false, true, false, false, false, false,
            false, false, false, true, false, false, false,
            false, false
        });
        wideFlags
            = (new boolean[] {
            false, false, false, false, true, true, false,
            true, false, true, true, false, true, false,
            true, true
        });
        sliderSpriteIds = new short[] {
            0x15f, 0x15c, 0x159, 0x15e, 0x160, 0x15d, 0x157, 0x15a,
            0x157, 0x15b, 0x159, 0x158, 0x160, 0x15e, 0x15a, 0x157
        };
    }
}
