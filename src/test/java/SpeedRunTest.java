/*
 * Plays one speed run from start to finish against a stored best of 2:39.236 (159236 ms). It
 * checks the split shown at the first checkpoint, the finish text box and that the faster time is
 * written to the best-times record. Each stage waits on game fields because the game runs on its
 * own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SpeedRunTest {
    @Test
    public void splitsAndTheFinishTimeAgainstTheBestAndABetterTimeIsSaved() throws Exception {
        Emulator.start();
        GameScreen game = Emulator.play(2);
        assertEquals(Arrays.asList("Get ready!", "Reach the finish as fast as you can.", "Best time:", "2:39.236"), Emulator.textBox("Get ready!"));
        Emulator.closeTextBox();
        // The run starts once the countdown field passes 3500.
        Emulator.waitFor("the start", 5000, () -> (Integer) Emulator.get(game, "countdown") > 3500);

        Emulator.moveTo(31);
        Emulator.waitForGame("checkpointIndex", 1, 3000);
        int split = ((int[]) Emulator.get(game, "currentSplits"))[0];
        // splitDelta is the first split minus the stored best first split of 23586 ms, negative
        // when ahead.
        assertEquals("ahead of the best split", split - 23586, Emulator.get(game, "splitDelta"));
        assertTrue((Integer) Emulator.get(game, "splitTextTimer") >= 0);

        Emulator.rideToFinish(247);
        assertEquals("all eight splits", 8, Emulator.get(game, "checkpointIndex"));
        // finishTime counts 4000 ms more than the time the text box shows.
        int time = (Integer) Emulator.get(game, "finishTime") - 4000;
        Emulator.waitForGame("textBoxActive", true, 10000);
        // A faster run is shown as "- " and the gap below 159236 ms.
        assertEquals(Arrays.asList("Your time:", game.formatTime(time), "Compared to best:", "- " + game.formatTime(159236 - time)),
                Emulator.textBox("Your time:"));
        Emulator.closeTextBox();

        Emulator.waitForModes();
        Emulator.command(GameScreen.modeBackCommand);
        Emulator.waitFor("the high scores, as the run had finished", 3000,
                () -> Emulator.current() instanceof Form && "High Scores".equals(Emulator.current().getTitle()));
        // The first int of the record comes before the time and is skipped.
        DataInputStream best = new DataInputStream(new ByteArrayInputStream(Emulator.record("EAS_best")));
        best.readInt();
        assertEquals("the better time is saved", time, best.readInt());
        assertEquals("with its splits", split, best.readInt());
    }
}
