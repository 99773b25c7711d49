/*
 * Plays Flag Hunt runs in one MIDlet that is started once for the class: one run collects no
 * flags, and the other rides through the flag-rich first stretch. Each run reads the best count
 * from the intro box and rides to the finish gate at row 195. It then checks the count and
 * comparison lines of the end box. Finally it goes back through the mode list and reads the best
 * count from the first int of the EAS_best record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlagHuntTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    private static int best() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Emulator.record("EAS_best"))).readInt();
    }

    @Test
    public void aRunWithNoFlagIsNoRecord() throws Exception {
        Emulator.play(3);
        // The fourth intro line is the stored best, such as "N flags". It is kept as text to
        // compare with the end box and with the record.
        String best = Emulator.textBox("Get ready!").get(3);
        Emulator.closeTextBox();
        Emulator.rideToFinish(195);
        Emulator.waitForGame("textBoxActive", true, 10000);
        assertEquals(Arrays.asList("Flags collected:", "0", "Compared to best:", "- " + best), Emulator.textBox("Flags collected:"));
        Emulator.closeTextBox();
        Emulator.waitForModes();
        Emulator.command(GameScreen.modeBackCommand);
        Emulator.waitForScreen(Form.class, 3000);
        // A run with no flags is not saved, so the record still holds the same best.
        assertEquals(best, best() + " flags");
    }

    @Test
    public void flagsAreCountedAgainstTheBestAndABetterCountIsSaved() throws Exception {
        GameScreen game = Emulator.play(3);
        java.util.List<String> intro = Emulator.textBox("Get ready!");
        assertEquals(Arrays.asList("Get ready!", "Collect as many flags as you can!", "Best:"), intro.subList(0, 3));
        int best = Integer.parseInt(intro.get(3).replace(" flags", ""));
        Emulator.closeTextBox();

        // the first stretch of the pipe is thick with flags
        Emulator.waitFor("the rider to pass the first stretch", 40000, () -> (Integer) Emulator.get(game, "trackPosition") >> 16 > 36 * 48);
        int flags = (Integer) Emulator.get(game, "flagsCollected");
        assertTrue(flags + " flags", flags > best);

        Emulator.rideToFinish(195);
        Emulator.waitForGame("textBoxActive", true, 10000);
        assertEquals(Arrays.asList("Flags collected:", "" + flags, "Compared to best:", "+ " + (flags - best) + " flags"), Emulator.textBox("Flags collected:"));
        Emulator.closeTextBox();

        Emulator.waitForModes();
        Emulator.command(GameScreen.modeBackCommand);
        Emulator.waitForScreen(Form.class, 3000);
        assertEquals("the better count is saved", flags, best());
    }
}
