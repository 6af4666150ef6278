import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu framework. A screen is a Vector of layers; element 0 of a screen is its header
 * {kind, first row y, row spacing, selected item}. A plain layer is a Vector of items (int[]:
 * icons, draw items that GameScreen.drawPageItem paints, boxes); a compound layer starts with a
 * header {kind, id, flags, state, x, y} followed by its sub-layers: buttons and choices (the
 * rows of a list screen), soft keys (the focus of a dialog), groups and the row cursor.
 * GameScreen builds the screens and handles what their items do.
 */
public abstract class BaseCanvas {
    public static final int ICON = 1;
    public static final int DRAW = 2;
    public static final int BOX = 3;
    public static final int BUTTON = 101;
    public static final int CHOICE = 102;
    public static final int SOFTKEY = 103;
    public static final int GROUP = 104;
    public static final int CURSOR = 105;
    public static final int LIST = 1;

    public static Vector[] screens;
    public static Vector currentScreen;
    public static int selectedIndex;
    public static boolean settingsChanged2;
    /** Background work runs: the canvas loop neither pauses nor resumes then. */
    public static boolean busy;
    private static Vector previousScreen;
    /**
     * The screen size; every clip and the final copy use 132x176.
     */
    private static Image buffer = Image.createImage(132, 176);
    private static int eventTicks;
    private static int continueTicks;
    private static boolean savePending;
    private static String message;
    private static int messageTicks;

    public static Vector newScreen() {
        Vector screen = new Vector();
        // Kind 0 is not LIST, so on such a screen only the soft keys take focus.
        screen.addElement(new int[]{0, 0, 0, 0});
        return screen;
    }

    /** A panel screen: drawn over what the screen before it left. */
    public static Vector createPanel(boolean list) {
        // The list flag is not used; a panel is a plain screen drawn into the same buffer without
        // clearing it.
        return newScreen();
    }

    /** A list screen whose rows start at y top, spacing pixels apart. */
    public static Vector buildBackdrop(int top, int spacing) {
        Vector screen = new Vector();
        screen.addElement(new int[]{LIST, top, spacing, 0});
        return screen;
    }

    public static Vector newLayer() {
        return new Vector();
    }

    public static void attachLayer(Vector screen, Vector layer) {
        screen.addElement(layer);
    }

    public static void addIcon(int id, Vector layer, int x, int y, int anchor) {
        layer.addElement(new int[]{ICON, id, x, y, anchor});
    }

    public static void addDrawItem(Vector layer, int type, int x, int y, int width, int height, int anchor) {
        layer.addElement(new int[]{DRAW, type, x, y, width, height, anchor});
    }

    public static void addImageBox(Vector layer, int x, int y, int width, int height, int anchor) {
        layer.addElement(new int[]{BOX, 0, x, y, width, height, anchor});
    }

    private static Vector compound(int kind, int id, int x, int y, Vector[] layers) {
        Vector item = new Vector();
        // Flags start at 1 (visible); state 0 is unset for a choice and the first focus frame for
        // a button.
        item.addElement(new int[]{kind, id, 1, 0, x, y});
        for (int i = 0; i < layers.length; i++) {
            item.addElement(layers[i]);
        }
        return item;
    }

    /** A row of a list: layer is always drawn, states[n] as the focus animation reaches n. */
    public static Vector composeButton(int id, Vector layer, Vector[] states) {
        // Layout: {header, layer, states[0], states[1], ...}, so state n sits at element 2 + n.
        Vector[] layers = new Vector[states.length + 1];
        layers[0] = layer;
        System.arraycopy(states, 0, layers, 1, states.length);
        return compound(BUTTON, id, 0, 0, layers);
    }

    /** A choice: set draws a and c, unset draws b and d. */
    public static Vector composeChoice(int id, Vector a, Vector b, Vector c, Vector d) {
        return compound(CHOICE, id, 0, 0, new Vector[]{a, b, c, d});
    }

    public static Vector makeSoftKey(Vector layer, int id) {
        return compound(SOFTKEY, id, 0, 0, new Vector[]{layer});
    }

