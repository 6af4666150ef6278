import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font (resources 8 and 9). Format: byte 0 is the glyph height h; then per glyph its
 * Latin-1 code, its width w in columns and w columns of (h + 7) / 8 bytes each, little-endian,
 * bit y = row y from the top. Glyphs are w + 1 apart; missing characters draw as '?'.
 */
public final class TextRenderer {
    private static final int COLOR = 0xFFEE6A;
    private static final int SHADOW = 0xFFBE32;
    private static final int HIGHLIGHT = 0xFFFFFF;
    public int lineHeight;
    private int[][] glyphs = new int[256][];

    public static TextRenderer fromBytes(byte[] data) {
        TextRenderer font = new TextRenderer();
        int h = font.lineHeight = data[0];
        int p = 1;
        while (p < data.length) {
            // Java evaluates the left-hand index before the right side, so the code byte is read
            // first and the width byte second.
            int[] columns = font.glyphs[data[p++] & 255] = new int[data[p++]];
            for (int x = 0; x < columns.length; x++) {
                for (int b = 0; b < h; b += 8) {
                    // Byte k of a column fills rows 8k to 8k + 7. With h 10 each column takes two
                    // bytes, and the second is shifted left by 8.
                    columns[x] |= (data[p++] & 255) << b;
                }
            }
        }
        return font;
    }

    private int[] glyph(char c) {
        int[] g = c < 256 ? glyphs[c] : null;
        // Codes above 255 and undefined codes both fall back to the '?' glyph.
        return g != null ? g : glyphs['?'];
    }

    public int stringWidth(String text) {
        // Starting at -1 drops the gap after the last glyph: widths 3 and 4 give -1 + 4 + 5 = 8.
        // Empty text gives 0.
        int w = -1;
        for (int i = 0; i < text.length(); i++) {
            w += glyph(text.charAt(i)).length + 1;
        }
        return Math.max(w, 0);
    }

    /** The text in color with a shadow one pixel down-right in outline; w columns wide. */
    private int[] pixels(String text, int color, int outline, int w) {
        int h = lineHeight;
        int[] out = new int[w * h];
        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            int[] g = glyph(text.charAt(i));
            for (int c = 0; c < g.length; c++, x++) {
                for (int y = 0; y < h; y++) {
                    if ((g[c] >> y & 1) != 0) {
                        // The shadow lies one row down and one column right, and only on empty
                        // pixels, so it never covers text drawn earlier while later text
                        // overwrites it. The bottom row casts none, and x + 1 stays inside because
                        // w is one column wider than the text.
                        if (y + 1 < h && out[(y + 1) * w + x + 1] == 0) {
                            out[(y + 1) * w + x + 1] = outline | 0xFF000000;
                        }
                        out[y * w + x] = color | 0xFF000000;
                    }
                }
            }
            // The blank column between glyphs.
            x++;
        }
        return out;
    }

    /** An image of the text on a transparent background, one column wider than the text for the shadow. */
    public Image render(String text, int color, int outline) {
        int w = stringWidth(text) + 1;
        return Image.createRGBImage(pixels(text, color, outline, w), w, lineHeight, true);
    }

    /** Via an image: MicroEmulator's drawRGB neither clips nor blends. */
    private void draw(Graphics g, String text, int x, int y, int color) {
        g.drawImage(render(text, color, SHADOW), x, y, 0);
    }

    /** Score-table cells: text made of digits only is right-aligned at x, other text starts at x. */
    public void drawString(Graphics g, String text, int x, int y, boolean highlight) {
        int i = text.length();
        // Scans back past trailing digits. i ends below 0 only when every character is a digit,
        // empty text included.
        while (--i >= 0 && Character.isDigit(text.charAt(i))) {
        }
        draw(g, text, i < 0 ? x - stringWidth(text) : x, y, highlight ? HIGHLIGHT : COLOR);
    }

    /** "value/count" centred on x 66, between the arrows of the demo variant bar. */
    public void drawCounter(Graphics g, int value, int count, int y) {
        String text = value + "/" + count;
        draw(g, text, 66 - stringWidth(text) / 2, y, COLOR);
    }

    /** Draws with App.bigFont; anchor Graphics.HCENTER centres on x, Graphics.RIGHT ends at x. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        TextRenderer font = App.bigFont;
        int w = font.stringWidth(text);
        // HCENTER is tested first, so it wins when both bits are set.
        font.draw(g, text, (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x, y, COLOR);
    }
}
