import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RidingTest {
    private static GameScreen game;

    private static Object get(String field) throws Exception {
        return Emulator.get(game, field);
    }

    private static int row() throws Exception {
        // The integer part of the position divided by 48 units a row.
        return ((Integer) get("trackPosition") >> 16) / 48;
    }

    @Test
    public void countdownRailWallLaunchComboAndCrash() throws Exception {
        Emulator.start();
        game = Emulator.play(1);
        Emulator.closeTextBox();

        // the countdown holds the rider, then the run starts with the ready-set-go tune
        assertTrue((Integer) get("countdown") < 3000);
        assertEquals(0, get("speed"));
        Emulator.waitFor("the start", 6000, () -> (Integer) get("countdown") >= 3000);
        // Gives the rider time to pick up speed.
        Thread.sleep(200);
        assertTrue((Integer) get("speed") >= 1000);
        assertTrue((Boolean) get("startSoundPlayed"));

        // key 0 shows the text box and hides it again
        Emulator.waitFor("key 0 to show the text box", 3000, () -> {
            game.keyPressed(Canvas.KEY_NUM0);
            return (Boolean) get("textBoxActive");
        });
        Emulator.textBox("Mission 1:");
        Emulator.waitFor("key 0 to hide it", 3000, () -> {
            game.keyPressed(Canvas.KEY_NUM0);
            return !(Boolean) get("textBoxActive");
        });

        // the long rail in the middle of the pipe, rows 20 to 34: jump onto it and balance
        Emulator.waitFor("the rail", 30000, () -> row() >= 17);
        Emulator.waitFor("a rail ride", 15000, () -> {
            // Jumps only near the middle of the pipe and while barely moving sideways, lined up
            // with the rail.
            if ((Boolean) get("onGround") && Math.abs((Integer) get("skierX")) < 600 && Math.abs((Integer) get("lateralVelocity")) < 300000) {
                Emulator.jump();
            }
            Thread.sleep(20);
            // Stops waiting past row 32, so a missed rail fails on railRidden rather than on a
            // timeout.
            return (Boolean) get("onRail") || row() > 32;
        });
        assertTrue((Boolean) get("railRidden"));
        Emulator.waitFor("the balance bar to move", 2000, () -> (Integer) get("balance") != 0);
        Emulator.waitFor("the end of the rail ride", 15000, () -> !(Boolean) get("onRail"));

        // holding one side, then the other, climbs a wall until the rider is launched off its top
        int railScore = (Integer) get("score");
        assertTrue("points for the rail", railScore > 0);
        // Up to six swings, alternating 6 and 4, each held up to 2.5 s or until the launch.
        for (int swing = 0; swing < 6 && !(Boolean) get("wallLaunch"); swing++) {
            int key = swing % 2 == 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
            game.keyPressed(key);
            for (int i = 0; i < 50 && !(Boolean) get("wallLaunch"); i++) {
                Thread.sleep(50);
            }
            game.keyReleased(key);
        }
        assertTrue("a wall launch", (Boolean) get("wallLaunch"));
        // 12800 is 50 << 8, that is 50 points in the score's units.
        assertTrue("50 points for the launch", (Integer) get("score") >= railScore + 12800);

        // two different grabs in one jump make a combo, banked when the rider lands
        int launchScore = (Integer) get("score");
        Emulator.hold(Canvas.KEY_NUM1, 300);
        Emulator.hold(Canvas.KEY_NUM2, 300);
        // Each grab is counted as it is held, before the landing.
        assertEquals(2, get("comboCount"));
        assertEquals(2, get("trickCount"));
        // lastComboCount is set when the rider lands with the combo.
        Emulator.waitForGame("lastComboCount", 2, 5000);
        assertTrue("trick points banked", (Integer) get("score") > launchScore);
        // -1 means no crash is under way.
        assertEquals(-1, get("crashTimer"));

        // a spin held through the landing is a crash; the rider comes back after three seconds
        Emulator.waitForGame("onGround", true, 3000);
        Emulator.jump();
        // Keeps 9 held until a crash starts, so the spin lasts through the landing.
        game.keyPressed(Canvas.KEY_NUM9);
        Emulator.waitFor("a crash", 3000, () -> (Integer) get("crashTimer") != -1);
        game.keyReleased(Canvas.KEY_NUM9);
        // Within 5 s the crash timer returns to -1 and the rider is moving again.
        Emulator.waitForGame("crashTimer", -1, 5000);
        assertTrue((Integer) get("speed") >= 1000);
    }
}