    public static Vector makeLayerGroup(Vector layer, int x, int y) {
        return compound(GROUP, 0, x, y, new Vector[]{layer});
    }

    /** The cursor of a list screen, drawn on the focused row. */
    public static Vector wrapPanel(Vector layer, int steps) {
        return compound(CURSOR, steps, 0, 0, new Vector[]{layer});
    }

    private static int[] header(Vector layer) {
        // Plain items have kinds 1..3, so only a compound's header has a kind above 100. An empty
        // layer has none.
        if (layer.size() > 0 && layer.elementAt(0) instanceof int[] && ((int[]) layer.elementAt(0))[0] > 100) {
            return (int[]) layer.elementAt(0);
        }
        return null;
    }

    private static int[] find(Vector screen, int kind, int id) {
        // Skips the screen header and looks only at top-level layers. Null if nothing matches; the
        // setters below then throw, so their ids must exist.
        for (int i = 1; screen != null && i < screen.size(); i++) {
            int[] h = header((Vector) screen.elementAt(i));
            if (h != null && h[0] == kind && h[1] == id) {
                return h;
            }
        }
        return null;
    }

    public static void setItemFlag(Vector item, int flag, boolean on) {
        int[] h = header(item);
        // The item must be a compound; a plain layer has no header.
        h[2] = on ? h[2] | flag : h[2] & ~flag;
    }

    public static void setItemVisible(Vector screen, int id, boolean visible) {
        int[] h = find(screen, BUTTON, id);
        h[2] = visible ? h[2] | 1 : h[2] & ~1;
    }

    public static void setItemState(Vector screen, int id, boolean set) {
        find(screen, CHOICE, id)[3] = set ? 1 : 0;
    }

    public static boolean isSet(Vector screen, int id) {
        return find(screen, CHOICE, id)[3] == 1;
    }

    public static void selectItem(Vector screen, int id) {
        ((int[]) screen.elementAt(0))[3] = id;
        if (screen == currentScreen) {
            selectedIndex = id;
        }
    }

    public static void invalidateItem(Vector screen, int id) {
        GameCanvas.requestRepaint();
    }

    /** {kind of the current screen, focused item}. */
    public static int[] getFocusState() {
        return new int[]{currentScreen == null ? 0 : ((int[]) currentScreen.elementAt(0))[0], selectedIndex};
    }

    /** After ticks frames the screen gets button 5, and after next more frames button 2. */
    public static void postEvent(int ticks, int next) {
        // A post made while another counts down is dropped.
        if (eventTicks == 0) {
            eventTicks = ticks;
            continueTicks = next;
        }
    }

    /** The ids of the focusable items of a screen, in order: the visible rows or soft keys. */
    private static int focusables(Vector screen, int[] ids) {
        int count = 0;
        boolean list = ((int[]) screen.elementAt(0))[0] == LIST;
        for (int i = 1; i < screen.size(); i++) {
            int[] h = header((Vector) screen.elementAt(i));
            if (h != null && (h[2] & 1) != 0 && (list ? h[0] == BUTTON || h[0] == CHOICE : h[0] == SOFTKEY)) {
                // The ids arrays are 20 long, so a screen may hold at most 20 focusable items.
                ids[count++] = h[1];
            }
        }
        return count;
    }

    public static void showScreen(Vector screen) {
        enterScreen(screen, 0);
    }

