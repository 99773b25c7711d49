/*
 * Checks that the in-game text box wraps text to its width and pages through it with keys. The
 * test opens the box with key 0, fills it with its own two texts and compares the wrapped lines.
 * It then pages with 5 forward and 2 back, clamped at the first page, and past the last page the
 * box closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextBoxTest {
    @Test
    public void textWrapsToTheBoxAndKeysPageThroughIt() throws Exception {
        Emulator.start();
        GameScreen game = Emulator.play(1);
        Emulator.closeTextBox();
        Emulator.waitForGame("textBoxShown", false, 3000);

        Graphics g = Image.createImage(240, 264).getGraphics();
        // Size 8 is Font.SIZE_SMALL, the same font the box measures with, so widths here match the
        // game's.
        g.setFont(Font.getFont(0, 0, 8));
        Font font = g.getFont();
        // key 0 opens the text box; it is filled with a text of the test's own
        Emulator.waitFor("key 0 to open the text box", 3000, () -> {
            synchronized (game) {
                game.keyPressed(Canvas.KEY_NUM0);
                if (!(Boolean) Emulator.get(game, "textBoxActive")) {
                    return false;
                }
                // A box 100 pixels wide and two lines high, so each page shows two lines.
                game.startTextBox(g, 100, 2 * font.getHeight());
                game.addLine("one two three four five six seven eight nine ten", 0, false);
                // A word wider than the box keeps its own line, and "\n\n" gives one empty line
                // before "end".
                game.addLine("unbreakablewordthatiswiderthanthebox\n\nend", 0, false);
                return true;
            }
        });
        List<String> lines = Emulator.textBox("one");
        assertEquals("one", lines.get(0).substring(0, 3));
        assertEquals("one two three four five six seven eight nine ten", String.join(" ", lines.subList(0, lines.size() - 3)));
        for (int i = 0; i < lines.size() - 3; i++) {
            String line = lines.get(i);
            assertTrue(line, font.stringWidth(line) <= 100);
            if (i < lines.size() - 4) {
                // Each wrapped line except the last of the first text would overflow if the next
                // word were added.
                assertTrue("as many words as fit: " + line, font.stringWidth(line + " " + lines.get(i + 1).split(" ")[0]) > 100);
            }
        }
        assertEquals(Arrays.asList("unbreakablewordthatiswiderthanthebox", "", "end"), lines.subList(lines.size() - 3, lines.size()));

        // Two lines per page, rounded up.
        int pages = (lines.size() + 1) / 2;
        // Keys are pressed only after textBoxJustOpened clears; before that the box may not take
        // them.
        Emulator.waitForGame("textBoxJustOpened", false, 3000);
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, Emulator.get(game, "textPage"));
        game.keyPressed(Canvas.KEY_NUM2);
        assertEquals("2 pages back", 0, Emulator.get(game, "textPage"));
        game.keyPressed(Canvas.KEY_NUM2);
        assertEquals("not before the first page", 0, Emulator.get(game, "textPage"));
        for (int page = 1; page < pages; page++) {
            game.keyPressed(Canvas.KEY_NUM5);
            assertEquals(true, Emulator.get(game, "textBoxActive"));
        }
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals("past the last page the box closes", false, Emulator.get(game, "textBoxActive"));
    }
}
