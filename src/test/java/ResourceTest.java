/*
 * Boots the MIDlet, picks the language reached with one '8' on the first screen, and checks
 * resources looked up by number. A card sheet is tinted on a copy through the private
 * transformBytes, reached by reflection. Its PNG palette chunk must still carry a matching CRC and
 * decode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources by number: texts in the chosen language, titles and the card sheets. */
public class ResourceTest {
    @BeforeClass
    public static void bootInGerman() throws Exception {
        Host.boot();
        Host.waitFor(() -> BaseCanvas.screens != null && BaseCanvas.screens[0] != null && BaseCanvas.currentScreen == BaseCanvas.screens[0], 15000);
        Host.press('8');
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[1], 5000);
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.screens != null && BaseCanvas.screens[2] != null && BaseCanvas.currentScreen == BaseCanvas.screens[2], 20000);
    }

    @Test
    public void theChosenLanguageIsTheLanguageOfTheMenus() throws Exception {
        assertEquals(1, GameScreen.optionChoice);
        assertEquals("Spielen", Assets.getText(8));
        assertEquals("Deutsch", Assets.getString(10));
    }

    @Test
    public void theAboutBarShowsTheVersionOnOneLine() throws Exception {
        BaseCanvas.selectItem(BaseCanvas.screens[2], 5);
        Host.press('5');
        // The title image is expected to be one pixel wider than this string.
        int width = App.bigFont.stringWidth("Version 1.0.1");
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[10] && GameScreen.titleImage.getWidth() - 1 == width, 3000);
        assertNull(GameScreen.subtitleImage);
    }

    @Test
    public void aTintedCardSheetKeepsAValidPaletteChecksum() throws Exception {
        // transformBytes changes its argument in place, so it works on a clone rather than on the
        // array getBytes returned.
        byte[] sheet = Assets.getBytes(132).clone();
        Method tint = SolitaireGame.class.getDeclaredMethod("transformBytes", byte[].class, int.class);
        tint.setAccessible(true);
        tint.invoke(null, sheet, 6);
        // ISO-8859-1 maps each byte to one char, so the index found is a byte offset.
        int at = new String(sheet, "ISO-8859-1").indexOf("PLTE");
        // A PNG chunk's length is the four big-endian bytes before its type, and only the low two
        // are read here: for example, 0x00 and 0x30 give 48.
        int length = (sheet[at - 2] & 255) << 8 | sheet[at - 1] & 255;
        CRC32 crc = new CRC32();
        // The CRC covers the four type bytes and the data, and it is stored big-endian right after
        // the data.
        crc.update(sheet, at, length + 4);
        int stored = (sheet[at + 4 + length] & 255) << 24 | (sheet[at + 5 + length] & 255) << 16 | (sheet[at + 6 + length] & 255) << 8 | sheet[at + 7 + length] & 255;
        assertEquals((int) crc.getValue(), stored);
        assertNotNull(Image.createImage(sheet, 0, sheet.length));
    }
}
