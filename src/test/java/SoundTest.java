/*
 * Replaces the host's missing audio device with proxies that record what the MIDlet does with
 * sound. Device offers one mixer only while on is set. Every Mixer and Clip it hands out comes
 * from fake, whose handler counts start calls and tracks the clip that loops. boot sets on before
 * the MIDlet starts and opens screen 3, where the tests, in name order, toggle items with '5'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Effects and music through App's media players, heard by a stand-in audio device. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static boolean on;
    /** Clips started, and the clip that loops (the music) until it is closed. */
    static volatile int plays;
    static volatile Object music;

    /** The host has no audio device; this one (named in META-INF/services) serves this class only. */
    public static class Device extends MixerProvider {
        /**
         * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
         */
        static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {
        };

        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) fake(Mixer.class);
        }
    }

    static Object fake(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            String n = m.getName();
            plays += n.equals("start") ? 1 : 0;
            // A loop call makes this proxy the music; close clears it only when this proxy is that
            // music.
            music = n.equals("loop") ? p : n.equals("close") && music == p ? null : music;
            Class<?> r = m.getReturnType();
            // getLine yields a fresh Clip proxy; primitive return types get a non-null value,
            // since a null for boolean, int or long would throw on unboxing.
            return n.equals("getLine") ? fake(Clip.class) : r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }

    @BeforeClass
    public static void boot() throws Exception {
        on = true;
        Host.bootToMainMenu();
        Host.press('8');
        Host.press('5');
        Host.waitFor(() -> BaseCanvas.currentScreen == BaseCanvas.screens[3], 5000);
    }

    @Test
    public void a_effectsPlayOnlyWhileOn() throws Exception {
        Host.press('8');
        for (int i = 0; i < 2; i++) {
            Host.press('5');
            boolean fx = App.fxOn;
            int n = plays;
            Object effect = App.effect;
            Host.press('2');
            Host.press('8');
            // With effects on, the two focus moves must start two clips and replace App.effect;
            // with effects off, neither changes.
            assertEquals(fx ? n + 2 : n, plays);
            if (fx) {
                assertNotSame(effect, App.effect);
            } else {
                assertSame(effect, App.effect);
            }
        }
    }

    @Test
    public void b_musicStopsWhenTurnedOffAndOnEnteringAGame() throws Exception {
        Host.press('8');
        for (int i = 0; i < 2; i++) {
            Host.press('5');
            // After each toggle, App.music and the looping proxy exist exactly while App.soundOn
            // is true.
            assertEquals(App.soundOn, App.music != null);
            assertEquals(App.soundOn, music != null);
        }
        // After the two toggles the music is playing, so entering the game below has music to
        // stop.
        assertNotNull(music);
        Host.press(Host.RIGHT_SOFT);
        Host.press('2');
        Host.press('5');
        Host.press('5');
        Host.waitFor(() -> GameCanvas.state == -3, 10000);
        assertNull(App.music);
        assertNull(music);
    }
}
