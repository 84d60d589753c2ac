/*
 * Checks text layout on a started phone, with the phone launched once before the tests through the
 * shared start(). Words wrap to a width, and one word longer than the width is cut. An icon's
 * height adds to the line's when the fourth argument is 0, and only the taller of the two counts
 * when it is 128. A menu item reads an attribute from its form until it sets its own.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test(timeout = 20000)
    public void wordsWrapToTheWidthAndALongWordIsCut() throws Exception {
        int lineHeight = Engine.getLineHeight(27);
        TextLayout words = new TextLayout("one two three four five six seven", 60, 27, 256, -1);
        assertTrue(words.lineCount > 1);
        assertTrue(words.maxLineWidth < 60);
        // The total height must be exactly lineCount lines of one height each, so no gap is added
        // between lines.
        assertEquals(words.lineCount * lineHeight, words.totalHeight);
        // A single 26-letter word has no space to wrap at, so more than one line proves it was cut
        // mid-word.
        TextLayout word = new TextLayout("abcdefghijklmnopqrstuvwxyz", 40, 27, 256, -1);
        assertTrue(word.lineCount > 1);
        assertTrue(word.maxLineWidth < 40);
        // a line narrower than one character, as an item's without a form, takes one a line
        assertEquals(2, new MenuItem("ab", -1, null, -1).textLayout.lineCount);
    }

    @Test
    public void anIconSitsBesideTheTextOrAboveIt() throws Exception {
        int lineHeight = Engine.getLineHeight(27);
        int iconHeight = Engine.getIconDimension(331, 1);
        assertEquals(lineHeight + iconHeight, new TextLayout("a", 100, 27, 0, 331).totalHeight);
        assertEquals(Math.max(lineHeight, iconHeight), new TextLayout("a", 100, 27, 128, 331).totalHeight);
    }

    @Test
    public void anItemTakesItsFormsDefaultAttributeUnlessItSetsItsOwn() throws Exception {
        Form form = new Form();
        form.setStyle(11, 4);
        MenuItem item = new MenuItem("a", -1, form, -1);
        assertEquals(4, item.getAttribute(11));
        item.setStyle(11, 7);
        assertEquals(7, item.getAttribute(11));
    }
}
