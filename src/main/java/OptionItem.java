/*
 * Draws and edits a stat panel. Each row shows two six-pip bars, attack above defense, for one of
 * four stat groups, and the group is chosen by which text id the title is. Keys move the shared
 * static mode between the eight bars and move points between Game.tokens and the pending copies;
 * drawAt compares pending and saved values to pick each pip icon. reset abandons pending edits and
 * saveSettings commits them. The static fields read Game when the class loads, so Game's arrays
 * must exist by then.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Edits go to the pending* copies; the Game values are only a floor and a reference. Nothing
 * reaches Game until saveSettings runs.
 */
public final class OptionItem extends MenuItem {

    /**
     * This field is static, so one focus position is shared by all OptionItems. Even modes are the
     * attack row and odd modes the defense row. 0/1 is the base stat, 2/3 low, 4/5 mid, 6/7 high.
     */
    public static byte mode = 0;
    private static final byte PANEL_MODE_ATTACK_FOCUSED = 0;
    private static final byte PANEL_MODE_DEFENSE_FOCUSED = 1;
    private static final byte PANEL_MODE_LOWATTACK_FOCUSED = 2;
    private static final byte PANEL_MODE_LOWDEFENSE_FOCUSED = 3;
    private static final byte PANEL_MODE_MIDATTACK_FOCUSED = 4;
    private static final byte PANEL_MODE_MIDDEFENSE_FOCUSED = 5;
    private static final byte PANEL_MODE_HIGHATTACK_FOCUSED = 6;
    private static final byte PANEL_MODE_HIGHDEFENSE_FOCUSED = 7;

    /**
     * Sprite drawn left of the title; a negative value draws no icon and starts the title at x 2.
     */
    private int iconIndex;
    /**
     * drawAt chooses the stat group from this value; a title matching none of texts 47 to 50 still
     * gets the tab, band and labels 53 and 54, but no pips.
     */
    private String title;
    /**
     * Shared by every OptionItem. Starting from the Game values means no point is pending at
     * first, and handleKey then keeps each pending value between its Game value and 6.
     */
    private static byte pendingAttackLevel = Game.attackLevel;
    private static byte pendingDefenseLevel = Game.defenseLevel;
    /**
     * Indexes 0, 1 and 2 belong to the items titled with texts 48, 49 and 50.
     */
    private static byte[] pendingAttackLevels = {
        Game.attackLevels[0],
        Game.attackLevels[1],
        Game.attackLevels[2]
    };
    private static byte[] pendingDefenseLevels = {
        Game.defenseLevels[0],
        Game.defenseLevels[1],
        Game.defenseLevels[2]
    };

    private static final int STAT_BLOCK_OFFSET_X = 31;
    private static final int STAT_BLOCK_OFFSET_Y = 8;

    /**
     * MINUS marks unfilled slots on an unfocused bar, PLUS the next slot that can be bought, EMPTY
     * other unfilled slots on the focused bar, STROKE a pending point not yet saved, and FULL a
     * saved point.
     */
    private static final int ICON_ID_MINUS = 324;
    private static final int ICON_ID_PLUS = 325;
    private static final int ICON_ID_EMPTY = 326;
    private static final int ICON_ID_STROKE = 327;
    private static final int ICON_ID_FULL = 328;
    /**
     * Drawn at the right end of the title tab; the highlight variant replaces it on the focused
     * item.
     */
    private static final int ICON_ID_VERTICAL_DIVIDER = 329;
    private static final int ICON_ID_HIGHLIGHT_DIVIDER = 330;

    /**
     * Passing 48 as the index makes hasIndex true. Each construction calls loadSettings, which
     * overwrites the shared pending copies with the Game values and leaves Game.tokens as it is.
     */
    public OptionItem(String title, int iconIndex, Form form) {
        super(title, iconIndex, form, 48);

        loadSettings();

        this.iconIndex = iconIndex;
        this.title = title;

        // Sets attribute 7 to 0 on this item, overriding the parent's default.
        setStyle(7, 0);
    }

