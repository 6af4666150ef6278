/** STUB: replaced by the game's rules. */
public final class SpiderGame extends GameBase {
    public static int[] stackCounts = new int[12];
    public static boolean flagged;
    public int getPileCount() { return 0; }
    public int getFixedPileCount() { return 0; }
    public void setupGame() { }
    public void shuffleDeck() { }
    public void update() { }
    public void handleKey(int key) { }
    public void handleRelease() { }
    public void extendDrag() { }
    public void selectNext() { }
    public void cursorLeft() { }
    public void cursorRight() { }
    public void finishTurn() { }
    public void changeState(int state) { }
    public void resolveState() { }
}
