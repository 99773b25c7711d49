/*
 * Base canvas for the game's screens. It keeps a priority-ordered vector of commands, shows them
 * as a full-screen List when asked, and forwards the chosen entry to one shared listener. The
 * midlet's loop calls tick on the current canvas; tick measures elapsed time, smooths it over five
 * slots, passes it to update and repaints, then acts on the static pendingPause and pendingMenu
 * flags. Settings and the main commands are static, so every subclass instance shares them; the
 * first initialize loads settings from the record store and builds the commands. initialize needs
 * midlet set first, since it reads labels through it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener {
    /**
     * Builds this instance's menu List with its own select and back commands; the list reports to
     * this canvas, so selections come back through commandAction below.
     */
    public void initialize(Object object) throws Exception {
        listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
        menuList = new List("EASnowboarding", List.IMPLICIT);
        listSelectCommand = new Command(midlet.getString(19), Command.SCREEN, 2);
        menuList.addCommand(listSelectCommand);
        menuList.addCommand(listBackCommand);
        menuList.setCommandListener(this);

        commands = new Vector();
        // Only the first instance to get here loads settings and creates the static commands;
        // later instances reuse the same Command objects, so identity checks such as resultCommand
        // == playCommand hold on every canvas.
        if (playCommand == null) {
            // load settings
            try {
                // open the record store
                RecordStore rs = RecordStore.openRecordStore("AppData", true);
                try {
                    // An empty store means first run, so the default settings become record 1;
                    // otherwise record 1 replaces the defaults. Any store error is printed and the
                    // defaults stay in use.
                    if (rs.getNumRecords() == 0) {
                        // first run, so add record
                        rs.addRecord(settings, 0, settings.length);
                    } else {
                        settings = rs.getRecord(1); // settings are record 1
                    }
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Byte 1 of settings is the sound flag (1 enables music); lastSound records which
            // sound command the vector holds so updateCommands can spot a change.
            MusicPlayer.setEnabled(settings[1] == 1);
            lastSound = settings[1];

            // created but not kept
            new Command(midlet.getString(4), Command.SCREEN, 1);
            backCommand = new Command(midlet.getString(5), Command.BACK, 2);
            startCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
            playCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
            scoresCommand = new Command(midlet.getString(2), Command.SCREEN, 5);
            helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
            soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
            soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
            aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
            exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
            menuCommand = new Command(midlet.getString(18), Command.SCREEN, 1);
        }

        // The menu command goes onto the Canvas itself through super.addCommand, so it is a real
        // soft-key command; the other calls use the override below and only enter the vector. The
        // vector ends up ordered by priority: play(2), sound(3), scores(5), help(6), about(7),
        // exit(8), with scores placed before help although added after it.
        super.addCommand(menuCommand);
        addCommand(playCommand);
        addCommand(helpCommand);
        addCommand(scoresCommand);
        if (settings[1] == 1) {
            addCommand(soundOnCommand);
        } else {
            addCommand(soundOffCommand);
        }
        lastSound = settings[1];
        if (aboutCommand != null)
            addCommand(aboutCommand);

        addCommand(exitCommand);
    }

    public void drawScreen(Graphics g) {
    }

    public void onKeyDown(int keycode, int gamekey) {
    }

    public void onKeyUp(int keycode, int gamekey) {
    }

    /**
     * A new canvas starts paused and inactive, so tick only sleeps until start or resume.
     */
    public boolean paused = true;
    public GameMIDlet midlet;
    public boolean active = false;

    /**
     * Frame timing: every slot accumulates each frame's duration and the slots are read and
     * emptied in turn, giving a rolling average in averageTime; totalTime sums all capped frame
     * times since the last reset.
     */
    private int[] frameTimes;
    private int averageTime;
    private int frameIndex;
    private int initialFrameTime;
    private int maxFrameTime;
    private int totalTime;

    /**
     * Five slots, a 20 ms starting estimate and a 500 ms cap per frame.
     */
    public GameCanvas() {
        frameTimes = new int[5];
        averageTime = 20;
        maxFrameTime = 500;
        initialFrameTime = averageTime;
    }

    /**
     * Refreshes the commands, makes the canvas live and takes lastTime now, so the first recorded
     * frame excludes the time spent inactive.
     */
    public void start() {
        updateCommands();
        active = true;
        paused = false;
        resetFrameTimes();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Slot j is filled with length − j copies of initialFrameTime: 100, 80, 60, 40, 20 for five
     * slots at 20 ms.
     */
    private void resetFrameTimes() {
        totalTime = 0;
        frameIndex = 0;
        frameTimes = new int[frameTimes.length];

        for (int i = frameTimes.length - 1; i >= 0; i --)
            for (int j = i; j >= 0; j--)
                frameTimes[j] += initialFrameTime;

        averageTime = initialFrameTime;
    }

    /**
     * Adds the frame to every slot, reads the slot at frameIndex divided by the slot count as the
     * new average, keeps only the remainder in that slot so truncated milliseconds carry into its
     * next sum, and advances frameIndex circularly.
     */
    private void recordFrame(int frametime) {
        // A stall counts as at most the cap, so a 900 ms gap is recorded as 500 ms.
        if (frametime > maxFrameTime)
            frametime = maxFrameTime;

        totalTime += frametime;
        for (int i = 0; i < frameTimes.length; ++i) {
            frameTimes[i] += frametime;
        }

        int av = frameTimes[frameIndex] / frameTimes.length;
        // Example with five slots: a sum of 103 gives an average of 20 and leaves 3 in the slot.
        frameTimes[frameIndex] %= frameTimes.length;
        frameIndex = (frameIndex + 1) % frameTimes.length;
        averageTime = av;
    }

    /**
     * Only sets the flag; tick then sleeps instead of updating, and resume resets lastTime so the
     * paused span is not counted.
     */
    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    /**
     * Unlike start, keeps the frame averages and totalTime and only restarts the clock.
     */
    public void resume() {
        paused = false;
        active = true;
        updateCommands();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Once inactive, paint falls back to a plain fill.
     */
    public void stop() {
        active = false;
        paused = false;
    }

    public void release() {}

    public void update(int delta, int totalTime) {
    }

    /**
     * Writes the static settings over record 1, created by initialize on first run; the store is
     * opened without create, so if it is missing the exception is printed and nothing is saved.
     */
    public final void saveSettings() {
        try {
            // open the record store
            RecordStore rs = RecordStore.openRecordStore("AppData", false);
            try {
                rs.setRecord(1, settings, 0, settings.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An inactive canvas shows a plain fill: black on colour displays, white on monochrome ones.
     */
    public final void paint(Graphics g) {
        if (active) {
            drawScreen(g);
        } else {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public final void keyPressed(int keycode) {
        onKeyDown(keycode, getGameAction(keycode));
    }

    public final void keyReleased(int keycode) {
        onKeyUp(keycode, getGameAction(keycode));
    }

    public final void keyRepeated(int keycode) {
        getGameAction(keycode);
    }

    /**
     * Defaults used until the record store is read; saveSettings writes this array back.
     */
    public static byte[] settings = new byte[] { 1, 1, 1};
    public byte lastSound;
    /**
     * Static so both canvases show or hide the start command together; updateCommands applies it.
     */
    public static boolean startVisible = false;

    /**
     * Leaving the screen during play only raises pendingMenu; the next tick pauses and opens the
     * menu on the game thread.
     */
    public void hideNotify() {
        if (active && !paused) {
            pendingMenu = true;
        }
    }

    /**
     * Coming back to a live but paused canvas resumes it at once.
     */
    public void showNotify() {
        if (active && paused) {
            resume();
        }
    }

    public static Command playCommand;
    public static Command helpCommand;
    public static Command exitCommand;
    public static Command backCommand;
    public static Command soundOnCommand;
    public static Command soundOffCommand;
    private List menuList;
    private Vector commands;
    private Command listBackCommand;
    private Command listSelectCommand;
    private CommandListener commandListener;
    public static Command scoresCommand;
    public static Command aboutCommand;
    public static Command startCommand;
    public static Command menuCommand;
    /**
     * Static request flags, set from callbacks and consumed by whichever canvas ticks next.
     */
    public static boolean pendingMenu = false;
    public static boolean pendingPause = false;
    private long lastTime;

    private void recordFrame() {
    	long now = System.currentTimeMillis();
    	recordFrame((int)(now - lastTime));
    	lastTime = now;
    }
    
    /**
     * One step of the midlet's loop. Exceptions are printed and swallowed so one bad frame does
     * not end the loop.
     */
    public final void tick() {
        try {
            if (!paused) {
            	recordFrame();
                update(averageTime, totalTime);

                Display display = Display.getDisplay(midlet);
                // Paints only while this canvas is on screen, skipping work while a menu or form
                // covers it; serviceRepaints waits for the paint, so drawing and the next update
                // do not overlap.
                if (display.getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            } else {
                // A paused canvas sleeps 10 ms per tick so the loop does not spin.
                Thread.sleep(10);
            }
            Thread.yield();

            if (pendingPause)
            {
                if (!paused) {
                    pause();
                }
                pendingPause = false;
            }

            // Pausing before showMenu keeps the game from running behind the list.
            if (pendingMenu) {
                if (!paused) {
                    pause();
                }

                showMenu();
                pendingMenu = false;
            }

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The sound entry is swapped in place when settings[1] differs from lastSound: with lastSound
     * 1 the vector holds soundOnCommand, which becomes soundOffCommand. The start command follows
     * startVisible; adding is ignored if present and removing does nothing if absent.
     */
    public final void updateCommands() {
        if (lastSound != settings[1]) {
            if (lastSound == 1) {
                replaceCommand(soundOnCommand, soundOffCommand);
            } else {
                replaceCommand(soundOffCommand, soundOnCommand);
            }
            lastSound = settings[1];
        }

        if (!startVisible) {
            removeCommand(startCommand);
        }
        if (startVisible) {
            addCommand(startCommand);
        }
    }

    public static final void setStartVisible(boolean b) {
        startVisible = b;
    }

    /**
     * Overrides Canvas.addCommand so nothing reaches the soft keys: the command is inserted before
     * the first entry with a larger priority value, so equal priorities keep insertion order, and
     * a command already present is ignored.
     */
    public final void addCommand(Command command) {
        if (!commands.contains(command)) {
            int i = -1;
            for (int j = 0; j < commands.size(); ++j) {
                Command cmd = (Command)commands.elementAt(j);
                if (cmd.getPriority() > command.getPriority()) {
                    i = j;
                    break;
                }
            }

            if (i == -1) {
                commands.addElement(command);
            } else {
                commands.insertElementAt(command, i);
            }
        }
    }

    /**
     * Swaps by identity at the same index, keeping the vector and any rows already in menuList
     * aligned; a target not in the vector leaves both untouched.
     */
    public final void replaceCommand(Command target, Command replacement) {
        int i = -1;
        for (int j = 0; j < commands.size(); ++j) {
            if (commands.elementAt(j) == target) {
                i = j;
                break;
            }
        }
        if (i != -1) {
            commands.setElementAt(replacement, i);
            if (menuList.size() > 0) {
                menuList.set(i, replacement.getLabel(), null);
            }
        }
    }

    /**
     * An open menuList keeps its rows until showMenu rebuilds it.
     */
    public final void removeCommand(Command command) {
        commands.removeElement(command);
    }

    /**
     * The copy lets menu selections be forwarded to the listener with this canvas as source.
     */
    public final void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

    public void onBack() { }

    /**
     * The menu command sets both pending flags, so the next tick pauses and shows the list.
     */
    public void commandAction(Command resultCommand, Displayable resultScreen) {
        if (menuCommand == resultCommand) {
            GameCanvas.pendingPause = true;
            GameCanvas.pendingMenu = true;
        }

        // A choice on the list, by the implicit select or the select command, is looked up in the
        // vector at the same index and forwarded to the registered listener; the list's back
        // command runs onBack, returns to this canvas and empties the list.
        if (resultScreen != menuList || (resultCommand != List.SELECT_COMMAND && resultCommand != listSelectCommand)) {
            if (resultCommand == listBackCommand) {
                onBack();

                Display display = Display.getDisplay(midlet);
                display.setCurrent(this);
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
                return;
            }
        } else {
            if (resultCommand != listBackCommand) {
                commandListener.commandAction((Command)commands.elementAt(menuList.getSelectedIndex()), this);
            } else {
                onBack();

                Display display = Display.getDisplay(midlet);
                display.setCurrent(this);
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
                return;
            }
        }
    }

    /**
     * Synchronized so the game thread and UI callbacks cannot rebuild the list at once. Rebuilds
     * one row per vector entry in vector order, which is what lets commandAction map the selected
     * index back to a Command.
     */
    public final synchronized void showMenu() {
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() == menuList) {
            return;
        }

        updateCommands();

        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }
        for (int i = 0; i < commands.size(); ++i) {
            menuList.append(((Command)commands.elementAt(i)).getLabel(), null);
        }
        display.setCurrent(menuList);
    }
}
