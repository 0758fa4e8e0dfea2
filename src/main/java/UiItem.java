/*
 * Draws one menu element and reports its size, choosing behaviour from the integer type and from
 * the runtime class of content. Text comes either from content (String, String[] or nested UiItem)
 * or from indices into MainCanvas.strings, with content tried first. An optional caption from
 * extraTextIndex is drawn in font 2 above the element; paint translates the Graphics down by its
 * height and back at the end, and getHeight and getWidth include it. Types 0 and 9 hold other
 * UiItems, so paint, getHeight and getWidth recurse through them and must agree on layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiItem {

    public int y = 1;
    /**
     * For type 0 it picks the entry of a String[], UiItem[] or textIndices; for type 7 it is the x
     * offset of the right-aligned second string.
     */
    public int index;
    public int[] textIndices;
    public final int type;
    public Object content;
    public int extraTextIndex;
    /**
     * Font id for TextRenderer: initState sets 0 for type 0 and 2 otherwise. The String
     * constructors skip initState and leave it at 0.
     */
    public int font;
    /**
     * Column offsets from x, used by type 10 for the second and third strings.
     */
    public int secondaryX;
    public int tertiaryX;
    public int x = 0;
    /**
     * Animation applied to a type 6 sprite that has none selected; -1 means none.
     */
    public int focusIndex = -1;
    public int language;
    public boolean hidden;

    /**
     * All three index-based constructors finish with initState, so type 6 needs a Sprite as
     * content.
     */
    public UiItem(int type, int[] textIndices, Object content) {
        this.type = type;
        this.textIndices = textIndices;
        this.content = content;
        this.extraTextIndex = -1;
        initState(type);
    }

    public UiItem(int type, int textIndex, Object content) {
        this.type = type;
        // A negative index leaves textIndices null, so such an item shows only its content.
        if (textIndex >= 0) {
            this.textIndices = new int[1];
            this.textIndices[0] = textIndex;
        }
        this.content = content;
        this.extraTextIndex = -1;
        initState(type);
    }

    public UiItem(int type, int textIndex) {
        this.type = type;
        if (textIndex >= 0) {
            this.textIndices = new int[1];
            this.textIndices[0] = textIndex;
        }
        this.content = null;
        this.extraTextIndex = -1;
        initState(type);
    }

    /**
     * Stores a value and label pair; textIndex goes to index, which type 7 uses as the x offset of
     * the label.
     */
    public UiItem(int type, String valueText, String labelText, int textIndex) {
        this.type = type;
        String[] values = new String[2];
        values[0] = valueText;
        values[1] = labelText;
        this.content = values;
        this.textIndices = null;
        this.index = textIndex;
        this.extraTextIndex = -1;
    }

    /**
     * Three strings for the type 10 row, with column offsets for the second and third.
     */
    public UiItem(int type, String valueText, String labelText, String priceText, int secondaryX, int tertiaryX) {
        this.type = type;
        String[] values = new String[3];
        values[0] = valueText;
        values[1] = labelText;
        values[2] = priceText;
        this.content = values;
        this.textIndices = null;
        this.secondaryX = secondaryX;
        this.tertiaryX = tertiaryX;
        this.extraTextIndex = -1;
    }

    private final void initState(int type) {
        // Type 6 activates its sprite and makes it visible before falling out to font 2; type 0
        // returns early with font 0.
        switch (type) {
            case 6:
                ((Sprite) this.content).activate();
                ((Sprite) this.content).visible = true;
                break;
            case 0:
                this.font = 0;
                return;
        }
        this.font = 2;
    }

    public final void paint(Graphics g, int flags) {
        // offset is the caption height, undone by the closing translate on each return path.
        int offset = 0;
        if (this.extraTextIndex != -1) {
            offset += TextRenderer.getFontHeight(2);
            TextRenderer.drawString(2, MainCanvas.strings[this.extraTextIndex], this.x, this.y, flags);
            g.translate(0, offset);
        }
        if (this.content != null) {
            switch (this.type) {
                case 0: {
                    if (this.content instanceof String) {
                        TextRenderer.drawString(this.font, (String) this.content, this.x, this.y, flags);
                    } else if (this.content instanceof String[]) {
                        TextRenderer.drawString(this.font, ((String[]) this.content)[this.index], this.x, this.y, flags);
                    } else if (this.content instanceof UiItem) {
                        ((UiItem) this.content).paint(g, flags);
                    } else if (this.content instanceof Image) {
                        // Images are drawn at x 0 rather than at this.x.
                        GMIDlet.drawImage((Image) this.content, 0, this.y, flags);
                    } else {
                        ((UiItem[]) this.content)[this.index].paint(g, flags);
                    }
                    break;
                }
                case 1: {
                    TextRenderer.drawString(this.font, (String) this.content, this.x, this.y, flags);
                    break;
                }
                case 4: {
                    // content is either a byte[] image spec or an Object[] of a label and that
                    // spec. The label is drawn with anchor 20 (TOP|LEFT in MIDP), and the image
                    // starts after the label's width.
                    byte[] data;
                    int imageX = this.x;
                    if (this.content instanceof byte[]) {
                        data = (byte[]) this.content;
                    } else {
                        String label = (String) ((Object[]) this.content)[0];
                        TextRenderer.drawString(this.font, label, this.x, this.y, 20);
                        imageX += TextRenderer.stringWidth(this.font, label);
                        data = (byte[]) ((Object[]) this.content)[1];
                    }
                    // A two-byte spec draws a whole image; a longer spec passes bytes 1 to 4 to
                    // drawTileImage.
                    if (data.length == 2) {
                        GMIDlet.drawImage(data[0], imageX, this.y, data[1]);
                    } else {
                        GMIDlet.drawTileImage(data[0], imageX, this.y, data[1], data[2], data[3], data[4]);
                    }
                    break;
                }
                case 6: {
                    // The sprite paints in absolute coordinates, so the translation is removed,
                    // added to the position by hand, then restored. Subtracting getBoundTop aligns
                    // the sprite's top bound with y.
                    if (this.focusIndex != -1 && ((Sprite) this.content).animIndex == -1) {
                        ((Sprite) this.content).setAnimation(this.focusIndex, false);
                    }
                    ((Sprite) this.content).animate();
                    int tx = g.getTranslateX();
                    int ty = g.getTranslateY();
                    g.translate(-tx, -ty);
                    ((Sprite) this.content).paint(tx + this.x, ty + this.y - ((Sprite) this.content).getBoundTop());
                    g.translate(tx, ty);
                    break;
                }
                case 7: {
                    String[] pair = (String[]) this.content;
                    TextRenderer.drawString(this.font, pair[0], this.x, this.y, 20);
                    TextRenderer.drawString(this.font, pair[1], this.x + this.index, this.y, 24);
                    break;
                }
                case 8: {
                    int y = this.y;
                    int h = TextRenderer.getFontHeight(this.font);
                    for (int i = 0; i < ((String[]) this.content).length; ++i) {
                        TextRenderer.drawString(this.font, ((String[]) this.content)[i], this.x, y, flags);
                        y += h;
                    }
                    break;
                }
                case 9: {
                    UiItem[] children = (UiItem[]) this.content;
                    // Children are laid out left to right, each shifted by its width; the last
                    // translate returns to the starting x whatever the children did.
                    int startX = g.getTranslateX();
                    for (int i = 0; i < children.length; ++i) {
                        UiItem child = children[i];
                        child.paint(g, flags);
                        g.translate(child.getWidth(), 0);
                    }
                    g.translate(startX - g.getTranslateX(), 0);
                    break;
                }
                case 10: {
                    String[] cols = (String[]) this.content;
                    // The first column starts ten pixels left of x. The third is right-aligned
                    // (anchor 24, TOP|RIGHT) at tertiaryX, and the dollar image starts at that
                    // same x.
                    TextRenderer.drawString(this.font, cols[0], this.x - 10, this.y, 20);
                    TextRenderer.drawString(this.font, cols[1], this.x + this.secondaryX, this.y, 20);
                    TextRenderer.drawString(this.font, cols[2], this.x + this.tertiaryX, this.y, 24);
                    GMIDlet.g.drawImage(MainCanvas.bigDollarImage, this.x + this.tertiaryX,
                            this.y + (MainCanvas.bigDollarImage.getHeight() >> 2) - 2, 0);
                    break;
                }
            }
            // A nested UiItem or UiItem[] has already painted itself, so the textIndices below are
            // skipped.
            if (this.type == 0 && (this.content instanceof UiItem || this.content instanceof UiItem[])) {
                g.translate(0, -offset);
                return;
            }
        }
        // Also reached after content was drawn, so an item with both content and textIndices draws
        // both.
        if (this.textIndices != null) {
            switch (this.type) {
                case 0: {
                    // Use the indexed string only when there is a choice and index is in range;
                    // otherwise use the first one.
                    if (this.textIndices.length > 1 && this.index < this.textIndices.length) {
                        String text = MainCanvas.strings[this.textIndices[this.index]];
                        TextRenderer.drawString(this.font, text, this.x, this.y, flags);
                        break;
                    }
                    String text = MainCanvas.strings[this.textIndices[0]];
                    TextRenderer.drawString(this.font, text, this.x, this.y, flags);
                    break;
                }
                case 1: {
                    TextRenderer.drawString(this.font, MainCanvas.strings[this.textIndices[0]],
                            this.x, this.y, flags);
                    break;
                }
                case 8: {
                    // Unlike the String[] branch, y here is a relative offset added to this.y.
                    int y = 0;
                    int h = TextRenderer.getFontHeight(this.font);
                    int[] texts = this.textIndices;
                    for (int i = 0; i < texts.length; ++i) {
                        TextRenderer.drawString(this.font, MainCanvas.strings[texts[i]], this.x, this.y + y, flags);
                        y += h;
                    }
                    break;
                }
            }
        }
        g.translate(0, -offset);
    }

    public final boolean isSelectable() {
        // Only types 0, 3 and 8 can take focus.
        if (this.type != 3 && this.type != 0 && this.type != 8) {
            return false;
        }
        return true;
    }

    public final int getHeight() {
        int h = 0;
        // Caption height counts first, matching the translate in paint.
        if (this.extraTextIndex != -1) {
            h += TextRenderer.getFontHeight(2);
        }
        measure: {
            if (this.content != null) {
                switch (this.type) {
                    case 4: {
                        if (this.content instanceof byte[] || this.content instanceof Object[]) {
                            boolean labelled = this.content instanceof Object[];
                            byte[] data = labelled ? (byte[]) ((Object[]) this.content)[1] : (byte[]) this.content;
                            // A tiled spec's height is the image height divided by data[2]. With a
                            // label, the taller of font and image wins, e.g. font 12 and image 20
                            // give 20.
                            int imageHeight = data.length == 2 ? GMIDlet.getImageHeight(data[0]) : GMIDlet.getImageHeight(data[0]) / data[2];
                            return h + (labelled ? Math.max(TextRenderer.getFontHeight(this.font), imageHeight) : imageHeight);
                        }
                        // other content falls through to the sprite case
                    }
                    case 6: {
                        return h - ((Sprite) this.content).getBoundTop() + ((Sprite) this.content).getBoundBottom();
                    }
                    case 7:
                    case 10: {
                        // Through the String[] fallback below, types 7 and 10 end up two pixels
                        // shorter than a font line, e.g. font height 12 gives 10.
                        h = h - 2;
                        break;
                    }
                    case 0:
                    case 1: {
                        break;
                    }
                    case 8: {
                        return h + ((String[]) this.content).length * TextRenderer.getFontHeight(this.font);
                    }
                    case 9: {
                        int height = 0;
                        UiItem[] children = (UiItem[]) this.content;
                        for (int i = 0; i < children.length; ++i) {
                            int childHeight = children[i].getHeight();
                            if (childHeight > height) {
                                height = childHeight;
                            }
                        }
                        return h + height;
                    }
                    default: {
                        // Other types skip content sizing and are measured from textIndices only.
                        break measure;
                    }
                }
                // Types 0, 1, 7 and 10 reach here and are sized by the class of content; plain
                // strings take one font line.
                if (this.content instanceof UiItem) {
                    return h + ((UiItem) this.content).getHeight();
                }
                if (this.content instanceof UiItem[]) {
                    return h + ((UiItem[]) this.content)[this.index].getHeight();
                }
                if (this.content instanceof Image) {
                    return h + ((Image) this.content).getHeight();
                }
                return h + TextRenderer.getFontHeight(this.font);
            }
        }
        // With no content, types 0, 1 and 8 are sized from textIndices; any other type adds only
        // the caption.
        if (this.textIndices != null) {
            switch (this.type) {
                case 8: {
                    return h + this.textIndices.length * TextRenderer.getFontHeight(this.font);
                }
                case 1:
                case 0: {
                    return h + TextRenderer.getFontHeight(this.font);
                }
            }
        }
        return h;
    }

    public final int getWidth() {
        int width = 0;
        switch (this.type) {
            case 0:
            case 1: {
                // Content takes priority over textIndices. An Image returns its width directly, so
                // the caption width is not compared.
                if (this.content != null) {
                    if (this.content instanceof String) {
                        width = TextRenderer.stringWidth(this.font, (String) this.content);
                        break;
                    }
                    if (this.content instanceof String[]) {
                        width = TextRenderer.stringWidth(this.font, ((String[]) this.content)[this.index]);
                        break;
                    }
                    if (this.content instanceof UiItem) {
                        width = ((UiItem) this.content).getWidth();
                        break;
                    }
                    if (this.content instanceof Image) {
                        return ((Image) this.content).getWidth();
                    }
                    if (this.content instanceof UiItem[]) {
                        width = ((UiItem[]) this.content)[this.index].getWidth();
                    }
                    break;
                }
                if (this.textIndices == null) break;
                // Same index rule as paint: the indexed string only when there is a choice and
                // index is in range.
                if (this.textIndices.length > 1 && this.index < this.textIndices.length) {
                    width = TextRenderer.stringWidth(this.font, MainCanvas.strings[this.textIndices[this.index]]);
                    break;
                }
                width = TextRenderer.stringWidth(this.font, MainCanvas.strings[this.textIndices[0]]);
                break;
            }
            case 4: {
                byte[] data;
                if (this.content == null) break;
                int textWidth = 0;
                if (this.content instanceof byte[]) {
                    data = (byte[]) this.content;
                } else {
                    textWidth = TextRenderer.stringWidth(this.font, (String) ((Object[]) this.content)[0]);
                    data = (byte[])((Object[]) this.content)[1];
                }
                // Tiled specs divide the image width by data[1], while getHeight divides the
                // height by data[2].
                width = textWidth + (data.length == 2 ? GMIDlet.getImageWidth(data[0]) : GMIDlet.getImageWidth(data[0]) / data[1]);
                break;
            }
            case 8: {
                if (this.content == null) break;
                String[] texts = (String[]) this.content;
                // Type 8 is as wide as its widest line, taken from content only.
                for (int i = 0; i < texts.length; ++i) {
                    width = Math.max(width, TextRenderer.stringWidth(this.font, texts[i]));
                }
                break;
            }
            case 9: {
                UiItem[] children = (UiItem[]) this.content;
                // Type 9 is the sum of child widths, matching the shifts in paint.
                for (int i = 0; i < children.length; ++i) {
                    width += children[i].getWidth();
                }
                break;
            }
        }
        // The caption can widen the item but never narrow it.
        if (this.extraTextIndex != -1) {
            width = Math.max(width, TextRenderer.stringWidth(2, MainCanvas.strings[this.extraTextIndex]));
        }
        return width;
    }
}
