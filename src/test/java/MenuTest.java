/*
 * Drives the menu screens with key presses, running the tests in name order on one booted MIDlet,
 * so each test starts on the screen the one before ended on, mostly the main menu (screen 2).
 * Screens are compared by identity with the entries of BaseCanvas.screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens through GameScreen's own handlers, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.bootToMainMenu();
    }

    static Vector screen(int n) {
        return BaseCanvas.screens[n];
    }

    static void waitScreen(int n) throws Exception {
        Host.waitFor(() -> BaseCanvas.currentScreen == screen(n), 5000);
    }

    @Test
    public void a_mainMenuSkipsHiddenEntriesAndAboutGoesBack() throws Exception {
        // The cursor starts on entry 0, so the first down reaches 1.
        Host.press('8');
        Host.press('8');
        // Entry 2 (online) is hidden without a score server, so down goes from 1 to 3.
        assertEquals(3, BaseCanvas.selectedIndex);
        Host.press('8');
        assertEquals(5, BaseCanvas.selectedIndex);
        // Entry 5 opens screen 10, which the right soft key leaves for the main menu.
        Host.press('5');
        waitScreen(10);
        Host.press(Host.RIGHT_SOFT);
        waitScreen(2);
    }

    @Test
    public void b_soundSettingsAreKeptOnLeaving() throws Exception {
        // Entry 1 opens screen 3, where down then fire turn the effects off. Leaving by the soft
        // key keeps that setting, while sound stays on.
        BaseCanvas.selectItem(screen(2), 1);
        Host.press('5');
        waitScreen(3);
        Host.press('8');
        Host.press('5');
        assertFalse(App.fxOn);
        Host.press(Host.RIGHT_SOFT);
        waitScreen(2);
        assertFalse(App.fxOn);
        assertTrue(App.soundOn);
    }

    @Test
    public void c_exitDialogBacksOutWithTheBackKey() throws Exception {
        // On the main menu the right soft key opens screen 6, and the same key there returns
        // without exiting.
        Host.press(Host.RIGHT_SOFT);
        waitScreen(6);
        Host.press(Host.RIGHT_SOFT);
        waitScreen(2);
    }

    @Test
    public void d_pagesSlideAndOptionsAskBeforeTheyChange() throws Exception {
        BaseCanvas.selectItem(screen(2), 0);
        Host.press('5');
        waitScreen(11);
        int page = GameScreen.currentPage;
        Host.press('6');
        // Right moves to the previous page, wrapping over five pages: from page 0 it lands on 4.
        Host.waitFor(() -> GameScreen.slideDirection == 0 && GameScreen.currentPage == (page + 4) % 5, 3000);
        for (int i = 0; i < 5 && GameScreen.currentPage != 1; i++) {
            Host.press('6');
            Host.waitFor(() -> GameScreen.slideDirection == 0, 3000);
        }
        boolean drawThree = SolitaireGame.drawThree;
        Host.press('8');
        assertTrue(GameScreen.committedState);
        // Choosing the cell opposite the current draw-three setting makes fire propose a change. 2
        // then opens screen 4, and declining with the soft key must leave drawThree as it was.
        GameScreen.selectedCell = drawThree ? 0 : 1;
        Host.press('5');
        Host.press('2');
        waitScreen(4);
        Host.press(Host.RIGHT_SOFT);
        waitScreen(11);
        assertEquals(drawThree, SolitaireGame.drawThree);
        Host.press('2');
        assertFalse(GameScreen.committedState);
    }

    @Test
    public void e_theInGameRestartDialogDealsAnew() throws Exception {
        for (int i = 0; i < 5 && GameScreen.currentPage != 4; i++) {
            Host.press('6');
            Host.waitFor(() -> GameScreen.slideDirection == 0, 3000);
        }
        // Page 4 starts a CardGame at canvas state -3.
        Host.press('5');
        Host.waitFor(() -> GameCanvas.state == -3 && SolitaireGame.game instanceof CardGame && SolitaireGame.phase == 1, 10000);
        // The old pile arrays and stock are kept so the new deal can be told from the old one.
        int[][] old = SolitaireGame.pileCards;
        int[] before = old[0].clone();
        // The soft key opens the in-game menu. Two rights and fire pick the entry that shows
        // screen 17 with state -2, where right and fire confirm the restart.
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> SolitaireGame.menuShown, 3000);
        Host.press('6');
        Host.press('6');
        Host.press('5');
        waitScreen(17);
        assertEquals(-2, GameCanvas.state);
        Host.press('6');
        Host.press('5');
        // The restart clears the piles and deals into new ones; the old game is still at phase 1 until then.
        Host.waitFor(() -> GameCanvas.state == -3 && !SolitaireGame.menuShown && SolitaireGame.pileCards != old && SolitaireGame.phase == 1, 10000);
        assertFalse(java.util.Arrays.equals(before, SolitaireGame.pileCards[0]));
        // Play goes on on screen 13.
        assertSame(screen(13), BaseCanvas.currentScreen);
    }
}
