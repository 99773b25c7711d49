/*
 * Pauses a Trick Missions run with the menu key and checks that the run stands still. Continue
 * then resumes it from where it stood, and so does the menu's Back command. Hiding the canvas
 * pauses the run as well. From that pause, Play goes to the mode list, and a pauseApp followed at
 * once by startApp must leave a single GameMIDlet.run on the thread stacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void menuKeyOrHidingPausesContinueResumesAndPlayReturnsToTheModes() throws Exception {
        Emulator.start();
        GameScreen game = Emulator.play(1);
        Emulator.closeTextBox();
        // Past the countdown, so the rider is moving before the pause.
        Emulator.waitFor("the start", 6000, () -> (Integer) Emulator.get(game, "countdown") >= 3500);

        Emulator.command(GameCanvas.menuCommand);
        Emulator.waitForScreen(List.class, 3000);
        assertEquals("Continue, Play, Sound: On, High Scores, Help, About, Exit", Emulator.entries((List) Emulator.current()));
        assertEquals(true, Emulator.get(game, "gamePaused"));
        int position = (Integer) Emulator.get(game, "trackPosition");
        int time = (Integer) Emulator.get(game, "elapsedTime");
        // Half a second of pause must not move the rider.
        Thread.sleep(500);
        assertEquals("the run stands still", position, Emulator.get(game, "trackPosition"));

        Emulator.select("Continue");
        Emulator.waitForScreen(GameScreen.class, 3000);
        Emulator.waitFor("the run to go on", 3000, () -> (Integer) Emulator.get(game, "trackPosition") > position);
        int resumedTime = (Integer) Emulator.get(game, "elapsedTime");
        // Elapsed time may only have grown by the few frames since resuming, under 400 ms, so the
        // paused half second was not counted.
        assertTrue("from where it stood: " + time + " then " + resumedTime, resumedTime >= time && resumedTime < time + 400);

        // Back on the command menu returns to the run as well
        Emulator.command(GameCanvas.menuCommand);
        Emulator.waitForScreen(List.class, 3000);
        // getCommands is found by name through the List's class chain, and the command of type
        // BACK is handed to the list's listener.
        for (Object command : (java.util.Vector) Emulator.call(Emulator.current(), "getCommands")) {
            if (((Command) command).getCommandType() == Command.BACK) {
                Emulator.command((Command) command);
            }
        }
        Emulator.waitForScreen(GameScreen.class, 3000);
        assertEquals(false, Emulator.get(game, "gamePaused"));

        // the platform hides the canvas, say for a call
        game.hideNotify();
        Emulator.waitForScreen(List.class, 3000);
        assertEquals(true, Emulator.get(game, "gamePaused"));
        Emulator.select("Play");
        Emulator.waitForModes();

        // the platform pauses the MIDlet and at once starts it again: one game loop goes on
        MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
        access.pauseApp();
        access.startApp();
        Thread.sleep(300);
        int loops = 0;
        // Counts frames of GameMIDlet.run across all live threads; a second loop started by
        // startApp would make the count 2.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                loops += frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, loops);
    }
}