    /**
     * Makes screen the current one. Screen 13 leads into the game: from the menus it starts the
     * game's state at once, from the in-game dialog the game goes on when button 5 arrives.
     * Load index 2 sends button 6 once the screen is shown.
     */
    public static void enterScreen(Vector screen, int loadIndex) {
        if (screen == null) {
            return;
        }
        // Saved while currentScreen is still the page being left.
        GameScreen.saveCurrentPage();
        previousScreen = currentScreen;
        currentScreen = screen;
        int[] ids = new int[20];
        int count = focusables(screen, ids);
        if (count > 0) {
            int selected = ((int[]) screen.elementAt(0))[3];
            int i = count;
            // A remembered id that is now hidden or gone gives i = -1, and focus falls to the
            // first item.
            while (--i >= 0 && ids[i] != selected) {
            }
            selectedIndex = i < 0 ? ids[0] : selected;
        }
        for (int i = 1; i < screen.size(); i++) {
            int[] h = header((Vector) screen.elementAt(i));
            if (h != null && h[0] == BUTTON) {
                h[3] = 0;
            }
        }
        // A screen with nothing to focus goes on by itself after 8 frames, except screen 8, which
        // waits. This also clears any posted event.
        eventTicks = count == 0 && (screens == null || screen != screens[8]) ? 8 : 0;
        continueTicks = 0;
        savePending = loadIndex == 2;
        if (App.needRedraw) {
            App.needRedraw = false;
            GameScreen.switchPending = true;
        }
        if (screens != null && screen == screens[13]) {
            // From the in-game dialog (17) the state is left as it is; tick sets menuMode once
            // button 5 arrives.
            if (previousScreen != screens[17]) {
                GameCanvas.nextState = -3;
            }
        } else {
            App.menuMode = false;
            GameCanvas.nextState = -2;
        }
        try {
            GameScreen.onScreenEntered(screen);
        } catch (Exception e) {
            // A failing screen hook is shown in the info text; the switch and the repaint still
            // happen.
            SolitaireGame.infoText = SolitaireGame.infoText + e;
        }
        GameCanvas.requestRepaint();
    }

    /** One frame of the timed events: the blink tick, posted buttons and the focus animation. */
    private static void tick() throws Exception {
        Vector screen = currentScreen;
        GameScreen.onBlinkTick(screen);
        if (savePending) {
            savePending = false;
            GameScreen.handleButton(6, screen, selectedIndex);
        }
        // A positive count runs down to button 5, then turns into -continueTicks and runs up to
        // button 2. For example, postEvent(8, 4) gives button 5 on the 8th frame and button 2 four
        // frames later. With next = 0 no button 2 is sent.
        if (eventTicks > 0 && --eventTicks == 0) {
            GameScreen.handleButton(5, screen, selectedIndex);
            if (screens != null && screen == screens[13] && GameCanvas.state == -3) {
                App.menuMode = true;
                App.overlayVisible = true;
            }
            eventTicks = -continueTicks;
        } else if (eventTicks < 0 && ++eventTicks == 0) {
            GameScreen.handleButton(2, currentScreen, selectedIndex);
        }
        for (int i = 1; i < screen.size(); i++) {
            int[] h = header((Vector) screen.elementAt(i));
            // The focus animation moves one step every second frame.
            if (h != null && h[0] == BUTTON && (GameScreen.tickCount & 1) == 0) {
                // A button holds 2 + states elements, so last is the last state index. For
                // example, 4 states give 6 elements and h[3] stays within 0..3.
                int last = ((Vector) screen.elementAt(i)).size() - 3;
                h[3] = h[1] == selectedIndex ? Math.min(h[3] + 1, last) : Math.max(h[3] - 1, 0);
            }
        }
    }

    public static void paint(Graphics g) throws Exception {
        if (currentScreen == null) {
            return;
        }
        // Timed events run here, once per frame on the paint thread, before the frame is drawn.
        tick();
        Graphics bg = buffer.getGraphics();
        drawScreen(bg, currentScreen);
        // Reset because items narrow the clip.
        bg.setClip(0, 0, 132, 176);
        GameScreen.drawWatermark(bg);
        g.setClip(0, 0, 132, 176);
        g.drawImage(buffer, 0, 0, 0);
    }

