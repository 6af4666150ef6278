import javax.microedition.lcdui.Graphics;

/** STUB: replaced by the player-name field. */
public final class NameInput {
    public static boolean shiftMode;
    public boolean editing;
    public int blinkPhase;
    private String text = "";
    public NameInput(int x, int y) { }
    public void reset() { text = ""; }
    public void setText(String s) { text = s; }
    public String getText() { return text; }
    public void show() { }
    public void draw(Graphics g) { }
    public void handleKey(int key, int action) { }
}
