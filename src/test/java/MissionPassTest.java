/*
 * Passes mission 1 without riding it out by setting the goal fields directly, then rides through
 * the finish gate. It checks the three end boxes: completion, the score breakdown and a new
 * record. It then checks that the next mission's goals show. After leaving to the title, the
 * EAS_best record must hold 2 in its eleventh and twelfth ints.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class MissionPassTest {
    @Test
    public void aPassedMissionMovesOnAndItsScoreIsANewRecord() throws Exception {
        GameMIDlet midlet = Emulator.start();
        GameScreen game = Emulator.play(1);
        Emulator.closeTextBox();
        // what the rider did on the way: mission 1's goals, without the minutes of riding
        synchronized (game) {
            // Set while holding the game screen's lock, the same one the Emulator helpers take, so
            // the changes land together.
            Emulator.set(game, "trickCount", 10);
            int[] trickScores = (int[]) Emulator.get(game, "trickScores");
            trickScores[0] = trickScores[1] = trickScores[2] = 1;
            Emulator.set(game, "railRidden", true);
            Emulator.set(game, "boostTaken", true);
            // Score has 8 fraction bits: 3000 << 8 is 768000, which reads back as 3000 at the
            // summary if nothing is added on the way.
            Emulator.set(game, "score", 3000 << 8);
        }
        Emulator.rideToFinish(247);
        Emulator.waitForGame("textBoxActive", true, 10000);
        assertEquals(Arrays.asList("Mission complete!"), Emulator.textBox("Mission complete!"));
        Emulator.closeTextBox();

        Emulator.waitForGame("textBoxActive", true, 3000);
        int total = midlet.highScores.getScore(0, 0);
        int points = (Integer) Emulator.get(game, "score") >> 8;
        // The mission bonus is the score times 281/256 minus the score: for 3000 points, 843000 /
        // 256 is 3292, a bonus of 292 points.
        assertEquals(Arrays.asList("Run score:", points + " pts", "", "Mission bonus:", "+" + (points * 281 / 256 - points) + " pts", "",
                "Style bonus:", "+0 pts", "", "Total:", total + " pts"), Emulator.textBox("Run score:"));
        Emulator.closeTextBox();
        Emulator.waitForGame("textBoxActive", true, 3000);
        assertEquals(Arrays.asList("New record: " + total + " pts"), Emulator.textBox("New record:"));
        Emulator.closeTextBox();

        Emulator.waitForGame("finished", false, 3000);
        Emulator.textBox("Mission 2:");
        Emulator.command(GameCanvas.menuCommand);
        Emulator.waitForScreen(javax.microedition.lcdui.List.class, 3000);
        Emulator.select("Play");
        Emulator.waitForModes();
        Emulator.command(GameScreen.modeBackCommand);
        Emulator.waitForScreen(TitleCanvas.class, 3000);
        DataInputStream best = new DataInputStream(new ByteArrayInputStream(Emulator.record("EAS_best")));
        best.skipBytes(4 * 10);
        assertEquals("trick missions", 2, best.readInt());
        assertEquals("the next mission is saved", 2, best.readInt());
    }
}
