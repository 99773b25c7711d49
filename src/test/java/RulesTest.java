/*
 * Checks the game's core rules by driving its real classes inside the running emulator. These
 * classes include the score table, save and load, track and frame decoding, trick scoring, mission
 * goals, wall clipping, time text, frame timing and music. startGame runs once and shares one
 * GameScreen across every test. Tests that change that screen's fields hold its monitor while they
 * work. Emulator.get, set and call reach private members by name, so renaming a field or method in
 * GameScreen, GameCanvas or MusicPlayer breaks these tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the game's own classes in a running emulator. */
public class RulesTest {
    /**
     * Shared by all tests; those that write its fields lock it so the game thread sees no half-set
     * state.
     */
    private static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        game = Emulator.game();
    }

    /**
     * Reads every place of table 0 in order, one entry per column, for array comparison.
     */
    private static int[] scores(HighScoreTable table) {
        int[] scores = new int[table.columns];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = table.getScore(0, i);
        }
        return scores;
    }

    @Test
    public void highScoreTableKeepsTheBestFiveInOrderAndReloads() throws Exception {
        // Six scores go into five places, so the lowest, 50, must fall out and the rest stay
        // sorted high to low.
        HighScoreTable table = new HighScoreTable("TestScores", "aaa", 0, 1, 5, true);
        for (int score : new int[] {300, 100, 500, 200, 400, 50}) {
            table.insertEntry(0, "", score);
        }
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores(table));
        // A score must strictly beat the lowest kept score (100) to qualify, so 101 qualifies and
        // 100 does not.
        assertTrue(table.qualifies(0, 101));
        assertFalse(table.qualifies(0, 100));
        // beatsFirst counts a tie with the top score (500) as beating it; 499 does not.
        assertTrue(table.beatsFirst(0, 500));
        assertFalse(table.beatsFirst(0, 499));

        table.saveRecord();
        // A new table with the same name and shape reads back the record just saved.
        assertArrayEquals(scores(table), scores(new HighScoreTable("TestScores", "aaa", 0, 1, 5, true)));
        // With three places instead of five the saved record is ignored and every place takes the
        // third constructor argument, 7.
        assertArrayEquals("a table of another shape starts afresh", new int[] {7, 7, 7},
                scores(new HighScoreTable("TestScores", "aaa", 7, 1, 3, true)));
    }

    @Test
    public void bestsMissionAndARoundInProgressAreSavedAndLoaded() throws Exception {
        synchronized (game) {
            Emulator.set(game, "bestFlagCount", 12);
            Emulator.set(game, "bestTime", 34567);
            ((int[]) Emulator.get(game, "bestSplits"))[7] = 34000;
            Emulator.set(game, "missionLevel", 4);
            Emulator.set(game, "mode", 5);
            Emulator.set(game, "state", 1);
            Emulator.set(game, "playerCount", 3);
            Emulator.set(game, "currentPlayer", 2);
            ((int[]) Emulator.get(game, "roundScores"))[1] = 250;
            // TestBest is saved while the round is unpaused; TestPaused is the same state saved
            // after pausing.
            game.saveGame("TestBest");
            Emulator.set(game, "gamePaused", true);
            game.saveGame("TestPaused");

            // Fields are reset to other values first so each assertion below can only pass if
            // loading wrote them.
            Emulator.set(game, "bestFlagCount", 0);
            Emulator.set(game, "bestTime", 0);
            Emulator.set(game, "missionLevel", 1);
            Emulator.set(game, "mode", 2);
            Emulator.set(game, "currentPlayer", 0);
            ((int[]) Emulator.get(game, "roundScores"))[1] = 0;
            game.loadGame("TestPaused");
            // Loading a save made while paused still restores the bests but leaves the round
            // state, here mode, untouched.
            assertEquals("a paused round is not resumed", 2, Emulator.get(game, "mode"));
            assertEquals(12, Emulator.get(game, "bestFlagCount"));

            game.loadGame("TestBest");
            assertEquals(34567, Emulator.get(game, "bestTime"));
            assertEquals(34000, ((int[]) Emulator.get(game, "bestSplits"))[7]);
            assertEquals(4, Emulator.get(game, "missionLevel"));
            assertEquals(5, Emulator.get(game, "mode"));
            assertEquals(2, Emulator.get(game, "currentPlayer"));
            assertEquals(250, ((int[]) Emulator.get(game, "roundScores"))[1]);
            assertTrue("the round is in progress again", game.runInProgress);
        }
    }

    @Test
    public void trackMapsDecodeTypesHeightsAndMarks() throws Exception {
        synchronized (game) {
            game.loadTrackMap("testpipe.txt");
            byte[] type = (byte[]) Emulator.get(game, "trackType");
            byte[] height = (byte[]) Emulator.get(game, "trackHeights");
            byte[] marks = (byte[]) Emulator.get(game, "trackMarks");
            // Rows are 15 cells wide, so row 2 starts at cell 30; a whole map is 3840 cells, or
            // 256 rows.
            int row2 = 2 * 15;
            assertEquals("a bonus between rail cells lies on the rail", 1, type[row2]);
            assertEquals(3, height[row2]);
            // A mark holds 32 plus a value for a bonus and 64 plus a value for a flag; boost pads
            // and unknown types get no mark.
            assertEquals(32 + 3, marks[row2]);
            assertEquals("a flag between pillar cells lies on the pillar", 3, type[row2 + 2]);
            assertEquals(64 + 7, marks[row2 + 2]);
            assertEquals("a bonus alone", 0, type[row2 + 4]);
            assertEquals(32 + 6, marks[row2 + 4]);
            assertEquals("a flag alone", 64 + 9, marks[row2 + 5]);
            assertEquals("a boost pad", 2, type[row2 + 6]);
            assertEquals(0, marks[row2 + 6]);
            assertEquals("an unknown type is empty", 0, type[row2 + 7] + marks[row2 + 7]);

            int flags = 0;
            for (String map : new String[] {"trickpipe.txt", "speedpipe.txt", "flagpipe.txt", "tutorialpipe.txt"}) {
                game.loadTrackMap(map);
                type = (byte[]) Emulator.get(game, "trackType");
                marks = (byte[]) Emulator.get(game, "trackMarks");
                int boosts = 0;
                for (int cell = 0; cell < 3840; cell++) {
                    // No type is negative, and the first row of 15 cells holds only empty cells.
                    assertTrue(map + " cell " + cell, type[cell] >= 0 && (cell >= 15 || type[cell] == 0));
                    // Only flagpipe's flags are counted, a mark above 64 meaning a flag.
                    flags += map.startsWith("flag") && marks[cell] > 64 ? 1 : 0;
                    boosts += type[cell] == 2 ? 1 : 0;
                }
                assertTrue(map + " has boost pads", boosts > 0);
            }
            // The flag map must hold more flags than the best count of 90 so that the record can
            // be beaten.
            assertTrue(flags + " flags to beat the stored best of 90", flags > 90);
        }
    }

    @Test
    public void frameTableDecodesOneAndTwoByteValuesAndFitsTheAtlas() throws Exception {
        // Values up to 127 come from one byte; 128 and larger, here up to 16383, take two bytes,
        // as 200 and 130 show.
        assertArrayEquals(new short[] {200, 3, 130, 5, 1, 127, 128, 16383}, (short[]) Emulator.call(game, "readSprites", "/testframes.bin"));

        short[] frames = (short[]) Emulator.call(game, "readSprites", "/snowboarding_v600.bin");
        Image atlas = Image.createImage("/snowboarding_v600.png");
        // Four shorts per frame, x, y, width and height, for 92 frames.
        assertEquals(92 * 4, frames.length);
        for (int f = 0; f < 92; f++) {
            int x = frames[4 * f], y = frames[4 * f + 1], w = frames[4 * f + 2], h = frames[4 * f + 3];
            assertTrue("frame " + f, w > 0 && h > 0 && x + w <= atlas.getWidth() && y + h <= atlas.getHeight());
        }
        // Frames 53 to 62 are the digits and must all share frame 53's width and height.
        for (int digit = 54; digit <= 62; digit++) {
            assertEquals(frames[4 * 53 + 2], frames[4 * digit + 2]);
            assertEquals(frames[4 * 53 + 3], frames[4 * digit + 3]);
        }
    }

    @Test
    public void trickPointsMultiplyByTheComboAndBankWhenItEnds() throws Exception {
        synchronized (game) {
            Emulator.set(game, "score", 0);
            Emulator.set(game, "bestCombo", 0);
            Emulator.set(game, "trickPoints", 1000);
            Emulator.set(game, "comboCount", 1);
            // Points on screen are trickPoints times comboCount: 1000 × 3 = 3000.
            assertEquals(1000, Emulator.call(game, "currentPoints"));
            Emulator.set(game, "comboCount", 3);
            assertEquals(3000, Emulator.call(game, "currentPoints"));

            // Ending the run banks the multiplied points into score, records the combo and clears
            // both counters for the next run.
            Emulator.call(game, "finishRun");
            assertEquals(3000, Emulator.get(game, "score"));
            assertEquals(3, Emulator.get(game, "bestCombo"));
            assertEquals(3, Emulator.get(game, "lastComboCount"));
            assertEquals(0, Emulator.get(game, "trickPoints"));
            assertEquals(0, Emulator.get(game, "comboCount"));
        }
    }

    @Test
    public void missionGoalsFollowWhatTheRiderDid() throws Exception {
        synchronized (game) {
            Emulator.set(game, "mode", 2);
            Emulator.set(game, "missionLevel", 1);
            boolean[] achieved = (boolean[]) Emulator.get(game, "achieved");
            boolean[] shown = (boolean[]) Emulator.get(game, "achievedShown");
            java.util.Arrays.fill(achieved, false);
            Emulator.set(game, "trickCount", 10);
            int[] trickScores = (int[]) Emulator.get(game, "trickScores");
            java.util.Arrays.fill(trickScores, 0);
            trickScores[0] = trickScores[1] = 1;
            Emulator.set(game, "railRidden", true);
            Emulator.set(game, "boostTaken", true);
            // score is kept shifted left 8 bits, so this is exactly 2000 points, which is not
            // above the goal.
            Emulator.set(game, "score", 2000 << 8);
            Emulator.call(game, "updateGoals");
            // Two trick types, a rail and a boost turn on three of mission 1's five goals.
            assertArrayEquals("two trick types and 2000 points are not enough", new boolean[] {true, false, true, true, false}, achieved);
            trickScores[4] = 1;
            // A third trick type and one unit more than 2000 points switch on the two goals still
            // missing.
            Emulator.set(game, "score", (2000 << 8) + 1);
            Emulator.call(game, "updateGoals");
            assertTrue(game.allUnlocked(5));

            // mission 5: the no-crash goal is lost with the first crash
            Emulator.set(game, "missionLevel", 5);
            java.util.Arrays.fill(achieved, false);
            // Goal 1 starts both achieved and already shown, so losing it has to be announced.
            achieved[1] = shown[1] = true;
            Emulator.set(game, "hasCrashed", true);
            Emulator.set(game, "goalLostTextTimer", -1);
            Emulator.call(game, "updateGoals");
            assertFalse(achieved[1]);
            // The lost-goal message timer moves from -1, off, to 0, so the message starts.
            assertEquals(0, Emulator.get(game, "goalLostTextTimer"));
        }
    }

    @Test
    public void aWallEdgeBeyondTheRightSideIsCutWhereItMeetsTheSide() {
        // the edge from (300, 0) to (44, 128) meets x = 240 at y = 30
        int[] xs = {300, 0, 44, 0};
        int[] ys = {0, 0, 128, 0};
        // The third argument is 512, that is 1/128 scaled by 65536, for the edge's 128-pixel
        // height; only the corner beyond x = 240 may move.
        game.clipHorizon(xs, ys, 65536 / 128);
        assertArrayEquals(new int[] {240, 0, 44, 0}, xs);
        assertArrayEquals(new int[] {30, 0, 128, 0}, ys);
    }

    @Test
    public void timesShowMinutesSecondsAndMilliseconds() {
        // 159236 ms is 2 minutes 39.236 seconds; seconds pad to two digits and milliseconds to
        // three, as 1:05.400 shows.
        assertEquals("2:39.236", game.formatTime(159236));
        assertEquals("1:05.400", game.formatTime(65400));
    }

    @Test
    public void theClockHandsOnEveryMillisecond() throws Exception {
        GameCanvas canvas = new GameCanvas();
        int handedOn = 0;
        for (int frame = 0; frame < 400; frame++) {
            // Frames alternate 0 and 1 ms, 200 ms over 400 frames; the averageTime values summed
            // below may lose at most 5 ms to rounding.
            Emulator.call(canvas, "recordFrame", frame % 2);
            handedOn += (Integer) Emulator.get(canvas, "averageTime");
        }
        assertTrue(handedOn + " of 200 ms", handedOn >= 195 && handedOn <= 200);
    }

    @Test
    public void tunesAreMidiFiles() throws Exception {
        for (String tune : new String[] {"/title.mid", "/readysetgo.mid", "/highscore.mid", "/missionover.mid"}) {
            // Each tune must parse as a standard MIDI sequence with some length.
            assertTrue(tune, MidiSystem.getSequence(GameMIDlet.class.getResourceAsStream(tune)).getTickLength() > 0);
        }
    }

    @Test
    public void aNewTuneClosesThePlayerOfTheOneBefore() throws Exception {
        // MusicPlayer keeps a single static currentPlayer, and each new tune must close the one it
        // replaces.
        MusicPlayer.playTitle();
        Player title = (Player) Emulator.get(MusicPlayer.class, "currentPlayer");
        MusicPlayer.playReadySetGo();
        assertEquals(Player.CLOSED, title.getState());
        Player readySetGo = (Player) Emulator.get(MusicPlayer.class, "currentPlayer");
        MusicPlayer.playHighScore();
        assertEquals(Player.CLOSED, readySetGo.getState());
    }
}
