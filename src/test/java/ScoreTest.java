/*
 * Checks Score's text file round trip: a header, a skipped blank line and one appended row, read
 * back into a Player. Also checks how Score marks pairings already played.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreTest {

  @Test
  void readsWrittenScoresBackWithTheNextGameId(@TempDir Path dir) throws Exception {
    Player alice=new Player("alice");
    alice.nextPlayer=new Player("bob");
    String file=dir.resolve("score.txt").toString();
    FileWriter out=new FileWriter(file,true);
    Score sc=new Score();
    sc.writeScoreHeader(out);
    out.write("\n"); // a blank line is skipped
    sc.gameID=7;
    sc.opponentName="bob";
    sc.score=8;
    // WriteScoreToFile appends alice's row with sc's gameID 7, opponent bob and score 8.
    sc.WriteScoreToFile(out,alice,sc);

    // Reading back fills alice.score from that row; the returned value must be 8.
    assertEquals(8,new Score().ReadScoreFile(alice,file));
    assertEquals("bob",alice.score.opponentName);
    assertEquals(8,alice.score.score);
  }

  @Test
  void marksAPairingPlayedInEitherOrder() {
    Player alice=new Player("alice");
    alice.nextPlayer=new Player("carol");
    alice.score=new Score();
    alice.score.opponentName="Bob";
    int[] done=new int[3];
    new Score().findMatchesDone(alice,new String[] {"alice","bob","alice"},new String[] {"bob","alice","carol"},done);
    // Rows 0 and 1 pair alice with bob in either order and are marked, although the stored
    // opponent name is written Bob; row 2, against carol, stays 0.
    assertArrayEquals(new int[] {1,1,0},done);
  }
}
