import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

    // each row holds pairs of (string id, icon id), one pair per dialogue step
    public static final short[][] levelData = {
		{ 189, -6 },
		{ 190, -7 },
		{ 191, -8 },
        { 192, -9 },
        { 193, -10 },
        { 171, -1,
          172, -1,
          194, -11 },
        { 195, -12 },
        { 196, -13 },
        { 197, -14 },
        { 198, -15 },
        { 199, -16 },
        { 200, -17 },
        { 201, -18 },
        { 202, -19 },
        { 203, -20 },
        { 204, -21 },
        { 205, -22 },
    };
	public static final byte pairTable[][] = { {1,5}, {5,4} };
    
    public static boolean loading = false;
    public static Form currentForm = null;
    public static int levelIndex;
    private static byte stepIndex;
    public static boolean pendingHint;
    /**
     * Evaluated once at class load, so Display.screenHeight must already be set. For example, a
     * height of 240 gives 20.
     */
    private static final int itemSpacing = (Display.screenHeight > 320 ? 25 : Display.screenHeight > 220 ? 20 : Display.screenHeight > 160 ? 15 : 10);

    /**
     * Running past the end of the row ends the level and resets stepIndex to 0 for the next level.
     * stepIndex is a byte, so a row longer than 127 entries would overflow it.
     */
    public static void buildStep() {
        if (stepIndex >= levelData[levelIndex].length) {
            GameState.levelActive = false;
            GameState.levelFinished = false;

            if (levelIndex == 9) {
                GameState.stepMode = 1;
                GameState.setState((byte) 1, -1);
                GameState.resetGame();
            } else if (levelIndex == 1) {
                Display.openScreen(52);
            } else if (pendingHint) {
                Display.openScreen(51);
                pendingHint = false;
            } else {
                Display.openScreen(50);
            }

            stepIndex = 0;
            return;
        }

        Display.beginFrame();
        Display.drawCaption(0, Display.getString(100), 0);

        currentForm = new Form();
        currentForm.setPosition(9, 27);
        currentForm.setLabel("", -1, 1);
        currentForm.setProperty(5, 0);
        currentForm.setProperty(6, 0);
        currentForm.setPosition(11, 4);
        currentForm.setPosition(12, 4);
        currentForm.addItem(new UiItem(Display.getString(levelData[levelIndex][stepIndex]), -1, currentForm, -1));

        // Icon ids below zero mean no icon. The text then gets fixed margins instead of room
        // reserved below the icon.
        if (levelData[levelIndex][stepIndex + 1] > -1) {
            currentForm.setProperty(3, 0);
            currentForm.setProperty(4, 0);
            currentForm.setProperty(16, (itemSpacing >> 1) - 4);
            currentForm.setProperty(17, (itemSpacing >> 1) - 4);
            currentForm.setProperty(9, 0 + itemSpacing + Display.getIconDimension(levelData[levelIndex][stepIndex + 1], 1));
            currentForm.setProperty(11, currentForm.getValue(5)
                    - currentForm.getHeightOf(9));
        } else {
            currentForm.setProperty(3, 32);
            currentForm.setProperty(4, 64);
            currentForm.setProperty(16, itemSpacing - 4);
            currentForm.setProperty(17, itemSpacing - 4);
        }

        Display.setPhase(2);
        Display.endFrame();
    }

    public static int getProgress() {
        return 0;
    }

    public static int paintLevel() {
        Graphics g;
        (g = Display.getGraphics()).setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        // Reads the icon half of the current pair. After a level ends this is row entry 1 again,
        // because stepIndex is back to 0.
        if (levelData[levelIndex][stepIndex + 1] > -1) {
            Display.drawIcon(64, 0 + itemSpacing + (Display.getIconDimension(levelData[levelIndex][stepIndex + 1], 1) >> 1),
                    levelData[levelIndex][stepIndex + 1]);
        }
        if (currentForm != null) {
            currentForm.paintItems();
        }
        return 0;
    }

    public static void handleKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                // Rows hold (string, icon) pairs, so one step is two entries. buildStep handles
                // running off the end.
                stepIndex += 2;
                buildStep();
                break;
            default:
                currentForm.handleKey(key);
        }
    }
}
