import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host for the tests and drives it with key codes
 * as the device sends them.
 */
public final class Host {
    /** Device key codes: soft keys and the select key. */
    public static final int LEFT_SOFT = -1;
    public static final int RIGHT_SOFT = -4;

    /** The record store: "memory", or "file" under user.home/.microemulator. */
    public static String rms = "memory";

    private Host() {
    }

    /** Starts the MIDlet; extra lines of the application descriptor may be given as "Name: value". */
    public static void boot(String... properties) throws Exception {
        java.io.File jad = java.io.File.createTempFile("solitaire", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-1: Solitaire, , App\nMIDlet-Name: Solitaire\nMIDlet-Version: 1.0.1\nMIDlet-Vendor: Test\n");
        for (String line : properties) {
            text.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--device", "device/solitaire.xml", "--propertiesjad", jad.getPath(), "App"});
        waitFor(() -> GameCanvas.instance != null, 10000);
    }

    /** Boots and answers the first screens (English, sound on) until the main menu shows. */
    public static void bootToMainMenu(String... properties) throws Exception {
        boot(properties);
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
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; error log: " + SolitaireGame.infoText);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the canvas loop paint n more frames. */
    public static void frames(int n) throws Exception {
        Thread.sleep(45L * n);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    public static void press(int key) throws Exception {
        // Through the host's event queue, which also serves the paints, as the device's keys are.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(2);
        display.keyReleased(key);
        frames(2);
    }
}
