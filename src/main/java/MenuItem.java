/**
 * A form entry that holds an optional wrapped TextLayout and a sparse set of style attributes kept
 * through Form's bit helpers; any attribute it lacks is read from the parent Form's defaults.
 * setText works out the usable width from those attributes and builds the layout, which getHeight,
 * getPreferredWidth and drawAt then read. index stays -1 unless one is given, and hasIndex tests
 * that.
 */
public class MenuItem {

    public Form parent = null;
    public boolean enabled = true;
    public int[] attributes;
    public int index = -1;
    public TextLayout textLayout;
    public int state;
    public String description = null;

    public MenuItem() {
    }

    public MenuItem(String text, int iconId, Form parent, int index) {
        this.parent = parent;
        this.index = index;
        setText(text, iconId);
    }

    /**
     * Attribute 5 equal to 256 gives the laid-out text width plus attributes 13 and 14, or the
     * parent's area 3 when there is no layout yet. Otherwise, attribute 8 equal to 4096 gives area
     * 3, and any other case gives attribute 10. Without a parent, the first two cases return 0.
     */
    public final int getPreferredWidth() {
        if (getAttribute(5) == 256) {
            if (textLayout != null) {
                return textLayout.maxLineWidth + getAttribute(13) + getAttribute(14);
            }
            if (parent != null) {
                return parent.getArea(3);
            }
        } else if (getAttribute(8) == 4096) {
            if (parent != null) {
                return parent.getArea(3);
            }
        } else {
            return getAttribute(10);
        }
        return 0;
    }

    public final int getHeight() {
        return (textLayout != null ? textLayout.totalHeight : 0) + getAttribute(11)
                    + getAttribute(12);
    }

    public void drawAt(int x, int y, boolean highlighted) {
        if (textLayout == null) {
            return;
        }
        textLayout.draw(x + getAttribute(13),
                   y + getAttribute(11),
                   getAttribute(enabled
                       ? (highlighted ? 18 : 15)
                       : (highlighted ? 20 : 19)),
                   getAttribute(16));
    }

    public final boolean hasIndex() {
        return index != -1;
    }

    public boolean handleKey(int key) {
        return false;
    }

    public final void setStyle(int id, int value) {
        attributes = Form.setAttributeBits(id, value, attributes, 1);
    }

    public final int getAttribute(int id) {
        if (!Form.hasAttributeBits(id, attributes) && parent != null) {
            return Form.getAttributeBits(id, parent.defaultAttributes, 1);
        }
        return Form.getAttributeBits(id, attributes, 1);
    }

    public final void setText(String text, int iconId) {
        if (text == null) {
            text = "";
        }

        // measure without the current layout so the width comes from the attributes
        TextLayout textLayout = this.textLayout;
        this.textLayout = null;
        int maxLineWidth = getPreferredWidth();
        this.textLayout = textLayout;
        maxLineWidth -= getAttribute(13) + getAttribute(14);

        // ORs attributes 0 to 8 into one style word for TextLayout.
        int fontStyle = 0;
        for (int i = 0; i < 9; i++) {
            fontStyle |= getAttribute(i);
        }

        this.textLayout = new TextLayout(text, maxLineWidth, getAttribute(9), fontStyle, iconId);
    }

    public final String getText() {
        if (textLayout != null) {
            return textLayout.text;
        }
        return null;
    }
}
