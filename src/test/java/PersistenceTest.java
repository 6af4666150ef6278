/*
 * Checks persistence across two lifetimes of the MIDlet that share one file-backed record store.
 * The test launches main in a child JVM with a fresh user.home. That run draws one card in Golf,
 * prints the piles and quits. The test then boots in-process on the same home and compares piles,
 * statistics and page memory. The second test runs after it by name order and starts from the game
 * the first one left open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saved games, statistics and settings are kept in the record store across runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistenceTest {
    /** The first run (a JVM of its own): draws a card in Golf, quits to the menus, views Help's last page, leaves with '#'. */
    public static void main(String[] args) throws Exception {
        // The finally exits even when a step throws, so the parent's read of this JVM's output
        // always ends.
        try {
            Host.rms = "file";
            Host.bootToMainMenu();
            startGolf();
            Host.press('5');
            Host.waitFor(() -> SolitaireGame.phase == 1 && SolitaireGame.heights[1] == 1, 5000);
            Host.press(Host.RIGHT_SOFT);
            Host.press(Host.RIGHT_SOFT);
            Host.press(Host.RIGHT_SOFT);
            Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[11], 5000);
            // The parent keeps the text after "PILES " up to the first whitespace.
            System.out.println("PILES " + piles());
            Host.press(Host.RIGHT_SOFT);
            BaseCanvas.selectItem(BaseCanvas.screens[2], 3);
            Host.press('5');
            Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[9], 5000);
            Host.press('6');
            Host.waitFor(() -> GameScreen.slideDirection == 0 && GameScreen.currentPage == 5, 3000);
            Host.press(Host.RIGHT_SOFT);
            Host.press('#');
        } finally {
            System.exit(0);
        }
    }

    static void startGolf() throws Exception {
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[11], 5000);
        // Each '4' starts a slide; waiting for it to stop comes before currentPage is read again.
        while (GameScreen.currentPage != 0) {
            Host.press('4');
            Host.waitFor(() -> GameScreen.slideDirection == 0, 3000);
        }
        Host.press('5');
        Host.waitFor(() -> GameCanvas.state == -3 && SolitaireGame.game instanceof BasicGame && SolitaireGame.phase == 1, 10000);
        Host.frames(3);
    }

    static String piles() {
        StringBuilder text = new StringBuilder();
        // Only the first heights[p] entries of each of piles 0..8 count, and '/' closes each pile.
        for (int p = 0; p < 9; p++) {
            for (int i = 0; i < SolitaireGame.heights[p]; i++) {
                text.append(SolitaireGame.pileCards[p][i]).append(',');
            }
            text.append('/');
        }
        return text.toString();
    }

    @Test
    public void aGameAndItsStatisticsOutliveTheMidlet() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        Process first = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "PersistenceTest").redirectErrorStream(true).start();
        // The "\\A" delimiter makes the whole output one token; reading it before waitFor keeps a
        // full pipe from blocking the child.
        String out = new java.util.Scanner(first.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        first.waitFor();
        // For the output "PILES 3,17,/5,/" followed by a newline, this keeps "3,17,/5,/".
        String kept = out.substring(out.indexOf("PILES ") + 6).split("\\s")[0];
        // Pointing user.home at the child's directory lets this boot read the record store the
        // child wrote.
        System.setProperty("user.home", home.getPath());
        Host.rms = "file";
        Host.bootToMainMenu();
        // The game selection opens on the game last chosen, not on the Help page last seen.
        assertEquals(0, GameScreen.pageMemory[0]);
        assertEquals(1, SolitaireGame.stats[4]);
        startGolf();
        assertEquals(kept, piles());
        // Resuming the saved game leaves the count at 1.
        assertEquals(1, SolitaireGame.stats[4]);
        // A short saves record (a first start after a broken write): what it lacks stays as it was.
        RecordStore store = RecordStore.openRecordStore("solitaire", true);
        // Record 2 shrinks to two bytes before App.load reads the store again.
        store.setRecord(2, new byte[]{1, 2}, 0, 2);
        store.closeRecordStore();
        App.load();
        assertArrayEquals(new int[]{1, 0}, new int[]{SolitaireGame.stats[4], SolitaireGame.stats[5]});
    }

    @Test
    public void bChangingSpiderSuitsClearsOnlySpiderScores() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[11], 5000);
        // Sevens in all ten stats show which entries the suit change clears.
        for (int i = 0; i < 10; i++) {
            SolitaireGame.stats[i] = 7;
        }
        while (GameScreen.currentPage != 4) {
            Host.press('6');
            Host.waitFor(() -> GameScreen.slideDirection == 0, 3000);
        }
        int suits = SolitaireGame.difficulty;
        Host.press('8');
        // The cell is set directly to the next suit choice, wrapping from 2 to 0.
        GameScreen.selectedCell = (suits + 1) % 3;
        Host.press('5');
        Host.press('2');
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[4], 3000);
        Host.press('6');
        Host.press('5');
        Host.waitFor(() -> SolitaireGame.game instanceof CardGame && SolitaireGame.phase == 1, 10000);
        assertEquals((suits + 1) % 3, SolitaireGame.difficulty);
        // Entries 0..7 keep their 7s, while entry 8 ends at 1 and entry 9 at 0 once the new game
        // has started.
        assertArrayEquals(new int[]{7, 7, 7, 7, 7, 7, 7, 7, 1, 0}, SolitaireGame.stats);
    }
}
