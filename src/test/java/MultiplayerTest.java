/*
 * Plays a two-player round and checks the ranked results box. It then starts a three-player round,
 * ends the MIDlet after the first turn and restarts it. The turn helper shows each player's turn
 * box, rides to the finish gate at row 247 and closes the run score box. After the restart,
 * Continue on the title menu resumes the round at player 2, keeping the player count and the first
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MultiplayerTest {
    private static void turn(int player) throws Exception {
        assertEquals(Arrays.asList("Player " + player + "'s turn"), Emulator.textBox("Player " + player));
        Emulator.closeTextBox();
        Emulator.rideToFinish(247);
        Emulator.waitForGame("textBoxActive", true, 10000);
        Emulator.textBox("Run score:");
        Emulator.closeTextBox();
    }

    @Test
    public void playersTakeTurnsThenTheRankingAndARoundInProgressIsOfferedAtTheNextStart() throws Exception {
        Emulator.start();
        // Multiplayer first asks for the player count, so play(4) does not wait for the run.
        GameScreen game = Emulator.play(4);
        Emulator.waitForList("Multiplayer");
        assertEquals("2 players, 3 players, 4 players", Emulator.entries((javax.microedition.lcdui.List) Emulator.current()));
        Emulator.select("2 players");
        Emulator.waitForGame("state", 1, 5000);
        turn(1);
        // currentPlayer counts from 0, so 1 is the second player.
        Emulator.waitForGame("currentPlayer", 1, 3000);
        turn(2);
        java.util.List<String> results = Emulator.textBox("Results");
        assertEquals(3, results.size());
        assertEquals("Results", results.get(0));
        int[] scores = (int[]) Emulator.get(game, "roundScores");
        // The lines rank by score, highest first, so either player number may head the list.
        assertTrue(results.toString(), results.get(1).matches("Player [12] - " + scores[0] + " pts"));
        assertTrue(results.toString(), results.get(2).matches("Player [12] - " + scores[1] + " pts") && scores[0] >= scores[1]);
        Emulator.closeTextBox();
        Emulator.waitForModes();

        // a new round, left during the second player's turn
        Emulator.waitForGame("state", 3, 3000);
        Emulator.select("Multiplayer");
        Emulator.waitForList("Multiplayer");
        Emulator.select("3 players");
        Emulator.waitForGame("state", 1, 5000);
        turn(1);
        Emulator.waitForGame("currentPlayer", 1, 3000);
        Emulator.waitForGame("state", 1, 5000);
        int firstScore = ((int[]) Emulator.get(game, "roundScores"))[0];
        // Ended mid-round, during the second player's turn.
        Emulator.destroy();

        Emulator.restart();
        GameScreen next = Emulator.game();
        assertEquals("Continue, Play, Sound: On, High Scores, Help, About, Exit", Emulator.entries(Emulator.menu()));
        Emulator.select("Continue");
        Emulator.waitForGame("state", 1, 5000);
        assertEquals(Arrays.asList("Player 2's turn"), Emulator.textBox("Player"));
        assertEquals(3, Emulator.get(next, "playerCount"));
        assertEquals(firstScore, ((int[]) Emulator.get(next, "roundScores"))[0]);
    }
}
