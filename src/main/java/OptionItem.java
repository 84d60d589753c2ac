import javax.microedition.lcdui.Graphics;

/**
 * Edits go to the saved* copies; the Game values are only a floor and a reference. Nothing
 * reaches Game until saveSettings runs.
 */
public final class OptionItem extends MenuItem {

    /**
     * This field is static, so one focus position is shared by all OptionItems. Even modes are the
     * speed row and odd modes the power row. 0/1 is the base stat, 2/3 low, 4/5 mid, 6/7 high.
     */
    public static byte mode = 0;
    private static final byte PANEL_MODE_SPEED_FOCUSED = 0;
    private static final byte PANEL_MODE_POWER_FOCUSED = 1;
    private static final byte PANEL_MODE_LOWSPEED_FOCUSED = 2;
    private static final byte PANEL_MODE_LOWPOWER_FOCUSED = 3;
    private static final byte PANEL_MODE_MIDSPEED_FOCUSED = 4;
    private static final byte PANEL_MODE_MIDPOWER_FOCUSED = 5;
    private static final byte PANEL_MODE_HIGHSPEED_FOCUSED = 6;
    private static final byte PANEL_MODE_HIGHPOWER_FOCUSED = 7;

    private int iconIndex;
    private String title;
    private static byte savedValueA = Game.attackLevel;
    private static byte savedValueB = Game.defenseLevel;
    private static byte[] savedArrayA = {
        Game.attackLevels[0],
        Game.attackLevels[1],
        Game.attackLevels[2]
    };
    private static byte[] savedArrayB = {
        Game.defenseLevels[0],
        Game.defenseLevels[1],
        Game.defenseLevels[2]
    };

    static {
        int[] colors = {2074112, 6975089, 0};
    }

    private static final int STAT_BLOCK_OFFSET_X = 31;
    private static final int STAT_BLOCK_OFFSET_Y = 8;

    private static final int ICON_ID_MINUS = 324;
    private static final int ICON_ID_PLUS = 325;
    private static final int ICON_ID_EMPTY = 326;
    private static final int ICON_ID_STROKE = 327;
    private static final int ICON_ID_FULL = 328;
    private static final int ICON_ID_VERTICAL_DIVIDER = 329;
    private static final int ICON_ID_HIGHLIGHT_DIVIDER = 330;

    public OptionItem(String title, int iconIndex, Form form) {
        super(title, iconIndex, form, 48);

        // değerleri kaydet
        loadSettings();

        this.iconIndex = iconIndex;
        this.title = title;

        setStyle(7, 0);
    }

    /**
     * Copies the current Game values into the pending copies.
     */
    private static void loadSettings() {

        // değerleri kaydet
        savedValueA = Game.attackLevel;
        savedValueB = Game.defenseLevel;

        savedArrayB[0] = Game.defenseLevels[0];
        savedArrayB[1] = Game.defenseLevels[1];
        savedArrayB[2] = Game.defenseLevels[2];

        savedArrayA[0] = Game.attackLevels[0];
        savedArrayA[1] = Game.attackLevels[1];
        savedArrayA[2] = Game.attackLevels[2];

    }

    /**
     * Drops the pips not yet saved and gives their points back, so the screen can be built anew
     * from the saved values.
     */
    public static void reset() {
        Game.tokens += savedValueA - Game.attackLevel + savedValueB - Game.defenseLevel;
        for (int i = 0; i < 3; i++) {
            Game.tokens += savedArrayA[i] - Game.attackLevels[i] + savedArrayB[i] - Game.defenseLevels[i];
        }
        loadSettings();
    }

    /**
     * Commits the pending values. They then become the floor for later decrements.
     */
    public static void saveSettings() {

        // değerleri kaydet
        Game.attackLevel = savedValueA;
        Game.defenseLevel = savedValueB;

        Game.attackLevels[0] = savedArrayA[0];
        Game.attackLevels[1] = savedArrayA[1];
        Game.attackLevels[2] = savedArrayA[2];

        Game.defenseLevels[0] = savedArrayB[0];
        Game.defenseLevels[1] = savedArrayB[1];
        Game.defenseLevels[2] = savedArrayB[2];

    }

