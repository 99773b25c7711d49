/*
 * Title screen and command handler for both canvases. A timer advanced by update drives a
 * four-second splash phase, then the title image, and opens the command menu when the timer
 * crosses five seconds. Commands start or continue a game through the midlet, open help, score or
 * about forms that remember their return screen, toggle and save the sound setting, or quit. stop
 * pushes the timer far ahead and drops images and music; start reloads the title image.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleCanvas extends GameCanvas {
	private Image splashImage;
	private boolean firstFrame;
	public HighScoreTable highScores;
	private Form scoreForm;
	private boolean needsRedraw;
	private Image titleImage;
	private Form helpForm;
	private Form aboutForm;
	public ScoreCanvas scoreCanvas;
	private int frameTick;
	private int frameCount;
	private boolean menuShown;
	public String helpText;
	
    /**
     * Per-instance state is reset before super.initialize builds the menu; the splash is optional,
     * and without it that phase is skipped.
     */
    public final void initialize(Object object) throws Exception {
    	needsRedraw = true;
    	firstFrame = true;
    	menuShown = false;
    	helpForm = null;
    	aboutForm = null;
    	timer = 0;
    	
        super.initialize(object);
        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch (Exception e)
        {
            splashImage = null;
        }

        // The three forms share the static back command and report to this canvas, which returns
        // to returnScreen from them.
        scoreForm = new Form("");
        scoreForm.addCommand(backCommand);
        scoreForm.setCommandListener(this);
        scoreForm.setTitle(midlet.getString(2));

        helpForm = new Form("");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        helpForm.setTitle(midlet.getString(1));
        helpForm.append(helpText);

        aboutForm = new Form("");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        aboutForm.setTitle(midlet.getString(11));
        aboutForm.append("Extreme Air\nSnowboarding(TM)\nv. 1.5.21\n\nCopyright 2003-2006 Frostpeak Studios\nAll rights reserved.\nfrostpeak.example\n\nDeveloped by Glacier Works\nglacierworks.example\n\nThis software is provided without warranty of any kind. Frostpeak Studios will not be liable for any consequential or incidental damages relating to your use of this software. All use of this software is subject to the terms and conditions at frostpeak.example.\nFor more information or help, please visit frostpeak.example.");
    }
    /**
     * stop drops the title image, so each start loads it again; clearing startRequested keeps the
     * loop from switching straight back to the game.
     */
    public final void start() {
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) { }

        selectedMode = 0;
        startRequested = false;
        needsRedraw = true;
        super.start();
    }

    /**
     * Leaving the menu list restarts the timer, so the menu opens again five seconds later.
     */
    public final void onBack() {
        timer = 0;
    }

    /**
     * A list choice is first forwarded by super back into this method with the real command;
     * synchronized is reentrant, so the nested call on the same thread does not block.
     */
    public final synchronized void commandAction(Command resultCommand, Displayable resultScreen) {
        super.commandAction(resultCommand, resultScreen);

        if (resultCommand == exitCommand) {
            super.midlet.requestQuit();
        } else if ((resultScreen == scoreForm || resultScreen == helpForm || resultScreen == aboutForm) && resultCommand == backCommand) {
            Display d = Display.getDisplay(midlet);
            // Back to the title restarts its timer; the score text is removed so the next
            // showScores starts from an empty form.
            if (returnScreen == this) {
                timer = 0;
            }

            d.setCurrent(returnScreen);
            returnScreen = null;
            if (resultScreen == scoreForm) {
                while (scoreForm.size() > 0) {
                	scoreForm.delete(0);
                }
            }
        } else if (resultCommand == playCommand) {
            selectedMode = 1;
            requestStart();
        } else if (resultCommand == startCommand) {
            selectedMode = 2;
            requestStart();
        } else if (resultCommand == helpCommand) {
            Display d = Display.getDisplay(midlet);
            returnScreen = d.getCurrent();
            d.setCurrent(helpForm);
        } else if (resultCommand == scoresCommand) {
            showScores(Display.getDisplay(midlet).getCurrent());
        } else if (resultCommand == aboutCommand) {
            Display d = Display.getDisplay(midlet);
            returnScreen = d.getCurrent();
            d.setCurrent(aboutForm);
        } else if (resultCommand == soundOnCommand || resultCommand == soundOffCommand) {
            // Toggles the sound byte: 1 goes to 2 then 0, 0 goes to 1. Both canvases swap their
            // sound entry, music follows and the value is saved.
            settings[1]++;
            settings[1] = (byte)(settings[1] % 2);

            updateCommands();
            scoreCanvas.updateCommands();
            MusicPlayer.setEnabled(settings[1] == 1);
            saveSettings();
        }
    }
    
    // hands the chosen mode to the midlet and leaves the title screen
    private void requestStart() {
		midlet.requestGame(selectedMode == 1);
		startRequested = true;
		selectedMode = 0;
	}
	
    /**
     * Builds one text block with a ranked line per column, e.g. "1. 1200", formatted by the score
     * canvas; with no table an empty string is appended.
     */
    private void showScores(Displayable returnScreen) {
        String form = "";
        if (highScores != null) {
            for (int i = 0; i < highScores.columns; ++i) {
                // rank
                form += (i + 1) + ". ";

                String score = scoreCanvas.formatInt(highScores.getScore(0, i));
                form += score;

                form += "\n";
            }
        }
        scoreForm.append(form);
        this.returnScreen = returnScreen;
        Display d = Display.getDisplay(midlet);
        d.setCurrent(scoreForm);
    }
    
	private Displayable returnScreen;

	public final void resetTimer() {
		timer = 0;
	}

	private int selectedMode;
    private int timer = 0;
    public boolean startRequested;
    /**
     * delta is the smoothed frame time in ms; frameCount increments each time frameTick passes 20
     * ms.
     */
    public final void update(int delta, int total) {
    	try { 
    		frameTick += delta;
    		if (frameTick > 20) {
    			frameTick = 0;
    			frameCount++;
    		}
    		
    		timer += delta;

            // While the splash exists every frame is redrawn; at 4000 ms it is dropped and the
            // timer starts over for the title.
            if (splashImage != null) {
                needsRedraw = true;
                if (timer < 4000) {
                    return;
                }

                splashImage = null;
                timer = 0;
            }

            // Fires on the one tick that crosses 5000 ms: with delta 20, a timer of 4985 passes
            // (4985 + 20 ≥ 5000, 4985 ≤ 5000) and the next, 5005, does not.
            if (timer + delta >= 5000 && timer <= 5000 && !menuShown) {
                // show menu
                showMenu();
            }

            // Title music starts on the first update after initialize.
            if (firstFrame) {
                firstFrame = false;
                MusicPlayer.playTitle();
            }

            // With no mode chosen the loop is slowed by a 10 ms sleep per frame.
            switch (selectedMode) {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10);
                    break;
            }
        } catch (Exception e)
        {
        }
    }

	/**
	 * Clears and redraws only when needsRedraw is set: every frame during the splash, otherwise
	 * after start or showNotify.
	 */
	public final void drawScreen(Graphics g) {
    	if (needsRedraw) {
    	    if (Display.getDisplay(midlet).isColor()) {
    	        g.setColor(0, 0, 0);
	    	} else {
	    	    g.setColor(255, 255, 255);
	    	}

    	    g.fillRect(0, 0, getWidth(), getHeight());
    	}

        if (needsRedraw) {
            needsRedraw = false;
            drawTitle(g);
        }
    }

    /**
     * Images sit in a 240 by 264 area centred on the screen; on a 176 by 208 screen that area
     * starts at (-32, -28), and a 100 by 50 splash lands at (38, 79).
     */
    private void drawTitle(Graphics g) {
    	// Without a title image nothing is drawn, splash included.
    	if (titleImage == null) {
    		return;
    	}

        int x = (getWidth() - 240) / 2;
        int y = (getHeight() - 264) / 2;

        if (splashImage != null) {
            int ix, iy;
            // Splash timeline: blank before 1000 ms, image from 1000 to 3000 ms, blank after 3000
            // until update drops it at 4000.
            if (timer >= 3000) {
                if (Display.getDisplay(midlet).isColor()) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            if (timer >= 1000) {
                ix = (240 - splashImage.getWidth()) / 2;
                iy = (264 - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, x + ix, y + iy, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        int ix = x + (240 - titleImage.getWidth()) / 2;
        int iy = y + (264 - titleImage.getHeight()) / 2;
        g.drawImage(titleImage, ix, iy, Graphics.TOP | Graphics.LEFT);
    }

    public final void showNotify()
    {
        super.showNotify();
        needsRedraw = true;
    }

    /**
     * The large timer value keeps update from reaching the 5000 ms menu trigger while stopped.
     */
    public final void stop()
    {
        super.stop();
        MusicPlayer.stopPlayback();
        timer = 100000;
        titleImage = null;
        splashImage = null;
    }

    public final void onKeyDown(int key, int gameKey) {
    }


	/**
	 * The title is the return screen, so back restarts the timer; the large timer holds off the
	 * automatic menu meanwhile.
	 */
	public final void showGameOverScores() {
		showScores(this);
		timer = 100000;
	}
}
