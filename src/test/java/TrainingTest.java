/*
 * Rides the tutorial through its twelve coach steps, 0 to 11, and on to the finish. coach waits
 * for a step, checks its text and the coach image, then closes the box. Steps 0 to 3 are reached
 * by riding and grabbing; steps 4 to 11 are forced with advanceLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrainingTest {
    private static void coach(int step, GameScreen game) throws Exception {
        Emulator.waitForGame("tutorialStep", step, 10000);
        // Steps 0 and 1 use strings 51 and 52, step 2 uses 54, and each later step uses 52 + step,
        // so step 3 is 55 and step 11 is 63.
        String expected = GameMIDlet.getMenuString(step < 2 ? 51 + step : step == 2 ? 54 : 52 + step);
        assertEquals("step " + step, expected, String.join(" ", Emulator.textBox(expected)));
        assertNotNull("the coach beside the text", Emulator.get(game, "coachImage"));
        Emulator.closeTextBox();
    }

    @Test
    public void theCoachLeadsThroughTwelveStepsAndTheRunEndsAtTheFinish() throws Exception {
        Emulator.start();
        GameScreen game = Emulator.play(0);
        coach(0, game);
        coach(1, game);

        // jump, grab with 1 for a while, let go before landing
        Emulator.waitFor("a grab", 15000, () -> {
            Emulator.jump();
            Thread.sleep(80);
            Emulator.hold(Canvas.KEY_NUM1, 450);
            Emulator.waitForGame("onGround", true, 3000);
            return (Integer) Emulator.get(game, "grabStage") == 2;
        });
        coach(2, game);
        coach(3, game);

        // the open riding section comes round again until the rotation lesson is done
        Emulator.moveTo(52);
        // trackPosition's upper 16 bits count track units of 48 per row; dropping below row 10
        // means the section wrapped back.
        Emulator.waitFor("the section to repeat", 3000, () -> (Integer) Emulator.get(game, "trackPosition") >> 16 < 10 * 48);

        for (int step = 4; step <= 11; step++) {
            Emulator.waitForGame("textBoxShown", false, 3000);
            synchronized (game) {
                // Each step is advanced under the game's lock, only after the previous box has
                // closed.
                game.advanceLevel();
            }
            coach(step, game);
        }
        Emulator.moveTo(152);
        // Row 244 is where the finish is reached.
        Emulator.waitFor("the run to the finish", 3000, () -> (Integer) Emulator.get(game, "trackPosition") >> 16 >= 244 * 48);
        Emulator.waitForGame("finished", true, 10000);
        Emulator.waitForModes();
        assertTrue((Boolean) Emulator.get(game, "finished"));
    }
}