    private static void drawScreen(Graphics g, Vector screen) {
        int[] head = (int[]) screen.elementAt(0);
        boolean list = head[0] == LIST;
        int row = 0;
        int cursorY = 0;
        for (int i = 1; i < screen.size(); i++) {
            Vector layer = (Vector) screen.elementAt(i);
            int[] h = header(layer);
            if (h == null) {
                drawLayer(g, layer, 0, 0);
                continue;
            }
            // A hidden row takes no row slot, so the rows below it move up.
            if ((h[2] & 1) == 0) {
                continue;
            }
            int y = h[5];
            if (list && (h[0] == BUTTON || h[0] == CHOICE)) {
                // For example, buildBackdrop(40, 20) puts the third visible row at y = 80.
                y = head[1] + row++ * head[2];
                if (h[1] == selectedIndex) {
                    cursorY = y;
                }
            }
            switch (h[0]) {
                case BUTTON:
                    drawLayer(g, (Vector) layer.elementAt(1), 0, y);
                    drawLayer(g, (Vector) layer.elementAt(2 + h[3]), 0, y);
                    break;
                case CHOICE:
                    drawLayer(g, (Vector) layer.elementAt(h[3] == 1 ? 1 : 2), 0, y);
                    drawLayer(g, (Vector) layer.elementAt(h[3] == 1 ? 3 : 4), 0, y);
                    break;
                case CURSOR:
                    break;
                default:
                    // Soft keys and groups use their own x and y.
                    drawLayer(g, (Vector) layer.elementAt(1), h[4], y);
                    break;
            }
        }
        // The cursor goes under nothing but is drawn once the rows are placed.
        for (int i = 1; list && i < screen.size(); i++) {
            Vector layer = (Vector) screen.elementAt(i);
            int[] h = header(layer);
            if (h != null && h[0] == CURSOR) {
                drawLayer(g, (Vector) layer.elementAt(1), 0, cursorY);
            }
        }
    }

