/**
 * Canvas adding decimal score formatting and opening the menu at once when hidden during play.
 */
public class ScoreCanvas extends GameCanvas {
    public final String formatInt(int number)
    {
        return "" + number;
    }

    public void hideNotify() {
        boolean p = active && !paused;
        super.hideNotify();
        if (p)
            showMenu();
    }
}
