import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas and its state machine (-1 load, -2 menus, -3 game), keeps the
 * settings and saved games in the record store and plays the sounds.
 */
public class App extends MIDlet {
    public static App instance;
    public static Display display;
    public static boolean started;
    public static SolitaireGame menu;
    /** The game (SolitaireGame) has the screen and the keys; otherwise the menus (GameScreen). */
    public static boolean menuMode;
    public static boolean actionPending;
    public static int pendingActionId;
    public static boolean overlayEnabled;
    /** The in-game menu is drawn over the board. */
    public static boolean overlayVisible = true;
    public static TextRenderer smallFont;
    public static TextRenderer bigFont;
    public static TextRenderer numberFont;
    public static NameInput nameInput;
    public static Runnable loader = new Runnable() {
        public void run() {
            GameScreen.loadRemoteData();
        }
    };
    public static boolean soundOn = true;
    public static boolean fxOn = true;
    public static boolean guiMode;
    public static boolean inMenu;
    public static boolean fading;
    public static int loadProgress;
    public static boolean exitFlag;
    public static boolean restartFlag;
    public static boolean needRedraw;
    public static boolean returnToMenu;
    public static boolean useStripBuffer;
    public static boolean paused;
    /** The saved games have been read; nothing is written before, so a first pause keeps them. */
    private static boolean loaded;
    static Player music;
    static Player effect;

    protected void startApp() {
        // A second startApp is a return from pause: the resume is queued for the paint thread
        // instead of building a new canvas.
        if (started) {
            pendingActionId = 2;
            actionPending = true;
            return;
        }
        instance = this;
        // Without a Score-URL application property the network client stays off.
        NetworkClient.urlText = instance.getAppProperty("Score-URL");
        NetworkClient.enabled = NetworkClient.urlText != null;
        display = Display.getDisplay(this);
        // The settings are read before the canvas exists, so the first frames already use the
        // stored language and sound choices.
        readSettings();
        display.setCurrent(new GameCanvas(true));
        GameCanvas.nextState = -1;
        started = true;
        GameCanvas.requestRepaint();
    }

    protected void pauseApp() {
        // Only queued here; performAction runs the pause on the paint thread, so the game state is
        // not saved while a frame changes it.
        pendingActionId = 1;
        actionPending = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopped = true;
        stopMusic();
        persist();
    }

    /** Runs an action that another thread asked for on the paint thread. */
    public static void performAction(int id) {
        switch (id) {
            case 1:
                pause();
                break;
            case 2:
                resume();
                break;
            default:
                break;
        }
    }

    /** The '0' key: opens the in-game menu. */
    public static void openOverlay() {
        if (menuMode && SolitaireGame.phase == 1) {
            SolitaireGame.menuShown = true;
        }
    }

    /** The '#' key: leaves at once, keeping a game that is at rest. */
    public static void exitApp() {
        // Only a game at rest (phase 1) is stored; otherwise the saved copy on record 2 stays as
        // it was.
        if (menuMode && SolitaireGame.phase == 1 && SolitaireGame.game != null) {
            SolitaireGame.storeGame();
        }
        quit();
    }

    public static void quit() {
        // Before startApp there is nothing to destroy.
        if (instance == null) {
            return;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void pause() {
        // A repeated pause neither stops the music nor writes the records a second time.
        if (paused) {
            return;
        }
        paused = true;
        stopMusic();
        persist();
    }

    public static void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        // Music is restarted only in the menus; the game is resumed silent.
        if (inMenu) {
            playMusic(0);
        }
        GameCanvas.requestRepaint();
    }

    /** Reads the settings record: language, sound, player name, last page and game options. */
    private static void readSettings() {
        byte[] data = readRecord(1);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The field order must match persist exactly; a new field goes at the end of both, so
            // older records still read up to where they stop.
            GameScreen.optionChoice = in.readByte();
            soundOn = in.readBoolean();
            fxOn = in.readBoolean();
            SolitaireGame.resultText = in.readUTF();
            // One byte fills both; persist writes pageMemory[0], not gameType.
            SolitaireGame.gameType = GameScreen.pageMemory[0] = in.readByte();
            SolitaireGame.difficulty = in.readByte();
            SolitaireGame.drawThree = in.readBoolean();
            SolitaireGame.threePasses = in.readBoolean();
        } catch (Exception e) {
            // A short or damaged record leaves the remaining defaults.
        }
    }

    /** Reads the saved games and the statistics. */
    public static void load() {
        // Set before reading, so a missing or damaged record 2 does not keep persist from writing
        // new data.
        loaded = true;
        byte[] data = readRecord(2);
        if (data == null) {
            return;
        }
        try {
            SolitaireGame.readSaves(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            // A short or damaged record leaves the remaining defaults.
        }
    }

    /** Writes the settings, the saved games and the statistics. */
    public static void persist() {
        // Before load() nothing is written, so a pause during loading cannot overwrite the stored
        // games with empty ones.
        if (!loaded) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(GameScreen.optionChoice);
            out.writeBoolean(soundOn);
            out.writeBoolean(fxOn);
            // A null resultText makes writeUTF throw, and then neither record is written.
            out.writeUTF(SolitaireGame.resultText);
            out.writeByte(GameScreen.pageMemory[0]);
            out.writeByte(SolitaireGame.difficulty);
            out.writeBoolean(SolitaireGame.drawThree);
            out.writeBoolean(SolitaireGame.threePasses);
            // Record 1 is written before record 2; if writeSaves fails, the new settings are kept
            // with the old games.
            writeRecord(1, bytes.toByteArray());
            bytes = new ByteArrayOutputStream();
            SolitaireGame.writeSaves(new DataOutputStream(bytes));
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
            // Nothing is kept when the record store fails.
        }
    }

    private static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("solitaire", true);
            try {
                // Record ids start at 1 and are never deleted, so id n exists once there are n
                // records.
                return store.getNumRecords() >= id ? store.getRecord(id) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("solitaire", true);
        try {
            // Pads with empty records so that setRecord(id) has a record to replace. An empty
            // record 1 makes readSettings fail on its first read and keep the defaults.
            while (store.getNumRecords() < id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** A page's data has changed: it is drawn again. */
    public static void update() {
        needRedraw = true;
        GameCanvas.requestRepaint();
    }

    /** The game has changed in a way worth keeping at once (a redeal). */
    public static void notifyUpdate() {
        persist();
    }

    /** Plays effect n (1 refused, 2 won, 3 lost, 4 deal, 5 complete, 6 pick, 7 cursor, 8 redeal, 9 flip, 10 choose). */
    public static void playSound(int n) {
        if (!fxOn) {
            return;
        }
        try {
            // Only one effect player is kept; the previous sound is cut off.
            if (effect != null) {
                effect.close();
            }
            // For example, playSound(4) plays "/s4.wav".
            effect = createPlayer("/s" + n + ".wav");
            effect.start();
        } catch (Throwable e) {
            effect = null;
        }
    }

    public static void playMusic(int n) {
        // A running track is never replaced; stopMusic must come first to change tracks.
        if (!soundOn || music != null) {
            return;
        }
        try {
            music = createPlayer("/m" + n + ".wav");
            // A loop count of -1 repeats until the player is closed.
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable e) {
            music = null;
        }
    }

    public static void stopMusic() {
        try {
            if (music != null) {
                music.close();
            }
        } catch (Throwable e) {
            // The device may already have dropped the player.
        }
        music = null;
    }

    private static Player createPlayer(String name) throws Exception {
        InputStream in = App.class.getResourceAsStream(name);
        Player player = Manager.createPlayer(in, "audio/x-wav");
        player.realize();
        return player;
    }
}
