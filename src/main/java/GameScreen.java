/*
 * Builds and runs the menu front end of a solitaire game on a 132x176 canvas. It loads fonts and
 * images through Assets, assembles an array of 19 screens from icon and draw-item layers, draws
 * the custom draw items, and turns button and key events into screen changes and SolitaireGame
 * settings. drawPageItem takes a draw-item type and dispatches to the fade ripple, page slider,
 * meters, title bar, edit cursor and loading indicator. Start-up order matters: initGameScreen
 * creates screen 8 and its fade map, buildMainMenu adds screens 0, 1 and 7, and loadSettingsScreen
 * renders localized labels and their tween frames before buildScreens places them. Almost all
 * state is static, so the input handlers and the drawing code coordinate through shared fields
 * such as currentPage, panelImage, the slide fields and the two edit-mode flags.
 */
import com.siemens.mp.game.Light;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends BaseCanvas implements IntConstants {
    /**
     * Index of the entry picked on screen 0, kept in 0..5 by initGameScreen and also written to
     * setting 0 when screen 0 confirms it.
     */
    public static int optionChoice;
    /**
     * Set from screen 1 (item 0 means true); resetGame copies it into both App.soundOn and
     * App.fxOn when it is false or when both of those are off.
     */
    public static boolean musicOn;
    /**
     * Advanced by 17 on each drawWatermark call; its low byte indexes byte resource 76 to make the
     * slider arrows bob.
     */
    public static int scrollOffset;
    /**
     * Set on entering screen 2; from then on drawWatermark draws image 1 in the bottom-right
     * corner.
     */
    public static boolean logoVisible;
    /**
     * 116x108 off-screen page picture, repainted by showPage and drawn at (8, 46) by the slider
     * item; created lazily by the enter methods and dropped by releaseResources.
     */
    public static Image panelImage;
    /**
     * 124x17 dimmed copy of the page strip, painted by drawHeader and shown by draw item 12 while
     * an edit mode is open.
     */
    public static Image headerImage;
    /**
     * Rendered title line and second line for draw item 18; rebuilt only when the chosen text id
     * changes, so text is not re-rendered every frame.
     */
    public static Image titleImage;
    public static Image subtitleImage;
    /**
     * Id of the text currently rendered into titleImage; -1 forces the next title draw to render
     * again.
     */
    public static int lastTitleId = -1;
    public static int titleX;
    public static int subtitleX;
    /**
     * Page shown on the paged screens 9, 11 and 12, ranging over 0..pageCount-1.
     */
    public static int currentPage;
    /**
     * Last page per paged screen: slot 0 for screen 11, 1 for screen 9 and 2 for screen 12;
     * written by saveCurrentPage and read back by the enter methods.
     */
    public static int[] pageMemory = new int[3];
    /**
     * +1 or -1 while a page slide runs, 0 when idle; handleKeyPress ignores every key while it is
     * non-zero.
     */
    public static int slideDirection;
    /**
     * Pixels of the slide still to go: moveCursor sets 24 and the slider subtracts 3 per frame, so
     * a slide lasts 8 frames.
     */
    public static int slideRemaining;
    /**
     * While true, the slider replays the same direction key when a slide ends, chaining slides;
     * the enter methods clear it.
     */
    public static boolean slideAnimating = false;
    /**
     * 6 on the help screen and 5 elsewhere; set by the slider each frame and used by moveCursor
     * for wrap-around.
     */
    public static int pageCount;
    /**
     * Layer groups on screen 11 whose flag 1 updateChoiceStates and the two setCommittedState
     * methods switch on and off.
     */
    public static Vector leftPanelItems;
    public static Vector speedChoices;
    public static Vector volumeChoices;
    public static Vector difficultyChoices;
    public static Vector rightPanelItems;
    public static Vector confirmItems;
    public static Vector bonusItems;
    /**
     * Cursor inside an open edit mode: 0..2 over the difficulty cells, 0..3 over the four rule
     * cells.
     */
    public static int selectedCell;
    /**
     * True while the difficulty choices (page 4) are being edited, and committedState is true
     * while the rules (page 1) are; an edit mode is open exactly when the two differ.
     */
    public static boolean editingOptions;
    public static boolean committedState;
    /**
     * Set when a slide finishes, so the next slider frame repaints panelImage for the new page and
     * clears it.
     */
    public static boolean switchPending = false;
    /**
     * When true, the page previews ignore SolitaireGame.saveBuffer and draw their default layouts.
     */
    public static boolean introSkipped = false;
    public static boolean settingsChanged = false;
    /**
     * Set once confirmed edits are applied on screen 4; button 6 on screen 11 then clears it and
     * starts the game.
     */
    public static boolean awaitingSave = false;
    /**
     * Pixel widths in bigFont of text 19 and of "1", "2" and "4", indexed like the PLAYERS_LABEL
     * images so draw item 16 can centre the pair.
     */
    public static int[] optionWidths = new int[4];
    public static Thread loaderThread;
    /**
     * Online load phase: -1 asks draw item 21 to start the loader thread, 0 while loading, 1 and 3
     * are results that draw item 21 turns into 2 and 4 before repainting; showPage shows a message
     * for 2 and the score table for 4.
     */
    public static int loadState;
    /**
     * The fade grid has 10 to 19 columns and rows, assuming MathUtil.nextRandom() is non-negative.
     * The cell size is rounded up by one pixel so the cells cover the whole 132x176 screen.
     */
    public static int gridWidth = 10 + MathUtil.nextRandom() % 10;
    public static int gridHeight = 10 + MathUtil.nextRandom() % 10;
    /**
     * For example 10 columns give 132/10 + 1 = 14 pixels, covering 140; 19 columns give 7 pixels,
     * covering 133.
     */
    public static int cellWidth = 132 / gridWidth + 1;
    public static int cellHeight = 176 / gridHeight + 1;
    /**
     * frameCounter value at which onBlinkTick starts posting event 8 for screen 8, and after which
     * the skip-mode fade draws only the finished picture.
     */
    public static int fadeThreshold = 72;
    /**
     * Full-screen picture the fade reveals; prepareFade paints it and drawFadeFrame copies clipped
     * pieces of it.
     */
    public static Image sceneBuffer = Image.createImage(132, 176);
    public static Graphics sceneGraphics = sceneBuffer.getGraphics();
    /**
     * Per-cell start offset added to frameCounter; after prepareFade each entry lies between -12
     * and 0.
     */
    public static int[][] fadeMap = new int[gridHeight][gridWidth];
    /**
     * Frame number of the fade; prepareFade moves it from -1 to 0 and each drawFadeFrame call adds
     * one. Draw item 21 reuses it as its own dot timer.
     */
    public static int frameCounter = -1;
    /**
     * Set by resetGame; the fade then runs in a 66x66 area offset by (33, 55), which centres it on
     * the screen, and the screen is not cleared to white first.
     */
    public static boolean skipAnimation = false;
    // Width and height of each picture shown on the practice pages.
    public static final int[] bounds = {81, 44, 65, 73, 103, 73, 107, 71, 101, 81};
    public static boolean menuActive = true;
    /**
     * Ints per wave in waveState: step, start column and amplitude.
     */
    public static int barCount = 3;
    public static int[] waveState;
    /**
     * Incremented by onBlinkTick; the key hints, edit cursor, blinking dot, name input and meter
     * stripes derive their phases from it.
     */
    public static int tickCount;
    /**
     * 33 ints used by drawPulseMeter as 11 levels, 11 peaks and 11 hold counters.
     */
    public static int[] pulseState;
    public static boolean pausedFlag = false;
    /**
     * Guards loadRemoteData against a second run while one is still connecting.
     */
    public static boolean loadingInProgress;

    /**
     * Fills fadeMap from each cell's distance to the grid centre, scaled so the farthest cells
     * start at offset 0 and the centre at -12, then paints the picture to be revealed.
     */
    public static void prepareFade() {
        // Precompute a radial distance lookup table for the ripple reveal.
        int maxRadius = gridWidth - gridWidth / 2;
        int j = gridHeight - gridHeight / 2;
        if (maxRadius <= j) {
            maxRadius = j;
        }
        // For a 19-wide grid this gives 20, a 400-entry table, while the largest squared distance
        // used is 9*9 + 9*9 = 162.
        maxRadius <<= 1;
        int total = maxRadius * maxRadius;
        int[] rings = new int[total];
        // Fills the table so rings[n] is the integer square root of n: the slots from r*r up to
        // (r+1)*(r+1)-1 receive r, working down from the largest r.
        int r = maxRadius + 1;
        while (--r >= 0) {
            int start = r * r;
            while (total > start) {
                rings[--total] = r;
            }
        }

        int i = gridHeight;
        int maxDistance = 0;
        while (--i >= 0) {
            j = gridWidth;
            while (--j >= 0) {
                // Squared cell distance between cell (j, i) and the centre cell (gridWidth/2,
                // gridHeight/2); the table turns it into a whole distance.
                int ringIdx = (gridWidth / 2 - j) * (gridWidth / 2 - j) + (gridHeight / 2 - i) * (gridHeight / 2 - i);
                int dist = rings[ringIdx];
                if (maxDistance < dist) {
                    maxDistance = dist;
                }
                fadeMap[i][j] = dist;
            }
        }

        i = gridHeight;
        while (--i >= 0) {
            j = gridWidth;
            while (--j >= 0) {
                // Rescales to -12..0: the centre cell (distance 0) gets -12 and the farthest gets
                // 0, so with intensity = offset + frameCounter the outer cells appear at frame 1
                // and the centre at frame 13.
                fadeMap[i][j] = fadeMap[i][j] * 12 / maxDistance - 12;
            }
        }
        // In skip mode the previous picture is reused; otherwise the scene is cleared to white and
        // image 0 centred on it, and frameCounter goes from -1 to 0.
        if (!skipAnimation) {
            sceneGraphics.setColor(16777215);
            sceneGraphics.fillRect(0, 0, 132, 176);
            sceneGraphics.drawImage(Assets.getImage(0), 66 - Assets.getImage(0).getWidth() / 2, 88 - Assets.getImage(0).getHeight() / 2, 0);
            frameCounter++;
        }
    }

    /**
     * Draws one ripple frame: each grid cell shows a growing then shrinking window onto
     * sceneBuffer, scaled by its intensity out of 12.
     */
    public static void drawFadeFrame(Graphics g) {
        int offsetX = skipAnimation ? 33 : 0;
        int offsetY = skipAnimation ? 55 : 0;
        g.setClip(0, 0, 132, 176);
        // From frame 23 the whole picture is drawn underneath the cells; before that the normal
        // fade starts from a white screen.
        if (frameCounter > 22) {
            g.drawImage(sceneBuffer, offsetX, offsetY, 0);
            if (skipAnimation && frameCounter > fadeThreshold) {
                return;
            }
        } else if (!skipAnimation) {
            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
        }

        int i = gridHeight;
        while (--i >= 0) {
            int j = gridWidth;
            while (--j >= 0) {
                int px = j * cellWidth;
                int py = i * cellHeight;
                int intensity = fadeMap[i][j] + frameCounter;
                // Intensity rises 1..12 and then falls back, since 24 - intensity turns 13 into 11
                // and 24 into 0; a cell disappears once it reaches 0 again.
                if (intensity > 12) {
                    intensity = 24 - intensity;
                }
                if (intensity > 0) {
                    // The clip is centred on the cell's corner and is intensity/12 of a cell; with
                    // cellWidth 14 and intensity 6 it starts 3 pixels left of the corner and is 7
                    // pixels wide.
                    g.setClip(0 + offsetX + px - intensity * (cellWidth / 2) / 12, 0 + offsetY + py - intensity * (cellHeight / 2) / 12, intensity * cellWidth / 12, intensity * cellHeight / 12);
                    // The picture is shifted away from the centre by (12 - intensity) pixels per
                    // cell step, so the pieces slide into place as intensity reaches 12.
                    g.drawImage(sceneBuffer, 0 + offsetX + (j - gridWidth / 2) * (12 - intensity), 0 + offsetY + (i - gridHeight / 2) * (12 - intensity), 0);
                }
            }
        }

        // One step per call, so the ripple's pace follows the repaint rate.
        frameCounter++;
    }

    /**
     * Loads the start-up resources, renders the fonts and the six option labels, and creates
     * screen 8, whose only draw item is the fade.
     */
    public static void initGameScreen() throws Exception {
        Assets.resetAssets();

        int[] core = {0, 1, 4, 2, 6, 7, 76, 5, 3};
        Assets.loadGroup(core, 2);
        int[] fonts = {8, 9, 76};
        Assets.loadGroup(fonts, 1);
        Assets.loadRange(10, 0, 2);
        Assets.loadRange(77, 0, 2);

        // A stored choice outside 0..5 would index a missing label, so it falls back to 0.
        if (optionChoice < 0 || optionChoice > 5) {
            optionChoice = 0;
        }

        // The fonts are read only after this flush.
        Assets.lock(327758, 2);
        Assets.flush();

        App.smallFont = TextRenderer.fromBytes(Assets.getBytes(8));
        App.bigFont = TextRenderer.fromBytes(Assets.getBytes(9));
        App.numberFont = App.bigFont;
        Assets.setResourceMode(8, 3);
        Assets.setResourceMode(9, 3);

        // For each value of setting 0 the same string 10 is rendered, giving six labels stored at
        // LANGUAGE_LABELS + 0..5 for screen 0.
        int idx = -1;
        while (++idx < 6) {
            Assets.setSetting(0, idx);
            Assets.put(LANGUAGE_LABELS + idx, App.smallFont.render(Assets.getString(10), 16772458, 16760626));
        }

        // Sized for indexes 0..18; buildMainMenu and buildScreens fill the remaining slots later.
        screens = new Vector[19];
        screens[8] = newScreen();
        Vector layer = newLayer();
        // Must run before screen 8 is shown, because draw item 13 reads fadeMap and sceneBuffer on
        // the first frame.
        prepareFade();
        addDrawItem(layer, 13, 0, 0, 132, 176, 0);
        attachLayer(screens[8], layer);
        showScreen(screens[8]);
    }

    /**
     * Called after screen 0 changes setting 0.
     */
    public static void saveDefaults() throws Exception {
        Assets.lock(0x430008, 2);
        Assets.flush();
    }

    /**
     * Renders the menu and online labels for the current text set; the dialog titles and
     * player-count labels are built only on the first call, while PLAYERS_LABEL is still empty.
     */
    public static void loadLocalizedText() throws Exception {
        int i = -1;
        while (++i < 7) {
            Assets.put(MENU_LABELS + i, App.smallFont.render(Assets.getText(i + 8), 16772458, 16760626));
        }

        i = -1;
        while (++i < 3) {
            Assets.put(ONLINE_LABELS + i, App.smallFont.render(Assets.getText(i + 20), 16772458, 16760626));
        }

        // PLAYERS_LABEL + 1..3 hold "1", "2" and "4"; draw item 16 maps its mode 4 to slot 3 for
        // that reason.
        if (Assets.isEmpty(PLAYERS_LABEL)) {
            Assets.put(CONFIRM_TITLE, outlineIcon(App.smallFont.render(Assets.getText(24), 16772458, 16760626)));
            Assets.put(NAME_TITLE, outlineIcon(App.smallFont.render(Assets.getText(23), 16772458, 16760626)));
            Assets.put(PLAYERS_LABEL, App.bigFont.render(Assets.getText(19), 16772458, 16760626));
            Assets.put(PLAYERS_LABEL + 1, App.bigFont.render("1", 16772458, 16760626));
            Assets.put(PLAYERS_LABEL + 2, App.bigFont.render("2", 16772458, 16760626));
            Assets.put(PLAYERS_LABEL + 3, App.bigFont.render("4", 16772458, 16760626));

            optionWidths[0] = App.bigFont.stringWidth(Assets.getText(19));
            optionWidths[1] = App.bigFont.stringWidth("1");
            optionWidths[2] = App.bigFont.stringWidth("2");
            optionWidths[3] = App.bigFont.stringWidth("4");

            Assets.put(LOADING_LABEL, App.bigFont.render(Assets.getText(51), 16772458, 16760626));
        }
    }

    /**
     * Builds screen 0 (six option buttons), screen 1 (two sound buttons with live meters) and
     * screen 7 (loading indicator), sharing the backdrop layers between 0 and 1.
     */
    public static void buildMainMenu() throws Exception {
        createIconImages();
        Vector iconLayer = newLayer();
        addIcon(4, iconLayer, 4, 0, 6);
        Vector framed = wrapPanel(iconLayer, 3);
        Vector layer = newLayer();
        addIcon(2, layer, 0, 0, 0);
        screens[0] = buildBackdrop(18, 20);
        attachLayer(screens[0], layer);
        attachLayer(screens[0], framed);
        int idx = -1;
        while (++idx < 6) {
            addOptionIcon(screens[0], idx, Assets.getRangeId(77, 0, idx), LANGUAGE_LABELS + idx);
        }
        selectItem(screens[0], optionChoice);
        // Must run before screens 0 and 1 are drawn, because draw item types 0..3 read waveState
        // and pulseState.
        initWaveBuffer();
        initPulseBuffer();
        screens[1] = buildBackdrop(65, 45);

        Vector lineLayer = newLayer();
        addDrawItem(lineLayer, 18, 0, 160, 0, 0, 0);
        attachLayer(screens[1], layer);
        attachLayer(screens[1], lineLayer);
        attachLayer(screens[1], framed);
        int k = -1;
        // Button 0 carries draw item 0, an active pulse meter, and button 1 carries draw item 3,
        // an inactive wave meter.
        while (++k < 2) {
            Vector left = newLayer();
            addIcon(6 + k, left, 5, -5, 2);
            Vector center = newLayer();
            addIcon(5, center, 4, 0, 2);
            addDrawItem(center, k * 3, 127, 0, 104, 11, 10);
            Vector buttons = composeButton(k, left, new Vector[]{center});
            attachLayer(screens[1], buttons);
        }

        // Item 1 is preselected only when both sound and effects are off.
        selectItem(screens[1], !App.soundOn && !App.fxOn ? 1 : 0);
        screens[7] = newScreen();
        Vector headerLayer = newLayer();
        addIcon(78, headerLayer, 0, 0, 0);
        addDrawItem(headerLayer, 6, 39, 70, 11, 15, 0);
        attachLayer(screens[7], headerLayer);
        // Any Throwable from the device light call is swallowed so that building the menu still
        // completes.
        try {
            Light.setLightOn();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Halves the colour of pixels on a diagonal stripe pattern inside a border of startX by startY
     * on each side, forcing them opaque.
     */
    public static void darkenPixels(int[] pixels, int width, int height, int startX, int startY) {
        for (int y = startY; y < height - startY; y++) {
            for (int x = startX; x < width - startX; x++) {
                // The test is true for two of every five steps of y + x % 5, producing slanted
                // stripes.
                if ((y + x % 5) % 5 == 0 || (y + x % 5) % 5 == 2) {
                    // Masking off each channel's low bit keeps the shift from spilling into the
                    // next channel; 0xFF8040 becomes 0x7F4020.
                    int luminance = (pixels[x + y * width] & 0xFEFEFE) >> 1;
                    pixels[x + y * width] = luminance | 0xFF000000;
                }
            }
        }
    }

    /**
     * Paints the 116x108 options panel background pixel by pixel and stores it as an opaque image
     * under PANEL_BACKGROUND.
     */
    public static void createSpotlight() {
        // 116 * 108 pixels, indexed as y * 116 + x.
        int[] pixels = new int[12528];
        int spare = 0;
        int black = -16777216;
        int green = -16759808;
        int pink = -1449860;

        // Create a quarter green glow; the other half is mirrored in x.
        for (int y = 4; y < 104; y++) {
            for (int x = 4; x < 58; x++) {
                int distance;
                // Distance is measured from (58, 118), below the bottom centre; over this area it
                // runs from 15 at (57, 103) to 126 at (4, 4).
                if ((distance = (y - 118) * (y - 118) + (x - 58) * (x - 58)) > 1) {
                    // Integer square root by Newton iteration.
                    long square = distance;
                    long root = square;
                    // Starts the estimate at 63, 7 or the value itself depending on its size, so
                    // the loop needs only a few passes for the values used here.
                    long estimate = (square & 0xff00L) != 0L ? 63L : square > 4L ? 7L : square;
                    int searching = 1;
                    while (searching != 0) {
                        long sum = square / estimate + estimate;
                        estimate = (sum >> 1) + (sum & 1L);
                        if (root > estimate) {
                            root = estimate;
                            continue;
                        }
                        // The estimate rounds up, so it can stop one above the root when square =
                        // root*(root-1); for 12 the loop stops at 4 and this step gives 3.
                        if (square / root == root - 1L && square % root == 0L) {
                            root -= 1L;
                        }
                        searching = 0;
                    }
                    distance = (int) root;
                }
                // The green channel falls linearly with distance and would reach zero at 140;
                // distance 15 keeps 125/140 of it.
                pixels[y * 116 + x] = 30464 * (140 - distance) / 140 & 0xff00 | black;
            }
        }

        // Copies the left half into the right: column 58 takes column 57 and column 111 takes
        // column 4.
        for (int y = 4; y < 104; y++) {
            for (int x = 58; x < 112; x++) {
                pixels[y * 116 + x] = pixels[y * 116 + 116 - x - 1];
            }
        }

        // Green side lines at columns 3 and 112 for rows 4..103.
        int row = 3;
        while (++row < 104) {
            pixels[(row + 1) * 116 - 4] = green;
            pixels[row * 116 + 3] = green;
        }

        // Rows 0 and 1 are black and row 3 is green across the full width.
        int column = -1;
        while (++column < 116) {
            pixels[column + 348] = green;
            pixels[116 + column] = black;
            pixels[column] = black;
        }

        // Render a small dotted frame so the spotlight has a subtle edge.
        for (int x = 3; x < 114; x += 2) {
            pixels[x + 116] = pink;
        }

        // Dotted columns 1 and 114 on odd rows.
        for (int y = 3; y < 108; y += 2) {
            pixels[(y + 1) * 116 - 2] = pink;
            pixels[y * 116 + 1] = pink;
        }

        // Clears the corner ends of row 3 so the green line does not reach the pink frame.
        pixels[461] = black;
        pixels[463] = black;
        pixels[350] = black;
        pixels[348] = black;

        // Copies rows 0..3 into rows 107..104 in reverse order, so the bottom edge mirrors the
        // top.
        System.arraycopy(pixels, 0, pixels, 12412, 116);
        System.arraycopy(pixels, 116, pixels, 12296, 116);
        System.arraycopy(pixels, 232, pixels, 12180, 116);
        System.arraycopy(pixels, 348, pixels, 12064, 116);
        // The four outer corner pixels are set pink after the copies, which overwrote two of them.
        pixels[12527] = pink;
        pixels[12412] = pink;
        pixels[115] = pink;
        pixels[0] = pink;
        // Small white marks near the corners, two pixels each, on rows 1, 2, 105 and 106.
        pixels[12410] = -1;
        pixels[12409] = -1;
        pixels[12294] = -1;
        pixels[12293] = -1;
        pixels[12298] = -1;
        pixels[12297] = -1;
        pixels[12182] = -1;
        pixels[12181] = -1;
        pixels[346] = -1;
        pixels[345] = -1;
        pixels[230] = -1;
        pixels[229] = -1;
        pixels[234] = -1;
        pixels[233] = -1;
        pixels[118] = -1;
        pixels[117] = -1;

        // Only the area inside the 4-pixel border gets the stripes.
        darkenPixels(pixels, 116, 108, 4, 4);
        Assets.put(PANEL_BACKGROUND, Image.createRGBImage(pixels, 116, 108, false));
    }

    /**
     * Loads the menu resources, fonts and localized labels, builds the label tween frames once,
     * and builds all remaining screens when none exist.
     */
    public static void loadSettingsScreen() throws Exception {
        Assets.lock(1769556, 2);
        Assets.lock(1245296, 2);
        int[] core = {4, 6, 7, 3, 5, 2};
        Assets.loadGroup(core, 2);
        Assets.loadResource(76, 1);
        Assets.lock(262303, 1);
        Assets.flush();
        App.load();
        updateProgress();
        loadLocalizedText();
        updateProgress();

        // buildTween with one step returns three frames; frames 1 and 2 go to slots b*2 and b*2+1,
        // so label 3 uses frame slots 6 and 7.
        if (Assets.isEmpty(MENU_LABEL_FRAMES)) {
            int b = -1;
            while (++b < 7) {
                Object source = Assets.getObject(MENU_LABELS + b);
                Object[] frames = buildTween(source, outlineIcon(source), 1);
                int f = 0;
                while (++f <= 2) {
                    Assets.put(b * 2 + f - 1 + MENU_LABEL_FRAMES, frames[f]);
                }
            }
            b = -1;
            while (++b < 3) {
                Object source = Assets.getObject(ONLINE_LABELS + b);
                Object[] frames = buildTween(source, outlineIcon(source), 1);
                int f = 0;
                while (++f <= 2) {
                    Assets.put(b * 2 + f - 1 + ONLINE_LABEL_FRAMES, frames[f]);
                }
            }
        }

        // Only after resetGame, or before any screen exists; buildScreens reads the frames stored
        // above.
        if (screens == null) {
            updateProgress();
            screens = new Vector[19];
            buildScreens();
        }
    }

    /**
     * Drops the page images and menu resources; the enter methods recreate panelImage and
     * headerImage on demand.
     */
    public static void releaseResources() {
        headerImage = null;
        panelImage = null;
        sceneBuffer = null;
        // Forces the title to be rendered again after its text resources are released.
        lastTitleId = -1;
        Assets.release(1769556, 3);
        Assets.release(MENU_LABEL_FRAMES, 3);
        Assets.release(ONLINE_LABEL_FRAMES, 3);
        Assets.release(1245296, 3);
        Assets.release(262303, 3);

        int[] core = {6, 7, 2, 5};
        Assets.releaseList(core, 3);
    }

    /**
     * Builds screen 2 (main menu), 11 (game options), 3 (sound), 9 (help), 10, the online screens
     * when networking is enabled, and the dialog screens.
     */
    public static void buildScreens() {
        screens[13] = newScreen();
        Vector layer = newLayer();
        addIcon(4, layer, 4, 0, 6);
        Vector framed = wrapPanel(layer, 3);
        Vector stripe = newLayer();
        addIcon(2, stripe, 0, 0, 0);
        addDrawItem(stripe, 18, 0, 160, 0, 0, 0);
        screens[2] = buildBackdrop(16, 19);
        attachLayer(screens[2], stripe);
        attachLayer(screens[2], framed);
        // Each of the seven buttons has three label states: the plain label and the two tween
        // frames, drawn at x 122, 121 and 119 (122 - i*5/3).
        int idx = -1;
        while (++idx < 7) {
            Vector right = newLayer();
            addIcon(104, right, 13, 0, 3);
            addIcon(86 + idx, right, 13, 0, 3);
            Vector[] states = new Vector[3];
            int i = 3;
            while (--i >= 0) {
                Vector held = newLayer();
                addIcon(i == 0 ? MENU_LABELS + idx : MENU_LABEL_FRAMES + idx * 2 + i - 1, held, 122 - i * 5 / 3, 0, 10);
                states[i] = held;
            }
            attachLayer(screens[2], composeButton(idx, right, states));
        }
        // On screen 11 the panels, the choice groups and the edit cursor are stacked so that later
        // layers draw over earlier ones.
        screens[11] = createPanel(false);
        attachLayer(screens[11], stripe);
        addHeaderRow(screens[11], 0);
        Vector shield = newLayer();
        addIcon(4, shield, 4, 22, 0);
        addIcon(100, shield, 66, 23, 17);
        attachLayer(screens[11], shield);
        Vector leftMargin = newLayer();
        addDrawItem(leftMargin, 11, 66, 23, 0, 0, 3);
        addIcon(104, leftMargin, 66, 22, 17);
        attachLayer(screens[11], leftMargin);
        Vector bottomEdge = newLayer();
        addDrawItem(bottomEdge, 16, 66, 143, 0, 0, 17);
        attachLayer(screens[11], bottomEdge);
        Vector plainRect = newLayer();
        addIcon(100, plainRect, 53, 63, 17);
        addIcon(100, plainRect, 79, 63, 17);
        addIcon(104, plainRect, 40, 62, 17);
        addIcon(104, plainRect, 92, 62, 17);
        addIcon(104, plainRect, 66, 62, 17);
        addIcon(112, plainRect, 40, 63, 17);
        addIcon(113, plainRect, 66, 63, 17);
        addIcon(114, plainRect, 92, 63, 17);
        // Wraps the rule-cell icons into one group so their flag 1 can be switched together.
        leftPanelItems = makeLayerGroup(plainRect, 0, 0);
        attachLayer(screens[11], leftPanelItems);
        Vector empty = newLayer();
        Vector highlight = newLayer();
        Vector focus = newLayer();
        Vector pressedRect = newLayer();
        // Difficulty highlights sit 26 pixels apart, matching the 26-pixel step the edit cursor
        // uses in draw item 12.
        addIcon(130, highlight, 45, 70, 17);
        addIcon(130, focus, 71, 70, 17);
        speedChoices = composeChoice(34, empty, empty, highlight, empty);
        addIcon(130, pressedRect, 97, 70, 17);
        volumeChoices = composeChoice(35, empty, empty, focus, empty);
        difficultyChoices = composeChoice(36, empty, empty, pressedRect, empty);
        attachLayer(screens[11], speedChoices);
        attachLayer(screens[11], volumeChoices);
        attachLayer(screens[11], difficultyChoices);
        Vector unlockA = null;
        Vector unlockB = null;
        Vector unlockC = null;
        Vector unlockD = null;
        // Builds the four rule cells: cells 0 and 1 centre on x 38, cells 2 and 3 on x 94, and the
        // highlight sits 13 pixels left for even cells and right for odd ones.
        for (int i = 0; i < 4; i++) {
            Vector target = newLayer();
            int panelX = i < 2 ? 38 : 94;
            addIcon(100, target, panelX, 63, 17);
            if (i > 1) {
                addIcon(100, target, 81, 63, 17);
                addIcon(100, target, 107, 63, 17);
            }
            addIcon(104, target, panelX - 13, 62, 17);
            addIcon(104, target, panelX + 13, 62, 17);
            addIcon(i < 2 ? 115 : 119, target, panelX - 13, 63, 17);
            addIcon(i < 2 ? 116 : 118, target, panelX + 13, 63, 17);
            int offset = (i & 1) == 0 ? -13 : 13;
            addIcon(130, target, panelX + offset + 5, 70, 17);
            if (i == 0) {
                unlockA = target;
            } else if (i == 1) {
                unlockB = target;
            } else if (i == 2) {
                unlockC = target;
            } else {
                unlockD = target;
            }
        }
        Vector buttonRect = newLayer();
        addIcon(117, buttonRect, 66, 60, 17);
        rightPanelItems = composeChoice(37, empty, empty, unlockA, unlockB);
        confirmItems = composeChoice(38, empty, empty, unlockC, unlockD);
        bonusItems = composeChoice(39, empty, empty, buttonRect, buttonRect);
        attachLayer(screens[11], rightPanelItems);
        attachLayer(screens[11], confirmItems);
        attachLayer(screens[11], bonusItems);
        // Both edit modes start closed; the choice states are loaded from SolitaireGame, so
        // settingsChanged is not raised here.
        setCommittedStateCascade(false);
        setCommittedState(false);
        setDifficultyChoice(SolitaireGame.difficulty);
        applyRowState(SolitaireGame.drawThree ? 1 : 0);
        applyRowState(SolitaireGame.threePasses ? 3 : 2);
        // Draw item 12, the edit cursor, goes on the top layer of screen 11.
        Vector mainRect = newLayer();
        addDrawItem(mainRect, 12, 0, 0, 0, 0, 0);
        attachLayer(screens[11], mainRect);
        // Screen 3 rows: row 0 uses icons 6 and 7 with meter items 0 and 1, row 1 uses icons 109
        // and 110 with meter items 2 and 3.
        screens[3] = buildBackdrop(65, 45);
        attachLayer(screens[3], stripe);
        addHeaderRow(screens[3], 1);
        attachLayer(screens[3], framed);
        addSoundRow(0, 6, -5, 0);
        addSoundRow(1, 109, -4, 2);
        screens[9] = newScreen();
        attachLayer(screens[9], stripe);
        attachLayer(screens[9], shield);
        attachLayer(screens[9], leftMargin);
        addHeaderRow(screens[9], 3);
        screens[10] = newScreen();
        Vector shadowRow = newLayer();
        addIcon(111, shadowRow, 66, 88, 3);
        attachLayer(screens[10], stripe);
        attachLayer(screens[10], shadowRow);
        addHeaderRow(screens[10], 5);

        // Without networking, screens 12, 14, 15, 16 and 18 stay null.
        if (NetworkClient.enabled) {
            screens[12] = newScreen();
            attachLayer(screens[12], stripe);
            attachLayer(screens[12], shield);
            attachLayer(screens[12], leftMargin);
            Vector frame = newLayer();
            String titleText = Assets.getText(51);
            int totalWidth = App.bigFont.stringWidth(titleText);
            int midWidth = App.bigFont.stringWidth(titleText.substring(0, titleText.length() - 3));
            int frameX = (132 - totalWidth) / 2;
            int frameY = 79;
            int frameWidth = totalWidth;
            // Width of one of the three trailing dots of the loading text.
            int frameHeight = (totalWidth - midWidth) / 3;
            addDrawItem(frame, 21, frameX, frameY, frameWidth, frameHeight, 0);
            attachLayer(screens[12], frame);
            addHeaderRow(screens[12], 2);
            Vector baseLayer = newLayer();
            addIcon(2, baseLayer, 0, 0, 0);
            Vector framedLayer = newLayer();
            addIcon(4, framedLayer, 4, 0, 6);
            Vector layer5 = wrapPanel(framedLayer, 3);

            addDrawItem(baseLayer, 18, 0, 160, 0, 0, 0);
            screens[14] = buildBackdrop(34, 19);
            attachLayer(screens[14], baseLayer);
            attachLayer(screens[14], layer5);
            addHeaderRow(screens[14], 2);
            int k = -1;
            while (++k < 3) {
                Vector right = newLayer();
                addIcon(104, right, 13, 0, 3);
                // The online buttons use icons 95, 94 and 93 in that order.
                addIcon(95 - k, right, 13, 0, 3);
                Vector[] states = new Vector[3];
                int i = 3;
                while (--i >= 0) {
                    Vector held = newLayer();
                    addIcon(i == 0 ? ONLINE_LABELS + k : ONLINE_LABEL_FRAMES + k * 2 + i - 1, held, 122 - i * 5 / 3, 0, 10);
                    states[i] = held;
                }
                attachLayer(screens[14], composeButton(k, right, states));
            }
            screens[15] = buildPanelLayer(666);
            screens[16] = buildPanelLayer(667);
            screens[18] = buildPanelLayer(668);
        }
        screens[4] = buildPanelLayer(0);
        screens[5] = buildPanelLayer(4);
        screens[6] = buildPanelLayer(6);
        screens[17] = buildPanelLayer(333);
        // Main menu item 4 is hidden unless App.exitFlag is set, and item 2 when networking is
        // off.
        if (!App.exitFlag) {
            setItemVisible(screens[2], 4, false);
        }

        if (!NetworkClient.enabled) {
            setItemVisible(screens[2], 2, false);
        }
        updateProgress();
        // Three tween steps give five frames, indices 0..4, which matches the 0..4 index draw
        // items 9 and 10 compute.
        Assets.put(LEFT_KEY_FRAMES, buildTween(Assets.getObject(105), Assets.getObject(106), 3));
        updateProgress();
        Assets.put(RIGHT_KEY_FRAMES, buildTween(Assets.getObject(107), Assets.getObject(108), 3));
        updateProgress();
        createSpotlight();
        updateProgress();
    }

    /**
     * Opens or closes the difficulty edit mode, showing or hiding the difficulty groups together
     * with it.
     */
    public static void setCommittedStateCascade(boolean flag) {
        setItemFlag(leftPanelItems, 1, editingOptions = flag);
        setItemFlag(speedChoices, 1, editingOptions);
        setItemFlag(volumeChoices, 1, editingOptions);
        setItemFlag(difficultyChoices, 1, editingOptions);
    }

    /**
     * Same as above for the rules edit mode and its three groups.
     */
    public static void setCommittedState(boolean flag) {
        setItemFlag(rightPanelItems, 1, committedState = flag);
        setItemFlag(confirmItems, 1, committedState);
        setItemFlag(bonusItems, 1, committedState);
    }

    /**
     * On screen 11 the rule groups are shown only on page 1 and the difficulty groups only on page
     * 4; on any other screen all are hidden.
     */
    public static void updateChoiceStates(int selected) {
        boolean leftVisible = selected == 1 && currentScreen == screens[11];
        boolean rightVisible = selected == 4 && currentScreen == screens[11];
        setItemFlag(rightPanelItems, 1, leftVisible);
        setItemFlag(confirmItems, 1, leftVisible);
        setItemFlag(bonusItems, 1, leftVisible);

        setItemFlag(leftPanelItems, 1, rightVisible);
        setItemFlag(speedChoices, 1, rightVisible);
        setItemFlag(volumeChoices, 1, rightVisible);
        setItemFlag(difficultyChoices, 1, rightVisible);
    }

    /**
     * Radio behaviour: exactly one of items 34..36 ends up set for index 0..2. Choosing a value
     * other than the stored difficulty marks the settings as changed.
     */
    public static void setDifficultyChoice(int index) {
        setItemState(screens[11], 34, index == 0);
        setItemState(screens[11], 35, index == 1);
        setItemState(screens[11], 36, index == 2);
        if (index != SolitaireGame.difficulty) {
            settingsChanged = true;
        }
    }

    /**
     * Index 0/1 sets row 37 and 2/3 row 38; an even index sets the item. A set item 37 therefore
     * means drawThree is false, the reading handleButton uses when applying.
     */
    public static void applyRowState(int index) {
        int row = index < 2 ? 37 : 38;
        setItemState(screens[11], row, (index & 1) == 0);
        if (index < 2) {
            if ((index == 1) != SolitaireGame.drawThree) {
                settingsChanged = true;
                return;
            }
        } else if ((index == 3) != SolitaireGame.threePasses) {
            settingsChanged = true;
        }
    }

    /**
     * Builds one two-state row on screen 3 from consecutive icon ids (iconBase, iconBase+1) and
     * consecutive draw-item types (normalOffset, normalOffset+1).
     */
    private static void addSoundRow(int panelIndex, int iconBase, int pressedOffset, int normalOffset) {
        Vector leftPressed = newLayer();
        addIcon(iconBase++, leftPressed, 5, pressedOffset, 2);
        Vector leftNormal = newLayer();
        addIcon(iconBase, leftNormal, 5, pressedOffset, 2);
        Vector rightPressed = newLayer();
        addIcon(5, rightPressed, 4, 0, 2);
        addDrawItem(rightPressed, normalOffset++, 127, 0, 104, 11, 10);
        Vector rightNormal = newLayer();
        addIcon(5, rightNormal, 4, 0, 2);
        addDrawItem(rightNormal, normalOffset, 127, 0, 104, 11, 10);
        attachLayer(screens[3], composeChoice(panelIndex, leftPressed, leftNormal, rightPressed, rightNormal));
    }

    /**
     * Header row: icon 84 plus the icon 86 + index, the same icons the main menu buttons use.
     */
    private static void addHeaderRow(Vector panel, int index) {
        Vector layer = newLayer();
        addIcon(84, layer, 48, 3, 0);
        addIcon(86 + index, layer, 56, 3, 0);
        attachLayer(panel, layer);
    }

    /**
     * Adds one button to the panel with three label states; frames 1 and 2 of the tween are stored
     * at LANGUAGE_LABEL_FRAMES + index*2 + 0..1 and state 0 reuses the label itself.
     */
    private static void addOptionIcon(Vector panel, int index, int iconId, int labelId) {
        Vector layer = newLayer();
        addIcon(iconId, layer, 6, 0, 2);
        Object[] frames = buildTween(Assets.getObject(labelId), outlineIcon(Assets.getObject(labelId)), 1);
        Vector[] frameLayers = new Vector[frames.length];
        int i = frames.length;
        while (--i >= 0) {
            int frameId;
            if (i > 0) {
                Assets.put(frameId = LANGUAGE_LABEL_FRAMES + index * 2 + i - 1, frames[i]);
            } else {
                frameId = labelId;
            }
            Vector frameLayer = newLayer();
            addIcon(frameId, frameLayer, 122 - i * 5 / frames.length, 0, 10);
            frameLayers[i] = frameLayer;
        }

        attachLayer(panel, composeButton(index, layer, frameLayers));
    }

    /**
     * Draws either an Image or a packed pixel array whose last element is the width; the height is
     * (length - 1) / width, and alpha is honoured.
     */
    public static void drawIconObject(Graphics g, int x, int y, Object obj) {
        if (obj instanceof Image) {
            g.drawImage((Image) obj, x, y, 0);
            return;
        }
        int[] source = (int[]) obj;
        int w = source[source.length - 1];
        g.drawRGB(source, 0, w, x, y, w, (source.length - 1) / w, true);
    }

    /**
     * Draws the custom item of the given type at (x, y); width and height are used only by the
     * loading text. Several cases also advance animation state, so each call is one frame.
     */
    public static void drawPageItem(Graphics graphics, int type, int x, int y, int width, int height) {
        boolean active = false;
        switch (type) {
            case 0:
                active = true;
                drawPulseMeter(graphics, x, y, pulseState, active);
                return;
            case 1:
                drawPulseMeter(graphics, x, y, pulseState, active);
                return;
            case 2:
                active = true;
                drawWaveMeter(graphics, x, y, waveState, active);
                return;
            case 3:
                drawWaveMeter(graphics, x, y, waveState, active);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6: {
                // Loading indicator: four icons revealed as the load progresses.
                int basePhase = App.loadProgress * 12 / 6;
                // Four icons 14 pixels apart; basePhase is App.loadProgress * 2, so icon k is
                // empty below phase 3k, full above 3k+1 and in transition at 3k and 3k+1.
                int k = -1;
                while (++k < 4) {
                    if (basePhase < k * 3) {
                        graphics.drawImage(Assets.getImage(79), x + k * 14, y, 0);
                        continue;
                    }
                    if (basePhase > k * 3 + 1) {
                        graphics.drawImage(Assets.getImage(80 + k), x + k * 14, y, 0);
                        continue;
                    }
                    // At phase 3k the empty icon is used, at 3k+1 the full one.
                    Image frame = Assets.getImage(basePhase % 3 == 0 ? 79 : 80 + k);
                    int drawX = x + k * 14 + 2;
                    int drawY = 0;
                    // Draws the icon as six 1-pixel columns where column px shows source column
                    // 2*px, a half-width squeezed frame.
                    for (int px = 0; px < 6; px++) {
                        int shift = 10 * px / 5;
                        graphics.setClip(drawX + px, y, 1, 15);
                        graphics.drawImage(frame, drawX + px - shift, y, 0);
                    }
                    graphics.setClip(0, 0, 132, 176);
                }
                break;
            }
            case 9: {
                // Animates only while focus index 1 is current; tickCount/3 % 8 - 4 runs -4..3, so
                // the absolute value sweeps 4,3,2,1,0,1,2,3.
                int leftIndex = getFocusState()[1] == 1
                    ? Math.abs(tickCount / 3 % 8 - 4)
                    : 0;
                drawIconObject(graphics, x, y, ((Object[]) Assets.getObject(LEFT_KEY_FRAMES))[leftIndex]);
                if (currentScreen == screens[17]) {
                    graphics.setColor(0);
                    graphics.drawLine(4, 149, 128, 149);
                    return;
                }
                break;
            }
            case 10: {
                int rightIndex = getFocusState()[1] == 0
                    ? Math.abs(tickCount / 3 % 8 - 4)
                    : 0;
                drawIconObject(graphics, x, y, ((Object[]) Assets.getObject(RIGHT_KEY_FRAMES))[rightIndex]);
                return;
            }
            // sliding page bar
            case 11: {
                // The help screen has six pages, all others five.
                pageCount = currentScreen == screens[9] ? 6 : 5;
                // Repaints the panel once after a slide has finished.
                if (switchPending) {
                    showPage(currentPage);
                    switchPending = false;
                }

                int defaultShift = 0;
                // Each frame the slide moves 3 pixels; at the end, with slideAnimating still set,
                // the same direction key is replayed, which starts the next slide at once.
                if (slideDirection != 0) {
                    slideRemaining -= 3;
                    if (slideRemaining <= 0) {
                        int dir = slideDirection;
                        slideRemaining = 0;
                        slideDirection = 0;
                        if (slideAnimating) {
                            handleKeyPress(dir > 0 ? 2 : 5);
                        }
                        switchPending = true;
                    }
                    defaultShift = slideDirection > 0 ? slideRemaining : -slideRemaining;
                }

                int spare = 0;
                graphics.setClip(5, y, 122, 15);
                int index = -1;
                while (++index < pageCount) {
                    // Page icons are 124 onward; the five-page strip skips 127, so it uses 124,
                    // 125, 126, 128 and 129.
                    int imageIndex = 124 + index + (pageCount == 5 && index > 2 ? 1 : 0);
                    // Icons sit 24 pixels apart starting at x 10, rotated so the current page is
                    // first; on five pages an icon pushed past the left edge wraps 122 pixels to
                    // the right.
                    int drawX = 7 + (3 + (currentPage + index) % pageCount * 24 - defaultShift);
                    if (drawX < 3 && pageCount == 5) {
                        drawX += 122;
                    }
                    graphics.drawImage(Assets.getImage(imageIndex), drawX, y, 0);
                }

                // While the strip has moved more than 3 pixels, the icon entering at the left edge
                // is drawn too, so no gap shows.
                int edgeIndex = ((defaultShift > 0 ? pageCount : pageCount - 1) - currentPage) % pageCount;
                int edgeX = 124 + edgeIndex + (pageCount == 5 && edgeIndex > 2 ? 1 : 0);
                if (3 < Math.abs(defaultShift)) {
                    graphics.drawImage(Assets.getImage(edgeX), 10 - (defaultShift > 0 ? defaultShift : 24 + defaultShift), y, 0);
                }

                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(panelImage, 8, 46, 0);

                if (slideDirection == 0) {
                    // Signed table byte scaled to -2..2 (-128 gives -2, 127 gives 2), used as the
                    // bob offset of the arrows.
                    int shift = Assets.getBytes(76)[scrollOffset & 0xff] * 2 / 127;
                    if (editingOptions == committedState) {
                        // Not editing: left and right arrows beside the strip invite sliding.
                        graphics.drawImage(Assets.getImage(96), x - 9 - 5 - 2 - shift, y + 3, 0);
                        graphics.drawImage(Assets.getImage(98), x + 9 + 3 + shift, y + 3, 0);
                    }

                    // Editing: only a down arrow at the panel top is drawn.
                    if (editingOptions != committedState) {
                        graphics.drawImage(Assets.getImage(97), 62, 54 + shift, 0);
                        return;
                    }
                    // On the two editable pages of screen 11 a hint icon invites opening the edit
                    // mode.
                    if (currentScreen == screens[11] && (currentPage == 1 || currentPage == 4)
                        && editingOptions == committedState) {
                        graphics.drawImage(Assets.getImage(99), 62, 40 + shift, 0);
                        return;
                    }
                }
                break;
            }
            case 12:
                // Draws the dimmed header and a blinking cursor over the selected cell; nothing
                // while no edit mode is open.
                if (editingOptions != committedState) {
                    graphics.drawImage(headerImage, 4, 22, 0);
                    int spareA = 0;
                    int spareB = 0;
                    int baseX;
                    int offsetX;
                    // Difficulty cursor x is 29, 55 or 81 for cells 0..2.
                    if (editingOptions) {
                        baseX = 31;
                        offsetX = selectedCell * 26;
                    } else {
                        // Rule cursor x is 14, 40, 70 or 96 for cells 0..3: 29 or 85 for the pair,
                        // then ±13 for the cell.
                        baseX = 66 + (selectedCell < 2 ? -27 : 29) - 8 - 2;
                        offsetX = (selectedCell & 1) == 0 ? -13 : 13;
                    }
                    int cursorX = baseX + offsetX - 2;
                    graphics.setClip(cursorX, 60, 23, 21);
                    // Image 131 holds two 23-pixel frames; bit 2 of tickCount picks one, switching
                    // every 4 ticks.
                    graphics.drawImage(Assets.getImage(131), cursorX - ((tickCount & 4) == 0 ? 23 : 0), 60, 0);
                    graphics.setClip(0, 0, 132, 176);
                    return;
                }
                break;
            case 13:
                drawFadeFrame(graphics);
                return;
            case 14:
                // Types 14 and 15 bracket the dialog panels built by buildPanelLayer: 14 limits
                // drawing to x 12..119 and 15 restores the full screen.
                graphics.setClip(12, 0, 108, 176);
                return;
            case 15:
                graphics.setClip(0, 0, 132, 176);
                return;
            case 16: {
                // Player-count label: on page 4 it follows the chosen difficulty item, on page 1
                // the rule items.
                int mode;
                if (currentPage == 4) {
                    mode = isSet(currentScreen, 34) ? 1 : isSet(currentScreen, 35) ? 2 : 4;
                } else if (currentPage == 1) {
                    // One of 37 and 38 set gives 2, neither gives 4, both give 1.
                    mode = isSet(currentScreen, 37) ^ isSet(currentScreen, 38) ? 2 : !isSet(currentScreen, 37) ? 4 : 1;
                } else {
                    mode = 1;
                }
                // Slot 3 holds the "4" label, so mode 4 is mapped to 3.
                if (mode == 4) {
                    mode--;
                }
                // Centres the text-19 image and the number image as one line.
                int labelX = (132 - optionWidths[0] - optionWidths[mode]) / 2;
                graphics.drawImage(Assets.getImage(PLAYERS_LABEL), labelX, y, 0);
                graphics.drawImage(Assets.getImage(PLAYERS_LABEL + mode), labelX + optionWidths[0], y, 0);
                return;
            }
            case 17:
                // Name cursor phase 0..2 while focus index 1 is 2, otherwise 0.
                App.nameInput.blinkPhase = getFocusState()[1] == 2
                    ? Math.abs(tickCount / 3 % 4 - 2)
                    : 0;
                App.nameInput.draw(graphics);
                return;
            // titles
            case 18: {
                // Picks a text id for the current screen and focus, renders it only when it
                // changes, and draws it on a bar.
                int titleId = -1;
                String prefix = null;

                if (App.fading) {
                    // During the fade the title follows the game's menu index.
                    titleId = 15 + SolitaireGame.menuIndex;
                } else if (currentScreen == screens[1]) {
                    titleId = 34 + selectedIndex;
                } else if (currentScreen == screens[2]) {
                    titleId = 25 + selectedIndex;
                } else if (currentScreen != screens[11]
                    && currentScreen != screens[9]
                    && currentScreen != screens[12]) {
                    if (currentScreen == screens[3]) {
                        switch (selectedIndex) {
                            case 0:
                                titleId = 32 + (App.soundOn ? 0 : 1);
                                break;
                            case 1:
                                titleId = 32 + (App.fxOn ? 2 : 3);
                                break;
                            case 2:
                                titleId = 36;
                                break;
                            default:
                                break;
                        }
                    } else if (currentScreen == screens[14]) {
                        titleId = 37 + selectedIndex;
                    } else if (currentScreen == screens[10]) {
                        titleId = 40;
                        prefix = Assets.getText(40) + "1.0.1";
                    } else if (currentScreen == screens[6]
                        || currentScreen == screens[5]
                        || currentScreen == screens[15]
                        || currentScreen == screens[16]
                        || currentScreen == screens[4]
                        || currentScreen == screens[17]
                        || currentScreen == screens[18]) {
                        int focus = getFocusState()[1];
                        if (focus != 0 && focus != 2) {
                            if (currentScreen == screens[6]) {
                                titleId = 31;
                            } else if (currentScreen == screens[5]) {
                                titleId = 29;
                            } else if (currentScreen == screens[15]) {
                                titleId = 38;
                            } else if (currentScreen == screens[16]) {
                                titleId = 39;
                            } else if (currentScreen == screens[4]
                                || currentScreen == screens[17]) {
                                titleId = 49;
                            }
                        } else {
                            titleId = 48 + focus;
                        }
                    }
                } else if (editingOptions != committedState) {
                    titleId = 41 + (editingOptions ? 4 : 0) + selectedCell;
                    prefix = Assets.getText(2 + currentPage) + ": " + Assets.getText(titleId);
                } else {
                    titleId = 2 + currentPage;
                }

                // Only a new id re-renders, so a prefix built for the same id is not shown again.
                if (lastTitleId != titleId && titleId != -1) {
                    lastTitleId = titleId;

                    String title;
                    if (prefix != null) {
                        title = prefix;
                    } else {
                        title = Assets.getText(lastTitleId);
                    }

                    // A '#' splits the title into two lines.
                    prefix = null;
                    // A '#' at index 0 does not split, since b must be above 0.
                    int b = title.indexOf('#');
                    if (b > 0) {
                        prefix = title.substring(b + 1);
                        title = title.substring(0, b);
                    } else {
                        subtitleImage = null;
                    }

                    titleImage = App.bigFont.render(title, 16772458, 16760626);
                    titleX = (132 - App.bigFont.stringWidth(title)) / 2;
                    if (prefix != null) {
                        subtitleImage = App.bigFont.render(prefix, 16772458, 16760626);
                        subtitleX = (132 - App.bigFont.stringWidth(prefix)) / 2;
                    }
                }

                // Screen 17 draws its title at y 150 regardless of the given y.
                if (currentScreen == screens[17]) {
                    y = 150;
                }

                boolean useBackdrop =
                    App.fading
                        || currentScreen == screens[13]
                        || currentScreen == screens[17];
                int subtitleInset = 0;
                int titleInset;

                // The tall bar stacks image 3 at y, y+5 and y+10 with 9-pixel clips and adds
                // 2-pixel side edges from images 145 and 146.
                if (useBackdrop) {
                    graphics.drawImage(Assets.getImage(3), x, y + 10, 0);
                    graphics.setClip(0, y + 5, 132, 9);
                    graphics.drawImage(Assets.getImage(3), x, y + 5, 0);
                    graphics.setClip(0, y, 132, 9);
                    graphics.drawImage(Assets.getImage(3), x, y, 0);

                    graphics.setClip(0, y + 4, 2, 176 - y - 8);
                    graphics.drawImage(Assets.getImage(145), x, y, 0);
                    graphics.setClip(130, y + 4, 2, 176 - y - 8);
                    graphics.drawImage(Assets.getImage(146), 128, y, 0);
                    graphics.setClip(0, 0, 132, 176);

                    // Centres one or two lines in 26 pixels; with a line height of 8, two lines
                    // start at 5 and 13, one line at 9.
                    titleInset = subtitleImage != null ? (26 - 2 * App.bigFont.lineHeight) / 2 : (26 - App.bigFont.lineHeight) / 2;
                    subtitleInset = titleInset + App.bigFont.lineHeight;
                } else {
                    // Short bar: the bar sits at y 160 and one line is centred in 16 pixels.
                    graphics.drawImage(Assets.getImage(3), x, 160, 0);
                    titleInset = (16 - App.bigFont.lineHeight) / 2;
                }

                if (titleImage != null) {
                    graphics.drawImage(titleImage, titleX, y + titleInset, 0);
                }
                if (subtitleImage != null) {
                    graphics.drawImage(subtitleImage, subtitleX, y + subtitleInset, 0);
                }
                break;
            }
            // loading
            case 21:
                // Drives the online load from the draw loop; this item is drawn only on screen 12.
                switch (loadState) {
                    case -1:
                        // The loader runs on its own thread so the loading text keeps animating.
                        loadState = 0;
                        (loaderThread = new Thread(App.loader)).start();
                        frameCounter = -1;
                        return;
                    // Every 16 frames one more trailing dot is shown: phase 0 hides width -
                    // 3*height pixels of text, phase 3 none.
                    case 0: {
                        int visibleWidth = width - height * (3 - (++frameCounter >> 4) % 4);
                        int textY = 46 + (108 - App.bigFont.lineHeight) / 2;
                        graphics.setClip(x, textY, visibleWidth, App.bigFont.lineHeight);
                        graphics.drawImage(Assets.getImage(LOADING_LABEL), x, textY, 0);
                        graphics.setClip(0, 0, 132, 176);
                        return;
                    }
                    // A result is shown once: the state moves on to 2 or 4 before the panel is
                    // repainted.
                    case 1:
                        loadState = 2;
                        App.update();
                        showPage(currentPage);
                        return;
                    case 3:
                        loadState = 4;
                        App.update();
                        showPage(currentPage);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Paints the page strip as seen from the current page into headerImage, then halves every
     * pixel so it shows dimmed behind the edit cursor.
     */
    public static void drawHeader() {
        Graphics hg = headerImage.getGraphics();
        hg.drawImage(Assets.getImage(4), 0, 0, 0);
        hg.drawImage(Assets.getImage(100), 54, 1, 0);
        int i = -1;
        while (++i < 5) {
            int index = 124 + i;
            if (i > 2) {
                ++index;
            }
            int x = 6 + (currentPage + i) % 5 * 24;

            hg.drawImage(Assets.getImage(index), x, 1, 0);
        }
        hg.drawImage(Assets.getImage(104), 53, 0, 0);
        // The 124x17 area is read back whole, so everything drawn above is dimmed.
        int[] pixels = new int[124 * 17];
        headerImage.getRGB(pixels, 0, 124, 0, 0, 124, 17);
        int j = pixels.length;
        while (--j >= 0) {
            pixels[j] = (pixels[j] & 0xfefefe) >> 1;
        }

        hg.drawRGB(pixels, 0, 124, 0, 0, 124, 17, false);
    }

    /**
     * Darkens the inner 108x100 area of panelImage in four 25-row strips, reusing one 2700-pixel
     * buffer.
     */
    public static void blurPanel() {
        int[] pixels = new int[108 * 25];
        int j = -1;
        while (++j < 4) {
            panelImage.getRGB(pixels, 0, 108, 4, 4 + j * 25, 108, 25);

            int i = 2700;
            while (--i >= 0) {
                pixels[i] = (pixels[i] & 0xfefefe) >> 1;
            }
            panelImage.getGraphics().drawRGB(pixels, 0, 108, 4, 4 + j * 25, 108, 25, false);
        }
    }

    /**
     * Repaints panelImage for the current screen and page; it first sets the choice groups to
     * match the page.
     */
    public static void showPage(int index) {
        updateChoiceStates(index);
        Graphics g = panelImage.getGraphics();
        g.drawImage(Assets.getImage(PANEL_BACKGROUND), 0, 0, 0);

        // The scores screen shows the table for loadState 4, a message for 2 and only the
        // background otherwise.
        if (currentScreen == screens[12]) {
            if (loadState == 4) {
                drawScoreTable(g);
                return;
            }
            // Text 52, a blank line, then text 53 split at each '#'.
            if (loadState == 2) {
                Vector lines = new Vector();
                lines.addElement(Assets.getText(52));
                lines.addElement("");
                String rest = Assets.getText(53);
                int spare = 0;
                int separator;
                for (; (separator = rest.indexOf('#')) != -1; rest = rest.substring(separator + 1)) {
                    lines.addElement(rest.substring(0, separator));
                }
                lines.addElement(rest);
                // Centres the block in the 108-pixel panel, with a 2-pixel gap after each line
                // except the last.
                int lineY = (108 - (lines.size() * (App.bigFont.lineHeight + 2) - 2)) / 2;
                int h = -1;
                while (++h < lines.size()) {
                    TextRenderer.drawText(g, (String) lines.elementAt(h), 58, lineY, 1);
                    lineY += App.bigFont.lineHeight + 2;
                }
            }
            return;
        }

        // Help pages 0..4 show a centred picture sized from bounds; page 5 shows strings 65..75
        // under a heading.
        if (currentScreen == screens[9]) {
            if (currentPage != 5) {
                g.drawImage(
                    Assets.getImage(159 + currentPage),
                    (116 - bounds[currentPage * 2]) / 2,
                    (108 - bounds[currentPage * 2 + 1]) / 2,
                    0
                );
                Assets.setResourceMode(159 + currentPage, 2);
                return;
            }
            // Body lines start at one x so they line up, taken from the longest line.
            Vector lines = new Vector();
            lines.addElement(Assets.getString(65));
            lines.addElement("");

            int longest = 0;
            int k = 65;
            while (++k <= 75) {
                lines.addElement(Assets.getString(k));
                if (longest < App.bigFont.stringWidth(Assets.getString(k))) {
                    longest = App.bigFont.stringWidth(Assets.getString(k));
                }
            }

            int matched = (116 - longest) / 2;
            // Centres the block; the heading line gets 3 pixels less spacing than the body.
            int j = (108 - (lines.size() * App.bigFont.lineHeight - 3)) / 2;
            int i = -1;
            while (++i < lines.size()) {
                TextRenderer.drawText(
                    g,
                    (String) lines.elementAt(i),
                    i == 0 ? 58 : matched,
                    j,
                    i == 0 ? 1 : 0
                );
                j += i == 0 ? App.bigFont.lineHeight - 3 : App.bigFont.lineHeight;
            }
            return;
        }

        // Options page: a layout preview plus two stats drawn at the top.
        drawPageContents(g);
        // mapPageIndex picks the stats pair: stats[2m] follows text 0 on the left, stats[2m+1]
        // follows text 1 right-aligned to x 106.
        int mappedIndex = mapPageIndex(currentPage) * 2;
        String statsText = Assets.getText(1) + ": " + SolitaireGame.stats[mappedIndex + 1];
        TextRenderer.drawText(g, statsText, 106 - App.bigFont.stringWidth(statsText), 5, 0);
        TextRenderer.drawText(g, Assets.getText(0) + ": " + SolitaireGame.stats[mappedIndex + 0], 10, 5, 0);
        g.setClip(0, 0, 116, 108);
    }

    /**
     * Draws a small preview for pages 0..4 from SolitaireGame.saveBuffer, or a default layout when
     * that area is empty or introSkipped is set.
     */
    private static void drawPageContents(Graphics g) {
        g.setClip(4, 4, 108, 100);
        switch (currentPage) {
            case 0: {
                int spare = 0;
                // Each page reads the area starting at mapPageIndex(page) * 100; page 0 reads
                // offset 200, whose first value tells whether it holds data.
                if (!introSkipped && SolitaireGame.saveBuffer[200] > 0) {
                    g.drawImage(Assets.getImage(SolitaireGame.saveBuffer[204] > 0 ? 121 : 122), 37, 38, 0);
                    // Entries are length-prefixed, so pos += value + 1 steps over a count and its
                    // elements.
                    int pos = 204 + (SolitaireGame.saveBuffer[204] + 1);
                    g.drawImage(Assets.getImage(SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), 43, 38, 0);
                    int x = -1;
                    while (++x < 7) {
                        // Seven column entries, each drawn as one marker per counted card, 3
                        // pixels apart.
                        pos += SolitaireGame.saveBuffer[pos] + 1;
                        if (SolitaireGame.saveBuffer[pos] > 0) {
                            for (int k = 0; k < SolitaireGame.saveBuffer[pos]; k++) {
                                g.drawImage(Assets.getImage(120), 37 + 6 * x, 47 + k * 3, 0);
                            }
                        }
                    }
                    break;
                }
                g.drawImage(Assets.getImage(121), 37, 38, 0);
                g.drawImage(Assets.getImage(122), 43, 38, 0);
                for (int x = 0; x < 7; x++) {
                    for (int size = 0; size < 5; size++) {
                        g.drawImage(Assets.getImage(120), 37 + 6 * x, 47 + size * 3, 0);
                    }
                }
                break;
            }
            case 1: {
                int spare = 0;
                if (!introSkipped && SolitaireGame.saveBuffer[0] > 0) {
                    g.drawImage(Assets.getImage(SolitaireGame.saveBuffer[4] > 0 ? 121 : 122), 37, 38, 0);
                    int pos = 4 + (SolitaireGame.saveBuffer[4] + 1);
                    if (SolitaireGame.saveBuffer[pos] == 0) {
                        g.drawImage(Assets.getImage(123), 43, 38, 0);
                        pos += 3;
                    } else {
                        for (int size = 0; size < 3; size++) {
                            if (SolitaireGame.saveBuffer[pos] > 0) {
                                g.drawImage(Assets.getImage(120), 43 + 5 * size / 3, 38, 0);
                            }
                            pos += SolitaireGame.saveBuffer[pos] + 1;
                        }
                    }
                    // Four single-marker slots follow, drawn right of the first three columns.
                    for (int size = 0; size < 4; size++) {
                        g.drawImage(Assets.getImage(SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), 37 + 6 * (size + 3), 38, 0);
                        pos += SolitaireGame.saveBuffer[pos] + 1;
                    }
                    // Column entries here take count + 2 ints; the high bits (>> 8) of the extra
                    // int say how many markers at the top use image 121.
                    for (int x = 0; x < 7; x++) {
                        for (int size = 0; size < SolitaireGame.saveBuffer[pos]; size++) {
                            g.drawImage(Assets.getImage(size < SolitaireGame.saveBuffer[pos + 1] >> 8 ? 121 : 120), 37 + 6 * x,
                                    47 + size * 3, 0);
                        }
                        pos += SolitaireGame.saveBuffer[pos] + 2;
                    }
                    break;
                }
                // Default: seven columns where column x has x + 1 markers, the last of them drawn
                // with image 120.
                g.drawImage(Assets.getImage(121), 37, 38, 0);
                g.drawImage(Assets.getImage(123), 43, 38, 0);
                for (int x = 0; x < 7; x++) {
                    if (x > 2) {
                        g.drawImage(Assets.getImage(122), 37 + 6 * x, 38, 0);
                    }
                    for (int size = 0; size <= x; size++) {
                        g.drawImage(Assets.getImage(size < x ? 121 : 120), 37 + 6 * x, 47 + size * 3, 0);
                    }
                }
                break;
            }
            case 2: {
                // This page reads offset 100: eight slots and eight columns, defaulting to 6
                // markers for the first four columns and 5 for the rest.
                int pos = 100;
                if (!introSkipped && SolitaireGame.saveBuffer[100] > 0) {
                    pos += 4;
                    for (int x = 0; x < 8; x++) {
                        g.drawImage(Assets.getImage(SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), 34 + x * 6, 38, 0);
                        pos += SolitaireGame.saveBuffer[pos] + 1;
                    }
                    for (int x = 0; x < 8; x++) {
                        for (int size = 0; size < SolitaireGame.saveBuffer[pos]; size++) {
                            g.drawImage(Assets.getImage(120), 34 + 6 * x, 47 + size * 3, 0);
                        }
                        pos += SolitaireGame.saveBuffer[pos] + 1;
                    }
                    break;
                }
                for (int x = 0; x < 8; x++) {
                    g.drawImage(Assets.getImage(122), 34 + x * 6, 38, 0);
                    for (int size = 0; size < (x < 4 ? 6 : 5); size++) {
                        g.drawImage(Assets.getImage(120), 34 + 6 * x, 47 + size * 3, 0);
                    }
                }
                break;
            }
            // A triangle of 7 rows with row x holding x + 1 markers, each row centred on x 58.
            case 3: {
                int k = 40;
                int spare = 0;
                boolean isPopulated = !introSkipped && SolitaireGame.saveBuffer[300] > 0;
                g.drawImage(Assets.getImage(isPopulated && SolitaireGame.saveBuffer[304] == 0 ? 122 : 121), 40, 27, 0);
                int pos = 304 + (isPopulated ? SolitaireGame.saveBuffer[304] + 1 : 0);
                g.drawImage(Assets.getImage(isPopulated && SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), 46, 27, 0);
                pos += isPopulated ? SolitaireGame.saveBuffer[pos] + 1 : 0;
                g.drawImage(Assets.getImage(isPopulated && SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), 52, 27, 0);
                for (int x = 0; x < 7; x++) {
                    // With 6-pixel spacing, row x is (x+1)*6 wide, so starting half of that left
                    // of 58 centres it.
                    k = 58 - ((x + 1) * 6 + 1) / 2;
                    for (int size = 0; size <= x; size++) {
                        pos += isPopulated ? SolitaireGame.saveBuffer[pos] + 1 : 0;
                        if (!isPopulated || SolitaireGame.saveBuffer[pos] > 0) {
                            g.drawImage(Assets.getImage(120), k + 6 * size, 36 + x * 5, 0);
                        }
                    }
                }
                pos += isPopulated ? SolitaireGame.saveBuffer[pos] + 1 : 0;
                g.drawImage(Assets.getImage(isPopulated && SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), k + 30, 27, 0);
                return;
            }
            // Reads offset 400: a row of slots across x 28..82 and ten columns, defaulting to 6
            // markers in the first four and 5 in the rest.
            case 4: {
                int pos = 400;
                boolean show = !introSkipped && SolitaireGame.saveBuffer[400] > 0;
                pos += 4;
                g.drawImage(Assets.getImage(show && SolitaireGame.saveBuffer[404] == 0 ? 122 : 121), 28, 38, 0);
                for (int x = 2; x < 10; x++) {
                    pos += show ? SolitaireGame.saveBuffer[pos] + 1 : 0;
                    g.drawImage(Assets.getImage(show && SolitaireGame.saveBuffer[pos] > 0 ? 120 : 122), 28 + 6 * x, 38, 0);
                }
                // The columns use the same count + 2 layout as page 1.
                int column = pos + (show ? SolitaireGame.saveBuffer[pos] + 1 : 0);
                for (int x = 0; x < 10; x++) {
                    for (int size = 0; size < (show ? SolitaireGame.saveBuffer[column] : x < 4 ? 6 : 5); size++) {
                        g.drawImage(Assets.getImage(size < (show ? SolitaireGame.saveBuffer[column + 1] >> 8 : x < 4 ? 5 : 4) ? 121 : 120),
                                28 + 6 * x, 47 + size * 3, 0);
                    }
                    column += show ? SolitaireGame.saveBuffer[column] + 2 : 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lists the records for the current page, up to recordCounts[currentPage] rows, 7 pixels
     * apart.
     */
    private static void drawScoreTable(Graphics g) {
        TextRenderer.drawText(g, Assets.getText(23), 19, 5, 0);
        TextRenderer.drawText(g, Assets.getText(1), 82, 5, 8);
        TextRenderer.drawText(g, Assets.getText(0), 109, 5, 8);
        g.setColor(16760626);
        g.drawLine(7, 5 + App.bigFont.lineHeight, 110, 5 + App.bigFont.lineHeight);
        String dots = "...";
        int row = -1;
        // Each record holds rank, two score columns and the own-entry flag.
        while (++row < SolitaireGame.recordCounts[currentPage]) {
            // The player's own entry is marked in column 3.
            boolean own = SolitaireGame.records[currentPage][row][3] == 1;
            int y = 13 + row * 7;
            // The player's entry ranked below 11 is set off by a dotted line and drawn 5 pixels
            // lower.
            if (own && SolitaireGame.records[currentPage][row][0] > 11) {
                y -= 2;
                String insert = ".  .  .  .  .  .";
                TextRenderer.drawText(g, insert, (116 - App.bigFont.stringWidth(insert)) / 2, y, 0);
                y += 7;
            } else if (!own && SolitaireGame.records[currentPage][row][0] >= 11) {
                return;
            }

            int rank = SolitaireGame.records[currentPage][row][0];
            String levels = "" + SolitaireGame.records[currentPage][row][2];
            String names = SolitaireGame.recordNames[currentPage][row];
            // The name must fit in 63 pixels minus the width of the column-2 number.
            int widthAvailable = 63 - App.bigFont.stringWidth(levels);

            // Trims one character at a time until the name plus "..." fits, then appends the dots.
            if (App.bigFont.stringWidth(names) >= widthAvailable) {
                do {
                    names = names.substring(0, names.length() - 1);
                } while (App.bigFont.stringWidth(names + dots) >= widthAvailable);
                names = names + dots;
            }

            // Caps the player's shown rank at four digits.
            if (own && rank > 9999) {
                rank = 9999;
            }

            App.bigFont.drawString(g, "" + rank, 17, y, own);
            App.bigFont.drawString(g, names, 19, y, own);
            App.bigFont.drawString(g, levels, 82, y, own);
            App.bigFont.drawString(g, "" + SolitaireGame.records[currentPage][row][1], 109, y, own);
            // Rows 0..2 get icons 101..103.
            if (row < 3) {
                g.drawImage(Assets.getImage(101 + row), 7, y + 2, 0);
            }
        }
    }

    /**
     * Maps page 0 to 2, 1 to 0, 2 to 1, and 3 and 4 to themselves; other values give 0.
     */
    public static int mapPageIndex(int index) {
        int mapped = 0;
        switch (index) {
            case 0:
                mapped = 2;
                break;
            case 1:
                mapped = 0;
                break;
            case 2:
                mapped = 1;
                break;
            case 3:
                mapped = 3;
                break;
            case 4:
                mapped = 4;
                break;
            default:
                break;
        }
        return mapped;
    }

    /**
     * Button 5 advances the intro screens, button 6 finishes a save, button 4 applies the sound
     * settings, button 0 confirms, button 2 continues, and button 3 goes back. Most paths end in
     * enterMainMenu.
     */
    public static void handleButton(int button, Vector screen, int item) throws Exception {
        if (button == 5) {
            if (screen == screens[8]) {
                buildMainMenu();
                return;
            }
            if (screen == screens[7]) {
                GameCanvas.startTask(0);
                return;
            }
            if (screen == screens[13]) {
                // Hands control to the game state -3 with the fade flag set.
                GameCanvas.nextState = -3;
                GameCanvas.state = -3;
                App.fading = true;
                return;
            }
        } else if (button == 6) {
            // A pending confirmed change starts the game once this button arrives.
            if (screen == screens[11] && awaitingSave) {
                awaitingSave = false;
                enterGame();
                return;
            }
        } else {
            // Button 4 on screen 11 does nothing; otherwise the sound toggles on screen 3 are
            // applied, starting or stopping the music.
            if (button == 4) {
                if (screen == screens[11]) {
                    return;
                }
                App.soundOn = isSet(screens[3], 0);
                if (App.soundOn) {
                    App.playMusic(0);
                } else {
                    App.stopMusic();
                }
                App.fxOn = isSet(screens[3], 1);
                return;
            }
            boolean shouldRelease;
            if (button == 0) {
                // Screen 4 confirms option edits: item 1 applies the open edit mode's choices, any
                // other item restores the stored values, and both return to screen 11 with the
                // edit state kept.
                if (screen == screens[4]) {
                    if (item == 1) {
                        if (editingOptions) {
                            if (isSet(screens[11], 34)) {
                                SolitaireGame.difficulty = 0;
                            } else if (isSet(screens[11], 35)) {
                                SolitaireGame.difficulty = 1;
                            } else {
                                SolitaireGame.difficulty = 2;
                            }
                            SolitaireGame.resetScores(4);
                        } else {
                            SolitaireGame.drawThree = !isSet(screens[11], 37);
                            SolitaireGame.threePasses = !isSet(screens[11], 38);
                            SolitaireGame.resetScores(0);
                        }
                        // The game starts when button 6 follows.
                        awaitingSave = true;
                    } else {
                        // Resetting the items to SolitaireGame's values also leaves
                        // settingsChanged unchanged.
                        setDifficultyChoice(SolitaireGame.difficulty);
                        applyRowState(SolitaireGame.drawThree ? 1 : 0);
                        applyRowState(SolitaireGame.threePasses ? 3 : 2);
                    }
                    enterMenuScreen(true);
                    return;
                }
                // Item 1 quits; any other item returns to the main menu with release set.
                if (screen == screens[6]) {
                    if (item == 1) {
                        App.quit();
                        return;
                    }
                    shouldRelease = true;
                } else {
                    // Item 0 acts as back; item 1 opens the score screen.
                    if (screen == screens[15]) {
                        switch (item) {
                            case 0:
                                handleButton(3, screen, item);
                                return;
                            case 1:
                                enterHighScores(false);
                                break;
                            default:
                                break;
                        }
                        return;
                    }

                    // An empty name is replaced by the previous result text, or "PLAYER" when that
                    // is empty too.
                    if (screen == screens[18]) {
                        String entered = App.nameInput.getText();
                        boolean valid = entered.length() > 0;
                        if (valid) {
                            SolitaireGame.resultText = entered;
                        } else {
                            App.nameInput.setText(SolitaireGame.resultText.length() > 0 ? SolitaireGame.resultText : "PLAYER");
                            SolitaireGame.resultText = App.nameInput.getText();
                        }

                        // Adding 256 makes switchScreen pass 3 instead of 0 to enterScreen.
                        switchScreen(15 + (valid ? 0 : 256));
                        return;
                    }

                    // Item 1 clears the stats before going back; item 0 just goes back.
                    if (screen == screens[16]) {
                        switch (item) {
                            case 0:
                                handleButton(3, screen, item);
                                return;
                            case 1:
                                SolitaireGame.resetStats();
                                handleButton(3, screen, item);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Item 1 flags a restart; either item then enters screen 13.
                    if (screen == screens[17]) {
                        switch (item) {
                            case 1:
                                SolitaireGame.menuClosing = true;
                                SolitaireGame.restartPending = true;
                                SolitaireGame.menuAnim = 0;
                                break;
                            default:
                                break;
                        }
                        enterScreen(screens[13], 0);
                        return;
                    }
                    if (screen != screens[5]) {
                        if (screen == screens[11]) {
                            return;
                        }
                        // Stores the choice, saves it and moves on to screen 1.
                        if (screen == screens[0]) {
                            optionChoice = item;
                            Assets.setSetting(0, item);
                            saveDefaults();
                            showScreen(screens[1]);
                            return;
                        }
                        // Screens 0 and 1 are dropped after this; button 2 on screen 8 checks
                        // screens[0] for null for that reason.
                        if (screen == screens[1]) {
                            musicOn = item == 0;
                            menuActive = false;
                            showScreen(screens[7]);
                            screens[0] = null;
                            screens[1] = null;
                            return;
                        }
                        // Main menu items 0..6 lead to options, sound, online, help, dialog 5,
                        // screen 10 and dialog 6.
                        if (screen == screens[2]) {
                            switch (item) {
                                case 0:
                                    enterMenuScreen(false);
                                    return;
                                case 1:
                                    setItemState(screens[3], 0, App.soundOn);
                                    setItemState(screens[3], 1, App.fxOn);
                                    selectItem(screens[3], 0);
                                    enterScreen(screens[3], 0);
                                    return;
                                case 2:
                                    enterScreen(screens[14], 0);
                                    break;
                                case 3:
                                    enterHelp();
                                    return;
                                case 4:
                                    switchScreen(5);
                                    return;
                                case 5:
                                    enterScreen(screens[10], 0);
                                    return;
                                case 6:
                                    switchScreen(6);
                                    return;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (screen == screens[14]) {
                            switch (item) {
                                case 0:
                                    enterHighScores(false);
                                    return;
                                case 1:
                                    switchScreen(18);
                                    return;
                                case 2:
                                    switchScreen(16);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    }
                    // Item 1 sets the restart flag and quits; any other item returns to the main
                    // menu with release set.
                    if (item == 1) {
                        App.restartFlag = true;
                        App.quit();
                        return;
                    }
                    shouldRelease = true;
                }
            } else if (button == 2) {
                // Ignored once the start screens are done (menuActive false) or on screen 13.
                if (!menuActive || screen == screens[13]) {
                    return;
                }
                // On screen 8 it jumps to screen 0 while that still exists, and does nothing
                // otherwise.
                if (screen == screens[8]) {
                    if (screens[0] != null) {
                        enterScreen(screens[0], 0);
                        return;
                    }
                    return;
                }
                shouldRelease = false;
            } else {
                // Back is handled only in gui mode and never on screen 13.
                if (button != 3 || !App.guiMode || screen == screens[13]) {
                    return;
                }
                // With an edit mode open, back closes it through key 1, which may raise the
                // confirm dialog.
                if (screen == screens[11] && editingOptions != committedState) {
                    handleKeyPress(1);
                    return;
                }
                if (screen == screens[12]) {
                    slideDirection = 0;
                    enterScreen(screens[14], 0);
                    return;
                }
                if (screen == screens[18] || screen == screens[15] || screen == screens[16]) {
                    enterScreen(screens[14], 0);
                    return;
                }
                if (screen == screens[4]) {
                    handleButton(0, screen, 0);
                    return;
                }
                if (screen == screens[17]) {
                    handleButton(0, screen, 0);
                    return;
                }
                if (screen == screens[2]) {
                    switchScreen(6);
                    return;
                }
                if (screen == screens[3]) {
                    // Leaving screen 3 keeps its toggles as the new sound settings.
                    loadPrefs();
                }
                // Only screens 5 and 6 pass true to enterMainMenu.
                shouldRelease = screen == screens[5] || screen == screens[6];
            }
            enterMainMenu(shouldRelease);
        }
    }

    /**
     * Releases the start-up resources, rebuilds all screens for gui mode and opens the main menu;
     * any failure is appended to SolitaireGame.infoText and not thrown.
     */
    public static void resetGame() throws Exception {
        try {
            Assets.releaseRange(77, 3);
            Assets.release(LANGUAGE_LABEL_FRAMES, 3);
            Assets.release(LANGUAGE_LABELS, 3);
            Assets.releaseRange(0, 3);
            Assets.lock(196772, 1);
            GameCanvas.setThrottled(false);
            screens = null;
            sceneBuffer = null;
            sceneGraphics = null;
            Assets.clearAll();
            // musicOn false turns both off; musicOn true with both off turns both on; otherwise
            // both stay as they are.
            if (!musicOn || !App.soundOn && !App.fxOn) {
                App.soundOn = App.fxOn = musicOn;
            }
            // screens was nulled above, so this rebuilds every screen; guiMode is set only
            // afterwards, so the load still advances the loading indicator.
            loadSettingsScreen();
            App.guiMode = true;
            skipAnimation = true;
            // The later fades use a fixed 10x10 grid over the 66x66 area: 66/10 + 1 = 7-pixel
            // cells covering 70 pixels.
            gridHeight = 10;
            gridWidth = 10;
            fadeMap = new int[10][10];
            cellWidth = 66 / gridWidth + 1;
            cellHeight = 66 / gridHeight + 1;
            GameCanvas.setThrottled(true);
            enterMainMenu(false);
            Assets.release(327758, 3);
        } catch (Throwable e) {
            SolitaireGame.infoText = SolitaireGame.infoText + e;
        }
    }

    /**
     * Only outside gui mode: advances the loading indicator and asks for a repaint.
     */
    public static void updateProgress() {
        if (!App.guiMode) {
            App.loadProgress++;
            GameCanvas.requestRepaint();
        }
    }

    private static void loadPrefs() {
        App.soundOn = isSet(screens[3], 0);
        App.fxOn = isSet(screens[3], 1);
    }

    /**
     * Shows the screen with the low 8 bits of the index; values above 255 select mode 3 for
     * enterScreen instead of 0.
     */
    public static void switchScreen(int screenIndex) {
        int loadIndex = screenIndex > 255 ? 3 : 0;
        int screenNumber = screenIndex & 255;

        // The key-hint frames are rebuilt if missing, since draw items 9 and 10 index them.
        if (Assets.isEmpty(LEFT_KEY_FRAMES)) {
            Assets.put(LEFT_KEY_FRAMES, buildTween(Assets.getObject(105), Assets.getObject(106), 3));
            Assets.put(RIGHT_KEY_FRAMES, buildTween(Assets.getObject(107), Assets.getObject(108), 3));
        }

        // The name screen starts with item 2 selected, the others with item 0.
        selectItem(screens[screenNumber], screenNumber == 18 ? 2 : 0);
        // Restarts the blink animations at a fixed phase.
        tickCount = 20;

        if (screenNumber == 18) {
            // The name input is created once and reset and filled with the last name on each
            // visit.
            if (App.nameInput == null) {
                App.nameInput = new NameInput(26, 137);
            }

            App.nameInput.reset();
            App.nameInput.setText(SolitaireGame.resultText);
            App.nameInput.editing = true;
            NameInput.shiftMode = false;
            App.nameInput.show();
        }

        enterScreen(screens[screenNumber], loadIndex);

        settingsChanged2 = true;
    }

    /**
     * Drops the fade buffers, starts the menu music and shows screen 2, in mode 2 when paused is
     * true and 0 otherwise.
     */
    public static synchronized void enterMainMenu(boolean paused) {
        App.inMenu = true;
        App.playMusic(0);
        sceneBuffer = null;
        sceneGraphics = null;
        slideDirection = 0;
        enterScreen(screens[2], paused ? 2 : 0);
    }

    /**
     * Opens screen 11 on its remembered page; with showConfirm the edit mode stays open, as after
     * the confirm dialog.
     */
    public static void enterMenuScreen(boolean showConfirm) {
        currentPage = pageMemory[0];
        if (!showConfirm) {
            committedState = false;
            editingOptions = false;
            selectedCell = 0;
            App.needRedraw = true;
        }
        settingsChanged = false;
        slideAnimating = false;
        // The page images are created only when missing, so they survive between visits.
        if (panelImage == null)
            panelImage = Image.createImage(116, 108);
        if (headerImage == null)
            headerImage = Image.createImage(124, 17);

        enterScreen(screens[11], showConfirm ? 2 : 0);
    }

    /**
     * Opens the help screen on its remembered page with no edit mode.
     */
    public static void enterHelp() {
        currentPage = pageMemory[1];
        selectedCell = 0;
        settingsChanged = false;
        slideAnimating = false;
        if (panelImage == null) panelImage = Image.createImage(116, 108);
        if (headerImage == null) headerImage = Image.createImage(124, 17);
        App.needRedraw = true;
        enterScreen(screens[9], 0);
    }

    /**
     * Opens the scores screen; loadState -1 makes draw item 21 start the loader on its next frame.
     */
    public static void enterHighScores(boolean canLeaderboard) {
        currentPage = pageMemory[2];
        selectedCell = 0;
        settingsChanged = false;
        slideAnimating = false;

        if (panelImage == null) panelImage = Image.createImage(116, 108);
        if (headerImage == null) headerImage = Image.createImage(124, 17);

        loadState = -1;
        App.needRedraw = true;
        enterScreen(screens[12], canLeaderboard ? 2 : 0);
    }

    /**
     * Records the page of the current paged screen in pageMemory and as SolitaireGame.gameType;
     * other screens are ignored.
     */
    public static void saveCurrentPage() {
        if (currentScreen != null && screens != null) {
            int page = currentScreen == screens[11] ? 0 : currentScreen == screens[9] ? 1 : currentScreen == screens[12] ? 2 : -1;
            if (page != -1) SolitaireGame.gameType = pageMemory[page] = currentPage;
        }
    }

    /**
     * Leaves the menu and shows the fade screen 13.
     */
    public static void enterGame() {
        App.inMenu = false;
        App.stopMusic();
        enterScreen(screens[13], 0);
    }

    /**
     * Per-tick update: advances tickCount, keeps the screen 3 toggles in step with the sound
     * flags, and on screen 8 posts event 8 once the fade has passed fadeThreshold.
     */
    public static void onBlinkTick(Vector view) throws Exception {
        if (screens == null) return;
        ++tickCount;
        if (view == screens[3]) {
            setItemState(screens[3], 0, App.soundOn);
            setItemState(screens[3], 1, App.fxOn);
            return;
        }
        // This repeats on each later tick while screen 8 stays current.
        if (view == screens[8] && frameCounter >= fadeThreshold) {
            postEvent(8, 8);
        }
    }

    /**
     * Builds a dialog screen with a framed box, a title, soft keys and key hints; type picks the
     * title and the layout.
     */
    public static Vector buildPanelLayer(int type) {
        Vector ring = createPanel(false);
        int startY = 106;
        // Type 0 uses a 66-pixel box at y 84; the others use 52 pixels at y 106, and type 333 at y
        // 96.
        int btnH = type == 0 ? 66 : 52;
        // Puts the key hints 39 pixels (type 0) or 32 pixels above the box bottom, so at y 111,
        // 126 or 116.
        int pad = -(btnH - 21 + 25) / 2 - 4;
        if (type == 0) {
            startY = 84;
            Vector fill = newLayer();
            addDrawItem(fill, 14, 0, 0, 132, 176, 0);
            attachLayer(ring, fill);
        } else if (type == 333) {
            startY -= 10;
        }

        Vector border = newLayer();
        addIcon(4, border, 4, startY + btnH - 16, 0);
        addImageBox(border, 4, startY, 124, btnH, 0);
        addIcon(4, border, 4, startY - 3, 0);
        attachLayer(ring, border);

        Vector label = newLayer();
        int labelId;
        // Types 666 and 667 use the second frame of online labels 1 and 2; other numbers use the
        // first frame of menu label type.
        switch (type) {
            case 0:
            case 333:
                labelId = CONFIRM_TITLE;
                break;
            case 666:
            case 667:
                labelId = ONLINE_LABEL_FRAMES + (type - 666 + 1) * 2;
                break;
            case 668:
                labelId = NAME_TITLE;
                break;
            default:
                labelId = MENU_LABEL_FRAMES + type * 2;
                break;
        }

        addIcon(labelId, label, 66, -9, 3);
        Vector label2 = makeLayerGroup(label, 0, startY + 14);
        attachLayer(ring, label2);
        int buttonY = startY + (btnH + pad);

        // The name dialog gets the name field and one soft key; the others get both key hints and
        // two soft keys.
        if (type == 668) {
            addDrawItem(border, 17, 0, 0, 0, 0, 0);
            attachLayer(ring, makeSoftKey(newLayer(), 2));
        } else {
            addDrawItem(border, 9, 58, buttonY, 21, 25, 8);
            addDrawItem(border, 10, 74, buttonY, 21, 25, 0);
            attachLayer(ring, makeSoftKey(newLayer(), 1));
            attachLayer(ring, makeSoftKey(newLayer(), 0));
        }

        // Type 0 is bracketed by draw items 14 and 15, so the clip is set before its layers and
        // restored after.
        if (type == 0) {
            Vector sky = newLayer();
            addDrawItem(sky, 15, 0, 0, 132, 176, 0);
            attachLayer(ring, sky);
        }

        Vector overlay = newLayer();
        addDrawItem(overlay, 18, 0, 160, 0, 0, 0);
        attachLayer(ring, overlay);
        return ring;
    }

    /**
     * Builds an outlined copy of a label as a packed array with the width in its last slot: glyphs
     * are spread one pixel per gap, drawn opaque white and ringed by two outline colours.
     */
    public static int[] outlineIcon(Object source) {
        int[] pixels;
        int w;
        int h;
        if (source instanceof Image) {
            Image img = (Image) source;
            w = img.getWidth();
            h = img.getHeight();
            pixels = new int[w * h + 1];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
        } else {
            pixels = (int[]) source;
            w = pixels[pixels.length - 1];
            h = (pixels.length - 1) / w;
        }

        // Transparent pixels become 0, then the top-left colour is treated as background.
        int j = pixels.length - 1;
        while (--j >= 0) {
            if ((pixels[j] & 0xFF000000) == 0) {
                pixels[j] = 0;
            }
        }
        removeBackground(pixels);

        // Count the empty columns between glyphs; each gap gets one extra pixel.
        int seams = 0;
        boolean inGap = false;
        int x = w;
        while (--x >= 0) {
            int y = w * h + x;
            while ((y -= w) >= 0 && (pixels[y] & 0xFFFFFF) == 0) {
            }
            if (y < 0) {
                if (!inGap) {
                    ++seams;
                }
                inGap = true;
            } else {
                inGap = false;
            }
        }

        // Two pixels of margin on each side keep the neighbour writes below inside the array.
        int ow = w + seams * 1 + 4;
        int oh = h + 4;
        int[] out = new int[ow * oh + 1];
        int start = 0;
        int ox = 0;
        x = -1;
        while (++x < w) {
            int y = w * h + x;
            // The last column always counts as a gap, so the final glyph is copied.
            while ((y -= w) >= 0 && ((pixels[y] & 0xFFFFFF) == 0 || x == w - 1)) {
            }
            if (y < 0) {
                if (!inGap) {
                    int cut = start - 1;
                    while (++cut <= x) {
                        // Each glyph is copied with a 2-pixel margin, shifted right by one pixel
                        // per gap before it.
                        int dstIndex = cut + ox * 1 + ow * 2 + 2;
                        int yy = -1;
                        while (++yy < h) {
                            if ((pixels[cut + yy * w] & 0xFFFFFF) != 0) {
                                out[dstIndex] = -1;
                            }
                            dstIndex += ow;
                        }
                    }
                    ++ox;
                    start = x;
                }
                inGap = true;
            } else {
                inGap = false;
            }
        }

        // Marks each glyph pixel and its four diagonal neighbours in temp.
        int[] temp = new int[out.length];
        j = out.length;
        while (--j >= 0) {
            if (out[j] != 0) {
                temp[j] += 1;
                temp[j - 1 - ow] += 1;
                temp[j + 1 - ow] += 1;
                temp[j - 1 + ow] += 1;
                temp[j + 1 + ow] += 1;
            }
        }

        j = out.length;
        while (--j >= 0) {
            if (temp[j] != 0) {
                temp[j] = -16236539;
            }
        }

        // In each column, the first empty pixel below a marked run gets the second colour, a
        // one-pixel drop shadow.
        x = -1;
        while (++x < ow) {
            boolean inside = false;
            int yy = -1;
            while (++yy < oh) {
                if (temp[x + yy * ow] == 0) {
                    if (inside) {
                        temp[x + yy * ow] = -10187165;
                        inside = false;
                    }
                } else {
                    inside = true;
                }
            }
        }

        // Glyph pixels are copied back on top of the outline.
        j = out.length;
        while (--j >= 0) {
            if (out[j] != 0) {
                temp[j] = out[j];
            }
        }
        temp[temp.length - 1] = ow;
        return temp;
    }

    /**
     * Treats the colour of element 0 as background and sets every matching element to 0.
     */
    public static void removeBackground(int[] pixels) {
        int bg = pixels[0];
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] == bg) pixels[i] = 0;
        }
    }

    /**
     * Returns steps + 2 frames: src, steps images blending size and colour toward dst, and dst
     * itself; with one step frames[1] is dst resampled.
     */
    public static Object[] buildTween(Object src, Object dst, int steps) {
        int[] srcPixels;
        int[] dstPixels;
        int sw;
        int sh;
        int dw;
        int dh;

        if (src instanceof Image) {
            Image img = (Image) src;
            sw = img.getWidth();
            sh = img.getHeight();
            srcPixels = new int[sw * sh];
            img.getRGB(srcPixels, 0, sw, 0, 0, sw, sh);
        } else {
            srcPixels = (int[]) src;
            sw = srcPixels[srcPixels.length - 1];
            sh = (srcPixels.length - 1) / sw;
        }

        if (dst instanceof Image) {
            Image img = (Image) dst;
            dw = img.getWidth();
            dh = img.getHeight();
            dstPixels = new int[dw * dh];
            img.getRGB(dstPixels, 0, dw, 0, 0, dw, dh);
        } else {
            dstPixels = (int[]) dst;
            dw = dstPixels[dstPixels.length - 1];
            dh = (dstPixels.length - 1) / dw;
        }

        removeBackground(srcPixels);
        removeBackground(dstPixels);

        // The ends keep the caller's objects unchanged.
        Object[] frames = new Object[steps + 2];
        frames[0] = src;
        frames[steps + 1] = dst;
        int i = steps;
        if (steps > 0) {
            do {
                // Size is interpolated linearly; each pixel samples the nearest source and target
                // pixel.
                int w = sw + (dw - sw) * i / steps;
                int h = sh + (dh - sh) * i / steps;
                int[] frame = new int[w * h + 1];

                int y = -1;
                while (++y < h) {
                    int x = -1;
                    while (++x < w) {
                        int sc = srcPixels[y * sh / h * sw + x * sw / w];
                        int ec = dstPixels[y * dh / h * dw + x * dw / w];

                        // Blend weight in 1/256 steps; frame i uses i/steps, so the last
                        // interpolated frame equals dst.
                        int h2 = (i << 8) / steps;

                        int sa = sc >>> 24;
                        int ea = ec >>> 24;

                        int sr = sc >>> 16 & 0xFF;
                        int er = ec >>> 16 & 0xFF;

                        int sg = sc >>> 8 & 0xFF;
                        int eg = ec >>> 8 & 0xFF;

                        int sb = sc & 0xFF;

                        // Each channel moves from source to target by the weight; the addition
                        // binds before the shift.
                        frame[y * w + x] = sa + ((ea - sa) * h2 >> 8) << 24 | sr + ((er - sr) * h2 >> 8) << 16
                                | sg + ((eg - sg) * h2 >> 8) << 8 | sb + (((ec & 0xFF) - sb) * h2 >> 8);
                    }
                }

                frame[frame.length - 1] = w;
                frames[i] = frame;
                // The packed frame is re-encoded as an image so it can be drawn with drawImage.
                byte[] bytes = Utils.encodePng(frame, w, true);
                frames[i] = Image.createImage(bytes, 0, bytes.length);
            } while (--i > 0);
        }

        return frames;
    }

    /**
     * Returns steps + 1 frames growing from the original size to mode times it, nearest-neighbour
     * scaled.
     */
    public static Object[] buildScaleFrames(Object src, int mode, int steps) {
        int[] pixels;
        int w;
        int h;
        if (src instanceof Image) {
            Image img = (Image) src;
            w = img.getWidth();
            h = img.getHeight();
            pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
        } else {
            pixels = (int[]) src;
            w = pixels[pixels.length - 1];
            h = (pixels.length - 1) / w;
        }

        removeBackground(pixels);
        Object[] frames = new Object[steps + 1];
        // The first card back is reused as frame 0 instead of being re-encoded.
        if (src == SolitaireGame.cardBack[0]) {
            frames[0] = SolitaireGame.cardBack[0];
        } else {
            byte[] bytes = Utils.encodePng(pixels, w, true);
            frames[0] = Image.createImage(bytes, 0, bytes.length);
        }

        int i = steps;
        while (i-- > 0) {
            // Frame i + 1 grows by (mode - 1) * (i + 1)/steps; with mode 2 and steps 4, frames[2]
            // is 1.5 times the size.
            int nw = w + (mode - 1) * w * (i + 1) / steps;
            int nh = h + (mode - 1) * h * (i + 1) / steps;
            // Scale in 1/16 units: 16 plus (mode - 1) * 16 * (i + 1)/steps, 24 in the example
            // above.
            int scale = 16 + (mode - 1) * ((i + 1) << 4) / steps;
            int[] frame = new int[nw * nh + 1];

            int y = -1;
            while (++y < nh) {
                int x = -1;
                while (++x < nw) {
                    // Source coordinates are x * 16 / scale, so scale 24 samples two of every
                    // three source pixels.
                    frame[y * nw + x] = pixels[(y << 4) / scale * w + (x << 4) / scale];
                }
            }

            frame[frame.length - 1] = nw;
            frames[i + 1] = Image.createRGBImage(frame, nw, nh, true);
        }

        return frames;
    }

    /**
     * Called every frame; besides the logo it advances the bob phase.
     */
    public static void drawWatermark(Graphics g) {
        scrollOffset += 17;
        if (logoVisible) {
            g.setClip(0, 0, 132, 176);
            g.drawImage(Assets.getImage(1), 114, 166, 0);
        }
    }

    /**
     * Builds the meter background and the meter bar image once each; both are kept in Assets.
     */
    public static void createIconImages() {
        if (Assets.isEmpty(METER_BACKGROUND)) {
            Image bar = Image.createImage(104, 11);
            Graphics g = bar.getGraphics();
            g.drawImage(Assets.getImage(5), 0, 0, 0);
            g.setColor(21760);

            // Grid lines every 6 pixels from -2, so inside the 104x11 image they fall at 4 and 10,
            // and at 4, 10, ... 100 across.
            int y = -8;
            y += 6;
            while (y < 11) {
                g.drawLine(0, y, 104, y);
                y += 6;
            }

            int x = -8;
            x += 6;
            while (x < 104) {
                g.drawLine(x, 0, x, 11);
                x += 6;
            }
            Assets.put(METER_BACKGROUND, bar);
        }

        // An 8x11 strip whose green goes from about 24 at row 1 to 232 at row 10.
        if (Assets.isEmpty(METER_BAR)) {
            Image strip = Image.createImage(8, 11);
            Graphics g = strip.getGraphics();
            int z = 11;
            while (--z >= 0) {
                g.setColor(0, 255 - z * 255 / 11, 0);
                g.drawLine(0, 11 - z, 8, 11 - z);
            }
            Assets.put(METER_BAR, strip);
        }
    }

    /**
     * Draws the meter background and three stripes moving up; the clip keeps them inside the
     * meter.
     */
    public static void drawProgressBar(Graphics g, int x, int y) {
        g.setClip(x, y, 104, 11);
        g.drawImage(Assets.getImage(METER_BACKGROUND), x, y, 0);
        g.setColor(13056);
        // The stripe starts at row 11 and moves up one row every 2 ticks over 21 positions.
        g.drawLine(x, (y += 11 - (tickCount >> 1) % 21), x + 103, y);
        g.setColor(21760);
        ++y;
        g.drawLine(x, y, x + 103, y);
        g.setColor(30464);
        ++y;
        g.drawLine(x, y, x + 103, y);
    }

    /**
     * Blinks a 2x2 red dot at the meter's top-right while the meter is inactive, 4 ticks on and 4
     * off.
     */
    public static void drawCursorBlink(Graphics g, int x, int y, boolean active) {
        g.setClip(0, 0, 132, 176);
        if (!active && (tickCount >> 2 & 1) == 0) {
            g.setColor(16711680);
            g.fillRect(x + 104 - 2 - 2, 1 + y + 1, 2, 2);
        }
    }

    /**
     * One overall level plus barCount ints for each of 20 waves.
     */
    public static final void initWaveBuffer() {
        waveState = new int[barCount * 20 + 1];
    }

    /**
     * Draws 20 waves as vertical lines mirrored about the meter centre, refreshing spent waves and
     * moving the overall level toward its target.
     */
    public static void drawWaveMeter(Graphics g, int x, int y, int[] meter, boolean mode) {
        drawProgressBar(g, x, y);
        byte[] wave = Assets.getBytes(76);
        int spare = 0;
        int idx = 0;
        idx++;

        // meter[0] is the overall level, followed by step, start column and amplitude per wave.
        int fallback = meter[0];
        int u10 = 20;
        while (--u10 >= 0) {
            int jump = meter[idx++];
            int left = meter[idx++];
            int vel = meter[idx];

            // A wave whose amplitude fell below 2 restarts with step 15..34, start column 0..51
            // and an amplitude below the overall level.
            if (vel < 2) {
                idx -= 2;
                meter[idx++] = MathUtil.nextInt(20) + 15;
                meter[idx++] = MathUtil.nextInt(52);
                vel = meter[idx] = fallback > 0 ? MathUtil.nextInt(fallback) : 0;
            }

            // Amplitude drops by 10 per frame, never below 1.
            meter[idx++] = Math.max(vel - 10, 1);

            // Samples columns 0, jump + 1, 2*(jump + 1) and so on, while each drawn line moves one
            // pixel inward from the edges.
            for (int col = -1; ++col < 128; col += jump) {
                // A sample of 127 at amplitude 84 gives a half-height of 11 pixels.
                int height = wave[col] * vel * 17 / 16129;
                // Colour moves from green to red and is fully red from half-height 5 up.
                int glow = Math.abs(height) * 255 / 5;
                if (glow > 255) {
                    glow = 255;
                }
                if (height > 0) {
                    g.setColor(glow, 255 - glow, 0);
                    g.drawLine(x + left, y + 5 - height, x + left++, y + 5 + height);
                    g.drawLine(x + 104 - left, y + 5 - height, x + 104 - left, y + 5 + height);
                }
            }
        }

        g.setColor(39168);
        g.drawLine(x, y + 5, x + 104, y + 5);
        // The level climbs 20 per frame when active and falls 20 otherwise, kept at least 1.
        int offset = fallback + (mode ? 20 : -20);
        if (offset <= 0) {
            offset = 1;
        }

        if (App.guiMode) invalidateItem(screens[3], 2);
        Object object = null;
        // The level is capped at 84 in gui mode and at 0 otherwise, so outside gui mode new waves
        // get amplitude 0.
        int limit = App.guiMode ? 84 : 0;
        if (offset > limit) {
            offset = limit;
        }
        meter[0] = offset;

        drawCursorBlink(g, x, y, mode);
    }

    /**
     * 11 levels, 11 peaks and 11 hold counters.
     */
    public static void initPulseBuffer() {
        pulseState = new int[33];
    }

    /**
     * Draws 11 bars 9 pixels apart whose levels jump up at random and fall one step per frame,
     * with peak marks that hold and then fall.
     */
    public static void drawPulseMeter(Graphics g, int x, int y, int[] pulse, boolean mode) {
        drawProgressBar(g, x, y);

        if (App.guiMode) {
            invalidateItem(screens[3], 2);
        }

        // pulse holds 11 bar levels, then 11 peak levels, then 11 peak hold counters.
        int scale = App.guiMode && !mode ? 0 : 7;

        Image bar = Assets.getImage(METER_BAR);

        int i = -1;
        while (++i < 11) {
            // Targets are random in 0..7, or -5 in gui mode while inactive so the bars drain.
            int level = scale > 0 ? MathUtil.nextInt(scale + 1) : -5;

            // A bar only rises when the target beats its level and a second random test passes;
            // otherwise it falls by one.
            if (pulse[i] < level && MathUtil.nextInt(5) > 2) {
                pulse[i] = level;
                if (pulse[i + 11] < level) {
                    pulse[i + 11] = level;
                }
                // A new rise restarts the peak hold at 5 frames.
                pulse[i + 22] = 5;
            } else {
                level = --pulse[i];
            }

            int px = x + i * 9;
            g.setClip(px, y + 11 - level, 8, 11);
            g.drawImage(bar, px, y, 0);

            // The peak stays while the hold counter is positive and drops one step per frame after
            // that.
            int max = pulse[i + 22];
            pulse[i + 22] = max - 1;
            int peak;
            if (max > 0) {
                peak = pulse[i + 11];
            } else {
                peak = --pulse[i + 11];
            }
            if (max < 0) {
                max = 0;
            }

            g.setClip(x, y, 104, 11);
            // The peak colour fades with the hold: counter 5 gives (128, 255, 128), 0 gives (0,
            // 127, 0).
            max = max * 128 / 5;
            g.setColor(max, max + 127, max);
            g.drawLine(px, y + 11 - peak, px + 7, y + 11 - peak);
        }

        drawCursorBlink(g, x, y, mode);
    }

    /**
     * On screen 10 resource 111 is loaded if missing; on screen 2 the logo is switched on.
     */
    public static void onScreenEntered(Vector screen) throws Exception {
        if (screens == null || screen == null) return;
        if (screen == screens[10]) {
            if (Assets.isEmpty(111)) {
                Assets.loadResource(111, 2);
                Assets.flush();
            }
        } else if (screen == screens[2]) {
            logoVisible = true;
            Assets.setResourceMode(111, 2);
        }
    }

    /**
     * Handles key 1 (leave edit), 2 and 5 (move), 6 (open edit) and 8 (select or start game); any
     * key is ignored during a slide.
     */
    public static void handleKeyPress(int key) {
        if (slideDirection != 0) {
            return;
        }
        switch (key) {
            case 1:
                // Leaving an edit mode: with changes, the confirm dialog opens; without, the mode
                // closes and the page is repainted.
                if (editingOptions != committedState) {
                    // An equal pair means a change, because a set item 37 or 38 stands for a false
                    // flag; for the difficulty the stored value's item is no longer set.
                    settingsChanged = settingsChanged && editingOptions ? !isSet(currentScreen, 34 + SolitaireGame.difficulty) :
                            isSet(currentScreen, 37) == SolitaireGame.drawThree || isSet(currentScreen, 38) == SolitaireGame.threePasses;

                    if (settingsChanged) {
                        switchScreen(4);
                        return;
                    }
                    // Only the mode of the current page is closed.
                    if (currentPage == 4) {
                        setCommittedStateCascade(false);
                    } else if (currentPage == 1) {
                        setCommittedState(false);
                    }
                    showPage(currentPage);
                    return;
                }
                break;
            case 2:
            case 5:
                moveCursor(key);
                return;
            case 6:
                // Opens the edit mode of page 4 or 1 with the cursor on the first cell, then dims
                // the panel and paints the header that draw item 12 shows.
                if (currentScreen == screens[11] && editingOptions == committedState
                        && (currentPage == 4 || currentPage == 1)) {
                    if (currentPage == 4) {
                        selectedCell = 0;
                        setCommittedStateCascade(true);
                        setDifficultyChoice(SolitaireGame.difficulty);
                    } else {
                        selectedCell = 0;
                        setCommittedState(true);
                        applyRowState(SolitaireGame.drawThree ? 1 : 0);
                        applyRowState(SolitaireGame.threePasses ? 3 : 2);
                    }
                    blurPanel();
                    drawHeader();
                    return;
                }
                break;
            case 8:
                // In an edit mode, select sets the cell's choice only when it is not already set.
                if (editingOptions) {
                    if (!isSet(currentScreen, 34 + selectedCell)) {
                        setDifficultyChoice(selectedCell);
                        return;
                    }
                    break;
                }
                // The rule cell toggles its row when its parity disagrees with the row's state.
                if (committedState) {
                    if (((selectedCell & 1) == 0) != isSet(currentScreen, selectedCell < 2 ? 37 : 38)) {
                        applyRowState(selectedCell);
                        return;
                    }
                    break;
                }
                // With no edit mode, select starts a game from pages 0..4; playing is true when
                // started from the help screen.
                if (currentScreen != screens[12] && currentPage < 5) {
                    SolitaireGame.restarted = false;
                    SolitaireGame.playing = currentScreen == screens[9];
                    SolitaireGame.variant = -1;
                    enterGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key 2 moves one way and key 5 the other, either sliding pages or moving the edit cursor.
     */
    private static void moveCursor(int direction) {
        int dir = direction == 2 ? 1 : 0;
        // With no edit mode a slide starts and the page changes at once; the slider animates
        // toward it.
        if (editingOptions == committedState) {
            if (slideDirection != 0) return;
            slideDirection = dir != 0 ? 1 : -1;
            slideAnimating = true;
            slideRemaining = 24;
            // Wraps at both ends: with 5 pages, page 4 moves to 0 and page 0 back to 4.
            currentPage = dir != 0 ? ++currentPage % pageCount : (--currentPage + pageCount) % pageCount;
            SolitaireGame.gameType = currentPage;
            return;
        }

        // Key 2 moves the cursor back and key 5 forward, wrapping over 3 difficulty cells or 4
        // rule cells.
        if (editingOptions) {
            selectedCell = dir != 0 ? (--selectedCell + 3) % 3 : ++selectedCell % 3;
        } else {
            selectedCell = dir != 0 ? (--selectedCell + 4) % 4 : ++selectedCell % 4;
        }
    }

    /**
     * In gui mode on a dialog screen, acts as the back button; exceptions are swallowed.
     */
    public static void retryAction() {
        if (App.guiMode) {
            if (currentScreen != screens[5] && currentScreen != screens[6] && currentScreen != screens[4]
                    && currentScreen != screens[15] && currentScreen != screens[18] && currentScreen != screens[16] && currentScreen != screens[17])
                return;
            try {
                handleButton(3, currentScreen, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches online scores: connects to the stored URL text or a default, reports scores unless
     * item 0 is selected, then marks the result in loadState.
     */
    public static void loadRemoteData() {
        // A second call while one runs only sets loadState to 1, which shows the message page.
        if (loadingInProgress) {
            loadState = 1;
            return;
        }
        loadingInProgress = true;
        // Priority 1 is the lowest thread priority, leaving the drawing thread ahead.
        loaderThread.setPriority(1);
        loadState = 0;
        if (NetworkClient.urlText != null && !NetworkClient.urlText.equals("")) {
            NetworkClient.connect(NetworkClient.urlText);
        } else {
            NetworkClient.connectDefault("www");
        }

        // Each step runs only while loadState is still 0, so a change made during connecting skips
        // the rest.
        if (loadState == 0) {
            if (selectedIndex != 0) NetworkClient.reportScores();
            NetworkClient.finish();
        }

        if (loadState == 0) {
            loadState = 3;
        }
        loadingInProgress = false;
    }
}
