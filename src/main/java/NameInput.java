import javax.microedition.lcdui.Graphics;

/**
 * The player-name field of screen 18, typed by multi-tap: '2'..'9' letters then the digit (the
 * same key again within a second moves to the next one, another key keeps it), '0' space and
 * '0', '1' punctuation and '1', '*' switches upper and lower case, left deletes the last character.
 */
public final class NameInput {
    private static final String[] KEYS = {" 0", ".-_!?1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final int MAX_LENGTH = 10;
    /**
     * Being static, the case choice is shared by every field and kept between shows.
     */
    public static boolean shiftMode;
    public boolean editing;
    /** 0 hides the cursor; GameScreen sets it before each draw. */
    public int blinkPhase;
    private String text = "";
    private int x;
    private int y;
    /** The key of the letter that a repeated press would change (0: none), and when it came. */
    private int lastKey;
    private long lastTime;
    private int tap;

    public NameInput(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void reset() {
        text = "";
    }

    public void setText(String s) {
        text = s;
    }

    public String getText() {
        return text;
    }

    public void show() {
        lastKey = 0;
    }

    public void draw(Graphics g) {
        TextRenderer.drawText(g, text, x, y, 0);
        if (blinkPhase > 0) {
            g.setColor(16760626);
            g.fillRect(x + App.bigFont.stringWidth(text) + 1, y, 1, App.bigFont.lineHeight);
        }
    }

    /** A key other than fire while screen 18 is shown; the key code decides before the action. */
    public void handleKey(int key, int action) {
        if (!editing) {
            return;
        }
        long now = System.currentTimeMillis();
        if (key >= '0' && key <= '9') {
            String letters = KEYS[key - '0'];
            // A repeat within 1000 ms replaces the last letter with the next one on the key,
            // wrapping: '2' pressed five times gives a, b, c, 2, a.
            if (key == lastKey && now - lastTime < 1000) {
                tap = (tap + 1) % letters.length();
                text = text.substring(0, text.length() - 1);
            } else {
                tap = 0;
            }
            // lastKey is cleared first, so on a full field the next press of the same key cannot
            // strip the last letter as a repeat.
            lastKey = 0;
            if (text.length() < MAX_LENGTH) {
                char c = letters.charAt(tap);
                text += shiftMode ? Character.toUpperCase(c) : c;
                lastKey = key;
                lastTime = now;
            }
            return;
        }
        // Any other key ends a repeat.
        lastKey = 0;
        if (key == '*') {
            shiftMode = !shiftMode;
        } else if (action == 2 && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
    }
}
