/*
 * Keeps a vertical list of UiItems and handles their layout, painting and keys. layout fits the
 * rows into a band menuY high that starts at contentY: it centres rows that fit, and otherwise
 * scrolls so the selected row stays visible. paint draws the rows with the selected one
 * highlighted and with arrows beside items that have several values, then draws the two soft key
 * labels. handleKey turns key codes into selection moves, value changes or activations, and
 * activations are reported to listener. Bit 2 of flags makes the screen a scrolling text page with
 * no selection. layout must run after the items or the selection change, so that pageIndex and
 * scrollOffset stay in range.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Must be set before any screen is built, because the constructor reads its roadTop; activate
     * also uses it to switch screens.
     */
    public static MainCanvas canvas;
    /**
     * Set by refresh to the screen it most recently laid out.
     */
    public static MenuScreen activeMenu;
    /**
     * Advanced once per paint and wrapped to 0..9.
     */
    public static int arrowFrame;
    /**
     * Shared paragraph set by showMessage; paint draws it instead of the items while a screen is
     * expanded.
     */
    private static UiItem message;

    public int type;
    /**
     * Bit 2 (value 2) makes the screen a text page: up and down scroll, nothing is selected, and
     * rows get a 1-pixel gap instead of 4.
     */
    public int flags;
    public int contentY;
    /**
     * Height of the visible band below contentY; layout centres or clamps the rows against it, and
     * paint clips to it when the rows overflow.
     */
    public int menuY;
    /**
     * 17 is HCENTER|TOP in MIDP Graphics, so items are centred on textX.
     */
    public int anchor = 17;
    public int textX;
    public int width;
    public int height;
    /**
     * Index of the selected item on list screens; layout moves it onto a selectable, visible item.
     */
    public int pageIndex;
    /**
     * Added to contentY when painting; at most 0 when the rows overflow menuY, or a positive
     * centring margin when they fit.
     */
    public int scrollOffset;
    public Vector items = new Vector();
    public UiItem leftSoftKey;
    public UiItem rightSoftKey;
    public MainCanvas listener;
    private boolean expanded;

    public MenuScreen(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        // For example, a width of 176 gives 111.
        this.textX = 23 + (width >> 1);
        this.contentY = canvas.roadTop + 10;
    }

    public static void showMessage(String text, int width, int font) {
        message = paragraph(text, font, width);
    }

    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= lets an empty string, or a trailing '|', still give one empty line; "A|B" gives
        // the lines "A" and "B".
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            String line = "";
            int i = 0;
            while (true) {
                int space = part.indexOf(' ', i);
                String word = space < 0 ? part.substring(i) : part.substring(i, space);
                String next = line.length() == 0 ? word : line + " " + word;
                // A break happens only once the line already holds a word, so a word wider than
                // width gets a line of its own instead of an empty line.
                if (line.length() > 0 && TextRenderer.stringWidth(font, next) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                if (space < 0) {
                    break;
                }
                i = space + 1;
            }
            lines.addElement(line);
            // Skips past the '|' to the next paragraph.
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public UiItem addItem(UiItem item) {
        items.addElement(item);
        return item;
    }

    public UiItem addItem(int type, int textIndex, Object content) {
        return addItem(new UiItem(type, textIndex, content));
    }

    public UiItem addText(int font, String text) {
        return addLabel(text, font, width, 0);
    }

    public UiItem addLabel(String text, int font, int width, int x) {
        UiItem item = paragraph(text, font, width);
        item.x = x;
        return addItem(item);
    }

    private static UiItem paragraph(String text, int font, int width) {
        // Type 8 with no text index marks a wrapped paragraph whose content is the array of lines.
        UiItem item = new UiItem(8, -1, wrapText(text, width, font));
        item.font = font;
        return item;
    }

    public UiItem addImageItem(int type, Image img) {
        return addItem(new UiItem(type, -1, img));
    }

    public void layout() {
        int n = items.size();
        // Starting from the last index and stepping forward wraps to index 0, so the first
        // selectable item is chosen; if no item is selectable, pageIndex stays at n - 1.
        if ((flags & 2) == 0 && n > 0 && !isSelectable(pageIndex)) {
            pageIndex = n - 1;
            moveSelection(1);
        }
        int total = rowTop(n);
        // Rows that fit are centred: a menuY of 200 and a total of 120 give an offset of 40.
        if (total <= menuY) {
            scrollOffset = (menuY - total) / 2;
            return;
        }
        // Scrolls just enough to bring the selected row fully inside the band; the clamps below
        // then keep the offset in range.
        if ((flags & 2) == 0 && isSelectable(pageIndex)) {
            int top = scrollOffset + rowTop(pageIndex);
            int bottom = top + rowHeight((UiItem) items.elementAt(pageIndex));
            if (top < 0) {
                scrollOffset -= top;
            }
            if (bottom > menuY) {
                scrollOffset -= bottom - menuY;
            }
        }
        // Clamps to the range menuY - total up to 0, so no gap shows above the first row or below
        // the last; a menuY of 200 and a total of 300 allow -100 to 0.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        if (scrollOffset < menuY - total) {
            scrollOffset = menuY - total;
        }
    }

    public void refresh() {
        activeMenu = this;
        layout();
    }

    public void paint(Graphics g) {
        arrowFrame = (arrowFrame + 1) % 10;
        int sw = MainCanvas.screenWidth;
        int sh = MainCanvas.screenHeight;
        boolean list = (flags & 2) == 0;
        // Clears any translation left by earlier drawing, so every position below is absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (expanded && message != null) {
            g.translate(sw >> 1, contentY);
            message.paint(g, 17);
        } else {
            // Clips only when the rows overflow, so scrolled rows stay inside the band.
            if (rowTop(items.size()) > menuY) {
                g.setClip(0, contentY, sw, menuY);
            }
            int y = contentY + scrollOffset;
            for (int i = 0; i < items.size(); i++) {
                UiItem item = (UiItem) items.elementAt(i);
                // Hidden items take no space, as in rowTop.
                if (item.hidden) {
                    continue;
                }
                int font = item.font;
                boolean selected = list && i == pageIndex;
                // The selected row is drawn in font 1 and the item's own font is restored right
                // after, so the highlight never stays on the item.
                if (selected) {
                    item.font = 1;
                }
                g.translate(textX, y);
                item.paint(g, anchor);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                item.font = font;
                if (selected && valueCount(item) > 1) {
                    // The arrows are centred on a font-1 line and moved down one font-2 line when
                    // the item has extra text; they are drawn 25 pixels in from each side.
                    int ay = y + item.y + (item.extraTextIndex != -1 ? TextRenderer.getFontHeight(2) : 0)
                            + (TextRenderer.getFontHeight(1) - GMIDlet.getImageHeight(31)) / 2;
                    GMIDlet.drawTileImage(31, 25, ay, 2, 1, 0, 0);
                    GMIDlet.drawTileImage(31, sw - 25 - GMIDlet.getImageWidth(31) / 2, ay, 2, 1, 1, 0);
                }
                y += rowHeight(item);
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The clip is reset to the whole screen so that the list clip does not cut off the soft
        // keys at the bottom.
        g.setClip(0, 0, sw, sh);
        // 0x24 is BOTTOM|LEFT and 0x28 is BOTTOM|RIGHT.
        drawSoftKey(leftSoftKey, 1, 0x24);
        drawSoftKey(rightSoftKey, sw - 1, 0x28);
    }

    public void handleKey(int key) {
        boolean list = (flags & 2) == 0;
        UiItem selected = list && isSelectable(pageIndex) ? (UiItem) items.elementAt(pageIndex) : null;
        if (key == GMIDlet.KEY_UP_ARROW || key == MainCanvas.KEY_NUM2 || key == GMIDlet.KEY_DOWN_ARROW || key == MainCanvas.KEY_NUM8) {
            int d = key == GMIDlet.KEY_UP_ARROW || key == MainCanvas.KEY_NUM2 ? -1 : 1;
            if (list) {
                moveSelection(d);
            } else {
                // Text pages scroll four font-2 lines per press, and layout then clamps the
                // offset.
                scrollOffset -= d * 4 * TextRenderer.getFontHeight(2);
            }
            layout();
        } else if (key == GMIDlet.KEY_LEFT_ARROW || key == MainCanvas.KEY_NUM4 || key == GMIDlet.KEY_RIGHT_ARROW || key == MainCanvas.KEY_NUM6) {
            if (selected != null && valueCount(selected) > 1) {
                changeValue(selected, key == GMIDlet.KEY_LEFT_ARROW || key == MainCanvas.KEY_NUM4 ? -1 : 1);
            }
        } else if (key == GMIDlet.KEY_LEFT_SOFT && leftSoftKey != null) {
            activate(leftSoftKey);
        } else if (key == GMIDlet.KEY_CENTER_SOFT || key == MainCanvas.KEY_NUM5 || key == GMIDlet.KEY_LEFT_SOFT) {
            // With no selection, fire uses the left soft key; activate ignores a null key.
            if (selected == null) {
                activate(leftSoftKey);
            } else if (valueCount(selected) > 1) {
                changeValue(selected, 1);
            } else {
                activate(selected);
            }
        } else if (key == GMIDlet.KEY_RIGHT_SOFT) {
            activate(rightSoftKey);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    private void activate(UiItem item) {
        if (item == null) {
            return;
        }
        // The listener hears the press before any screen change, while this screen is still
        // current.
        listener.handleButton(item, this);
        // A type 3 item whose content is a MenuScreen opens that screen.
        if (item.type == 3 && item.content instanceof MenuScreen) {
            canvas.setScreen((MenuScreen) item.content);
        }
    }

    private void changeValue(UiItem item, int d) {
        int n = valueCount(item);
        // Adding n keeps the sum non-negative: with n 3, index 0 and d -1 the result is 2. n must
        // be above 0, and callers only call this with more than one value.
        item.index = (item.index + d + n) % n;
        listener.handleButton(item, this);
        layout();
    }

    private void moveSelection(int d) {
        int n = items.size();
        // Tries every other index once and the current one last (k = n); if none is selectable,
        // pageIndex is unchanged.
        for (int k = 1; k <= n; k++) {
            // The double modulo keeps negative steps in range: pageIndex 0, d -1 and n 5 give 4.
            int i = ((pageIndex + d * k) % n + n) % n;
            if (isSelectable(i)) {
                pageIndex = i;
                return;
            }
        }
    }

    private boolean isSelectable(int i) {
        // Any out-of-range index, including any index on an empty list, counts as not selectable.
        if (i < 0 || i >= items.size()) {
            return false;
        }
        UiItem item = (UiItem) items.elementAt(i);
        return item.isSelectable() && !item.hidden;
    }

    private static int valueCount(UiItem item) {
        // Only type 0 items have several values; the count comes from String[] or UiItem[]
        // content, or else from textIndices.
        if (item.type != 0) {
            return 0;
        }
        if (item.content instanceof String[]) {
            return ((String[]) item.content).length;
        }
        if (item.content instanceof UiItem[]) {
            return ((UiItem[]) item.content).length;
        }
        return item.textIndices != null ? item.textIndices.length : 0;
    }

    /**
     * Sums the heights of the visible items above index, so rowTop(items.size()) is the whole
     * content height.
     */
    private int rowTop(int index) {
        int y = 0;
        for (int i = 0; i < index; i++) {
            UiItem item = (UiItem) items.elementAt(i);
            if (!item.hidden) {
                y += rowHeight(item);
            }
        }
        return y;
    }

    private int rowHeight(UiItem item) {
        return item.getHeight() + item.y + ((flags & 2) == 0 ? 4 : 1);
    }

    private static void drawSoftKey(UiItem item, int x, int anchor) {
        // The label is either the String content or the first text index looked up in
        // MainCanvas.strings; anything else draws nothing.
        if (item == null) {
            return;
        }
        if (item.content instanceof String) {
            TextRenderer.drawString(2, (String) item.content, x, MainCanvas.screenHeight, anchor);
        } else if (item.textIndices != null) {
            TextRenderer.drawString(2, MainCanvas.strings[item.textIndices[0]], x, MainCanvas.screenHeight, anchor);
        }
    }
}
