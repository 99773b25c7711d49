/*
 * Shows mission 1's goals, then waits for the speed boost goal to be marked. It rides to the
 * finish and checks that the failure box lists only the goals still missing and that a summary
 * follows. The failed mission must then start again with its goals shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MissionTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void goalsThenSummaryAndAFailedMissionStartsAgain() throws Exception {
        GameScreen game = Emulator.play(1);
        assertEquals(Arrays.asList("Mission 1:", "-Land 10 tricks", "-Do 3 different tricks", "-Ride a rail", "-Hit a speed boost",
                "-Score 2000 points", "Press 0 to show this text again."), Emulator.textBox("Mission 1:"));
        Emulator.closeTextBox();

        // the boost pad in the middle of the pipe, a few rows down
        Emulator.waitFor("goal complete", 20000, () -> ((boolean[]) Emulator.get(game, "achieved"))[3]
                && (Integer) Emulator.get(game, "achievementTextTimer") >= 0);

        Emulator.rideToFinish(247);
        Emulator.waitForGame("textBoxActive", true, 10000);
        assertEquals(Arrays.asList("Mission failed. Still missing:", "-Land 10 tricks", "-Do 3 different tricks", "-Ride a rail",
                "-Score 2000 points"), Emulator.textBox("Mission failed"));
        Emulator.closeTextBox();
        Emulator.waitForGame("textBoxActive", true, 3000);
        java.util.List<String> summary = Emulator.textBox("Run score:");
        assertTrue(summary.toString(), summary.containsAll(Arrays.asList("Style bonus:", "Total:")));
        Emulator.closeTextBox();

        // Back to a run of the same mission: state 1 again, with its goals box.
        Emulator.waitForGame("finished", false, 3000);
        Emulator.waitForGame("state", 1, 5000);
        Emulator.textBox("Mission 1:");
    }
}
