import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** STUB: replaced by the bitmap font renderer. */
public final class TextRenderer {
    public int lineHeight = 8;
    public static TextRenderer fromBytes(byte[] data) { return new TextRenderer(); }
    public Image render(String text, int color, int outline) { return Image.createImage(Math.max(1, stringWidth(text)), lineHeight); }
    public int stringWidth(String text) { return text.length() * 5; }
    public void drawString(Graphics g, String text, int x, int y, boolean highlight) { }
    public void drawCounter(Graphics g, int value, int count, int y) { }
    public static void drawText(Graphics g, String text, int x, int y, int anchor) { }
}
