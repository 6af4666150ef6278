/** STUB: replaced by the game's rules. */
public final class BasicGame extends GameBase {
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
