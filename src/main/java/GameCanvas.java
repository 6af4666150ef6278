/*
 * Runs a full-screen MIDP canvas whose single render thread waits for frame requests, or wakes on
 * a timeout when throttled. On each pass it checks whether the current displayable is shown,
 * pausing or resuming the app, and calls repaint only when no paint is in progress. paint runs any
 * pending app action, advances state transitions, then either hands off to SolitaireGame in menu
 * mode or applies one queued key press, draws, and applies one queued release. Key callbacks only
 * record codes into two-slot buffers, so input takes effect on the paint call. The same run method
 * also serves one-shot tasks launched through startTask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static boolean stopped;
    public static int pendingTask;
    public static Thread thread;
    /**
     * 0 after the loop queues a repaint, 1 while paint runs, 2 once it finishes; paint proceeds
     * only from 0. It is volatile because the loop reads it outside the lock.
     */
    public static volatile int paintState;
    public static boolean paintWaiting;
    public static boolean frameRequested;
    public static boolean throttled;
    public static int keyCode;
    public static int secondKeyCode;
    public static int releasedKeyCode;
    public static int secondReleasedKeyCode;
    /**
     * The second slot holds a press that arrives before the first is consumed; a third press
     * overwrites it.
     */
    public static boolean secondKeyPending;
    public static boolean secondReleasePending;
    public static boolean keyPending;
    public static boolean releasePending;
    public static int state;
    public static int nextState;
    public static int idleLimit = 40;
    public static int frameDelay = 20;
    /**
     * Computed once at class load as 40 - 20 = 20 ms; later changes to idleLimit or frameDelay do
     * not update it.
     */
    public static int waitTimeout = GameCanvas.idleLimit - GameCanvas.frameDelay;
    public static int shownCounter;
    public static int hiddenCounter = 1;

    public GameCanvas(boolean throttle) {
        setFullScreenMode(true);
        state = 0;
        throttled = throttle;
        pendingTask = -1;
        instance = this;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // Read before notifying, because startTask's caller is released by that notify.
        int task = pendingTask;

        synchronized (instance) {
            instance.notifyAll();
        }

        // A non-negative task means startTask launched this thread: it runs the task once and
        // ends, and any throwable exits the app. The constructor sets -1, so its thread enters the
        // render loop.
        if (task >= 0) {
            try {
                runTask(task);
            } catch (Throwable exception) {
                App.exitApp();
            }
            return;
        }

        while (!stopped) {
            // When throttled, the thread wakes every waitTimeout ms to keep frames coming;
            // otherwise it sleeps until requestRepaint or setThrottled notifies it.
            synchronized (thread) {
                if (!frameRequested) {
                    try {
                        if (throttled) {
                            thread.wait(waitTimeout);
                        } else {
                            thread.wait();
                        }
                    } catch (Exception exception) {
                    }
                }
            }

            if (App.started && !stopped && !GameScreen.busy) {
                Displayable current = App.display.getCurrent();

                if (current != null && current.isShown()) {
                    // Each hidden pass resets shownCounter to 40, so the app resumes only after 40
                    // consecutive shown passes. The count then goes negative, so resume is not
                    // repeated.
                    if (--shownCounter == 0) {
                        App.resume();
                        hiddenCounter = 1;
                    }
                } else if (--hiddenCounter < 4) {
                    hiddenCounter = 1;
                    GameScreen.pausedFlag = false;
                    GameScreen.slideAnimating = false;
                    App.pause();
                    shownCounter = 40;
                }
            }

            if (throttled || frameRequested) {
                // Skip this frame while a paint is still in progress
                paintWaiting = paintState == 1;
                if (paintWaiting) continue;
                // Resetting to 0 lets paint accept the next call; the repaint area is a fixed
                // 132x176.
                paintState = 0;
                repaint(0, 0, 132, 176);
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    public static void requestRepaint() {
        // The unlocked check skips locking when a frame is already requested.
        if (!frameRequested) {
            synchronized (thread) {
                frameRequested = true;
                thread.notify();
            }
        }
        Thread.yield();
    }

    public static Thread startTask(int task) {
        // The caller holds the instance lock while starting the thread, so the new thread's
        // notifyAll can only run after wait releases it. The method returns once the task thread
        // has read pendingTask.
        Thread t = new Thread(instance);
        pendingTask = task;
        synchronized (instance) {
            t.start();
            try {
                instance.wait();
            } catch (Exception exception) {
            }
        }
        return t;
    }

    public static void setThrottled(boolean throttle) {
        throttled = throttle;
        synchronized (thread) {
            thread.notify();
        }
    }

    public final void paint(Graphics graphics) {
        // System-initiated paints are ignored unless throttled or a frame was requested, and
        // overlapping calls are ignored unless paintState is 0.
        if (!throttled && !frameRequested || paintState != 0) return;

        try {
            synchronized (thread) {
                paintState = 1;
                frameRequested = false;
            }

            if (App.actionPending) {
                App.actionPending = false;
                App.performAction(App.pendingActionId);
            }

            processStates();

            if (App.menuMode) {
                SolitaireGame.paint(graphics);
            } else {
                // The second buffered press moves into the first slot, so one press is applied per
                // frame.
                if (!keyPending && secondKeyPending) {
                    keyPending = true;
                    secondKeyPending = false;
                    keyCode = secondKeyCode;
                }

                if (keyPending) {
                    applyState(keyCode, mapKey(keyCode));
                    keyPending = false;
                }

                drawState(graphics);

                if (!releasePending && secondReleasePending) {
                    releasePending = true;
                    secondReleasePending = false;
                    releasedKeyCode = secondReleasedKeyCode;
                }

                if (releasePending) {
                    // On release the mapped value is discarded.
                    mapKey(releasedKeyCode);
                    clearFlags();
                    releasePending = false;
                }
            }

            // Four red copies offset by one pixel around the white text form an outline. A zero
            // delay is seeded to 60 and decremented every frame, so the text shows for 60 frames
            // (60→59 on the first, 1→0 on the sixtieth).
            if (SolitaireGame.infoText != "") {
                graphics.setColor(0xFF0000);
                graphics.drawString(SolitaireGame.infoText, 1, 100, 0);
                graphics.drawString(SolitaireGame.infoText, 3, 100, 0);
                graphics.drawString(SolitaireGame.infoText, 1, 101, 0);
                graphics.drawString(SolitaireGame.infoText, 3, 101, 0);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(SolitaireGame.infoText, 2, 100, 0);
                if (SolitaireGame.frameDelay == 0) SolitaireGame.frameDelay = 60;
                if (--SolitaireGame.frameDelay == 0) SolitaireGame.infoText = "";
            }
        } catch (Throwable throwable) {
        } finally {
            // If the loop skipped a frame because this paint was running and no new request came
            // in, the loop is woken to continue.
            synchronized (thread) {
                paintState = 2;
                if (paintWaiting && !frameRequested) {
                    Thread.yield();
                    thread.notify();
                }
            }
        }
    }

    public final void keyPressed(int key) {
        if (stopped) return;

        // In menu mode every key except '#' and '0' goes to SolitaireGame.
        if (App.menuMode && key != '#' && key != '0') {
            SolitaireGame.keyPressed(key);
            return;
        }

        // '0' opens the overlay except on screen 18. On that screen with the overlay enabled, '#'
        // is ignored; otherwise '#' exits.
        if (App.overlayEnabled && key == '0' && GameScreen.currentScreen != GameScreen.screens[18]) {
            App.openOverlay();
            return;
        }

        if (key == '#') {
            if (App.overlayEnabled && GameScreen.currentScreen == GameScreen.screens[18]) return;
            App.exitApp();
            return;
        }

        if (!keyPending) {
            keyPending = true;
            keyCode = key;
        } else {
            secondKeyPending = true;
            secondKeyCode = key;
        }
    }

    public final void keyReleased(int key) {
        // Releases skip the stopped check that presses use.
        if (App.menuMode) {
            SolitaireGame.keyReleased(key);
            return;
        }

        if (!releasePending) {
            releasePending = true;
            releasedKeyCode = key;
        } else {
            secondReleasePending = true;
            secondReleasedKeyCode = key;
        }
    }

    public final int mapKey(int key) {
        int mapped = 0;

        // '2', '4', '6', '8' and '5' map to the Canvas game-action values UP, LEFT, RIGHT, DOWN
        // and FIRE. The other listed digits and '*' map to their own character codes, and '#' maps
        // to 0. Unlisted codes fall to getGameAction, and a code it rejects leaves 0.
        switch (key) {
            case -245:
            case -244:
            case -4:
                mapped = 13;
                break;
            case -1:
            case '5':
                mapped = 8;
                break;
            case '#':
                mapped = 0;
                break;
            case '2':
                mapped = 1;
                break;
            case '4':
                mapped = 2;
                break;
            case '6':
                mapped = 5;
                break;
            case '8':
                mapped = 6;
                break;
            case '*':
                mapped = 42;
                break;
            case '0':
                mapped = 48;
                break;
            case '1':
                mapped = 49;
                break;
            case '3':
                mapped = 51;
                break;
            case '7':
                mapped = 55;
                break;
            case '9':
                mapped = 57;
                break;
            default:
                try {
                    mapped = getGameAction(key);
                } catch (Exception exception) {
                }
        }

        return mapped;
    }

    public static void processStates() throws Exception {
        // One pass runs the exit handling for the old state and the entry handling for the new
        // one. If a handler changes nextState, another pass runs.
        while (state != nextState) {
            switch (state) {
                case -2:
                    if (SolitaireGame.shadowTop == null) GameScreen.releaseResources();
                    break;
            }

            Assets.flush();

            switch (state = nextState) {
                case -1:
                    GameScreen.initGameScreen();
                    break;
                case -3:
                    SolitaireGame.initialized = false;
                    if (App.menu == null) App.menu = new SolitaireGame();
                    SolitaireGame.reset();
                    SolitaireGame.loadResources();
                    break;
            }

            // Buffered input is cleared after each transition so keys pressed in the old state are
            // not applied in the new one.
            releasePending = false;
            secondReleasePending = false;
            keyPending = false;
            secondKeyPending = false;
        }
    }

    private static void runTask(int task) throws Exception {
        switch (task) {
            case 0:
                GameScreen.resetGame();
                return;
        }
    }

    private static void drawState(Graphics graphics) throws Throwable {
        // Only state -2 draws a screen, but the overlay is drawn in any state when enabled.
        switch (state) {
            case -2:
                GameScreen.paint(graphics);
                break;
        }

        if (App.overlayEnabled) GameScreen.drawOverlay(graphics);
    }

    private static void applyState(int key, int action) throws Exception {
        switch (state) {
            case -2:
                // The raw key and its mapped action are both passed on.
                GameScreen.handleKey(key, action);
                break;
        }
    }

    private static void clearFlags() {
        switch (state) {
            case -2:
                GameScreen.pausedFlag = false;
                GameScreen.slideAnimating = false;
                break;
        }
    }

    public final void showNotify() {
        // The same flags are cleared by clearFlags for state -2.
        GameScreen.pausedFlag = false;
        GameScreen.slideAnimating = false;
        GameScreen.onShow();
    }

    public final void hideNotify() {
        // Pausing is skipped while GameScreen.busy, the same condition the render loop checks.
        if (!GameScreen.busy) App.pause();
    }
}
