import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the game headless in MicroEmulator, one MIDlet a JVM, and acts as the platform and the player. */
final class Emulator {
    /**
     * A check that waitFor polls. It may throw, so a missing field ends the wait at once instead
     * of timing out.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The MIDlet of the latest start or restart. get, title, game and snapshot read from it, and
     * restart passes it on as the instance to skip.
     */
    static GameMIDlet midlet;

    /** Starts the suite as MicroEmulator does, with in-memory record stores, and waits for the title screen. */
    static GameMIDlet start() throws Exception {
        // The tests cast to GameMIDlet and set static fields of GameCanvas. That only reaches the
        // running game when the emulator loads the game classes through the test's own class
        // loader.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
        return awaitTitle(null);
    }

    /** Waits for a MIDlet other than the last one to show its title screen. */
    private static GameMIDlet awaitTitle(final MIDlet last) throws Exception {
        // The check on last keeps a restart from taking the old instance while it is still
        // current. Waiting for TitleCanvas means the start has got as far as showing the title.
        waitFor("the title screen", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && MIDletBridge.getCurrentMIDlet() != last && current() instanceof TitleCanvas);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the suite again in this emulator, with the record stores the last run left, as the next start does. */
    static GameMIDlet restart() throws Exception {
        // a new start has no commands yet, so it reads its settings from AppData
        GameCanvas.playCommand = null;
        // The statics outlive the MIDlet in this JVM, so each one is reset here. Otherwise a
        // pending menu or pause from the last run would carry into the new one.
        GameCanvas.settings = new byte[] {1, 1, 1};
        GameCanvas.pendingMenu = false;
        GameCanvas.pendingPause = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Passing the old instance makes the wait hold until the new MIDlet is current.
        return awaitTitle(midlet);
    }

    /** Closes the suite as the platform does: destroyApp, then the MIDlet's context goes. */
    static void destroy() throws Exception {
        // destroyApp runs first, while the MIDlet's context still exists. The midlet field keeps
        // the old instance, which restart needs.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    /**
     * Null while no MIDlet is current, as between an exit and the next start.
     */
    static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    static TitleCanvas title() throws Exception {
        // Reads the private field by name, so renaming it in GameMIDlet breaks every test that
        // uses this.
        return (TitleCanvas) get(midlet, "title");
    }

    static GameScreen game() throws Exception {
        return (GameScreen) get(midlet, "gameplay");
    }

    /**
     * Checks the condition before the first sleep, then every 20 ms. An exception from the
     * condition ends the wait at once and is not retried.
     */
    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current() + snapshot());
            }
            Thread.sleep(20);
        }
    }

    private static String snapshot() throws Exception {
        // Before the first start there is no game to describe.
        if (midlet == null) {
            return "";
        }
        StringBuffer b = new StringBuffer("; game");
        // Each name must be a field of GameScreen or one of its superclasses. Otherwise the
        // NoSuchFieldException replaces the timeout message.
        for (String name : new String[] {"state", "loadStep", "paused", "gamePaused", "textBoxActive", "textBoxShown", "finished", "currentPlayer", "lineCount"}) {
            b.append(' ').append(name).append('=').append(get(game(), name));
        }
        return b.toString();
    }

    static void waitForScreen(final Class<?> type, long millis) throws Exception {
        waitFor("a " + type.getName(), millis, new Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
    }

    static void waitForList(final String title) throws Exception {
        waitFor("the list " + title, 5000, new Condition() {
            public boolean holds() {
                // Matches on the title, so any List with this title counts.
                return current() instanceof List && title.equals(current().getTitle());
            }
        });
    }

    /** Waits for the mode list, and for the game to take its commands. */
    static void waitForModes() throws Exception {
        waitForList(GameMIDlet.getMenuString(7));
        // The mode list can show before the game reaches state 3. Selecting a mode any earlier
        // could come too soon.
        waitForGame("state", 3, 3000);
    }

    /** Waits until the game screen's field reaches the value. */
    static void waitForGame(final String field, final Object value, long millis) throws Exception {
        waitFor(field + " = " + value, millis, new Condition() {
            public boolean holds() throws Exception {
                // Compares boxed values, so the value must have the field's boxed type: an int
                // field matches 1, never 1L.
                return value.equals(get(game(), field));
            }
        });
    }

    /** Hands a command to the listener of the screen showing, as the platform does when the player picks it. */
    static void command(Command command) throws Exception {
        Displayable screen = current();
        // Runs the listener on the test thread, at once, rather than through the platform's event
        // queue.
        listener(screen).commandAction(command, screen);
    }

    /** Picks the entry of the list showing that has this label. */
    static void select(String label) throws Exception {
        // Throws ClassCastException when the screen showing is not a List. The first entry with
        // the label wins.
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                // An implicit list reports a pick as SELECT_COMMAND with the entry selected, so
                // both are done here.
                listener(list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in " + entries(list));
    }

    static String entries(List list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            b.append(i == 0 ? "" : ", ").append(list.getString(i));
        }
        return b.toString();
    }

    /** The title's command menu, showing it first if the title canvas shows. */
    static List titleMenu() throws Exception {
        if (current() instanceof TitleCanvas) {
            return menu();
        }
        return (List) current();
    }

    /** Shows the title's command menu at once, as the menu soft key does, instead of waiting out the splash. */
    static List menu() throws Exception {
        command(GameCanvas.menuCommand);
        waitForScreen(List.class, 5000);
        return (List) current();
    }

    /** Starts a mode from the title: Play, then the mode's entry; but for multiplayer, waits until the run is being played. */
    static GameScreen play(int mode) throws Exception {
        // A mode left with its back command ends on a Form. The menu command is only sent from the
        // title.
        if (current() instanceof javax.microedition.lcdui.Form) {
            command(GameCanvas.backCommand);
            waitForScreen(TitleCanvas.class, 3000);
        }
        menu();
        select(midlet.getString(10));
        waitForModes();
        // Mode entries follow menu string 8, so mode 1 is string 9 and mode 4 is string 12.
        select(GameMIDlet.getMenuString(8 + mode));
        // Multiplayer first asks for the number of players, so state 1 only comes after the caller
        // picks one.
        if (mode != 4) {
            waitForGame("state", 1, 5000);
        }
        return game();
    }

    /** Presses 5 until the rider jumps: the game takes the key only while the rider stands on something. */
    static void jump() throws Exception {
        GameScreen game = game();
        // Presses again every poll with no release in between. The test relies only on the jumping
        // flag turning true.
        waitFor("a jump", 3000, () -> {
            game.keyPressed(Canvas.KEY_NUM5);
            Thread.sleep(5);
            return (Boolean) get(game, "jumping");
        });
    }

    /** Holds a key on the game canvas for a while, then lets it go. */
    static void hold(int key, long millis) throws Exception {
        GameScreen game = game();
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
    }

    /** Waits for the text box that begins so, and gives its lines as the game laid them out. */
    static java.util.List<String> textBox(final String start) throws Exception {
        final GameScreen game = game();
        final java.util.List<String> shown = new java.util.ArrayList<String>();
        waitFor("a text box that begins " + start, 10000, () -> {
            // Reads under the game's lock, so lines and lineCount come from one layout and the
            // game loop cannot change them in between.
            synchronized (game) {
                shown.clear();
                String[] lines = (String[]) get(game, "lines");
                // Only the first lineCount entries belong to the box showing.
                shown.addAll(java.util.Arrays.asList(lines).subList(0, (Integer) get(game, "lineCount")));
                return Boolean.TRUE.equals(get(game, "textBoxActive")) && Boolean.TRUE.equals(get(game, "textBoxShown"))
                        && String.join(" ", shown).startsWith(start);
            }
        });
        // The lines of the last read, the one that passed the check.
        return shown;
    }

    /** Pages through the text box with a key until it closes. */
    static void closeTextBox() throws Exception {
        GameScreen game = game();
        // the player pages a box once it shows
        waitForGame("textBoxShown", true, 10000);
        // At most 50 presses, at least 60 ms apart.
        for (int i = 0; i < 50 && Boolean.TRUE.equals(get(game, "textBoxActive")); i++) {
            boolean closed;
            synchronized (game) {
                // read before the game loop can open the next box
                game.keyPressed(Canvas.KEY_NUM5);
                closed = Boolean.FALSE.equals(get(game, "textBoxActive"));
            }
            game.keyReleased(Canvas.KEY_NUM5);
            // Returns as soon as this box closes, so a box the game opens next is not paged too.
            if (closed) {
                return;
            }
            Thread.sleep(60);
        }
        if (Boolean.TRUE.equals(get(game, "textBoxActive"))) {
            throw new AssertionError("the text box does not close");
        }
    }

    /** Moves the rider to a row of the pipe: only for points minutes of riding away. */
    static void moveTo(int row) throws Exception {
        GameScreen game = game();
        synchronized (game) {
            set(game, "trackPosition", row * 48 << 16);
        }
    }

    /** Once the run has started, moves the rider a row before the finish gate and lets it ride through. */
    static void rideToFinish(int gateRow) throws Exception {
        GameScreen game = game();
        // Moves the rider only once the countdown reaches 3000, the point the other tests treat as
        // the start of the run.
        waitFor("the start", 8000, () -> (Integer) get(game, "countdown") >= 3000);
        moveTo(gateRow + 1);
        waitForGame("finished", true, 10000);
    }

    static CommandListener listener(Displayable screen) throws Exception {
        // Displayable has no public getter for its listener, so the emulator's declared method is
        // called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(screen);
    }

    static Object get(Object target, String name) throws Exception {
        // Searches up from the target's own class, so a subclass field hides a superclass field of
        // the same name.
        return field(target.getClass(), name).get(target);
    }

    static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // A boxed value goes into a primitive field by unboxing, so an Integer fits an int field.
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method of the game's own, private ones too. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on the name and the number of arguments only. Overloads with the same count are
        // told apart by nothing, and the first found is called.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static byte[] record(String store) throws Exception {
        // The store must already exist, because false means it is not created. Only record 1 is
        // read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            // Closes the store even when getRecord throws.
            rs.closeRecordStore();
        }
    }
}
