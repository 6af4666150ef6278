import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        Host.boot();
        Host.waitFor(() -> BaseCanvas.screens != null && BaseCanvas.currentScreen == BaseCanvas.screens[8], 10000);
        System.out.println("state=" + GameCanvas.state + " log=" + SolitaireGame.infoText);
    }
}