    public final void drawAt(int x, int y, boolean highlighted) {
        Graphics g = Engine.getGraphics();
        int titleWidth;
        int availableWidth;

        {
            Engine.selectFont(27, 3);

            titleWidth = Engine.substringWidth(Engine.getFont(), title, 0, title.length());

            int statLabelWidth = Engine.substringWidth(Engine.getFont(), Engine.getText(53), 0, Engine.getText(53).length());
            int powerLabelWidth = Engine.substringWidth(Engine.getFont(), Engine.getText(54), 0, Engine.getText(54).length());

            // column width for the wider of the two row labels
            availableWidth = (statLabelWidth > powerLabelWidth ? statLabelWidth + 4 : powerLabelWidth + 4);
        }

        if (highlighted) {
            g.setColor(0x535683);
        } else {
            g.setColor(0x333453);
        }

        // The title strip is 10 px tall and the stat band starts at y+8, so the two overlap by 2
        // px.
        g.fillRect(x, y, 27 + titleWidth, OptionItem.STAT_BLOCK_OFFSET_Y + 2);
        g.fillRect(x, y + OptionItem.STAT_BLOCK_OFFSET_Y, Engine.width, 18);

        Engine.drawSprite(27 + titleWidth, y, (highlighted ? ICON_ID_HIGHLIGHT_DIVIDER : ICON_ID_VERTICAL_DIVIDER));
        if (iconIndex > -1) {
            Engine.drawSprite(x + 2, y + 2, iconIndex);
            Engine.drawSubstring(title, 0, title.length(), 27, y, 20);
        } else {
            Engine.drawSubstring(title, 0, title.length(), 2, y + 2, 20);
        }

        // The title is compared by reference, so a row matches only when its title is the same
        // String instance that getString returned.
        if (title == Engine.getText(47)) {
            int i = 0;
            int iconId;
            // Six pips sit 7 px apart starting at x 31, so pip 5 is at x 66. The speed row is at
            // y+12 and the power row at y+19.
            for (; i < 6; i++) {

                // On the focused row, pips up to the pending value are full when within the
                // committed level and stroked when added this session. The next pip shows a plus
                // while points remain; the rest are empty. Unfocused rows show ICON_ID_MINUS past
                // the pending value.
                if (mode == PANEL_MODE_SPEED_FOCUSED) {
                    if (savedValueA >= i + 1) {
                        iconId = (Game.attackLevel < i + 1) ? 327 : 328;
                    } else {
                        iconId = ((i == savedValueA && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedValueA < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.attackLevel < i + 1) ? 327 : 328;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_POWER_FOCUSED) {
                    if (savedValueB >= i + 1) {
                        iconId = (Game.defenseLevel < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedValueB && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedValueB < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.defenseLevel < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4 + 5 + 2,
                        iconId);

            }

            // Anchor 20 is TOP|LEFT at the band top, and anchor 36 is BOTTOM|LEFT at y+24.
            Engine.drawSubstring(Engine.getText(51), 0, Engine.getText(51).length(), Engine.width - availableWidth,
                    y + OptionItem.STAT_BLOCK_OFFSET_Y, 20);

            Engine.drawSubstring(Engine.getText(52), 0, Engine.getText(52).length(), Engine.width - availableWidth,
                    y + 26 - 2, 36);
            // Returning here keeps the base row from also drawing labels 53 and 54 below.
            return;

        } else if (title == Engine.getText(48)) {
            int i = 0;
            int iconId;
            for (; i < 6; i++) {

                if (mode == PANEL_MODE_LOWSPEED_FOCUSED) {
                    if (savedArrayA[0] >= i + 1) {
                        iconId = (Game.attackLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedArrayA[0] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedArrayA[0] < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.attackLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_LOWPOWER_FOCUSED) {
                    if (savedArrayB[0] >= i + 1) {
                        iconId = (Game.defenseLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedArrayB[0] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedArrayB[0] < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.defenseLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4 + 5 + 2,
                        iconId);

            }

        } else if (title == Engine.getText(49)) {
            int i = 0;
            int iconId;
            for (; i < 6; i++) {

                if (mode == PANEL_MODE_MIDSPEED_FOCUSED) {
                    if (savedArrayA[1] >= i + 1) {
                        iconId = (Game.attackLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedArrayA[1] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedArrayA[1] < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.attackLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_MIDPOWER_FOCUSED) {
                    if (savedArrayB[1] >= i + 1) {
                        iconId = (Game.defenseLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedArrayB[1] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedArrayB[1] < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.defenseLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4 + 5 + 2,
                        iconId);

            }

        } else if (title == Engine.getText(50)) {
            int i = 0;
            int iconId;
            for (; i < 6; i++) {

                if (mode == PANEL_MODE_HIGHSPEED_FOCUSED) {
                    if (savedArrayA[2] >= i + 1) {
                        iconId = (Game.attackLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedArrayA[2] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedArrayA[2] < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.attackLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_HIGHPOWER_FOCUSED) {
                    if (savedArrayB[2] >= i + 1) {
                        iconId = (Game.defenseLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == savedArrayB[2] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (savedArrayB[2] < i + 1) {
                    iconId = 324;
                } else {
                    iconId = (Game.defenseLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4 + 5 + 2,
                        iconId);

            }
        }

        Engine.drawSubstring(Engine.getText(53), 0, Engine.getText(53).length(), Engine.width - availableWidth,
                y + OptionItem.STAT_BLOCK_OFFSET_Y, 20);

        Engine.drawSubstring(Engine.getText(54), 0, Engine.getText(54).length(), Engine.width - availableWidth,
                y + 26 - 2, 36);

    }

    public final boolean handleKey(int key) {
        switch (key) {
            case 2:
            case 18:
                // The mode stops at 7. This returns true when the new mode is odd, which keeps the
                // key inside this item. At mode 7 every press returns true.
                if (mode < PANEL_MODE_HIGHPOWER_FOCUSED) {
                    ++mode;
                }
                if (mode % 2 != 0) {
                    return true;
                }
                break;
            case 4:
            case 16:
                // Each increment costs one point, and every value stops at 6, one per drawn pip.
                if (Game.tokens <= 0) // yoksa artýrma yapma
                {
                    break;
                }

                if (mode == PANEL_MODE_SPEED_FOCUSED && savedValueA < 6) {
                    savedValueA++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_POWER_FOCUSED && savedValueB < 6) {
                    savedValueB++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_LOWSPEED_FOCUSED && savedArrayA[0] < 6) {
                    savedArrayA[0]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_LOWPOWER_FOCUSED && savedArrayB[0] < 6) {
                    savedArrayB[0]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_MIDSPEED_FOCUSED && savedArrayA[1] < 6) {
                    savedArrayA[1]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_MIDPOWER_FOCUSED && savedArrayB[1] < 6) {
                    savedArrayB[1]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_HIGHSPEED_FOCUSED && savedArrayA[2] < 6) {
                    savedArrayA[2]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_HIGHPOWER_FOCUSED && savedArrayB[2] < 6) {
                    savedArrayB[2]++;
                    Game.tokens--;
                }
                break;
            case 3:
            case 14:
                // A decrement stops at the committed Game value and refunds one point. Points
                // committed by saveSettings cannot be taken back here.
                if (mode == PANEL_MODE_SPEED_FOCUSED && savedValueA > Game.attackLevel) {
                    savedValueA--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_POWER_FOCUSED && savedValueB > Game.defenseLevel) {
                    savedValueB--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_LOWSPEED_FOCUSED && savedArrayA[0] > Game.attackLevels[0]) {
                    savedArrayA[0]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_LOWPOWER_FOCUSED && savedArrayB[0] > Game.defenseLevels[0]) {
                    savedArrayB[0]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_MIDSPEED_FOCUSED && savedArrayA[1] > Game.attackLevels[1]) {
                    savedArrayA[1]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_MIDPOWER_FOCUSED && savedArrayB[1] > Game.defenseLevels[1]) {
                    savedArrayB[1]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_HIGHSPEED_FOCUSED && savedArrayA[2] > Game.attackLevels[2]) {
                    savedArrayA[2]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_HIGHPOWER_FOCUSED && savedArrayB[2] > Game.defenseLevels[2]) {
                    savedArrayB[2]--;
                    Game.tokens++;
                }
                break;
            case 5:
            case 7:
            case 15:
                // save changes
                saveSettings();
                break;
            case 1:
            case 12:
                // The mode stops at 0. This returns true only when landing on an even mode above
                // 0, so moving from 1 to 0 returns false.
                if (mode > PANEL_MODE_SPEED_FOCUSED) {
                    --mode;
                }
                if (mode % 2 == 0 && mode > PANEL_MODE_SPEED_FOCUSED) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

}