    private static void drawLayer(Graphics g, Vector layer, int ox, int oy) {
        for (int i = 0; i < layer.size(); i++) {
            Object element = layer.elementAt(i);
            if (element instanceof Vector) {
                drawLayer(g, (Vector) element, ox, oy);
                continue;
            }
            int[] item = (int[]) element;
            // Reset before each item because the draw calls may leave a narrower clip.
            g.setClip(0, 0, 132, 176);
            switch (item[0]) {
                case ICON: {
                    Object image = Assets.getObject(item[1]);
                    if (image == null) {
                        image = Assets.getImage(item[1]);
                    }
                    int w;
                    int h;
                    if (image instanceof Image) {
                        w = ((Image) image).getWidth();
                        h = ((Image) image).getHeight();
                    } else {
                        // A packed int[] holds the pixels followed by the width. For example, 3x2
                        // pixels make 7 ints: w = 3, h = 6 / 3 = 2.
                        int[] pixels = (int[]) image;
                        w = pixels[pixels.length - 1];
                        h = (pixels.length - 1) / w;
                    }
                    GameScreen.drawIconObject(g, ox + anchorX(item[2], w, item[4]), oy + anchorY(item[3], h, item[4]), image);
                    break;
                }
                case DRAW:
                    GameScreen.drawPageItem(g, item[1], ox + anchorX(item[2], item[4], item[6]), oy + anchorY(item[3], item[5], item[6]), item[4], item[5]);
                    break;
                case BOX: {
                    int x = ox + anchorX(item[2], item[4], item[6]);
                    int y = oy + anchorY(item[3], item[5], item[6]);
                    g.setColor(0x002200);
                    g.fillRect(x, y, item[4], item[5]);
                    g.setColor(0x00AA00);
                    g.drawRect(x, y, item[4] - 1, item[5] - 1);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static int anchorX(int x, int width, int anchor) {
        // For example, HCENTER at x = 66 with width 20 starts at 56.
        return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private static int anchorY(int y, int height, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    /** A key in the menus: lists move their rows, dialogs their soft keys, pages GameScreen's own. */
    public static void handleKey(int key, int action) throws Exception {
        Vector screen = currentScreen;
        if (screen == null) {
            return;
        }
        if (action == 13) {
            GameScreen.handleButton(3, screen, selectedIndex);
            return;
        }
        // On the name screen, digits, '*' and every action but FIRE go to the name input; FIRE on
        // another key still reaches the soft keys.
        if (screens != null && screen == screens[18] && (key >= '0' && key <= '9' || key == '*' || action != 8) && App.nameInput != null) {
            App.nameInput.handleKey(key, action);
            return;
        }
        int[] ids = new int[20];
        int count = focusables(screen, ids);
        if (count == 0) {
            // On screens 9, 11 and 12 GameScreen reads the actions itself; elsewhere any action
            // sends button 2.
            if (screens != null && (screen == screens[11] || screen == screens[9] || screen == screens[12])) {
                GameScreen.handleKeyPress(action);
            } else if (action != 0) {
                GameScreen.handleButton(2, screen, selectedIndex);
            }
            return;
        }
        int i = count;
        while (--i >= 0 && ids[i] != selectedIndex) {
        }
        boolean list = ((int[]) screen.elementAt(0))[0] == LIST;
        int[] choice = find(screen, CHOICE, selectedIndex);
        // Lists move with UP and DOWN, dialogs with LEFT and RIGHT. The index wraps both ways, and
        // an unknown focus (i = -1) moves to the first or the second-to-last item.
        if (list ? action == 1 || action == 6 : action == 2 || action == 5) {
            int step = action == 1 || action == 2 ? -1 : 1;
            selectItem(screen, ids[(i + step + count) % count]);
            App.playSound(7);
        } else if (action == 8 || choice != null && (action == 2 || action == 5)) {
            App.playSound(10);
            if (choice != null) {
                choice[3] ^= 1;
                GameScreen.handleButton(4, screen, selectedIndex);
            } else {
                GameScreen.handleButton(0, screen, selectedIndex);
            }
        }
    }

    /** Shows an in-game dialog of the menus over the board. */
    public static void showDialog(int index) {
        if (SolitaireGame.boardImage != null) {
            // The board goes into the buffer first, so the dialog's layers are drawn over it.
            buffer.getGraphics().drawImage(SolitaireGame.boardImage, 0, 0, 0);
        }
        GameScreen.switchScreen(index);
    }

    /** Draws the menus' message over the game, and runs their timed events while the game plays. */
    public static void drawOverlay(Graphics g) {
        // In the menus paint runs tick; during the game it runs here instead, so posted buttons
        // still arrive.
        if (GameCanvas.state == -3 && currentScreen != null) {
            try {
                tick();
            } catch (Exception e) {
                SolitaireGame.infoText = SolitaireGame.infoText + e;
            }
        }
        if (message != null && messageTicks > 0) {
            messageTicks--;
            g.setClip(0, 0, 132, 176);
            TextRenderer.drawText(g, message, 66, 82, Graphics.HCENTER);
        }
    }

    /** Shows a message over the game while demo play moves on to the next recording. */
    public static void showMessage(String text, int mode) {
        message = text;
        // The message stays for 30 frames of drawOverlay.
        messageTicks = 30;
        GameCanvas.state = -2;
        GameCanvas.nextState = -3;
    }

    /** Leaves the game for the game selection screen, keeping a game that is still on. */
    public static void setActive(boolean active) {
        if (!active) {
            // The game is kept unless phase is -1 or there is no game.
            if (SolitaireGame.phase != -1 && SolitaireGame.game != null) {
                SolitaireGame.storeGame();
            }
            leaveGame();
            GameScreen.enterMenuScreen(false);
        }
    }

    /** Demo play ends: back to the help pages. */
    public static void exitDemo() {
        leaveGame();
        GameScreen.enterHelp();
    }

    private static void leaveGame() {
        App.returnToMenu = false;
        App.fading = false;
        // Written before the menu music starts, so the state is on record even if the music player
        // fails.
        App.persist();
        App.inMenu = true;
        App.playMusic(0);
    }

    /** The canvas is shown again: an open dialog is closed, and a paused game resumes after 40 passes. */
    public static void onShow() {
        if (App.paused) {
            GameCanvas.shownCounter = 40;
        }
        GameScreen.retryAction();
        GameCanvas.requestRepaint();
    }
}
