/*
 * Loads several bitmap fonts from one stream and draws strings by cutting each glyph's column
 * strip out of that font's image. loadFont fills local arrays and assigns the static fields only
 * at the end, so a read failure partway leaves the previously loaded fonts in place. drawString
 * and stringWidth walk the same offset table, so a measured width matches what is drawn. Drawing
 * goes through the shared GMIDlet.g graphics object.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts from /font and /font<N>.png: 0 = big, 1 = highlight, 2 = body.
 * /font: u8 count; per font: image record (s8 type, s16 size, size bytes), u8 height,
 * u8 baseline, u8 first char, u8 char count, one u8 width per char (cells packed left to right).
 */
public final class TextRenderer {
    private static Image[] images;
    private static int[] heights;
    private static int[] baselines;
    private static int[] firstChars;
    private static int[][] offsets;

    public static void loadFont(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        Image[] imgs = new Image[count];
        byte[] info = new byte[count];
        int[] h = new int[count];
        int[] b = new int[count];
        int[] first = new int[count];
        int[][] offs = new int[count][];
        for (int f = 0; f < count; f++) {
            GMIDlet.readDiffImageNew(in, imgs, info, f, -1, false);
            h[f] = in.readUnsignedByte();
            b[f] = in.readUnsignedByte();
            first[f] = in.readUnsignedByte();
            int n = in.readUnsignedByte();
            // Offsets are running sums of the glyph widths: widths 3, 5, 4 give 0, 3, 8, 12, and
            // glyph c spans columns offs[c] to offs[c+1].
            offs[f] = new int[n + 1];
            for (int c = 0; c < n; c++) {
                offs[f][c + 1] = offs[f][c] + in.readUnsignedByte();
            }
        }
        heights = h;
        baselines = b;
        firstChars = first;
        offsets = offs;
        // images is assigned last, and the drawing and sizing methods check it for null before
        // they use the other arrays.
        images = imgs;
    }

    private static int glyph(int font, char ch) {
        int c = ch - firstChars[font];
        // A character outside the font's range falls back to glyph 0, the font's first character;
        // with first char 32, 'A' (65) maps to 33.
        if (c < 0 || c >= offsets[font].length - 1) {
            c = 0;
        }
        return c;
    }

    public static void drawString(int font, String s, int x, int y, int anchor) {
        if (images == null || font >= images.length || images[font] == null) {
            return;
        }
        // RIGHT shifts left by the full width and HCENTER by half of it (integer division);
        // otherwise x is the left edge.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(font, s) / 2;
        }
        // BOTTOM raises y by the font height, BASELINE by the stored baseline and VCENTER by half
        // the height; otherwise y is the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heights[font];
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= baselines[font];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= heights[font] / 2;
        }
        Graphics g = GMIDlet.g;
        Image img = images[font];
        int[] offs = offsets[font];
        int h = heights[font];
        for (int i = 0; i < s.length(); i++) {
            int c = glyph(font, s.charAt(i));
            int w = offs[c + 1] - offs[c];
            // Each glyph is copied untransformed from the top of the strip at full font height,
            // and x then advances by that glyph's width.
            g.drawRegion(img, offs[c], 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += w;
        }
    }

    public static void drawText(int font, String s, int x, int y, int anchor) {
        drawString(font, s, x, y, anchor);
    }

    public static int stringWidth(int font, String s) {
        if (images == null || font >= images.length) {
            return 0;
        }
        int[] offs = offsets[font];
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = glyph(font, s.charAt(i));
            w += offs[c + 1] - offs[c];
        }
        return w;
    }

    public static int getWidth(int font, String s) {
        return stringWidth(font, s);
    }

    public static int getFontHeight(int font) {
        if (images == null || font >= images.length) {
            return 0;
        }
        return heights[font];
    }

    public static int getLineHeight(int font) {
        return getFontHeight(font);
    }
}