    /**
     * Copies the current Game values into the pending copies.
     */
    private static void loadSettings() {

        pendingAttackLevel = Game.attackLevel;
        pendingDefenseLevel = Game.defenseLevel;

        pendingDefenseLevels[0] = Game.defenseLevels[0];
        pendingDefenseLevels[1] = Game.defenseLevels[1];
        pendingDefenseLevels[2] = Game.defenseLevels[2];

        pendingAttackLevels[0] = Game.attackLevels[0];
        pendingAttackLevels[1] = Game.attackLevels[1];
        pendingAttackLevels[2] = Game.attackLevels[2];

    }

    /**
     * Drops the pips not yet saved and gives their points back, so the screen can be built anew
     * from the saved values.
     */
    public static void reset() {
        // The refund is the sum of pending minus saved over all eight stats: pending attack 4 over
        // saved 2, with every other stat unchanged, returns 2 tokens. It must run before
        // loadSettings, which erases those differences.
        Game.tokens += pendingAttackLevel - Game.attackLevel + pendingDefenseLevel - Game.defenseLevel;
        for (int i = 0; i < 3; i++) {
            Game.tokens += pendingAttackLevels[i] - Game.attackLevels[i] + pendingDefenseLevels[i] - Game.defenseLevels[i];
        }
        loadSettings();
    }

    /**
     * After this, the pending values become the floor for decrements in handleKey and the
     * threshold for FULL pips in drawAt. Tokens are not touched, since each one was taken when its
     * pip was added.
     */
    public static void saveSettings() {

        Game.attackLevel = pendingAttackLevel;
        Game.defenseLevel = pendingDefenseLevel;

        Game.attackLevels[0] = pendingAttackLevels[0];
        Game.attackLevels[1] = pendingAttackLevels[1];
        Game.attackLevels[2] = pendingAttackLevels[2];

        Game.defenseLevels[0] = pendingDefenseLevels[0];
        Game.defenseLevels[1] = pendingDefenseLevels[1];
        Game.defenseLevels[2] = pendingDefenseLevels[2];

    }

