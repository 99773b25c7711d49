/*
 * Exits from the in-run menu after turning sound off, checks what the ended MIDlet stored, then
 * restarts in the same emulator and checks that the next start reads all of it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndTheNextStartFindsSettingsBestsAndScores() throws Exception {
        GameMIDlet first = Emulator.start();
        Emulator.play(1);
        // The score goes straight into the table, so the restarted MIDlet can only show 777 if the
        // table was stored on exit.
        first.highScores.insertEntry(0, "", 777);
        Emulator.command(GameCanvas.menuCommand);
        Emulator.waitForScreen(List.class, 3000);
        Emulator.select("Sound: On");
        Emulator.select("Exit");

        // Once Exit has ended this MIDlet, the platform's current MIDlet is no longer this one.
        Emulator.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != first);
        assertTrue((Boolean) Emulator.get(first, "loopDone"));
        assertEquals("sound off is stored", 0, Emulator.record("AppData")[1]);
        DataInputStream best = new DataInputStream(new ByteArrayInputStream(Emulator.record("EAS_best")));
        assertEquals("best flag count", 90, best.readInt());
        assertEquals("best time", 159236, best.readInt());

        GameMIDlet next = Emulator.restart();
        assertEquals(777, next.highScores.getScore(0, 0));
        assertEquals("Play, Sound: Off, High Scores, Help, About, Exit", Emulator.entries(Emulator.menu()));
        assertFalse((Boolean) Emulator.get(MusicPlayer.class, "enabled"));
    }
}
