/*
 * Boots the MIDlet and follows it from screen 8 to screen 0, then with '5' presses through screen
 * 1 to the main menu, screen 2. It then hides and shows the canvas and quits with '#'. The tests
 * share one instance in name order, so the later two start from the main menu the first one
 * reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet starts in the host, runs through its states and can be left and come back to. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startsThroughIntroLanguageSoundAndLoadingIntoTheMainMenu() throws Exception {
        Host.boot();
        // screens may still be null at this point, so it is checked first.
        Host.waitFor(() -> BaseCanvas.screens != null && BaseCanvas.currentScreen == BaseCanvas.screens[8], 10000);
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[0], 15000);
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[1], 5000);
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.screens != null && BaseCanvas.screens[2] != null && BaseCanvas.currentScreen == BaseCanvas.screens[2], 20000);
        assertEquals(-2, GameCanvas.state);
        assertTrue(App.smallFont != null && Assets.getText(8).length() > 0);
    }

    @Test
    public void b_hidingPausesAndShowingResumes() throws Exception {
        // Making any other Displayable current hides the canvas.
        App.display.setCurrent(new Form("away"));
        Host.waitFor(() -> App.paused, 5000);
        App.display.setCurrent(GameCanvas.instance);
        Host.waitFor(() -> !App.paused, 10000);
        assertSame(BaseCanvas.screens[2], BaseCanvas.currentScreen);
    }

    @Test
    public void c_hashQuits() throws Exception {
        Host.press('#');
        Host.waitFor(() -> GameCanvas.stopped, 5000);
    }
}