    /**
     * Draws a tab with the icon and title, an 18-high full-width band under it, then one bar pair
     * for this item's group and the right-side labels. Font 27 style 3 is selected before the
     * title and labels 53 and 54 are measured.
     */
    public final void drawAt(int x, int y, boolean highlighted) {
        Graphics g = Engine.getGraphics();
        int titleWidth;
        int labelColumnWidth;

        {
            Engine.selectFont(27, 3);

            titleWidth = Engine.substringWidth(Engine.getFont(), title, 0, title.length());

            int attackLabelWidth = Engine.substringWidth(Engine.getFont(), Engine.getText(53), 0, Engine.getText(53).length());
            int defenseLabelWidth = Engine.substringWidth(Engine.getFont(), Engine.getText(54), 0, Engine.getText(54).length());

            // column width for the wider of the two row labels
            labelColumnWidth = (attackLabelWidth > defenseLabelWidth ? attackLabelWidth + 4 : defenseLabelWidth + 4);
        }

        // The focused item gets the lighter fill for both the tab and the band.
        if (highlighted) {
            g.setColor(0x535683);
        } else {
            g.setColor(0x333453);
        }

        // The tab is 27 plus the title width across and 10 high, so it overlaps the band, which
        // starts at y + 8, by 2.
        g.fillRect(x, y, 27 + titleWidth, OptionItem.STAT_BLOCK_OFFSET_Y + 2);
        g.fillRect(x, y + OptionItem.STAT_BLOCK_OFFSET_Y, Engine.width, 18);

        Engine.drawSprite(27 + titleWidth, y, (highlighted ? ICON_ID_HIGHLIGHT_DIVIDER : ICON_ID_VERTICAL_DIVIDER));
        // With an icon, the title starts at x 27, clear of the icon at x + 2; without one, it
        // starts at x 2 and 2 lower.
        if (iconIndex > -1) {
            Engine.drawSprite(x + 2, y + 2, iconIndex);
            Engine.drawSubstring(title, 0, title.length(), 27, y, Graphics.TOP | Graphics.LEFT);
        } else {
            Engine.drawSubstring(title, 0, title.length(), 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }

        // The title is compared by reference, so a row matches only when its title is the same
        // String instance that getText returned.
        if (title == Engine.getText(47)) {
            int i = 0;
            int iconId;
            // Six pips sit 7 px apart starting at x 31, so pip 5 is at x 66. The attack row is at
            // y+12 and the defense row at y+19.
            for (; i < 6; i++) {

                // Focused attack bar, e.g. pending 3, saved 2, tokens 1: pips 0 and 1 are FULL,
                // pip 2 is STROKE, pip 3 is PLUS, and pips 4 and 5 are EMPTY. With tokens 0, pip 3
                // is EMPTY as well.
                if (mode == PANEL_MODE_ATTACK_FOCUSED) {
                    if (pendingAttackLevel >= i + 1) {
                        iconId = (Game.attackLevel < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingAttackLevel && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingAttackLevel < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.attackLevel < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                // The defense bar follows the same rules with the defense values and mode 1.
                if (mode == PANEL_MODE_DEFENSE_FOCUSED) {
                    if (pendingDefenseLevel >= i + 1) {
                        iconId = (Game.defenseLevel < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingDefenseLevel && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingDefenseLevel < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.defenseLevel < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4 + 5 + 2,
                        iconId);

            }

            // The first label hangs from the band top, the second stands on y+24.
            Engine.drawSubstring(Engine.getText(51), 0, Engine.getText(51).length(), Engine.width - labelColumnWidth,
                    y + OptionItem.STAT_BLOCK_OFFSET_Y, Graphics.TOP | Graphics.LEFT);

            Engine.drawSubstring(Engine.getText(52), 0, Engine.getText(52).length(), Engine.width - labelColumnWidth,
                    y + 26 - 2, Graphics.BOTTOM | Graphics.LEFT);
            // Returns before the shared labels at the end, so this group shows labels 51 and 52
            // instead of 53 and 54; labelColumnWidth still comes from the widths of 53 and 54.
            return;

        } else if (title == Engine.getText(48)) {
            int i = 0;
            int iconId;
            for (; i < 6; i++) {

                if (mode == PANEL_MODE_LOWATTACK_FOCUSED) {
                    if (pendingAttackLevels[0] >= i + 1) {
                        iconId = (Game.attackLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingAttackLevels[0] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingAttackLevels[0] < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.attackLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_LOWDEFENSE_FOCUSED) {
                    if (pendingDefenseLevels[0] >= i + 1) {
                        iconId = (Game.defenseLevels[0] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingDefenseLevels[0] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingDefenseLevels[0] < i + 1) {
                    iconId = ICON_ID_MINUS;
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

                if (mode == PANEL_MODE_MIDATTACK_FOCUSED) {
                    if (pendingAttackLevels[1] >= i + 1) {
                        iconId = (Game.attackLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingAttackLevels[1] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingAttackLevels[1] < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.attackLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_MIDDEFENSE_FOCUSED) {
                    if (pendingDefenseLevels[1] >= i + 1) {
                        iconId = (Game.defenseLevels[1] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingDefenseLevels[1] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingDefenseLevels[1] < i + 1) {
                    iconId = ICON_ID_MINUS;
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

                if (mode == PANEL_MODE_HIGHATTACK_FOCUSED) {
                    if (pendingAttackLevels[2] >= i + 1) {
                        iconId = (Game.attackLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingAttackLevels[2] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingAttackLevels[2] < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.attackLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4,
                        iconId);

                if (mode == PANEL_MODE_HIGHDEFENSE_FOCUSED) {
                    if (pendingDefenseLevels[2] >= i + 1) {
                        iconId = (Game.defenseLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                    } else {
                        iconId = ((i == pendingDefenseLevels[2] && Game.tokens > 0) ? ICON_ID_PLUS : ICON_ID_EMPTY);
                    }
                } else if (pendingDefenseLevels[2] < i + 1) {
                    iconId = ICON_ID_MINUS;
                } else {
                    iconId = (Game.defenseLevels[2] < i + 1) ? ICON_ID_STROKE : ICON_ID_FULL;
                }
                Engine.drawSprite(OptionItem.STAT_BLOCK_OFFSET_X
                        + i * 7,
                        y + OptionItem.STAT_BLOCK_OFFSET_Y + 4 + 5 + 2,
                        iconId);

            }
        }

        // Labels for the three other groups: the first hangs from the band top at y + 8, the
        // second stands on y + 24, and both start labelColumnWidth in from the right edge.
        Engine.drawSubstring(Engine.getText(53), 0, Engine.getText(53).length(), Engine.width - labelColumnWidth,
                y + OptionItem.STAT_BLOCK_OFFSET_Y, Graphics.TOP | Graphics.LEFT);

        Engine.drawSubstring(Engine.getText(54), 0, Engine.getText(54).length(), Engine.width - labelColumnWidth,
                y + 26 - 2, Graphics.BOTTOM | Graphics.LEFT);

    }

    /**
     * Acts on the static mode, not on this item's group, so any OptionItem can change any stat. It
     * returns true only from the two focus moves below; stat changes, saves and all other keys
     * return false.
     */
    public final boolean handleKey(int key) {
        switch (key) {
            case 2:
            case 18:
                // Moves focus one bar down, stopping at 7, and returns true when the new mode is
                // odd: 0 to 1 returns true, 1 to 2 returns false, and at 7 the mode stays and true
                // is returned.
                if (mode < PANEL_MODE_HIGHDEFENSE_FOCUSED) {
                    ++mode;
                }
                if (mode % 2 != 0) {
                    return true;
                }
                break;
            case 4:
            case 16:
                if (Game.tokens <= 0) // no points left to spend
                {
                    break;
                }

                // Spends one token on the focused stat only if it is below 6; at 6 nothing changes
                // and no token is taken.
                if (mode == PANEL_MODE_ATTACK_FOCUSED && pendingAttackLevel < 6) {
                    pendingAttackLevel++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_DEFENSE_FOCUSED && pendingDefenseLevel < 6) {
                    pendingDefenseLevel++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_LOWATTACK_FOCUSED && pendingAttackLevels[0] < 6) {
                    pendingAttackLevels[0]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_LOWDEFENSE_FOCUSED && pendingDefenseLevels[0] < 6) {
                    pendingDefenseLevels[0]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_MIDATTACK_FOCUSED && pendingAttackLevels[1] < 6) {
                    pendingAttackLevels[1]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_MIDDEFENSE_FOCUSED && pendingDefenseLevels[1] < 6) {
                    pendingDefenseLevels[1]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_HIGHATTACK_FOCUSED && pendingAttackLevels[2] < 6) {
                    pendingAttackLevels[2]++;
                    Game.tokens--;
                } else if (mode == PANEL_MODE_HIGHDEFENSE_FOCUSED && pendingDefenseLevels[2] < 6) {
                    pendingDefenseLevels[2]++;
                    Game.tokens--;
                }
                break;
            case 3:
            case 14:
                // A decrement stops at the committed Game value and refunds one point. Points
                // committed by saveSettings cannot be taken back here.
                if (mode == PANEL_MODE_ATTACK_FOCUSED && pendingAttackLevel > Game.attackLevel) {
                    pendingAttackLevel--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_DEFENSE_FOCUSED && pendingDefenseLevel > Game.defenseLevel) {
                    pendingDefenseLevel--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_LOWATTACK_FOCUSED && pendingAttackLevels[0] > Game.attackLevels[0]) {
                    pendingAttackLevels[0]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_LOWDEFENSE_FOCUSED && pendingDefenseLevels[0] > Game.defenseLevels[0]) {
                    pendingDefenseLevels[0]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_MIDATTACK_FOCUSED && pendingAttackLevels[1] > Game.attackLevels[1]) {
                    pendingAttackLevels[1]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_MIDDEFENSE_FOCUSED && pendingDefenseLevels[1] > Game.defenseLevels[1]) {
                    pendingDefenseLevels[1]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_HIGHATTACK_FOCUSED && pendingAttackLevels[2] > Game.attackLevels[2]) {
                    pendingAttackLevels[2]--;
                    Game.tokens++;
                } else if (mode == PANEL_MODE_HIGHDEFENSE_FOCUSED && pendingDefenseLevels[2] > Game.defenseLevels[2]) {
                    pendingDefenseLevels[2]--;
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
                // Moves focus one bar up, stopping at 0, and returns true only when the new mode
                // is even and above 0: 3 to 2 returns true, while 2 to 1 and 1 to 0 return false.
                if (mode > PANEL_MODE_ATTACK_FOCUSED) {
                    --mode;
                }
                if (mode % 2 == 0 && mode > PANEL_MODE_ATTACK_FOCUSED) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

}
