import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host for the tests and drives it with key codes
 * as the device sends them. The game tests extend it to call its helpers unqualified.
 */
public class Host {
    /** Device key codes: soft keys and the select key. */
    public static final int LEFT_SOFT = -1;
    public static final int RIGHT_SOFT = -4;
    /** The game keys. */
    public static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', RUN = '1', UNDO = '3';
    /**
     * Shared empty pile; with length 0, nothing ever writes into it.
     */
    public static final int[] NONE = {};

    /** The record store: "memory", or "file" under user.home/.microemulator. */
    public static String rms = "memory";

    /** Starts the MIDlet; extra lines of the application descriptor may be given as "Name: value". */
    public static void boot(String... properties) throws Exception {
        java.io.File jad = java.io.File.createTempFile("solitaire", ".jad");
        jad.deleteOnExit();
        // MIDlet-1 names App as the MIDlet class. The name, version and vendor lines are the
        // attributes a MIDlet suite must declare.
        StringBuilder text = new StringBuilder("MIDlet-1: Solitaire, , App\nMIDlet-Name: Solitaire\nMIDlet-Version: 1.0.1\nMIDlet-Vendor: Test\n");
        for (String line : properties) {
            text.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        // --usesystemclassloader loads the MIDlet with the tests' own class loader, so the static
        // fields the tests read and set belong to the running game.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--device", "device/solitaire.xml", "--propertiesjad", jad.getPath(), "App"});
        waitFor(() -> GameCanvas.instance != null, 10000);
    }

    /** Boots and answers the first screens (English, sound on) until the main menu shows. */
    public static void bootToMainMenu(String... properties) throws Exception {
        boot(properties);
        // The null checks cover polling while the screens are still being built.
        waitFor(() -> BaseCanvas.screens != null && BaseCanvas.screens[0] != null && BaseCanvas.currentScreen == BaseCanvas.screens[0], 15000);
        press('5');
        waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[1], 5000);
        press('5');
        waitFor(() -> BaseCanvas.screens != null && BaseCanvas.screens[2] != null && BaseCanvas.currentScreen == BaseCanvas.screens[2], 20000);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; fails the test after timeout milliseconds. */
    public static void waitFor(Condition condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        // A condition that already holds returns without sleeping; otherwise it is polled every 10
        // ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; error log: " + SolitaireGame.infoText);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game of this level is over and its end counted: startEndSequence clears the level's slot last. */
    public static void waitEnd(int level) throws Exception {
        waitFor(() -> SolitaireGame.phase == 666 && SolitaireGame.saveBuffer[level * 100] == 0, 5000);
    }

    /** Lets the canvas loop paint n more frames. */
    public static void frames(int n) throws Exception {
        // Assumes about 45 ms per frame.
        Thread.sleep(45L * n);
    }

    /** Presses and releases a key, each once the canvas has taken it, then lets a few frames pass. */
    public static void press(int key) throws Exception {
        // Through the host's event queue, which also serves the paints, as the device's keys are.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The release is sent only after the canvas has taken the press.
        taken(() -> !GameCanvas.keyPending && !GameCanvas.secondKeyPending);
        display.keyReleased(key);
        taken(() -> !GameCanvas.releasePending && !GameCanvas.secondReleasePending);
    }

    /** Waits until the event queue has served what was put in before, then until a frame has taken it. */
    static void taken(Condition done) throws Exception {
        java.util.concurrent.CountDownLatch served = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the events queued before it, so its countdown marks those as
        // served.
        App.display.callSerially(served::countDown);
        served.await(5, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(done, 5000);
        frames(2);
    }

    /** Presses keys, each between paints (a key pressed in a paint is lost) and until play rests, picks, carries or pairs (phase 1, 2, 7, 13). */
    public static void keys(int... keys) throws Exception {
        for (int key : keys) {
            waitFor(() -> GameCanvas.paintState != 1, 1000);
            press(key);
            // 0x2086 = 8192 + 128 + 4 + 2, bits 13, 7, 2 and 1. Java masks the shift to five bits,
            // so phase 666 tests bit 26 and phase -1 bit 31, and neither is set.
            waitFor(() -> (1 << SolitaireGame.phase & 0x2086) != 0, 5000);
        }
    }

    /**
     * Starts the game of menu page type on a saved position: slot word 1 (cursor + state << 8), n piles
     * (bottom card first, missing ones empty; none: a new deal instead), those from fixed on with the info
     * word (down[p - fixed] face-down cards, none past its end) << 8 + fan.
     */
    public static void startSaved(int type, int word, int n, int fixed, int fan, int[] down, int[]... piles) throws Exception {
        // The game before must be at rest or over, so that no move of it stores over the new slot.
        waitFor(() -> SolitaireGame.timerDown <= 0 && (SolitaireGame.phase == 1 || SolitaireGame.phase == -1 || SolitaireGame.phase == 666), 10000);
        // Each level owns a slot of 100 words at level × 100; level 2 starts at 200.
        int level = GameScreen.mapPageIndex(type), pos = level * 100;
        int[] save = SolitaireGame.saveBuffer;
        // Word 0 is level + 1 (3 for level 2), or 0 for a new deal; then come word, n and fixed.
        System.arraycopy(a(piles.length > 0 ? level + 1 : 0, word, n, fixed), 0, save, pos, 4);
        pos += 4;
        for (int p = 0; p < n; p++) {
            int[] cards = p < piles.length ? piles[p] : NONE;
            save[pos++] = cards.length;
            if (p >= fixed) {
                // Info word: face-down count << 8 plus fan. Two face-down cards with fan 1 give
                // 513.
                save[pos++] = (p - fixed < down.length ? down[p - fixed] << 8 : 0) + fan;
            }
            for (int c : cards) {
                save[pos++] = c;
            }
        }
        // The slot is complete before these flags restart the game, so the restore reads it whole.
        SolitaireGame.restarted = false;
        SolitaireGame.gameType = type;
        SolitaireGame.phase = 0;
        SolitaireGame.menuShown = false;
        SolitaireGame.initialized = false;
        GameCanvas.nextState = -3;
        waitFor(() -> SolitaireGame.initialized && SolitaireGame.level == level && SolitaireGame.phase == 1, 10000);
        frames(3); // phase 1 shows while start() is still restoring the position
    }

    /** The cards of pile p, bottom first. */
    public static int[] pile(int p) {
        // A copy of the live height only, so later moves do not change it.
        return java.util.Arrays.copyOf(SolitaireGame.pileCards[p], SolitaireGame.heights[p]);
    }

    public static int[] a(int... cards) {
        return cards;
    }
}
