/*
 * Drives the real game master end to end over TCP: one ReversIA started in startMaster serves
 * every test, and the tests run in a fixed order. Before connecting, each test waits until the
 * master is back to waiting for players. Players are either AIPlayer threads that play whole games
 * or raw sockets that send chosen frames and read the replies. Each test counts the lines of
 * data/score.txt first, then checks the semicolon-separated rows the master appended for that
 * match.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// One master for the whole JVM (its port is fixed), started as a user starts it; players connect on localhost.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchTest {
  static final long WAIT=120000; // generous: the master pauses several seconds between parts
  static final Path SCORE=Path.of("data/score.txt");
  static ReversIA master;

  // data/playerlist.txt holds a blank line; the master starts on a port that another holds, and listens once it is free
  @BeforeAll
  static void startMaster() throws Exception {
    // Holding the master's port makes its first attempt to open the server fail, so the test sees
    // it retry.
    ServerSocket taken=new ServerSocket(ReversIA.PORTGM);
    ReversIA.main(new String[0]);
    master=(ReversIA) ReversIA.window.getContentPane();
    waitFor(() -> {
      try {
        // split gives more than two pieces only once the text appears at least twice: a failed
        // attempt, then a retry.
        return Files.readString(Path.of("log/1_ReversIA")).split("creating server on port").length>2; // tried twice
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    // Freeing the port only now lets a later retry succeed; waitForNoPlayer then confirms the
    // server socket exists.
    taken.close();
  }

  /**
   * Polls the condition every 50 ms and fails the test once WAIT, two minutes, passes without it
   * holding.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end=System.currentTimeMillis()+WAIT;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis()<end,"waited too long");
      Thread.sleep(50);
    }
  }

  static void waitForNoPlayer() throws InterruptedException {
    // Ready means the server socket and P1 exist, the display shows the wait for players and
    // neither client slot is taken, so the next pair becomes this match's players.
    waitFor(() -> master.PlayerServer!=null&&master.PlayerServer.serverSock!=null&&master.P1!=null&&master.DisplayType==ReversIA.DISPLAY_WAITPLAYERS
        &&master.PlayerClient1==null&&master.PlayerClient2==null);
  }

  // two players connected in this order, once the master waits for both
  static Socket[] connectTwo() throws Exception {
    waitForNoPlayer();
    // The first socket connects first and plays as alice in every test.
    return new Socket[] {new Socket("localhost",ReversIA.PORTGM),new Socket("localhost",ReversIA.PORTGM)};
  }

  static List<String[]> newScores(int before) throws IOException {
    List<String[]> rows=new ArrayList<String[]>();
    List<String> lines=Files.readAllLines(SCORE);
    // Keeps only lines appended after the earlier count: with 5 lines before and 9 after, rows
    // holds the last 4.
    for (String line : lines.subList(before,lines.size())) rows.add(line.split(";"));
    return rows;
  }

  static int field(String[] row,int i) {
    return Integer.parseInt(row[i]);
  }

  // scripted players: each has sent CONNECT, and gives up a read after a minute
  static Socket[] scripted() throws Exception {
    Socket[] sock=connectTwo();
    for (int i=0;i<2;i++) {
      // A master that stops sending makes a read fail after 60 s instead of hanging the test.
      sock[i].setSoTimeout(60000);
      sock[i].getOutputStream().write(AIPlayer.connect(i==0 ? "alice" : "bob"));
    }
    return sock;
  }

  static DataInputStream in(Socket sock) throws IOException {
    return new DataInputStream(sock.getInputStream());
  }

  // reads all that is left until the master closes the connection; a read that times out fails
  static void assertClosedByMaster(Socket sock) throws IOException {
    try {
      // End of stream or a reset both count as closed; a read timeout is not a SocketException, so
      // it propagates and fails the test.
      while (sock.getInputStream().read()>=0) {}
    } catch (SocketException reset) {
    }
  }

  static Thread play(AIPlayer player,Socket sock,String name) {
    Thread t=new Thread(() -> {
      try {
        player.play(sock,name);
      } catch (IOException e) {
        // An I/O failure is rethrown unchecked and ends only this thread; the test still joins it.
        throw new UncheckedIOException(e);
      }
    });
    t.start();
    return t;
  }

  static List<String> starting(List<String> lines,String prefix) {
    List<String> found=new ArrayList<String>();
    for (String line : lines) if (line.startsWith(prefix)) found.add(line);
    return found;
  }

  @Test
  @Order(1)
  void playsAWholeMatchOfTwoParts() throws Exception {
    Socket[] sock=connectTwo();
    int before=Files.readAllLines(SCORE).size();
    // The environment variable must be set and name the file that lists the media files played;
    // deleting it first leaves only this match's entries.
    Path played=Path.of(System.getenv("VLC_STANDIN_PLAYED"));
    Files.deleteIfExists(played);
    AIPlayer alice=new AIPlayer(),bob=new AIPlayer();
    Thread a=play(alice,sock[0],"alice"),b=play(bob,sock[1],"bob");
    // Each join waits at most WAIT; a player still running afterwards fails the next assertion.
    a.join(WAIT);
    b.join(WAIT);
    assertFalse(a.isAlive()||b.isAlive(),"the master disconnects both players at the end");

    // Colours swap between the two parts: alice, the first to connect, has colour 1 first.
    assertEquals(List.of("NEWGAME colour 1","NEWGAME colour 2"),starting(alice.lines,"NEWGAME"));
    assertEquals(List.of("NEWGAME colour 2","NEWGAME colour 1"),starting(bob.lines,"NEWGAME"));
    for (AIPlayer p : List.of(alice,bob)) {
      List<String> answers=starting(p.lines,"OKNOK");
      // Moves are NEXTTURN frames answered with a square rather than a pass; each needs at least
      // one OKNOK, and every OKNOK must accept with 1.
      int moves=starting(p.lines,"NEXTTURN").size()-starting(p.lines,"NEXTTURN, answered 255,255").size();
      assertTrue(moves>0&&answers.size()>=moves);
      assertEquals(List.of("OKNOK 1"),answers.stream().distinct().toList());
    }

    List<String[]> rows=newScores(before);
    assertEquals(4,rows.size(),"two lines a part");
    for (int part=0;part<4;part+=2) {
      String[] p1=rows.get(part),p2=rows.get(part+1);
      // In each part the first row is alice's against bob and the second is bob's against alice.
      assertEquals(List.of("alice","bob","bob","alice"),List.of(p1[0],p1[2],p2[0],p2[2]));
      // Column 7 of both rows is the sum of the two column-6 values, and column 5 likewise sums
      // the two column-4 times.
      assertEquals(field(p1,7),field(p1,6)+field(p2,6));
      assertEquals(field(p2,7),field(p1,6)+field(p2,6));
      assertEquals(field(p1,5),field(p1,4)+field(p2,4),"TotalPlayTime");
      assertEquals(field(p2,5),field(p1,4)+field(p2,4),"TotalPlayTime");
      for (String[][] pair : new String[][][] {{p1,p2},{p2,p1}}) {
        String[] me=pair[0],other=pair[1];
        // Flags follow from the two rows: WinGame when column 6 is at least the opponent's, so a
        // tie gives both 1; BigWin when column 6 is over three quarters of column 7 (49 of 64
        // gives 196>192); TimeBonus for the strictly smaller time; EndGame for the strictly
        // smaller column 6.
        assertEquals(field(me,6)>=field(other,6) ? 1 : 0,field(me,13),"WinGame");
        assertEquals(4*field(me,6)>3*field(me,7) ? 1 : 0,field(me,15),"BigWin");
        assertEquals(field(me,4)<field(other,4) ? 1 : 0,field(me,16),"TimeBonus");
        assertEquals(field(me,6)<field(other,6) ? 1 : 0,field(me,17),"EndGame");
      }
    }

    assertEquals(List.of("data/countdown.mp4","data/500.mp4","data/501.mp4"),Files.readAllLines(played));

    String log=Files.readString(Path.of("log/1_ReversIA"));
    assertTrue(log.contains("constructor launched")&&log.contains(") is OK")&&log.contains("bob : Score="));
  }

  @Test
  @Order(2)
  void answersNokToAMoveOnATakenSquareThenToAPassWhileAMoveExists() throws Exception {
    Socket[] sock=scripted();
    int before=Files.readAllLines(SCORE).size();
    DataInputStream alice=in(sock[0]),bob=in(sock[1]);
    // NEWGAME (type 16) gives alice colour 1, then a NEXTTURN (type 5) asks for her move.
    assertArrayEquals(new int[] {16,1},AIPlayer.read(alice));
    assertEquals(5,AIPlayer.read(alice)[0]);
    // A NEWMOVE (type 3) on a square occupied at the start is answered with an OKNOK (type 2)
    // carrying 0.
    sock[0].getOutputStream().write(AIPlayer.frame(3,3,3)); // taken at the start
    assertArrayEquals(new int[] {2,0},AIPlayer.read(alice));
    waitFor(() -> master.LastDisplayType==ReversIA.DISPLAY_PART1WINNER); // drawn, not only chosen

    // Bob only now reads part one's NEWGAME, left unread in his socket, since alice's refused move
    // ended that part before his turn.
    assertArrayEquals(new int[] {16,2},AIPlayer.read(bob));
    assertArrayEquals(new int[] {16,1},AIPlayer.read(bob)); // part two
    assertEquals(5,AIPlayer.read(bob)[0]);
    // A pass while a legal move exists is refused as well.
    sock[1].getOutputStream().write(AIPlayer.frame(3,255,255));
    assertArrayEquals(new int[] {2,0},AIPlayer.read(bob));
    // The refused pass ends part two, after which the master closes both connections.
    assertClosedByMaster(sock[0]);
    assertClosedByMaster(sock[1]);

    List<String[]> rows=newScores(before);
    assertEquals(4,rows.size());
    assertEquals("alice",rows.get(0)[0]);
    // A bad square scores alice 0 with no win, while bob gets 3 and a win by default in column 14.
    assertEquals(1,field(rows.get(0),12),"LoseOnBadPlace of alice in part one");
    assertEquals(List.of(0,0),List.of(field(rows.get(0),3),field(rows.get(0),13)),"Score and WinGame of alice");
    assertEquals(List.of(3,1),List.of(field(rows.get(1),3),field(rows.get(1),14)),"Score and WinDefault of bob");
    assertEquals("bob",rows.get(3)[0]);
    assertEquals(1,field(rows.get(3),12),"LoseOnBadPlace of bob in part two");
  }

  @Test
  @Order(3)
  void endsTheGameOnABadChecksumFromTheSecondPlayer() throws Exception {
    // With no second player yet, one connection sends 0x55,0,3,0: an empty payload of type 3 needs
    // checksum 3, not 0. The master closes it and frees the slot again, which scripted() then
    // waits for.
    waitForNoPlayer();
    Socket lone=new Socket("localhost",ReversIA.PORTGM);
    lone.setSoTimeout(60000);
    lone.getOutputStream().write(new byte[] {0x55,0,3,0}); // bad checksum while the second place is empty
    assertClosedByMaster(lone);

    Socket[] sock=scripted();
    int before=Files.readAllLines(SCORE).size();
    // Bob, the second player, reads only his NEWGAME and then sends a NEWMOVE whose last byte, the
    // checksum, is one too high.
    assertEquals(16,AIPlayer.read(in(sock[1]))[0]);
    byte[] bad=AIPlayer.frame(3,2,3);
    bad[bad.length-1]++;
    sock[1].getOutputStream().write(bad);
    // A bad message ends the whole match: both players are closed and only part one's two rows are
    // written.
    assertClosedByMaster(sock[0]);
    assertClosedByMaster(sock[1]);

    List<String[]> rows=newScores(before);
    assertEquals(2,rows.size());
    assertEquals("bob",rows.get(1)[0]);
    // It counts as LoseOnMessage for bob, not as a disconnect.
    assertEquals(1,field(rows.get(1),10),"LoseOnMessage");
    assertEquals(0,field(rows.get(1),8),"LoseOnDisconnect");
    assertEquals(3,field(rows.get(0),3),"Score of alice, who wins by default");
  }

  @Test
  @Order(4)
  void recordsAMoveTimeOutInPartOneOnTheLatePlayer() throws Exception {
    Socket[] sock=scripted();
    int before=Files.readAllLines(SCORE).size();
    waitFor(() -> master.LastDisplayType==ReversIA.DISPLAY_PART1WINNER); // alice never answers her first NEXTTURN
    List<String[]> rows=newScores(before);
    // The timeout scores like a refused move: 0 and no win for alice, 3 and a default win for bob.
    assertEquals(List.of(1,0,0),List.of(field(rows.get(0),11),field(rows.get(0),3),field(rows.get(0),13)),"LoseOnTimeOut, Score and WinGame of alice");
    assertEquals(List.of(3,1),List.of(field(rows.get(1),3),field(rows.get(1),14)),"Score and WinDefault of bob");
    sock[0].getOutputStream().write(new byte[] {0x55,0,3,0}); // a bad checksum ends part two at once
    assertClosedByMaster(sock[0]);
    assertClosedByMaster(sock[1]);
  }
}
