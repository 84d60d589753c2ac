/*
 * Runs a dialogue sequence one page at a time. Row levelIndex of levelData lists string/icon
 * pairs, and stepIndex points at the current pair. buildStep turns that pair into a one-item Form,
 * paintLevel clears the screen and draws the optional icon and the form, and handleKey moves
 * stepIndex on by one pair for keys 5, 7 and 15. When the row runs out, buildStep hands control
 * back to Game or starts an Engine task instead of building a page. levelIndex must be set and
 * stepIndex must be zero before the first buildStep.
 */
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
    /**
     * Replaced by each buildStep that builds a page; paintLevel skips it while null, and handleKey
     * forwards other keys to it.
     */
    public static Form currentForm = null;
    public static int levelIndex;
    /**
     * Even between calls: it indexes the string id, and the icon id sits at stepIndex + 1.
     */
    private static byte stepIndex;
    /**
     * Read only when the finished row is neither 9 nor 1; it picks task 51 over 50 and is cleared
     * once used.
     */
    public static boolean pendingHint;
    /**
     * Evaluated once at class load, so Engine.height must already be set. For example, a
     * height of 240 gives 20.
     */
    private static final int itemSpacing = (Engine.height > 320 ? 25 : Engine.height > 220 ? 20 : Engine.height > 160 ? 15 : 10);

    public static void buildStep() {
        // Past the last pair, the row is done. The checks run in order, so rows 9 and 1 ignore
        // pendingHint and leave it set.
        if (stepIndex >= levelData[levelIndex].length) {
            Game.levelActive = false;
            Game.levelFinished = false;

            if (levelIndex == 9) {
                Game.stepMode = 1;
                Game.changeState((byte) 1, -1);
                Game.resetGame();
            } else if (levelIndex == 1) {
                Engine.startTask(52);
            } else if (pendingHint) {
                Engine.startTask(51);
                pendingHint = false;
            } else {
                Engine.startTask(50);
            }

            // Reset here so the next buildStep, for any row, starts at its first pair.
            stepIndex = 0;
            return;
        }

        Engine.clearSoftKeys();
        Engine.setSoftKey(0, Engine.getText(100), 0);

        currentForm = new Form();
        currentForm.setStyle(9, 27);
        currentForm.setTitle("", -1, 1);
        currentForm.setLayout(5, 0);
        currentForm.setLayout(6, 0);
        currentForm.setStyle(11, 4);
        currentForm.setStyle(12, 4);
        currentForm.addItem(new MenuItem(Engine.getText(levelData[levelIndex][stepIndex]), -1, currentForm, -1));

        // A non-negative icon id reserves space above the text: with itemSpacing 20 and icon
        // dimension 30, layouts 16 and 17 get 6, layout 9 gets 50, and layout 11 gets the form's
        // area 5 minus 50. Negative ids use fixed margins instead, e.g. 16 for layouts 16 and 17
        // at spacing 20.
        if (levelData[levelIndex][stepIndex + 1] > -1) {
            currentForm.setLayout(3, 0);
            currentForm.setLayout(4, 0);
            currentForm.setLayout(16, (itemSpacing >> 1) - 4);
            currentForm.setLayout(17, (itemSpacing >> 1) - 4);
            currentForm.setLayout(9, itemSpacing + Engine.getIconDimension(levelData[levelIndex][stepIndex + 1], 1));
            currentForm.setLayout(11, currentForm.getArea(5)
                    - currentForm.getLayout(9));
        } else {
            currentForm.setLayout(3, 32);
            currentForm.setLayout(4, 64);
            currentForm.setLayout(16, itemSpacing - 4);
            currentForm.setLayout(17, itemSpacing - 4);
        }

        Engine.setSoftKeyCount(2);
        Engine.requestRepaint();
    }

    public static int getProgress() {
        return 0;
    }

    public static int paintLevel() {
        Graphics g = Engine.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Engine.width, Engine.height);
        // Uses the same icon test as buildStep; the sprite goes at x 64 and y itemSpacing plus
        // half the icon dimension, e.g. 20 + 15 = 35 for dimension 30.
        if (levelData[levelIndex][stepIndex + 1] > -1) {
            Engine.drawSprite(64, itemSpacing + (Engine.getIconDimension(levelData[levelIndex][stepIndex + 1], 1) >> 1),
                    levelData[levelIndex][stepIndex + 1]);
        }
        if (currentForm != null) {
            currentForm.paint();
        }
        return 0;
    }

    public static void handleKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                // Moves to the next pair; buildStep then either shows it or, if the row is used
                // up, ends the sequence.
                stepIndex += 2;
                buildStep();
                break;
            default:
                // Relies on currentForm having been set by an earlier buildStep.
                currentForm.keyPressed(key);
        }
    }
}
