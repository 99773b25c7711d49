/*
 * One MIDlet is started for the class and its title menu List is fetched once. Each test opens an
 * entry from that same List and expects to come back to it. Form entries go through a shared
 * helper, which presses Back and returns the text of the form's first item. Sound is checked in
 * four places: the menu labels, the AppData record, the game canvas commands and the music player
 * flag. Play is followed to the mode list and back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title's command menu: Help, About, High Scores, Sound and Play, each from the menu and back to it. */
public class MenuTest {
    /**
     * All the tests share this List; the assertSame checks rely on the menu being the same object
     * each time it shows.
     */
    private static List menu;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        menu = Emulator.menu();
    }

    private static String formText(String entry) throws Exception {
        // Reopens the menu from the title if the title canvas shows, and fails if a different List
        // is showing.
        assertSame(menu, Emulator.titleMenu());
        Emulator.select(entry);
        Emulator.waitForScreen(Form.class, 3000);
        Form form = (Form) Emulator.current();
        assertEquals(entry, form.getTitle());
        String text = ((StringItem) form.get(0)).getText();
        Emulator.command(GameCanvas.backCommand);
        Emulator.waitFor("Back to return to the menu", 3000, () -> Emulator.current() == menu);
        return text;
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        String help = formText("Help");
        assertTrue(help, help.startsWith("Ride down the half-pipe"));
        assertTrue(help, help.contains("Hold 7 in the air: flip"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        String about = formText("About");
        assertTrue(about, about.contains("v. 1.5.21") && about.contains("Frostpeak Studios"));
    }

    @Test
    public void highScoresRankFiveEntriesFromTheHallOfFame() throws Exception {
        Emulator.midlet.highScores.insertEntry(0, "", 4321);
        // Only the inserted entry is non-zero, so the other four rank as 0.
        assertEquals("1. 4321\n2. 0\n3. 0\n4. 0\n5. 0\n", formText("High Scores"));
    }

    @Test
    public void soundFlipsItsLabelOnBothCanvasesAndIsStored() throws Exception {
        assertSame(menu, Emulator.titleMenu());
        Emulator.select("Sound: On");
        assertEquals("Play, Sound: Off, High Scores, Help, About, Exit", Emulator.entries(menu));
        assertEquals(0, Emulator.record("AppData")[1]);
        java.util.Vector gameCommands = (java.util.Vector) Emulator.get(Emulator.game(), "commands");
        // The game canvas carries its own sound command, and it flips along with the title's
        // label.
        assertTrue(gameCommands.contains(GameCanvas.soundOffCommand) && !gameCommands.contains(GameCanvas.soundOnCommand));
        assertEquals(false, Emulator.get(MusicPlayer.class, "enabled"));

        Emulator.select("Sound: Off");
        assertEquals("Play, Sound: On, High Scores, Help, About, Exit", Emulator.entries(menu));
        assertEquals(1, Emulator.record("AppData")[1]);
        assertEquals(true, Emulator.get(MusicPlayer.class, "enabled"));
    }

    @Test
    public void playListsTheModesAndBackReturnsToTheTitle() throws Exception {
        assertSame(menu, Emulator.titleMenu());
        Emulator.select("Play");
        Emulator.waitForModes();
        List modes = (List) Emulator.current();
        assertEquals("Training, Trick Missions, Speed Run, Flag Hunt, Multiplayer", Emulator.entries(modes));
        for (int i = 0; i < modes.size(); i++) {
            assertNotNull(modes.getImage(i));
        }
        Emulator.command(GameScreen.modeBackCommand);
        Emulator.waitForScreen(TitleCanvas.class, 3000);
        // screenState 0 goes with the title showing again.
        assertEquals(0, Emulator.get(Emulator.midlet, "screenState"));
    }
}
