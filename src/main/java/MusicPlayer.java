/*
 * Plays MIDI resources through one tracked MMAPI player at a time, held in static state. init must
 * run first, because loadPlayer finds resources through the stored MIDlet's class and registers
 * the single listener instance. Each play method replaces the current player with a new one and
 * starts it. playerUpdate closes and forgets that player once it stops or finishes, and setEnabled
 * gates every play method.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MusicPlayer implements PlayerListener {

    private static MIDlet midlet;
    private static MusicPlayer instance;
    /**
     * The only player tracked here; playerUpdate closes no other player.
     */
    private static Player currentPlayer = null;
    /**
     * Read by playerUpdate, where -1 restarts the player at end of media; each play method sets it
     * to 1.
     */
    private static int loopMode = 0;
    private static boolean enabled = true;
    private static boolean initialized = false;

    public static final void init(MIDlet m) {
        // Repeated calls keep the first MIDlet and listener.
        if (!initialized) {
            midlet = m;
            instance = new MusicPlayer();
            initialized = true;
        }
    }

    public static final void setEnabled(boolean b) {
        enabled = b;
        // Disabling stops and deallocates the player but keeps the reference. Enabling passes
        // through releaseCurrent, which drops it so the next play method builds a fresh player.
        if (!b) {
            if (currentPlayer != null) {
                try {
                    currentPlayer.stop();
                    currentPlayer.deallocate();
                } catch (Exception e) {
                }
            }
        } else {
            releaseCurrent();
        }
    }

    public static final Player loadPlayer(String path) throws Exception {
        Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");
        p.addPlayerListener(instance);
        return p;
    }

    public static final void releaseCurrent() {
        try {
            if (currentPlayer != null) {
                // Only a started player is stopped and closed; the reference is cleared in either
                // case.
                if (currentPlayer.getState() == Player.STARTED) {
                    try {
                        currentPlayer.stop();
                        currentPlayer.close();
                    } catch (Exception e) {
                    }
                }
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public static final void playTitle() {
        if (enabled) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.close();
                }
                currentPlayer = loadPlayer("/title.mid");
                currentPlayer.start();
                // Any failure while loading or starting is swallowed, and loopMode is still set
                // below.
                currentPlayer.setLoopCount(1);
            } catch (Exception e) {
            }
            loopMode = 1;
        }
    }

    public static final void playReadySetGo() {
        if (enabled) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.close();
                }
                currentPlayer = loadPlayer("/readysetgo.mid");
                currentPlayer.start();
                currentPlayer.setLoopCount(1);
            } catch (Exception e) {
            }
            loopMode = 1;
        }
    }

    public static final void playHighScore() {
        // Unlike playTitle, the previous player is released first, which closes it only if it was
        // still playing.
        releaseCurrent();
        if (enabled) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                }
                currentPlayer = loadPlayer("/highscore.mid");
                currentPlayer.start();
                currentPlayer.setLoopCount(1);
            } catch (Exception e) {
            }
            loopMode = 1;
        }
    }

    public static final void playMissionOver() {
        releaseCurrent();
        if (enabled) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                }
                currentPlayer = loadPlayer("/missionover.mid");
                currentPlayer.start();
                currentPlayer.setLoopCount(1);
            } catch (Exception e) {
            }
            loopMode = 1;
        }
    }

    public static final void stopPlayback() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.close();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // At loopMode 1, end of media falls to the second branch, which closes the player only
        // once it is no longer started.
        if (event == PlayerListener.END_OF_MEDIA && loopMode == -1) {
            try {
                p.start();
            } catch (Exception e) {
            }
        } else if ((event == PlayerListener.END_OF_MEDIA && p.getState() != Player.STARTED) || event == PlayerListener.STOPPED) {
            // A player already replaced by a play method was closed there, so only the tracked one
            // is handled here.
            if (p == currentPlayer) {
                currentPlayer = null;
                p.close();
            }
        }
    }
}
