/*
 * Starts the MIDlet and times its opening screens: the splash image, then the title image, then
 * the command menu. The menu must appear 8.5 to 12 seconds after start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenTheCommandMenuAfterFiveSeconds() throws Exception {
        long started = System.currentTimeMillis();
        Emulator.start();
        TitleCanvas title = Emulator.title();
        assertNotNull("the splash shows first", Emulator.get(title, "splashImage"));

        // The splash image is released, set to null, when it ends, and the same canvas goes on to
        // show the title.
        Emulator.waitFor("the splash to end", 6000, () -> Emulator.get(title, "splashImage") == null);
        assertSame(title, Emulator.current());
        assertNotNull("the title image", Emulator.get(title, "titleImage"));

        Emulator.waitForScreen(List.class, 7000);
        long took = System.currentTimeMillis() - started;
        // The 8.5 s lower bound covers the splash plus five seconds of title.
        assertTrue("the menu came after " + took + " ms", took >= 8500 && took < 12000);
        assertEquals("Play, Sound: On, High Scores, Help, About, Exit", Emulator.entries((List) Emulator.current()));
    }
}
