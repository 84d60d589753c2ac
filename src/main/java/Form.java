import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the items of a menu, dialog or cut-scene page: the title, two buttons, the selection and
 * the layout values that place the form on the screen. Each part is painted through
 * MenuController.paintItem, with the form's own default where that answers true.
 *
 * Layout ids: 2 the gap between items, 3 centred vertically when 32, 4 centred horizontally when
 * 64, 5 the gap under the title, 6 room for a header line above the items, 7 room for the scroll
 * arrows, 9 the top when not centred, 10 the width (0: the screen's), 11 the height cap, 12 the
 * title's height, 14 / 15 the side margins, 16 / 17 room kept free above and below the items.
 * Area ids: 0 x, 1 y, 2 the top of the items, 3 their width, 4 the height they are shown in, 5
 * the height the screen has for a form, 6 the form's width, 7 its height.
 */
public final class Form {

    // default item attributes: 0-8 the TextLayout style bits (1: centred, 7: icon beside the
    // text, 8: as wide as the form), 9 the font, 11 / 12 top and bottom padding, 15 the text
    // colour, 18 when highlighted, 19 when disabled, 20 disabled and highlighted
    private static final int[] DEFAULT_ATTRIBUTES = {
        0, 8, 0, 0, 0, 0, 0, 128, 4096, 27, 0, 1, 1, 0, 0, 0xffffff, 0, 0, 0xffcc33, 0x808080, 0xa09060
    };

    public MenuItem header;
    public MenuItem footer;
    public int type;
    public boolean wrapAround;
    public int selectedIndex;
    public int[] defaultAttributes;

    private Vector items = new Vector();
    /**
     * Holds the layout ids listed above the class, 0 to 17.
     */
    private int[] layout = new int[18];
    private String[] buttonText = new String[2];
    private int[] buttonType = new int[2];
    private int[] buttonEvent = new int[2];
    private boolean[] buttonClick = new boolean[2];
    private int scroll;
    private int targetScroll;

    public Form() {
        clear();
    }

    /**
     * Removes the items and sets the attributes and the layout back to their defaults.
     */
    public void clear() {
        items.removeAllElements();
        selectedIndex = 0;
        scroll = 0;
        targetScroll = 0;
        // Set to null before the loop so nothing set earlier survives. Afterwards every id 0 to 20
        // counts as set, zeros included.
        defaultAttributes = null;
        for (int i = 0; i < DEFAULT_ATTRIBUTES.length; i++) {
            setStyle(i, DEFAULT_ATTRIBUTES[i]);
        }
        for (int i = 0; i < layout.length; i++) {
            layout[i] = 0;
        }
        // Defaults are 2 px between items and under the title, and the margins MenuController
        // gives.
        layout[2] = 2;
        layout[5] = 2;
        layout[14] = MenuController.getMargin();
        layout[15] = MenuController.getMargin();
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    public MenuItem getItem(int i) {
        return (MenuItem) items.elementAt(i);
    }

    public int getItemCount() {
        return items.size();
    }

    public void select(int i) {
        // No check here; getSelectedItem moves a selection that can't be chosen.
        selectedIndex = i;
    }

    /**
     * The selected item, after moving the selection to the first item that can be chosen when the
     * selected one can't; null when no item can be chosen.
     */
    public MenuItem getSelectedItem() {
        if (!canChoose(selectedIndex)) {
            for (int i = 0; i < items.size(); i++) {
                if (canChoose(i)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        return canChoose(selectedIndex) ? getCurrentItem() : null;
    }

    public MenuItem getCurrentItem() {
        return selectedIndex < items.size() ? getItem(selectedIndex) : null;
    }

    private boolean canChoose(int i) {
        // An item can be chosen only when it is enabled and has an index.
        return i < items.size() && getItem(i).enabled && getItem(i).hasIndex();
    }

    public void setTitle(String text, int icon, int style) {
        if (text == null) {
            header = null;
            return;
        }
        header = new MenuItem();
        // The parent is set before setText because the title's layout follows the form's width, as
        // setLayout(10) shows.
        header.parent = this;
        header.setStyle(0, style);
        header.setText(text, icon);
    }

    /**
     * Button 0 is pressed with the left soft key, 1 with the right one; event -2 stands for the
     * selected item's index. A button with click set plays sound 0 when pressed.
     */
    public void setButton(int index, String text, int type, int event, boolean click) {
        buttonText[index] = text;
        buttonType[index] = type;
        buttonEvent[index] = event;
        buttonClick[index] = click;
    }

    public void removeButton(int index) {
        // Only the text is cleared; refresh and press skip a button with no text.
        buttonText[index] = null;
    }

    public void setStyle(int id, int value) {
        defaultAttributes = setAttributeBits(id, value, defaultAttributes, 1);
    }

    public void setLayout(int id, int value) {
        layout[id] = value;
        if (id == 10 && header != null) {
            // the title is laid out anew for the form's new width
            header.setText(header.getText(), header.textLayout.iconId);
        }
    }

    public int getLayout(int id) {
        return layout[id];
    }

    // attribute arrays: word 0 has bit id set for each id given a value; the values follow from
    // index offset on
    public static int[] setAttributeBits(int id, int value, int[] bits, int offset) {
        // Grows to the offset plus at least 21 values, so every default id fits. Ids must stay
        // below 32, since 1 << 32 is 1 in Java and would mark id 0.
        if (bits == null || bits.length <= offset + id) {
            int[] grown = new int[offset + Math.max(id + 1, DEFAULT_ATTRIBUTES.length)];
            if (bits != null) {
                System.arraycopy(bits, 0, grown, 0, bits.length);
            }
            bits = grown;
        }
        // Id 9 with value 27 at offset 1 sets bit 512 in word 0 and puts 27 in word 10.
        bits[0] |= 1 << id;
        bits[offset + id] = value;
        return bits;
    }

    public static boolean hasAttributeBits(int id, int[] bits) {
        return bits != null && (bits[0] & (1 << id)) != 0;
    }

    public static int getAttributeBits(int id, int[] bits, int offset) {
        // Returns 0 for an id never set; hasAttributeBits tells that apart from a set 0.
        return hasAttributeBits(id, bits) ? bits[offset + id] : 0;
    }

    public int getContentHeight() {
        int h = 0;
        for (int i = 0; i < items.size(); i++) {
            // Gaps only fall between items: three items 10 px high with a gap of 2 give 34.
            h += getItem(i).getHeight() + (i > 0 ? layout[2] : 0);
        }
        return h;
    }

    private int getTitleHeight() {
        // At least layout 12, even when the title is shorter.
        return header == null ? 0 : Math.max(layout[12], header.getHeight());
    }

    public int getArea(int id) {
        // The screen less one text line and 2 px, which leaves room for the soft key labels: 320
        // high with 15 px lines gives 303.
        int room = Engine.height - Engine.getLineHeight(0) - 2;
        int w = layout[10] > 0 ? layout[10] : Engine.width;
        int top = getTitleHeight() + layout[5] + layout[6] + layout[7] + layout[16];
        int bottom = layout[7] + layout[17] + (footer != null ? footer.getHeight() : 0);
        // A centred form fits its items; any other reaches from layout 9 to the bottom of room.
        int h = layout[3] == 32 ? top + getContentHeight() + bottom : room - layout[9];
        if (layout[11] > 0 && h > layout[11]) {
            h = layout[11];
        }
        // With layout 9 not negative, this cap keeps the centred y from going negative.
        h = Math.min(h, room - layout[9]);
        int y = layout[3] == 32 ? (room - h) / 2 : layout[9];
        switch (id) {
            case 0:
                // A form that isn't centred sits at the left edge, whatever its width.
                return layout[4] == 64 ? (Engine.width - w) / 2 : 0;
            case 1:
                return y;
            case 2:
                return y + top;
            case 3:
                return w - layout[14] - layout[15];
            case 4:
                // Can be 0 or less when the title, the gaps and the footer fill the form.
                return h - top - bottom;
            case 5:
                return room;
            case 6:
                return w;
            default:
                return h;
        }
    }

    /**
     * Called every frame: keeps the selected item in view and hands the buttons to the soft keys.
     */
    public void refresh() {
        if (canChoose(selectedIndex)) {
            int top = 0;
            for (int i = 0; i < selectedIndex; i++) {
                top += getItem(i).getHeight() + layout[2];
            }
            // The view starts no lower than the item's top and ends no higher than its bottom. An
            // item taller than the view is shown down to its bottom.
            targetScroll = Math.min(targetScroll, top);
            targetScroll = Math.max(targetScroll, top + getItem(selectedIndex).getHeight() - getArea(4));
        }
        // Contents shorter than the view give 0.
        targetScroll = Math.max(0, Math.min(targetScroll, getContentHeight() - getArea(4)));
        // Labels are set anew each frame from the buttons, so a removed button loses its label at
        // once.
        Engine.clearSoftKeys();
        for (int i = 0; i < 2; i++) {
            if (buttonText[i] != null) {
                Engine.setSoftKey(i, buttonText[i], buttonType[i]);
            }
        }
    }

    /**
     * Moves the scrolled view half way to where it should be.
     */
    public void animate() {
        scroll += (targetScroll - scroll) / 2;
        // Needed because a gap of 1 halves to 0, and without the snap the view would stop a pixel
        // short. Going from 0 to 20, scroll moves 10, 15, 17, 18, 20.
        if (Math.abs(targetScroll - scroll) < 2) {
            scroll = targetScroll;
        }
    }

    public void paint() {
        MenuController controller = Engine.menuController;
        Graphics g = Engine.getGraphics();
        int x = getArea(0);
        int y = getArea(1);
        int w = getArea(6);
        int h = getArea(7);
        int top = getArea(2);
        int view = getArea(4);
        int itemX = x + layout[14];
        int itemWidth = getArea(3);
        // A true answer from paintItem leaves the part to the form's own drawing. Part ids: 1
        // background, 2 title, 10 selection bar, 8 item, 6 and 7 the arrows, 9 the frame.
        if (controller.paintItem(this, null, 1, x, y, w, h)) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }
        // Reset after each hook, as a hook may leave the clip changed.
        g.setClip(0, 0, Engine.width, Engine.height);
        if (header != null) {
            int titleHeight = getTitleHeight();
            if (controller.paintItem(this, header, 2, x, y, w, titleHeight)) {
                g.setColor(0x333453);
                g.fillRect(x, y, w, titleHeight);
            }
            header.drawAt(itemX, y + (titleHeight - header.getHeight()) / 2, false);
        }
        int itemY = top - scroll;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = getItem(i);
            int itemHeight = item.getHeight();
            // Only items that reach into the view are painted, clipped to it.
            if (itemY + itemHeight > top && itemY < top + view) {
                // An item with no index is never shown selected.
                boolean selected = i == selectedIndex && item.hasIndex();
                g.setClip(x, top, w, view);
                if (selected && controller.paintItem(this, item, 10, itemX, itemY, itemWidth, itemHeight)) {
                    g.setColor(0x535683);
                    g.fillRect(itemX, itemY, itemWidth, itemHeight);
                }
                // Set again because the selection hook may change the clip.
                g.setClip(x, top, w, view);
                if (controller.paintItem(this, item, 8, itemX, itemY, itemWidth, itemHeight)) {
                    item.drawAt(itemX, itemY, selected);
                }
            }
            itemY += itemHeight + layout[2];
        }
        g.setClip(0, 0, Engine.width, Engine.height);
        // The up arrow shows while scrolled; the down arrow shows while items lie below the view.
        if (scroll > 0 && controller.paintItem(this, null, 6, x, top - 7, w, 7)) {
            drawArrow(g, x + w / 2, top - 6, 1);
        }
        g.setClip(0, 0, Engine.width, Engine.height);
        if (scroll < getContentHeight() - view && controller.paintItem(this, null, 7, x, top + view, w, 7)) {
            drawArrow(g, x + w / 2, top + view + 6, -1);
        }
        g.setClip(0, 0, Engine.width, Engine.height);
        if (footer != null) {
            footer.drawAt(itemX, top + view + layout[7], false);
        }
        if (controller.paintItem(this, null, 9, x, y, w, h)) {
            g.setColor(0x6d709a);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setClip(0, 0, Engine.width, Engine.height);
    }

    private static void drawArrow(Graphics g, int x, int y, int up) {
        g.setColor(0xffffff);
        // With up 1 the tip is 4 px above y, with -1 it is 4 px below; the base is 8 px wide.
        g.fillTriangle(x - 4, y, x + 4, y, x, y - 4 * up);
    }

    /**
     * The selected item's handleKey comes first; then up and down move the selection over the
     * items that can be chosen (or scroll the text), the soft keys press the buttons, and fire
     * chooses the selected item, or presses button 0 when it has no index.
     */
    public void keyPressed(int key) {
        MenuItem item = getCurrentItem();
        if (item != null && item.handleKey(key)) {
            return;
        }
        switch (key) {
            case 1:
            // 12 and 18 are the digits 2 and 8; 15 is the digit 5.
            case 12:
                move(-1);
                break;
            case 2:
            case 18:
                move(1);
                break;
            case 5:
                press(0);
                break;
            case 6:
                press(1);
                break;
            case 7:
            case 15:
                if (item != null && item.hasIndex()) {
                    // Fire on a disabled item that has an index does nothing.
                    if (item.enabled) {
                        Engine.menuController.handleSoftKey(item.index);
                    }
                } else {
                    press(0);
                }
                break;
            default:
                break;
        }
    }

    private void move(int direction) {
        int n = items.size();
        // Tries each item once. With 4 items, the last one selected and wrapAround on, down goes
        // to item 0; without wrapAround the search stops at the edge.
        for (int k = 1; k <= n; k++) {
            int i = selectedIndex + direction * k;
            if (i < 0 || i >= n) {
                if (!wrapAround) {
                    break;
                }
                i = (i + n) % n;
            }
            if (canChoose(i)) {
                selectedIndex = i;
                return;
            }
        }
        // nothing to choose that way: scroll the text a line
        targetScroll += direction * Engine.getLineHeight(0);
    }

    private void press(int index) {
        if (buttonText[index] == null) {
            return;
        }
        int event = buttonEvent[index];
        // With no item to choose, there is no event and no click.
        if (event == -2) {
            if (!canChoose(selectedIndex)) {
                return;
            }
            event = getItem(selectedIndex).index;
        }
        if (buttonClick[index]) {
            Engine.playSound(0);
        }
        Engine.menuController.handleSoftKey(event);
    }
}
