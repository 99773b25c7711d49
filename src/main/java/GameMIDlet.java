/*
 * Loads the localized string table and help text, builds the title and game canvases, and runs one
 * game thread that ticks whichever screen screenState names. Screen switches go through
 * pendingAction, set by requestGame or by the screens' request flags and carried out on that
 * thread by processPending. pauseApp and destroyApp set a flag and join the thread, so the loop
 * has ended before they return, and startApp starts a new thread when none is left. Commands from
 * both canvases go to the title canvas as listener.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameScreen gameplay;
    private TitleCanvas title;

    private boolean firstStart = true;
    private int screenState = -1;
    private boolean quitting = false;
    private boolean loopDone = false;
    private boolean newGameRequested;
    private Thread gameThread;

    public HighScoreTable highScores;

    /**
     * Shared by all screens; getMenuString reads the entries from index 20 onwards.
     */
    private static String[] strings;
    public final String getString(int index) { return strings[index]; }
    public static final String getMenuString(int offset) { return strings[20 + offset]; }

    /**
     * Any failure while loading resources or building the screens is printed and the midlet asks
     * to be destroyed.
     */
    public GameMIDlet() {
        try {
            int count;
            DataInputStream input;

            // The locale is cut to its language, e.g. "en-US" becomes "en" and resource "/en". If
            // the property is missing the length call throws, lang stays null and "/en" is used.
            String lang = null;
            try {
                // get the full locale string
                lang = System.getProperty("microedition.locale");

                // only get language
                if (lang.length() > 2) {
                    lang = lang.substring(0, 2);
                }
            } catch (Exception e1) { }

            // if we have locale then load for that language
            String name = (lang != null) ? ("/" + lang.toLowerCase()) : "/en";
            // try to load resources for locale
            InputStream stream = this.getClass().getResourceAsStream(name);
            if (stream == null) {
                // failed so use english
                stream = this.getClass().getResourceAsStream("/en");
            }

            input = new DataInputStream(stream);
            // A signed count byte, so at most 127 entries, then that many strings in the
            // DataOutputStream.writeUTF format.
            count = input.readByte();
            strings = new String[count];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = input.readUTF();
            }
            stream.close();

            // The help text is one UTF string in a file named after the same locale with a .hlp
            // suffix, with the same English fallback.
            stream = this.getClass().getResourceAsStream(name + ".hlp");
            if (stream == null) {
                // failed so use english
                stream = this.getClass().getResourceAsStream("/en.hlp");
            }

            input = new DataInputStream(stream);
            String help = input.readUTF();
            stream.close();

            try {
                // Any error, Throwable included, leaves highScores null, and the score form then
                // shows no entries.
                highScores = new HighScoreTable("HallOfFame", "aaa", 0, 1, 5, true);
            } catch (Throwable t) {
                // error in high score table so dont use it
                highScores = null;
            }

            display = Display.getDisplay(this);
            title = new TitleCanvas();
            title.midlet = this;
            title.helpText = help;
            title.highScores = highScores;
            (gameplay = new GameScreen()).midlet = this;
            // Both canvases get midlet before initialize, which reads labels through it; the game
            // canvas goes first, so it creates the shared static commands.
            gameplay.initialize(new SpriteAtlas());
            title.initialize(null);
            // The title canvas handles commands for both canvases.
            title.setCommandListener(title);
            gameplay.setCommandListener(title);
            MusicPlayer.init(this);

            // The game canvas serves as the title's ScoreCanvas: it formats scores and gets its
            // commands refreshed when sound is toggled.
            title.scoreCanvas = gameplay;

            GameCanvas.setStartVisible(gameplay.runInProgress);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    @Override
	public final void startApp() {
        // Clears the flags the loop tests so a new thread does not exit at once. After a pause
        // only the screen that was active is resumed; the first start shows the title with nothing
        // pending.
        try {
            destroying = false;
            paused = false;
            loopDone = false;

            if (!firstStart) {
                if (screenState == 0)
                	title.resume();
                else
                	gameplay.resume();
            } else {
                title.start();
                display.setCurrent(title);
                pendingAction = -1;
                screenState = 0;
            }
            // pauseApp nulls gameThread after joining it, so a new thread starts on every resume.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    /**
     * Volatile because pauseApp writes it on the platform thread while run reads it on the game
     * thread.
     */
    private volatile boolean paused = false;
    @Override
	public final void pauseApp() {
        // The loop exits once it sees paused and pauses the current screen; join waits for that.
        paused = true;
        try {
            // the loop ends before a start can begin another
            if (gameThread != null)
                gameThread.join();
        } catch (Exception e) { }
        gameThread = null;
    }

    /**
     * Runs the requested switch on the game thread and clears the request either way.
     */
    private void processPending() {
        switch (pendingAction) {
            case SHOW_TITLE:
                showTitle();
                break;
            case SHOW_GAME:
                showGame();
                break;
            default:
                break;
        }
        pendingAction = -1;
	}

	/**
	 * Set while destroyApp waits, so the loop does not call notifyDestroyed on a midlet already
	 * being destroyed.
	 */
	private boolean destroying = false;
	@Override
	public final void destroyApp(boolean force) {
		// quitting makes the loop stop the current screen and release both canvases; with no
		// thread running nothing else happens.
		quitting = true;
        try {
            if (gameThread != null) {
                destroying = true;
                gameThread.join();
            }
        } catch (Exception e) { }
    }

    private static final int SHOW_TITLE = 0;
    private static final int SHOW_GAME = 1;
    private int pendingAction = -1;
    private void showTitle() {
        if (screenState == 0)
            return;

        screenState = 0;
        // A finished run is stopped and a live one paused so it can be continued; the start
        // command follows runInProgress in every branch.
        if (gameplay.exitRequested && !gameplay.runInProgress) {
            gameplay.stop();
            GameCanvas.setStartVisible(gameplay.runInProgress);
        } else if (!gameplay.paused) {
            gameplay.pause();
            GameCanvas.setStartVisible(gameplay.runInProgress);
        } else {
            GameCanvas.setStartVisible(gameplay.runInProgress);
        }
        // Restarting the title reloads its image and zeroes its timer, so the menu opens again
        // after the usual delay.
        title.start();
        title.resetTimer();
        while (gameplay.isRunning()) {
            if (highScores != null)
                highScores.insertEntry(0, gameplay.getPlayerName(), gameplay.getScore());
        }
        try {
            highScores.saveRecord(); } catch (Exception e) { }

        if (gameplay.isGameOver())
            title.showGameOverScores();
        else
            display.setCurrent(title);
    }

    /**
     * Called from the title's command handler; the switch happens on the next pass of the game
     * loop.
     */
    public final void requestGame(boolean newGame) {
        newGameRequested = newGame;
        pendingAction = SHOW_GAME;
    }

    /**
     * Keeps the start command visible on the game's menu and stops the title, which drops its
     * images and music.
     */
    private void showGame() {
        GameCanvas.setStartVisible(true);
        title.stop();
        screenState = 1;
        // A new game stops the current run first, unless it already exited or this is the first
        // game. Continuing restarts a run that exited and resumes one that was paused.
        if (newGameRequested) {
            if (!gameplay.exitRequested && !firstStart)
                gameplay.stop();

            gameplay.repaint();
            gameplay.start();
            display.setCurrent(gameplay);
        } else {
            if (gameplay.exitRequested)
                gameplay.start();
            else
                gameplay.resume();

            display.setCurrent(gameplay);
        }
        firstStart = false;
    }

    /**
     * Only sets the flag; the loop stops the current screen and ends on its next pass.
     */
    public final void requestQuit() {
        quitting = true;
    }

    /**
     * Each pass ticks the current screen and, if it raised its request flag with nothing pending,
     * queues the switch: startRequested on the title (state 0) leads to the game, exitRequested on
     * the game (state 1) to the title.
     */
    public final void run() {
        boolean active = gameplay.runInProgress;
        while (!loopDone && !paused) {
            boolean requested = false;
            if (screenState == 0) {
            	title.tick();
                if ((requested = title.startRequested) && pendingAction == -1) {
                    pendingAction = SHOW_GAME;
                }
            } else if (screenState == 1) {
            	gameplay.tick();
                if ((requested = gameplay.exitRequested) && pendingAction == -1) {
                    pendingAction = SHOW_TITLE;
                }
            }
            // With no request, the start command tracks runInProgress, changing only when that
            // value flips.
            if (!requested && pendingAction == -1) {
                if (active != gameplay.runInProgress) {
                    active = gameplay.runInProgress;
                    GameCanvas.setStartVisible(active);
                }
            } else {
                processPending();
            }
            if (quitting) {
                if (screenState == 0)
                    title.stop();
                else
                    gameplay.stop();

                loopDone = true;
            }
        }
        // loopDone releases both canvases and, unless destroyApp is waiting, destroys the midlet;
        // a pause instead pauses the current screen so startApp can resume it.
        if (loopDone) {
            gameplay.release();
            title.release();
            if (!destroying)
                notifyDestroyed();
        }
        if (paused) {
            if (screenState == 0)
                title.pause();
            else
                gameplay.pause();
        }
    }
}
