import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileReader;

import javax.swing.JFrame;

public class ReversIA extends Applet implements MouseListener,ActionListener, Runnable {

  // main version number
  static final String VERSION="1.2";
  static final int DEBUG=0; // set it to 1 in order to get debug text. set it to 0 in production mode
  static final int MODE_TRAINING=1; // set it to 1 for training
  static final int USEVLC=1; // vlc usage flag

  // ---------- Configuration part ------------------------

  final int DEFAULT_GAME_WIDTH=8; // default game width
  final int DEFAULT_GAME_HEIGHT=8; // default game height
  final static int PORTGM = 8888;   // game master port
  
  /**
   * Set in setup. The training value of 1,000,000 ms is about 16 min 40 s; the standard one is 20
   * s.
   */
  static int TIMEOUTCONNECTMAX; // max duration between the time that game master app as been run and the time that player connects
  final static int TIMEOUTCONNECTMAX_TRAINING = 1000000; // max duration between the time that game master app as been run and the time that player connects  
  final static int TIMEOUTCONNECTMAX_STANDARD = 20000; // max duration between the time that game master app as been run and the time that player connects  
   
  final static int TIMEOUTPLAYMAX = 10000; // max duration bewteen 2 playerturn
  final static int TIMECOMMAX = 10; // delay in mS before reading pending socket data
  final static int BONUSWINGAME=100;
  final static int FRAMERATE = 10;  // frame per sec
  
  final static int MAXPLAYER = 100;  // max player allowed to play against. use array so limit them to this number

  // ------------------------------------------------------

  // main variables
  
  static JFrame window;
  static int COEFX=1; // x scale coefficient
  static int COEFY=1; // y scale coefficient
 
  static Graphics gFrontBuf;
  static Graphics gBackBuf;
  static Graphics gScreen;
  static Graphics gTmp; // tmp gfx context pointer

  static Color curColor=null;

  int GameID; // unique game ID

  Image imgPW;
  Image imgPB;
  Image Round1;
  Image Fight;
  Image ScreenShot;
  Image Round2;
  float ScaleFactor;
  float MaxScaleFactor;

  String []PlayerNameList=new String[MAXPLAYER];
  int NbPlayer; // total number of players
   
  String []MatchPlayer1;
  String []MatchPlayer2;
  int []MatchDone;
  int NbMatches; // Nb match = number of arrays
  
  Font font;

  int GamePixelWidth;
  int GamePixelHeight;
  int GameWidth=DEFAULT_GAME_WIDTH;
  int GameHeight=DEFAULT_GAME_HEIGHT;
  int Finished; // 1 when game is finished
  int NbPieceTurned; // number of piece turned in the current move
  int NbPieceWhite;
  int NbPieceBlack;
  byte [] Board;
  int DisplayType=DISPLAY_WAITPLAYERS;

  Player P1;
  Player P2;
  Player P1Default;
  Player P2Default;
  Player PlayerList;
  Server PlayerServer;
  int    PlayerServerActiveStatus;
  int    StartTimer;
  Client PlayerClient1;
  Client PlayerClient2;
  int    PlayerClient1ActiveStatus;
  int    PlayerClient2ActiveStatus;
  
  String NextPlayer1Name;
  String NextPlayer2Name;

  int ScoreP1; // score of player 1
  int ScoreP2; // score of player 2
  
  String GCMessage;

  byte sendBuf[]=new byte[512];
  
  int GMConnectionStatus=0; 
  int MovieIndex;
  int FatalMovieIndex=1;
  int Loop;
  final static int VIDEO_COUNTDOWN=0;
  FileWriter ScoreFile;
  String Path;
  String MovieName[]={"countdown.mp4","500.mp4","501.mp4"};

  // method helper
  static public void debugPrint(String message) {
    System.out.print(message);
  }

  /**
   * Dropped unless DEBUG is 1; the message then goes through LogFile like println.
   */
  static public void debugPrintln(String message) {
    if(DEBUG==1) LogFile.gprintln(message);
  }

  static public void println(String message) {
    LogFile.gprintln(message);
  }

 static public void print(String message) {
    debugPrint(message);
  }
 // variable locales multithread
 static int threadSelect;
 static final int PLAYER_SERVER_THREAD=1;
 static final int GAME_MASTER_THREAD=2;
 
  // handle threads
  @Override
  public void run () 
  {
    switch (threadSelect)
    {
      case PLAYER_SERVER_THREAD:
      // Cleared before the long-running call so that thread() can go on and start the next
      // program.
      threadSelect=-1;
      playerServerThread();
      break;
      

      case GAME_MASTER_THREAD:
      threadSelect=-1;
      gameMasterThread();
      break;
      
      default:
    }
  }
  
  /**
   * Overridden so AWT does not clear the component first, which would flicker; paint copies the
   * whole back buffer each time.
   */
  public void update(Graphics g) {
    paint(g);
  }
    
  public void mousePressed(MouseEvent e) {
    try {
      int x = e.getX();
      int y = e.getY();       
      debugPrintln("mouse event pressed : x="+x+" y="+y);
      } catch (Exception el) {
      System.out.println("Exception occured in mouse pressed");
      el.printStackTrace();
    }
  }
    
  public void mouseClicked(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    debugPrintln("mouse event Clicked : x="+x+" y="+y);
  }
   
    
  
  public void mouseReleased(MouseEvent e) {   
    try {
      int x = e.getX();
      int y = e.getY();       
      } catch (Exception el) {
      System.out.println("Exception occured in mouse released");
      el.printStackTrace();
    }
  }
     
  public void mouseEntered(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    debugPrintln("mouse event entered : x="+x+" y="+y);
  }
   
  public void mouseExited(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    debugPrintln("mouse event exited : x="+x+" y="+y);
  }
  
   public void mouseMoved(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    debugPrintln("mouse event moved : x="+x+" y="+y);
  }
 
   public void actionPerformed(ActionEvent e) {
    debugPrintln("mouse event action event");
  }
    
  public void stop() {
  }
  
  public void finalize() {
  }
  
  public void disable() {
  }
   
  public void destroy() {
    try {
      gScreen.dispose();
    } catch (Exception el) {
      System.out.println("Exception occured in destroy");
      el.printStackTrace();
    }
  }
  
  // draw an image scaled by COEFX/COEFY
  void drawImage(Graphics g,Image img, int x, int y) {
    Graphics2D g2=(Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    if(img != null)
    g2.drawImage(img,x*COEFX,y*COEFY,img.getWidth(this)*COEFX,img.getHeight(this)*COEFY,this);
  }

  Toolkit toolkit;
  
  // image loading
  Image loadImage(String imgName) {
    if(toolkit==null) toolkit = Toolkit.getDefaultToolkit();
    return toolkit.getImage(imgName);
  }


  public ReversIA() {
    println("ReversIA V"+VERSION+" constructor launched");

     println(System.getProperty("java.vm.name")); // print java system name

    setup();
  
    
  }

  Image offImage;
  Graphics offG;


  /**
   * Sized to the static width and height, which are the window size including borders.
   */
  public void createBackBufferImage() {
    offImage=createImage(width,height);
    println("w="+width+" h="+height+" gpw="+GamePixelWidth+" gph="+GamePixelHeight);
    offG=offImage.getGraphics();
    
  }

  /**
   * The board area is square, with a side of a third of the window width; paint recomputes it when
   * the window is resized.
   */
  public void init() {
    GamePixelWidth = width/3;
    GamePixelHeight = GamePixelWidth;
  }
  
  /**
   * Runs from the constructor. It loads the images, reads the player list and score.txt, builds
   * the match table and starts the server and game master threads. An error while reading the
   * player list ends the process.
   */
  void setup() {
    int i=0;
    TIMEOUTCONNECTMAX=TIMEOUTCONNECTMAX_TRAINING; // training mode

    imgPW = loadImage("data/white.png"); // load image from data directory
    imgPB = loadImage("data/black.png"); // load image from data directory
    Round1=loadImage ("data/round1.png");
    Round2=loadImage ("data/round2.png");
    Fight=loadImage ("data/Fight.png");
    
    font=new Font("Arial", Font.PLAIN, 100);
    

    // read players data from player list file
    try {
      BufferedReader playerListFile=new BufferedReader(new FileReader("data/playerlist.txt"));  
      String line=null;
      println("=== reading playerlist.txt file:");
      i=0;
      while ((line = playerListFile.readLine()) != null) {
        // Blank lines and lines starting with '#' are skipped. More than MAXPLAYER (100) names
        // overflows PlayerNameList; the exception is caught below and the process exits.
        if(line.length()==0 || line.charAt(0)=='#') continue;
        PlayerNameList[i]=line;
        println("player "+i+"="+line);
        i++;
      }
      NbPlayer=i;
      // close player list file
      playerListFile.close();
      // fill player structure list, P1 is used as a temporary pointer
      for (i=0;i<NbPlayer;i++) {
        // Each name is pushed at the front, so PlayerList holds the names in reverse file order.
        P1=PlayerList;
        PlayerList=new Player();
        PlayerList.Name=PlayerNameList[i];
        PlayerList.nextPlayer=P1;
      }
      P1=null; // not used anymore
    }
    catch(Exception e) {
      println("error while opening score file e="+e);
      System.exit(0);
    }
    
    // fill all match between player
    // the number of matches is equal to the arithmetics serie 
    // 1+2+3+4+...NbPlayer-1
    // the sum of this serie is equal to (NbPlayer-1)*(NbPlayer/2)
    // for 10 contestants it's 9*5=45 matches (player1-player2 has the same score as player2-player1)
    // for 20 contestants 19*10 = 190 matches
    NbMatches=0;
    // Adds NbPlayer-1, NbPlayer-2, ... 1, which is NbPlayer*(NbPlayer-1)/2: 5 players give
    // 4+3+2+1=10. With 0 or 1 player there are no matches.
    for (i=0;i<NbPlayer-1;i++)   NbMatches+=NbPlayer-i-1;
    
    MatchPlayer1=new String[NbMatches];
    MatchPlayer2=new String[NbMatches];
    MatchDone=new int[NbMatches];
    int index=0;

    // fill all player combinations. Each player of the list versus the other players of the list except itself
    for (i=0;i<NbPlayer;i++)
      for (int j=i+1;j<NbPlayer;j++) {
        MatchPlayer1[index]=PlayerNameList[i];
        MatchPlayer2[index]=PlayerNameList[j];
        println("Match "+index+" : p1="+MatchPlayer1[index]+" p2="+MatchPlayer2[index]);
        index++;
      }

    // fill done matches

    Score sc=new Score();
    println("=== reading score.txt file:");
    GameID=sc.ReadScoreFile(PlayerList,"data/score.txt");
    try {
      // Opened in append mode so entries from earlier runs stay in score.txt. On failure ScoreFile
      // stays null and setup carries on.
      ScoreFile=new FileWriter("data/score.txt",true);
    } 
    catch (Exception e) {
      println("setup unable to open file score.txt in writemode");
    }

    // A GameID of 0 or less from ReadScoreFile is taken as a score file without entries, so a
    // header is written first.
    if (GameID<=0)sc.writeScoreHeader(ScoreFile);
    sc.findMatchesDone(PlayerList,MatchPlayer1,MatchPlayer2,MatchDone); // compute matches already done according to score.txt file

    // The server thread is started first, then the game master. thread() waits until the first has
    // taken its selector.
    thread(PLAYER_SERVER_THREAD);
    thread(GAME_MASTER_THREAD);
  }

  /**
   * Hands pgmID to the new thread through the static threadSelect. run() reads the choice and sets
   * it to -1, and this method spins until that has happened before selecting the next program.
   * Without the wait, a second call could overwrite the value before the first thread read it.
   */
  void thread(int pgmID)
  {
    // wait until previous thread is terminated
    while (threadSelect>0) Thread.yield(); // wait other thread until it is free to use.
    threadSelect=pgmID; // select the thread program
    (new Thread(this)).start();      
  }


  String [] VlcParam={"vlc","--fullscreen","--play-and-exit","--no-video-title","videofilename"};
  
  int LastRedrawTime;
  
  // move check (board positions)
  static final int CHECKBOARD_PLACEISNOTEMPTY=-1; // cannot put a piece on a non-empty place
  /**
   * The codes are negative so that any positive result of updateBoard is a count of turned pieces.
   */
  static final int CHECKBOARD_BADCOORDONATE=-2; // non allowed coordinate
  static final int CHECKBOARD_INVALIDMOVE=-3; // no piece would be turned is use received this move 
  // no move cases
  static final int NOMOVE_NOPLACE=1; // neither player have possible places to move
  static final int NOMOVE_PLACEPOSSIBLE=2; // player claims having no more place while having possible place to move. The player has cheated therefore he loses this part

  // scoring
  static final int SCORE_WIN_DEFAULT=3; // score when the other player fails
  /**
   * The highest result for one part is 8 + 3 big-win bonus + 3 time bonus = 14.
   */
  static final int SCORE_WIN=8;           // score when game is finished and score > 1 defeated player
  
  static final int SCORE_END_GAME_BONUS=3; // score bonus that player loses game will get as to give him chance to win part2
  static final int SCORE_BIGWIN_BONUS=3; // score bonus that player wining game part1 or part2 will get when player wins with more than 3 times the loser
  static final int SCORE_TIME_BONUS=3; // score bonus that player wins in part1 or part2 by using less time than his opponent  

  // current match done
  static int currentMatch;

  // master status
  static final int MASTER_WAITINGPLAYERCONNECT=1;  // status just after app start.
  static final int MASTER_WAITNEWMOVEPLAYER=2;
  static final int MASTER_PLAYER2WINS=4; // P2 wins
  static final int MASTER_PLAYER1WINS=5; // P1 wins

  // player status
  static final int PLAYER_NOTREADY=0; // status just before game start
  static final int PLAYER_READY=1;    // status during the game. this mode can be used to detect normal or abnormal player disconnection


  // next turn status
  static final int NEXTTURN_NEXTPLAYER = 1;
  static final int NEXTTURN_PWAITWIN   = 2;
  static final int NEXTTURN_END        = 3;
  static final int NEXTTURN_WAIT       = 4;
  
  // animation status
  int AnimFinished; 

 // display type
  static final int DISPLAY_GAME          = 1;
  static final int DISPLAY_PART1WINNER   = 2;
  static final int DISPLAY_PART2WINNER   = 3;
  static final int DISPLAY_PLAYEROUT     = 4;
  static final int DISPLAY_WAITPLAYERS   = 5;
  static final int DISPLAY_PLAYMOVIE     = 6;
  static final int DISPLAY_ROUND1        = 7;
  static final int DISPLAY_ROUND1_2      = 8;
  static final int DISPLAY_ROUND2        = 9;
  static final int DISPLAY_ROUND2_2      = 10;
  static final int DISPLAY_FIGHT         = 11;  
  static final int DISPLAY_GAME_OVER     = 12;


  int LastDisplayType;
  long lastDisplayTime;


  Graphics gg; // local graphics variable
  
  /**
   * Runs the vlc command on data/<name> in full screen and blocks the calling thread until the
   * player exits. DISPLAY_PLAYMOVIE makes paint leave the screen alone meanwhile. A failure to
   * start is logged and play carries on.
   */
  void playMovie(int movie)
  {
    if (USEVLC!=1 || movie<0 || movie>=MovieName.length) return; // FatalMovieIndex goes past the last movie: nothing to play
    // The last entry of VlcParam is the file to play and is overwritten on each call.
    VlcParam[VlcParam.length-1]="data/"+MovieName[movie];
    myRedraw(DISPLAY_PLAYMOVIE);
    try {
      new ProcessBuilder(VlcParam).inheritIO().start().waitFor(); // wait until the player ends
    }
    catch (Exception e) {
      println("playMovie unable to play "+VlcParam[VlcParam.length-1]+" e="+e);
    }
  }

  /**
   * Asks for a repaint showing dType, and always returns 1. The same type asked for again within
   * 100 ms of the last redraw is dropped; LastDisplayType is set in paint, so this compares
   * against the last painted type. A negative dType keeps DisplayType and only forces a repaint.
   * The game master sends -1 every 500 ms so the waiting countdown keeps moving.
   */
  int myRedraw(int dType) {

    // don't redraw too much
    if ((LastDisplayType==dType)&&(millis()-LastRedrawTime<100)) return 1;
    
    // a negative display type is used for partial redraw i.e. animation. the display type is kept to its old value
    if (dType>=0)
    {
      DisplayType=dType;
    }
    LastRedrawTime=millis();
    repaint();
    return 1;
 
  }
  
 

  void delay(int lap) {
    try {
      Thread.sleep(lap);
    } 
    catch (Exception e) {
      println("Exception caught in delay e="+e);
      e.printStackTrace();
    }
  }

  void debugThread() {
    println("====== starting debug thread =============");
    while(true) {
      if (P1!=null) println("P1Status="+P1.Status);
      if (P2!=null) println("P2Status="+P2.Status);
      delay(1000);
    }
  }
 

  /**
   * Clears the board and sets the four center squares. For 8x8 that is index 27 and 36 black, i.e.
   * (3,3) and (4,4), and 28 and 35 white, i.e. (4,3) and (3,4).
   */
  void initBoard(byte []board) {
    int max=GameWidth*GameHeight;
    for (int i=0;i<max;i++) board[i]=0;
    board[(GameHeight/2-1)*GameWidth+GameWidth/2-1]=Frame.BLACK;
    board[(GameHeight/2-1)*GameWidth+GameWidth/2]=Frame.WHITE;
    board[(GameHeight/2)*GameWidth+GameWidth/2-1]=Frame.WHITE;
    board[(GameHeight/2)*GameWidth+GameWidth/2]=Frame.BLACK;

  }
  
  /**
   * Cells go out through print (System.out) and row breaks through println (LogFile), so each
   * stream holds part of the picture.
   */
  void printASCIIBoard() // print the current board to the console
  {
    for (int j=0; j<GameHeight; j++) {
      println("");
      for (int i=0; i<GameWidth; i++) {
        switch (board(i, j)) {
        case Frame.BLACK: // black
          print("B");
          break;

        case Frame.WHITE: // white
          print("W");
          break;
        default:
          print("-");
          break;
        }
      }
    }
    println("");
  }
  

    /**
     * There is no bounds check. The index is y*GameWidth+x, so an x past the row end reads the
     * next row; callers must keep 0<=x<GameWidth and 0<=y<GameHeight.
     */
    int board(int x,int y) {
    return (Board[y*GameWidth+x]);
  }

  /**
   * Out-of-range coordinates end the whole process through exit(). The loops in updateBoard only
   * pass squares inside their bounds.
   */
  int wboard(int pcolor,int x,int y) {
    if (x<0||x>=GameWidth) {
      println("wboard bad x="+x);
      exit();
    }
    if (y<0||y>=GameHeight) {
      println("wboard bad y="+y);
      exit();
    }
    Board[y*GameWidth+x]=(byte) pcolor;
    return 1;
  }


  
  /**
   * Plays fcolor at (x,y). In each of the eight directions, a run of opponent pieces closed by an
   * fcolor piece is flipped. Returns the number of pieces turned (above 0 on success), a negative
   * CHECKBOARD code for a refused move, or 0 without a board. A refused move leaves the board
   * unchanged, because pieces are only written after a direction is proven closed, and the new
   * piece is written last. Example on the 8x8 start board: black at (5,3) scans left, finds white
   * at (4,3) then black at (3,3), turns (4,3) and returns 1.
   */
  int updateBoard(int fcolor,int x,int y) {
    int opColor;
    int i,j;
    int curColor;
    int tmp;
    if (Board==null) return 0; // do nothing when no board is provided
    NbPieceTurned=0; // reset the number of piece turned
    if (fcolor==Frame.WHITE) opColor=Frame.BLACK;
    else opColor=Frame.WHITE;
    // check if move x,y has valid coordonates
    if (x<0||x>=GameWidth) {
      return CHECKBOARD_BADCOORDONATE;
    }
    if (y<0||y>=GameHeight) {
      return CHECKBOARD_BADCOORDONATE;
    }
    // check if placeisnot empty

    if (board(x,y)!=0) {
      return CHECKBOARD_PLACEISNOTEMPTY;
    }

    // turn the pieces
    tmp=0;
    // horizontal forward
    for (i=x+1;i<GameWidth;i++) {
      curColor=board(i,y);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        // If the very next square is already fcolor, tmp is set but the flip loop below stops at
        // once, so this direction turns nothing.
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      i=x+1;
      // The flip loop stops at the first non-opponent square, which the scan has shown is the
      // closing own piece.
      while (i<GameWidth) { 
        if (board(i,y)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,i,y);
        NbPieceTurned++;
        i++;
      }
    }
    // horizontal backward
    tmp=0;
    for (i=x-1;i>=0;i--) {
      curColor=board(i,y);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      i=x-1;
      while (i>=0) {
        if (board(i,y)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,i,y);
        NbPieceTurned++;
        i--;
      }
    }
    // vertical down
    tmp=0;
    for (j=y+1;j<GameHeight;j++) {
      curColor=board(x,j);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      j=y+1;
      while (j<GameHeight) {
        if (board(x,j)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,x,j);
        NbPieceTurned++;
        j++;
      }
    }
    // vertical up  
    tmp=0;
    for (j=y-1;j>=0;j--) {
      curColor=board(x,j);
      if (curColor==opColor) continue; // scan all opponenet pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      j=y-1;
      while (j>=0) {
        if (board(x,j)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,x,j);
        NbPieceTurned++;
        j--;
      }
    }
    // downward forward diagonal
    tmp=0;
    for (i=x+1,j=y+1;i<GameWidth&&j<GameHeight;i++,j++) {
      curColor=board(i,j);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      i=x+1;
      j=y+1;
      while (i<GameWidth&&j<GameHeight) {
        if (board(i,j)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,i,j);
        NbPieceTurned++;
        i++;
        j++;
      }
    }

    // downward backward diagonal
    tmp=0;
    for (i=x-1,j=y+1;i>=0&&j<GameHeight;i--,j++) {
      curColor=board(i,j);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      i=x-1;
      j=y+1;
      while (i>=0&&j<GameHeight) {
        if (board(i,j)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,i,j);
        NbPieceTurned++;
        i--;
        j++;
      }
    }

    // upward backward diagonal
    tmp=0;
    for (i=x-1,j=y-1;i>=0&&j>=0;i--,j--) {
      curColor=board(i,j);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      i=x-1;
      j=y-1;
      while (i>=0&&j>=0) {
        if (board(i,j)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,i,j);
        NbPieceTurned++;
        i--;
        j--;
      }
    }
    // upward forward diagonal
    tmp=0;
    for (i=x+1,j=y-1;i<GameWidth&&j>=0;i++,j--) {
      curColor=board(i,j);
      if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
      if (curColor==0) break; // exit on empty
      if (curColor==fcolor) {
        tmp=1;
        break; // else it's win
      }
    }
    // when tmp is set it's a win
    if (tmp!=0) {
      i=x+1;
      j=y-1;
      while (i<GameWidth&&j>=0) {
        if (board(i,j)!=opColor) break; // stop on non opponent piece
        wboard(fcolor,i,j);
        NbPieceTurned++;
        i++;
        j--;
      }
    }

    // No direction turned anything, so the move captures nothing and is refused before the piece
    // itself is written.
    if (NbPieceTurned==0) {
      return CHECKBOARD_INVALIDMOVE;
    }

    // fix coordonate and return number of pieces turned
    wboard(fcolor,x,y);
    
    return NbPieceTurned;
  }


  // check if the current board has no move for player with fcolor. returns move possible when player can move
  int whyNoMove(int col)
  {
    int i,j,x,y;
    int opColor;
    int tmp;
    int curColor;
    
    if (Board==null) return 0; // do nothing when no board is provided
    if (col==Frame.WHITE) opColor=Frame.BLACK;
    else opColor=Frame.WHITE;
    // check each possible move
    for (y=0;y<GameHeight;y++) {
      for (x=0;x<GameWidth;x++) {
        if (board(x,y)!=0) continue; // Nothing to do since the place isnt free.
        tmp=0;
        // horizontal forward
        for (i=x+1;i<GameWidth;i++) {
          curColor=board(i,y);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          // find if there is at least one move possible now. if yes then stop
          i=x+1;
          // tmp alone is not enough. The square next to x must hold an opponent piece; otherwise
          // the scan ended on an adjacent own piece and nothing would be turned.
          if (i<GameWidth) {
            if (board(i,y)==opColor) // it's a risky case. player choose this move when tmp==1
            {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
        // horizontal backward
        tmp=0;
        for (i=x-1;i>=0;i--) {
          curColor=board(i,y);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          // find if there is at least one move possible now. if yes then stop
          i=x-1;
          if (i>=0) {
            if (board(i,y)==opColor) {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
        // vertical down
        tmp=0;
        for (j=y+1;j<GameHeight;j++) {
          curColor=board(x,j);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          j=y+1;
          // find if there is at least one move possible now. if yes then stop
          if (j<GameHeight) {
            if (board(x,j)==opColor) {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
        // vertical up  
        tmp=0;
        for (j=y-1;j>=0;j--) {
          curColor=board(x,j);
          if (curColor==opColor) continue; // scan all opponenet pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          j=y-1;
          // find if there is at least one move possible now. if yes then stop
          if (j>=0) {
            if (board(x,j)==opColor) {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
        // downward forward diagonal
        tmp=0;
        for (i=x+1,j=y+1;i<GameWidth&&j<GameHeight;i++,j++) {
          curColor=board(i,j);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          i=x+1;
          j=y+1;
          // find if there is at least one move possible now. if yes then stop
          if (i<GameWidth&&j<GameHeight) {
            if (board(i,j)==opColor) {
              return NOMOVE_PLACEPOSSIBLE;// cheating
            }
          }
        }
        // downward backward diagonal
        tmp=0;
        for (i=x-1,j=y+1;i>=0&&j<GameHeight;i--,j++) {
          curColor=board(i,j);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          i=x-1;
          j=y+1;
          // find if there is at least one move possible now. if yes then stop
          if (i>=0&&j<GameHeight) {
            if (board(i,j)==opColor) {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
        // upward backward diagonal
        tmp=0;
        for (i=x-1,j=y-1;i>=0&&j>=0;i--,j--) {
          curColor=board(i,j);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          i=x-1;
          j=y-1;
          // find if there is at least one move possible now. if yes then stop
          if (i>=0&&j>=0) {
            if (board(i,j)==opColor) {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
        // upward forward diagonal
        tmp=0;
        for (i=x+1,j=y-1;i<GameWidth&&j>=0;i++,j--) {
          curColor=board(i,j);
          if (curColor==opColor) continue; // scan all opponent pieces until empty place or win piece
          if (curColor==0) break; // exit on empty
          if (curColor==col) {
            tmp=1;
            break; // else it's win
          }
        }
        // when tmp is set it's a win
        if (tmp!=0) {
          i=x+1;
          j=y-1;
          // find if there is at least one move possible now. if yes then stop
          if (i<GameWidth&&j>=0) {
            if (board(i,j)==opColor) {
              return NOMOVE_PLACEPOSSIBLE; // cheating
            }
          }
        }
      }
    }
    return NOMOVE_NOPLACE; // no place detected : it's ok to return no valid move
  }
  
  /**
   * Fills currentScore and the score flags of P1 and P2 from the lose flags, the board and the
   * play times. The player with more pieces gets SCORE_WIN (8), plus SCORE_BIGWIN_BONUS (3) above
   * 75% of the pieces, plus SCORE_TIME_BONUS (3) for a strictly shorter total time. The other
   * player gets SCORE_END_GAME_BONUS (3) and can still earn the time bonus. Example: 50 pieces
   * against 14 with the faster time gives 8+3+3=14 against 3.
   */
  int computeScore(){
    // the flags describe this pass only: clear what the passes before set
    P1.scoreWinGame=P1.scoreBigWinBonus=P1.scoreTimeBonus=P1.scoreEndGameBonus=0;
    P2.scoreWinGame=P2.scoreBigWinBonus=P2.scoreTimeBonus=P2.scoreEndGameBonus=0;
    // a player out by its own fault scores nothing and the other one wins
    if(P1.loseOnBadPlace+P1.loseOnDisconnect+P1.loseOnFrame+P1.loseOnMessage+P1.loseOnTimeoutConnect>0) {P1.currentScore=0; P2.scoreWinGame=1;}
    if(P2.loseOnBadPlace+P2.loseOnDisconnect+P2.loseOnFrame+P2.loseOnMessage+P2.loseOnTimeoutConnect>0) {P2.currentScore=0; P1.scoreWinGame=1;}

    // Checked in this order. The first lose flag found fixes the winner at SCORE_WIN_DEFAULT and
    // returns before pieces are counted, so a player with several flags is judged on the first one
    // in this list.
    if(P1.loseOnBadPlace==1) {P2.scoreWinDefault=1; P2.currentScore= SCORE_WIN_DEFAULT; return 1;}
    if(P2.loseOnBadPlace==1) {P1.scoreWinDefault=1; P1.currentScore= SCORE_WIN_DEFAULT; return 1;}  
    if(P1.loseOnDisconnect==1) {P2.scoreWinDefault=1; P2.currentScore= SCORE_WIN_DEFAULT; return 1;}
    if(P2.loseOnDisconnect==1) {P1.scoreWinDefault=1; P1.currentScore= SCORE_WIN_DEFAULT; return 1;}  
    if(P1.loseOnFrame==1) {P2.scoreWinDefault=1; P2.currentScore= SCORE_WIN_DEFAULT; return 1;}
    if(P2.loseOnFrame==1) {P1.scoreWinDefault=1; P1.currentScore= SCORE_WIN_DEFAULT; return 1;}   
    if(P1.loseOnMessage==1) {P2.scoreWinDefault=1; P2.currentScore= SCORE_WIN_DEFAULT; return 1;} 
    if(P2.loseOnMessage==1) {P1.scoreWinDefault=1; P1.currentScore= SCORE_WIN_DEFAULT; return 1;}
    if(P2.loseOnTimeoutConnect==1) {P1.scoreWinDefault=1; P1.currentScore= SCORE_WIN_DEFAULT; return 1;} 
    if(P1.loseOnTimeoutConnect==1) {P2.scoreWinDefault=1; P2.currentScore= SCORE_WIN_DEFAULT; return 1;} 
  
    
    // compute number of piece on each side
    NbPieceWhite=0;
    NbPieceBlack=0;
    int curColor;
    for(int j=0;j<GameHeight;j++)
    for(int i=0;i<GameWidth;i++) {
      curColor=board(i,j);
      if(curColor==Frame.WHITE) NbPieceWhite++;
      else {
        if(curColor==Frame.BLACK) NbPieceBlack++;
      }
    }
    // assign number of piece for p1 and p2
    if(P1.fcolor==Frame.WHITE) P1.currentPiece=NbPieceWhite;
    else P1.currentPiece=NbPieceBlack;
    if(P2.fcolor==Frame.WHITE) P2.currentPiece=NbPieceWhite;
    else P2.currentPiece=NbPieceBlack;
    
    int totalPiece=NbPieceWhite+NbPieceBlack;
    P1.currentTotalPiece=P2.currentTotalPiece=totalPiece;

    // compute playing time
    int totalPlayTime=P1.currentPlayTime+P2.currentPlayTime;
    P1.currentTotalPlayTime=P2.currentTotalPlayTime=totalPlayTime;
    // compute the score
    
    float ftmp;
    // first compute game score
    if(P1.currentPiece==P2.currentPiece) {
      P1.currentScore=P2.currentScore=SCORE_WIN; // draw: both players get the win score
      P1.scoreWinGame=1;
      P2.scoreWinGame=1;
    }
    
    if(P1.currentPiece>P2.currentPiece) {
      P1.currentScore=SCORE_WIN;
      P1.scoreWinGame=1;
       P2.currentScore=SCORE_END_GAME_BONUS;
       P2.scoreEndGameBonus=1;
       // totalPiece is at least 1 here because one side has more pieces. The 0.75 limit is
       // exclusive: 48 of 64 gets no bonus, 49 of 64 (0.766) does.
       ftmp=(float)P1.currentPiece/totalPiece;
      if(ftmp>0.75) {
        P1.currentScore+=SCORE_BIGWIN_BONUS; P1.scoreBigWinBonus=1;
      }
    }
    
    if(P2.currentPiece>P1.currentPiece) {
      P2.currentScore=SCORE_WIN;
      P2.scoreWinGame=1;
      P1.currentScore=SCORE_END_GAME_BONUS;
      P1.scoreEndGameBonus=1;
      ftmp=(float)P2.currentPiece/totalPiece;
      if(ftmp>0.75) {
        P2.currentScore+=SCORE_BIGWIN_BONUS; P2.scoreBigWinBonus=1;
      }
    }
    
    // compute time pt
    if(P1.currentPlayTime<P2.currentPlayTime) {
      P1.currentScore+=SCORE_TIME_BONUS;
      P1.scoreTimeBonus=1;
    }  
    if(P2.currentPlayTime<P1.currentPlayTime) {
      P2.currentScore+=SCORE_TIME_BONUS;
      P2.scoreTimeBonus=1;
    }

    return 1;
  }
  
  // print scoreboard
  int printScore() {
    println(P1.Name+" : Score="+P1.currentScore+" Piece="+P1.currentPiece+" Time="+P1.currentPlayTime);
    println(P2.Name+" : Score="+P2.currentScore+" Piece="+P2.currentPiece+" Time="+P2.currentPlayTime);
    return 1;
  }

  
  // initialize a new game. nothing is performed on the network
  int restartGame() {
    println("====== restart game ===========");
    // Both slots are cleared so playerServerThread accepts the next two connections. StartTimer
    // restarts the countdown shown on the waiting screen.
    PlayerClient1=null;
    PlayerClient2=null;
    P1.Status=PLAYER_NOTREADY;
    P2.Status=PLAYER_NOTREADY;
    PlayerClient1ActiveStatus=0;
    PlayerClient2ActiveStatus=0;
    initBoard(Board);
    resetPlayers(); // reset player score
    StartTimer=millis(); // reset timer
    return 1;
  }
  
  void exit() {
    System.exit(0);
  } 
     
  /**
   * Appends one entry per player to score.txt, both with the current GameID, then increments
   * GameID so the next pair of entries gets a new id. Each new Score is put in front of the
   * player's earlier ones through nextScore. A failed write ends the process.
   */
  void registerScore() {
    println("registering scores...");
    Score scP1=new Score();
    Score scP2=new Score();
          // register score to file

          scP1.gameID=GameID;
          scP1.opponentName=P2.Name;
          scP1.score=P1.currentScore;
          scP1.playTime=P1.currentPlayTime;
          scP1.totalPlayTime=P1.currentTotalPlayTime;
          scP1.piece=P1.currentPiece;
          scP1.totalPiece=P1.currentTotalPiece;

          scP1.loseOnDisconnect=P1.loseOnDisconnect;
          scP1.loseOnFrame=P1.loseOnFrame;
          scP1.loseOnMessage=P1.loseOnMessage;
          scP1.loseOnTimeoutConnect=P1.loseOnTimeoutConnect;
          scP1.loseOnBadPlace=P1.loseOnBadPlace;


          scP1.scoreWinGame=P1.scoreWinGame;
          scP1.scoreWinDefault=P1.scoreWinDefault;
          scP1.scoreBigWinBonus=P1.scoreBigWinBonus;
          scP1.scoreTimeBonus=P1.scoreTimeBonus;
          scP1.scoreEndGameBonus=P1.scoreEndGameBonus;
          scP1.nextScore=P1.score;
          // set the old score for the current entry
          P1.score=scP1; // set the new scaore for the current entry

          if (scP1.WriteScoreToFile(ScoreFile,P1,scP1)<0) 
          {
            println("error when writing score");
            exit();
          }
          
          
          scP2.gameID=GameID;
          scP2.opponentName=P1.Name;
          scP2.score=P2.currentScore;
          scP2.playTime=P2.currentPlayTime;
          scP2.totalPlayTime=P2.currentTotalPlayTime;
          scP2.piece=P2.currentPiece;
          scP2.totalPiece=P2.currentTotalPiece;

          scP2.loseOnDisconnect=P2.loseOnDisconnect;
          scP2.loseOnFrame=P2.loseOnFrame;
          scP2.loseOnMessage=P2.loseOnMessage;
          scP2.loseOnTimeoutConnect=P2.loseOnTimeoutConnect;
          scP2.loseOnBadPlace=P2.loseOnBadPlace;

          scP2.scoreWinGame=P2.scoreWinGame;
          scP2.scoreWinDefault=P2.scoreWinDefault;
          scP2.scoreBigWinBonus=P2.scoreBigWinBonus;
          scP2.scoreTimeBonus=P2.scoreTimeBonus;
          scP2.scoreEndGameBonus=P2.scoreEndGameBonus;

          scP2.nextScore=P2.score;
          P2.score=scP2; // set the new scaore for the current entry

          if (scP2.WriteScoreToFile(ScoreFile,P2,scP2)<0) 
          {
            println("error when writing score");
            exit();
          }

          GameID++;
  }
  void redraw(){
    repaint(); 
  }
  
  void redrawThread() {
    while(true) {
      redraw();
      delay(100);
    } 
  }
  
  void resetPlayers() {
    P1.resetScore();
    P2.resetScore();
  }



  /**
   * Polls every 100 ms and creates the Server once. New connections fill PlayerClient1 first, then
   * PlayerClient2. Nothing more is taken until stopPlayer or restartGame clears a slot.
   */
  void playerServerThread() {
    println("=== Starting Server Thread ===");
    while (true) {
      Client newSock;
      try {
         Thread.sleep (100);
         if(PlayerServer==null) PlayerServer = new Server(PORTGM);
         if (PlayerServer==null) continue;
         
         // control the status of the current port
         if(PlayerServer.active()) PlayerServerActiveStatus=1;
         else PlayerServerActiveStatus=0;
         
         // do not swap when client is not null
         if(PlayerClient1!=null && PlayerClient2!=null) continue;
         newSock=PlayerServer.available();

         if(PlayerClient1==null) {
           PlayerClient1=newSock;
         } else {
           PlayerClient2=newSock;
         }
      } 
      catch (Exception e) {
        println("Exception caught in PlayerServerThread e="+e);
      }
    }
  }
  
  /**
   * Closes one slot and resets its OnlineAndReady and active status. With ActiveStatus back at 0,
   * the closed socket is not later read as a disconnection. Any value other than 1 selects player
   * 2.
   */
  void stopPlayer(int playerNumber){
    if(playerNumber==1) {
      println("stopping player 1");
      PlayerClient1.clear();
      PlayerClient1.stop();
      P1.OnlineAndReady=0;
      PlayerClient1ActiveStatus=0;
      PlayerClient1=null; 
    } else  {
      println("stopping player 2");
      if(PlayerClient2!=null) {
      PlayerClient2.clear();
      PlayerClient2.stop();
      }
      P2.OnlineAndReady=0;
      PlayerClient2ActiveStatus=0;
      PlayerClient2=null;
    }
  }

  /**
   * A missing socket counts as a successful write (1). Callers treat 0 or less as a lost player.
   */
  int writeSock(Client player,byte []buf){
    if(player !=null) return player.write(buf);
    return 1; // fake write when net is down
  }
  
  /**
   * Math.random() lies in [0,1), so the result is in 0..range-1, and a range of 0 or 1 gives 0.
   */
  int random(int range)
  {
    return (int) (Math.random()*range);
  }
  
  /**
   * Picks one unplayed match at random, stores its names in NextPlayer1Name and NextPlayer2Name
   * and its index in currentMatch, and returns 1. Returns 0 when all are done. Example: MatchDone
   * {1,0,1,0,0} gives cnt=3, and val=2 selects index 4.
   */
  int findNextPlayers() {
    int cnt=0;
    int i;
    for (i=0;i<NbMatches;i++)
    {
    println("Match "+i+" p1="+MatchPlayer1[i]+" p2="+MatchPlayer2[i]+" done="+MatchDone[i]);
    if (MatchDone[i]==0) cnt++;
    }
    // random(0) is 0, so with no open match the walk below runs to the end and the method returns
    // 0.
    int val=random(cnt); // get one match among the non-done once 
    println("NbMathes="+NbMatches+" cnt="+cnt+" val="+val);
    i=0;
    cnt=0;
    while (i<NbMatches) {
      if (MatchDone[i]==0) 
      {
        if (val==cnt) break;
        cnt++;
      }
      i++;
    }
    // no match
    if (i==NbMatches) return 0;
    // found match
    currentMatch=i;
    NextPlayer1Name=MatchPlayer1[i];
    NextPlayer2Name=MatchPlayer2[i];
    println("NextPlayer1="+NextPlayer1Name+" NextPlayer2="+NextPlayer2Name);
    return 1;
  }
  
  // simulate function millis (masked with last 32 bits)
  int millis() {
    // Only the low 32 bits survive the cast, so the value wraps about every 49.7 days. Differences
    // such as millis()-timeout stay correct across the wrap because int subtraction wraps the same
    // way, as long as the interval is under about 24.8 days.
    return (int) (System.currentTimeMillis() & 0xffffffffl);// return epoch in milli seconds
  }
  
  void loop() {
  }
  
  void noLoop(){
  }
    

  /**
   * Runs forever. It waits for two CONNECT frames, plays part one with P1 black and part two with
   * P1 white, writes each part to score.txt, marks the match done and waits for the next pair. It
   * polls every 10 ms. An exception is logged and the loop goes on in the same state.
   */
  void gameMasterThread() {
        byte transBuf[];
        int i;
        int nextTurnType;
        
        final String stringHeader="threadMaster :";
        int lastMoveX=-1;
        int lastMoveY=-1;


        int availableP1=0;
        int availableP2=0;
        int timeComP1=0;
        int timeComP2=0;


        int state;
        int newMatch;
        Player PTurn=null; // current player
        Player PWait=null; // wait player
        int p1UDis=0; // 1 when P1 is down
        int p2UDis=0; //1 when P2 is down

        println("=== Starting Master Thread ===");

        // Board is only allocated here, so methods that test Board==null do nothing until this
        // thread has started.
        Board = new byte[GameWidth*GameHeight];

        // allocate memory
        P1=P1Default=new Player();
        P2=P2Default=new Player();
        
        state = MASTER_WAITINGPLAYERCONNECT;
        int timeout=millis();
        P1.Status=PLAYER_NOTREADY;
        P2.Status=PLAYER_NOTREADY; 
        initBoard(Board);
        myRedraw(DISPLAY_WAITPLAYERS);

        StartTimer=millis();
        newMatch=1; // new match at system start
        while (true) {
          try {
           delay(10);
           if(millis()-LastRedrawTime>500)
             myRedraw(-1);
           // p1UDis and p2UDis are set by failed writes further down, each followed by continue,
           // so the loss is handled here at the top of the next pass. Both may be set at once, and
           // then each side gets loseOnDisconnect.
           if (p2UDis==1 || p1UDis==1) 
           {
              if(p2UDis==1) {
                println("Player "+P2.Name+" loses on Disconnect. Player "+P1.Name+" wins by default");
                P2.loseOnDisconnect=1;
                P1.scoreWinDefault=1; // win on connection
              } 
              
              if(p1UDis==1) {
                println("Player "+P1.Name+" loses on Disconnect. Player "+P2.Name+" wins by default");
                P1.loseOnDisconnect=1;
                P2.scoreWinDefault=1; // win on connection
              }  
              // register score to file
              computeScore();
              registerScore();
              myRedraw(DISPLAY_PLAYEROUT);

              delay(5000);
              stopPlayer(1);
              stopPlayer(2);
              p1UDis=0;
              p2UDis=0;
               
              resetPlayers();
              restartGame();
              timeout=millis();
              // findNextPlayers only picks matches whose MatchDone is 0, so this pair is not drawn
              // again.
              MatchDone[currentMatch]=1; // make new match because a player is out
              newMatch=1;
              myRedraw(DISPLAY_WAITPLAYERS);
              state=MASTER_WAITINGPLAYERCONNECT;
           }
          // make player1 and plyaer2 if newMatch is received
          if (newMatch==1)
          {
            // With every match done, this returns 0 and NextPlayer1Name and NextPlayer2Name keep
            // their previous values.
            findNextPlayers();
            P2=null;
            P1=null;
            
            // New Player objects are made for every match, so nothing of the previous pair carries
            // over. The names are then replaced by the ones received in CONNECT frames.
            P1=new Player("PLAYER1");
            P2=new Player("PLAYER2");
            if(P1==null ||P2==null) println("error when searching for next players : NextP1="+NextPlayer1Name+" NextP2="+NextPlayer2Name);
            newMatch=0;
            }
          
            if(PlayerClient1 !=null) // sock 1 stuff
            {
             // detect normal or abornmal disconnection on socket playerclient1
             if(PlayerClient1ActiveStatus==1 && PlayerClient1.active()==false ) {
               P1.loseOnDisconnect=1;
               P2.scoreWinDefault=1; // win on connection
               // register score to file
               computeScore();
               registerScore();
               myRedraw(DISPLAY_PLAYEROUT);
               delay(5000);
               stopPlayer(1);
               stopPlayer(2);
               myRedraw(DISPLAY_WAITPLAYERS);
               restartGame();
               state=MASTER_WAITINGPLAYERCONNECT;
               timeout=millis();
               continue;
             }
             if(PlayerClient1.active()){
               PlayerClient1ActiveStatus=1;
               i=PlayerClient1.available();
               if(i>0) {
                   // A read is put off until the pending byte count stops growing. Each increase
                   // restarts timeComP1, and only a count left unchanged for more than TIMECOMMAX
                   // ms is read. For example, 20 bytes and then 40 bytes on the next poll restart
                   // the wait, and the 40 bytes are read once they have sat for over 10 ms. This
                   // keeps a frame split across packets in one read.
                   if(availableP1<=0 || i>availableP1) { 
                     availableP1=i; 
                     timeComP1=millis(); 
                   }
                   // read when communication delay is reached
                   else if ((millis()-timeComP1)>TIMECOMMAX) {

                    i=PlayerClient1.readBytes(P1.RecFrame.buf);
                    availableP1=0;

                    // check socket validity
                    if (i<=0) {
                      println(stringHeader+" "+P1.Name+" invalid frame format detected - "+P2.Name+" wins");
                      // register score to file
                      P1.loseOnFrame=1;
                      P2.scoreWinDefault=1;
                      computeScore();
                      registerScore();
                      myRedraw(DISPLAY_PLAYEROUT);
                      delay(5000);
                      stopPlayer(1);
                      stopPlayer(2);
                      myRedraw(DISPLAY_WAITPLAYERS);
                      restartGame();
                      state=MASTER_WAITINGPLAYERCONNECT;
                      timeout=millis();
                    }
                    if (i>0) {
                      println("data detected on P1 sock");
                      i=P1.RecFrame.decode();
                      if (i<=0) {
                        println(stringHeader+" "+P1.Name+" unknown frame type detected - "+P2.Name+" wins");
                        // register score
                        P1.loseOnMessage=1;

                        P2.scoreWinDefault=1; // win on message
                        computeScore();
                        registerScore();
                        myRedraw(DISPLAY_PLAYEROUT);
                        delay(5000);
                        stopPlayer(1);
                        stopPlayer(2);
                        myRedraw(DISPLAY_WAITPLAYERS);
                        restartGame();
                        state=MASTER_WAITINGPLAYERCONNECT;
                        timeout=millis();
                      }
                    }
                    }
               }
             }
           }
           
           if(PlayerClient2!=null){ // sock2 stuff
             // detect normal or abornmal disconnection on socket playerclient2
             if(PlayerClient2ActiveStatus==1 && PlayerClient2.active()==false ) {
               P2.loseOnDisconnect=1;
               P1.scoreWinDefault=1; // win on connection
               // register score to file
               computeScore();
               registerScore();
               myRedraw(DISPLAY_PLAYEROUT);
               delay(5000);
               stopPlayer(1);
               stopPlayer(2);
               myRedraw(DISPLAY_WAITPLAYERS);
               restartGame();
               state=MASTER_WAITINGPLAYERCONNECT;
               timeout=millis();
               continue;
             }
             if(PlayerClient2.active()){
               PlayerClient2ActiveStatus=1;
               i=PlayerClient2.available();
               if(i>0) {
                   // Same settle rule as for P1: a growing byte count restarts the wait, and a
                   // count stable for more than TIMECOMMAX ms is read.
                   if(availableP2<=0 || i>availableP2) { availableP2=i; timeComP2=millis();}
                   // read when communication delay is reached
                   else if ((millis()-timeComP2)>TIMECOMMAX)   {
                    i=PlayerClient2.readBytes(P2.RecFrame.buf);
                    availableP2=0;

                    // check socket validity
                    if (i<=0) {
                      println(stringHeader+" "+P2.Name+" invalid frame format detected - "+P1.Name+" wins");
                      // register score to file
                      P2.loseOnFrame=1;
                      P1.scoreWinDefault=1;
                      computeScore();
                      registerScore();
                      myRedraw(DISPLAY_PLAYEROUT);
                      delay(5000);
                      stopPlayer(1);
                      stopPlayer(2);
                      myRedraw(DISPLAY_WAITPLAYERS);
                      restartGame();
                      state=MASTER_WAITINGPLAYERCONNECT;
                      timeout=millis();
                    }
                    if (i>0) {
                      println("data detected on P2 sock");
                      i=P2.RecFrame.decode();
                      if (i<=0) {
                        println(stringHeader+" "+P2.Name+" unknown frame type detected - "+P1.Name+" wins");
                        // register score to file
                        P2.loseOnMessage=1;
                        P1.scoreWinDefault=1; // win on frame
                        
                        computeScore();
                        registerScore();
                        myRedraw(DISPLAY_PLAYEROUT);
                        delay(5000);
                        stopPlayer(1);
                        stopPlayer(2);
                        myRedraw(DISPLAY_WAITPLAYERS);
                        restartGame();
                        state=MASTER_WAITINGPLAYERCONNECT;
                        timeout=millis();
                      }
                    }
                    }
               }
             }
           }
           
            switch (state)
            {
              case MASTER_WAITINGPLAYERCONNECT :
              
               // P1/P2 swap because P1 and P2 are not fixed by the socket connection order
               if(P1.RecFrame.type==Frame.CONNECT && P2.RecFrame.type==Frame.CONNECT) {
                 // Each socket announced the name expected on the other slot. The two Client
                 // references are exchanged and both players are marked ready; the Player records
                 // themselves stay where they are.
                 if(P1.Name.compareTo(P2.RecFrame.name)==0 && P2.Name.compareTo(P1.RecFrame.name)==0) {
                     Client tmpClient=PlayerClient1;
                     PlayerClient1=PlayerClient2;
                     PlayerClient2=tmpClient;
                     println("(DS) player2 connected name="+P2.Name);
                     P2.Status=PLAYER_READY;
                     
                     println("(DS) player1 connected name="+P1.Name);
                     P1.Status=PLAYER_READY;
                 }
               }
    
               // wait until all players are connected
               if (P1.Status==PLAYER_NOTREADY)
               {
                 // timeout is shared by both slots. When both are late, this check runs first and
                 // flags both players; registerScore then runs without computeScore, and continue
                 // skips the P2 check for this pass.
                 if ((millis()-timeout)>TIMEOUTCONNECTMAX)
                 {
                   println(stringHeader+" "+P1.Name+" timeout on connection - "+P2.Name+" wins");
                   // fail
                   P1.loseOnTimeoutConnect=1;
                   if (P2.Status==PLAYER_NOTREADY) {
                     P2.loseOnTimeoutConnect=1;
                   }
                   else {
                     P2.scoreWinDefault=1; // win on timeout
                     computeScore();
                   }
                   registerScore();
                   myRedraw(DISPLAY_PLAYEROUT);
                   delay(5000);
                   myRedraw(DISPLAY_WAITPLAYERS);
                   restartGame();
                   state=MASTER_WAITINGPLAYERCONNECT;
                   timeout=millis();
                   myRedraw(DISPLAY_WAITPLAYERS);
                   continue;
                 }
                 // check if message is a name frame
                 if (P1.RecFrame.type==Frame.CONNECT) 
                 {
                   P1.RecFrame.type=0; // clear frame 
                   P1.Name=P1.RecFrame.name;
                   println(stringHeader+" player1 connected name="+P1.Name);
                   P1.Status=PLAYER_READY;
                   myRedraw(DISPLAY_WAITPLAYERS);
                 }
               }    
               if (P2.Status==PLAYER_NOTREADY)
               {
                 if ((millis()-timeout)>TIMEOUTCONNECTMAX)
                 {
                   println(stringHeader+" "+P2.Name+" timeout on connection - "+P1.Name+" wins");
                   // fail
                   P2.loseOnTimeoutConnect=1;
                   if (P1.Status==PLAYER_NOTREADY) {
                     P1.loseOnTimeoutConnect=1;
                   }
                   else {
                     P1.scoreWinDefault=1; // win on timeout
                     computeScore();
                   }
                   registerScore();
                   myRedraw(DISPLAY_PLAYEROUT);
                   delay(5000);
                   myRedraw(DISPLAY_WAITPLAYERS); // reset display for next set of users
                   restartGame();
                   state=MASTER_WAITINGPLAYERCONNECT;
                   timeout=millis();
                   continue;
                 }
                 // check if message is a name frame
                 if (P2.RecFrame.type==Frame.CONNECT) 
                 {
                   println("blip p2name="+P2.Name);
                   
                   P2.RecFrame.type=0;
                   P2.Name=P2.RecFrame.name;
                   println(stringHeader+" player2 connected name="+P2.Name);
                   P2.Status=PLAYER_READY;
                   myRedraw(DISPLAY_WAITPLAYERS);
                 }
               }
               if(P1.Status==PLAYER_NOTREADY || P2.Status==PLAYER_NOTREADY) myRedraw(DISPLAY_WAITPLAYERS);
               // Both players are ready. The countdown movie blocks this thread before the NEWGAME
               // frames are sent, and timeout is restarted only after the first NEXTTURN has gone
               // out.
               if (P1.Status==PLAYER_READY && P2.Status==PLAYER_READY)
               { 

                 delay(500);
                 myRedraw(DISPLAY_GAME);
                 playMovie(VIDEO_COUNTDOWN);
                 myRedraw(DISPLAY_GAME);
                 
                 println(stringHeader+" players:"+P1.Name+", "+P2.Name+" are connected. Sending new game for both players");
                 
                 // -1,-1 is what the first NEXTTURN of a part carries as the last move.
                 lastMoveY=-1;
                 lastMoveX=-1;
                 // player1 plays black
                 P1.fcolor=Frame.BLACK;
                 P1.TransFrame.fcolor=P1.fcolor;
                 P1.TransFrame.type=Frame.NEWGAME; // set id frame
                 transBuf=P1.TransFrame.encode();
                 if(writeSock(PlayerClient1,transBuf)<=0) {p1UDis=1; continue;}
    
                 // log player colors
                 if (P1.fcolor==Frame.WHITE) 
                 {
                   println(stringHeader+" "+P1.Name+" is WHITE and "+P2.Name+" is BLACK");
                 }
                 else
                 {
                   println(stringHeader+" "+P1.Name+" is BLACK and "+P2.Name+" is WHITE");
                 } 
                 // send color to player2
                 if (P1.fcolor==Frame.WHITE) P2.fcolor=Frame.BLACK;
                 else P2.fcolor=Frame.WHITE;
                 P2.TransFrame.fcolor=P2.fcolor;
                 P2.TransFrame.type=Frame.NEWGAME; // set id frame
                 transBuf=P2.TransFrame.encode();
                 if(writeSock(PlayerClient2,transBuf)<=0) {p2UDis=1; continue;}
    
                 // select the player to begin : p1 begins always
                 if (P1.fcolor==Frame.BLACK) { // P1 always start at server start
                   println(stringHeader+" Sending NEXTTURN to "+P1.Name);
                   P1.TransFrame.board=Board;
                   P1.TransFrame.boardSizeX=GameWidth;
                   P1.TransFrame.boardSizeY=GameHeight;
                   P1.TransFrame.lastMoveX=lastMoveX;
                   P1.TransFrame.lastMoveY=lastMoveY; 
                   P1.TransFrame.type=Frame.NEXTTURN; // next turn frame
                   transBuf=P1.TransFrame.encode();
                   P1.RecFrame.type=0; // reset the frame type so you will be able to check changes later
                   if(writeSock(PlayerClient1,transBuf)<=0) {p1UDis=1; continue;}
    
                   state = MASTER_WAITNEWMOVEPLAYER;
                   PTurn=P1;
                   PWait=P2;
                 } 
                 else {
                        println(stringHeader+" Sending NEXTTURN to "+P2.Name);
                        P2.TransFrame.board=Board;
                        P2.TransFrame.boardSizeX=GameWidth;
                        P2.TransFrame.boardSizeY=GameHeight;
                        P2.TransFrame.lastMoveX=lastMoveX;
                        P2.TransFrame.lastMoveY=lastMoveY;
                        P2.TransFrame.type=Frame.NEXTTURN; // next turn frame
                        transBuf=P2.TransFrame.encode();
                        P2.RecFrame.type=0;
                        if(writeSock(PlayerClient2,transBuf)<=0) {p2UDis=1; continue;}
                        state=MASTER_WAITNEWMOVEPLAYER; 
                        PTurn=P2;
                        PWait=P1;
                 }
                 // From here timeout measures the first move against TIMEOUTPLAYMAX.
                 timeout=millis();
               }
               break;
              case MASTER_WAITNEWMOVEPLAYER:
              
              if (PTurn.RecFrame.type==Frame.NEWMOVE) // new move frame received
              {
                nextTurnType=NEXTTURN_NEXTPLAYER; // by default reset nextturn type to nextplayer
                // add the time spent on this move
                PTurn.currentPlayTime+=millis()-timeout;
                
                println(stringHeader+" new move received from "+PTurn.Name);
                lastMoveX=PTurn.RecFrame.newMoveX;
                lastMoveY=PTurn.RecFrame.newMoveY;
                PTurn.LastMoveX=lastMoveX;
                PTurn.LastMoveY=lastMoveY;
                
                // no move cases
                if (lastMoveX==255 && lastMoveY==255) // player has chosen to pass on new turn i.e. play without putting a new piece
                {
                // whyNoMove returns 0 without a board. That matches neither case, and the turn
                // passes on as NEXTTURN_NEXTPLAYER.
                switch (whyNoMove(PTurn.fcolor))
                {
                  case NOMOVE_NOPLACE: // no place for this player
                  // The waiting player's LastMoveX is 255 only when its own last move was also a
                  // pass, so two passes in a row end this part.
                  if (PWait.LastMoveX==255) // when both players has no possible move then stop that part of the game
                  {
                    Finished=1;
                    println(stringHeader+" no room for both players. Game Finished");
                    PTurn.TransFrame.oknok=1;
                    PTurn.TransFrame.type=Frame.OKNOK; // checked new move frame
                    transBuf=PTurn.TransFrame.encode();
                    if(PTurn==P1) {
                       i=writeSock(PlayerClient1,transBuf); if(i<=0){p1UDis=1;continue;}
                    }
                    else{
                       i=writeSock(PlayerClient2,transBuf); if(i<=0){p2UDis=1;continue;}
                    }
                    nextTurnType=NEXTTURN_END;
                    break;
                  }
                  else {
                    println(stringHeader+" passes its Turn. No Move possible.");
                    nextTurnType=NEXTTURN_NEXTPLAYER; // let's next player try something...
                    timeout=millis();
                  }
                  break;

                  case NOMOVE_PLACEPOSSIBLE: // a player claims to have no place while he has ... game over for this part
                  println(stringHeader+" "+PTurn.Name+" sent no move but room was available. Player eliminated.");
                  PTurn.TransFrame.oknok=0;
                  PTurn.TransFrame.type=Frame.OKNOK; // checked new move frame
                  transBuf=PTurn.TransFrame.encode();
                  if(PTurn==P1) {i=writeSock(PlayerClient1,transBuf);if(i<=0){p1UDis=1;continue;}}
                  else {i=writeSock(PlayerClient2,transBuf);if(i<=0){p2UDis=1;continue;}}
                  PTurn.loseOnBadPlace=1;
                  PWait.scoreWinGame=1; // win on bad move
                  nextTurnType=NEXTTURN_PWAITWIN;
                  break;

                } 
              } 
              else 
              {
                 // When updateBoard returns a count above 0, it has already turned the pieces and
                 // placed the new one. On any other result the board is untouched.
                 if(updateBoard(PTurn.fcolor,PTurn.RecFrame.newMoveX,PTurn.RecFrame.newMoveY)>0) // move is OK
                 {
                         println(stringHeader+" new move ("+PTurn.RecFrame.newMoveX+","+PTurn.RecFrame.newMoveY+") is OK");
                         PTurn.TransFrame.oknok=1;
                         PTurn.TransFrame.type=Frame.OKNOK; // checked new move frame

                         transBuf=PTurn.TransFrame.encode();
                         if(PTurn==P1) { i=writeSock(PlayerClient1,transBuf);if(i<=0){p1UDis=1;continue;}}
                         else {i=writeSock(PlayerClient2,transBuf);if(i<=0){p2UDis=1;continue;}}

                         nextTurnType=NEXTTURN_NEXTPLAYER; // let's next player try something...
                         timeout=millis();
                 }
                 else{ // move is NOK 
                        println(stringHeader+" new move ("+PTurn.RecFrame.newMoveX+","+PTurn.RecFrame.newMoveY+") is NOK. "+PWait.Name+" wins this game");
                        PTurn.TransFrame.oknok=0; // return false
                        PTurn.TransFrame.type=Frame.OKNOK; // checked new move frame
                        transBuf=PTurn.TransFrame.encode();
                        if(PTurn==P1) {i=writeSock(PlayerClient1,transBuf); if(i<=0) {p1UDis=1; continue;}}
                        else {i=writeSock(PlayerClient2,transBuf); if(i<=0) {p2UDis=1; continue;}}

                        PTurn.loseOnBadPlace=1; // current player loses on bad place
                        PWait.scoreWinGame = 1; // waiting player wins
                        nextTurnType=NEXTTURN_PWAITWIN; // waiting player wins
                 }
              }
              }
              else
              {
                // Only the player to move is timed: 10,000 ms from the last reset of timeout.
                if ((millis()-timeout)>TIMEOUTPLAYMAX) // player had enough time to make a move
                {
                  println(stringHeader+" "+PTurn.Name+" timeout on newmove - "+PWait.Name+" wins");
                  PTurn.loseOnTimeoutConnect=1;
                  nextTurnType=NEXTTURN_PWAITWIN;
                }
                else{
                  nextTurnType=NEXTTURN_WAIT; // by default reset nextturn
                }
              }
          // Runs on every pass of this state, including plain waiting, so currentScore and
          // currentPiece always follow the board.
          computeScore();
          switch (nextTurnType) {
                  case NEXTTURN_NEXTPLAYER:
                    printASCIIBoard();
                    
                    PWait.TransFrame.board=Board;
                    PWait.TransFrame.boardSizeX=GameWidth;
                    PWait.TransFrame.boardSizeY=GameHeight;
                    PWait.TransFrame.lastMoveX=lastMoveX;
                    PWait.TransFrame.lastMoveY=lastMoveY; 
                    PWait.TransFrame.type=Frame.NEXTTURN; // next turn frame
                    transBuf=PWait.TransFrame.encode();
                    PWait.RecFrame.type=0; // reset frame type so you can check for new turn status later
                    PTurn.RecFrame.type=0; // reset also previous player type frame. Maybe he has sent something very quicly

                    // check if next player is still
                    if(PWait==P2) {i=writeSock(PlayerClient2,transBuf); if(i<=0) {p2UDis=1; continue;}}
                    else { i=writeSock(PlayerClient1,transBuf); if(i<=0) {p1UDis=1; continue;}}

                    state=MASTER_WAITNEWMOVEPLAYER; // wait for the player response on his move
                    // Reverse player turn
                    if(PWait==P2) {PWait=P1;PTurn=P2;}
                    else {PWait=P2;PTurn=P1;}
                    myRedraw(DISPLAY_GAME);
                    timeout=millis(); // restart the move timeout for the next player
                  break;

                  case NEXTTURN_PWAITWIN :
                    computeScore();
                    printScore();

                    // Part one is over while P1 still plays black. The result is stored, the
                    // colors are swapped, and part two starts with P2 as black moving first.
                    if (P1.fcolor==Frame.BLACK) {
                    // part one is over: restart with player p1 playing white
                    registerScore();

                    myRedraw(DISPLAY_PART1WINNER);
                    delay(10000);
                    playMovie(FatalMovieIndex);
                    FatalMovieIndex++;
                    DisplayType=DISPLAY_GAME;

                    // reset score so you can do some ranking later
                    P1.resetScore();
                    P2.resetScore();

                    println("gamemaster : new game for player1");
                    P1.fcolor=Frame.WHITE;
                    P2.fcolor=Frame.BLACK;
                    delay(2000);
                    
                    // send change color message
                    P2.TransFrame.fcolor=P2.fcolor;
                    P2.TransFrame.type=Frame.NEWGAME; // set id frame
                    transBuf=P2.TransFrame.encode();

                    if(writeSock(PlayerClient2,transBuf)<=0) {p2UDis=1; continue;}
                    P1.TransFrame.fcolor=P1.fcolor;
                    P1.TransFrame.type=Frame.NEWGAME; // set id frame
                    transBuf=P1.TransFrame.encode();
                    if(writeSock(PlayerClient1,transBuf)<=0) {p1UDis=1; continue;}

                    // The board is reset after both NEWGAME frames; the NEXTTURN below carries the
                    // fresh start position to P2.
                    initBoard(Board);
                    lastMoveY=-1;
                    lastMoveX=-1;
                    P2.TransFrame.board=Board;
                    P2.TransFrame.boardSizeX=GameWidth;
                    P2.TransFrame.boardSizeY=GameHeight;
                    P2.TransFrame.lastMoveX=lastMoveX;
                    P2.TransFrame.lastMoveY=lastMoveY;
                    P2.TransFrame.type=Frame.NEXTTURN; // next turn frame
                    transBuf=P2.TransFrame.encode();
                    P2.RecFrame.type=0;
                    if(writeSock(PlayerClient2,transBuf)<=0) {p2UDis=1; continue;}
                    state=MASTER_WAITNEWMOVEPLAYER;
                    PTurn=P2;
                    PWait=P1;
                    timeout=millis(); // restart timeout on new turn
                    } // end challenge
                    else
                    {
                      // if i get here then players have  already played their part 2. Game is really over
                      println(stringHeader+" : end game (1)");
                      PTurn.loseOnTimeoutConnect=1;
                      PWait.scoreWinDefault=1;
                      registerScore();
                      myRedraw(DISPLAY_PLAYEROUT);
                      delay(5000);
                      stopPlayer(1);
                      stopPlayer(2);
                      resetPlayers();
                      restartGame();
                      timeout=millis(); // restart because you've restore default connection timeout
                      MatchDone[currentMatch]=1;
                      newMatch=1;
                      myRedraw(DISPLAY_WAITPLAYERS);
                      state=MASTER_WAITINGPLAYERCONNECT;
                    }
                  break;

                  case NEXTTURN_END :
                  println("nextturnend");
                   if(PWait.currentScore>PTurn.currentScore) PWait.scoreWinGame=1;
                   if(PWait.currentScore<PTurn.currentScore) PTurn.scoreWinGame=1;
                   // draw: both players win
                   if(PWait.currentScore==PTurn.currentScore) {PTurn.scoreWinGame=1;PWait.scoreWinGame=1;} 
                   computeScore();
                   printScore();
                    // P1 still black means this was part one. Part two starts with P1 white, and
                    // P2 as black gets the first NEXTTURN.
                    if (P1.fcolor==Frame.BLACK) 
                    {
                     registerScore();
                     // first part of the game is over here so play again by inversing piece color

                     myRedraw(DISPLAY_PART1WINNER);
                     delay(5000);
                     playMovie(FatalMovieIndex);
                     FatalMovieIndex++;
                     resetPlayers();
                     initBoard(Board);
                     myRedraw(DISPLAY_GAME);

                     println("gamemaster : Starting Part 2");
                     P1.fcolor=Frame.WHITE;
                     P2.fcolor=Frame.BLACK;
                     delay(2000);
                     P2.TransFrame.fcolor=P2.fcolor;
                     P2.TransFrame.type=Frame.NEWGAME; // set id frame
                     transBuf=P2.TransFrame.encode();
                     PlayerClient2.write(transBuf);
                     P1.TransFrame.fcolor=P1.fcolor;
                     P1.TransFrame.type=Frame.NEWGAME; // set id frame
                     transBuf=P1.TransFrame.encode();
                     if(writeSock(PlayerClient1,transBuf)<=0) {p1UDis=1; continue;}

                     lastMoveY=-1;
                     lastMoveX=-1;
                     P2.TransFrame.board=Board;
                     P2.TransFrame.boardSizeX=GameWidth;
                     P2.TransFrame.boardSizeY=GameHeight;
                     P2.TransFrame.lastMoveX=lastMoveX;
                     P2.TransFrame.lastMoveY=lastMoveY;
                     P2.TransFrame.type=Frame.NEXTTURN; // next turn frame
                     transBuf=P2.TransFrame.encode();
                     P2.RecFrame.type=0;
                     if(writeSock(PlayerClient2,transBuf)<=0) {p2UDis=1; continue;}
                     state=MASTER_WAITNEWMOVEPLAYER;
                     PTurn=P2; // invert players because next player is P2. P2 starts part2
                     PWait=P1;
                     myRedraw(DISPLAY_GAME);
                     timeout=millis(); // restart timeout on new turn
                   }
                   else
                   {
                    println(stringHeader+" : end game (2)");
                    // game is over ;)
                    MatchDone[currentMatch]=1; // invalid current match because both Players has made the part one and part two.
                    newMatch=1; // make new match because both players has been set to eliminated
                    registerScore();
                    delay(100);
                    myRedraw(DISPLAY_PART2WINNER);
                    delay(5000);
                    playMovie(FatalMovieIndex);
                    FatalMovieIndex++;

                    stopPlayer(1);
                    stopPlayer(2);
                    resetPlayers();
                    restartGame();
                    timeout=millis();
                    myRedraw(DISPLAY_WAITPLAYERS);
                    state=MASTER_WAITINGPLAYERCONNECT;
                  }
                  break;
                  case NEXTTURN_WAIT :
                  // keep waiting for the current player
                  break;
          }
          break;
          default :
          println("p1unknown");
          break;
         }
        } 
        catch (Exception e) {
          println(stringHeader+" thread Exception caught  e="+e);
          println(stringHeader+" P1="+P1+" P2="+P2);
          e.printStackTrace();
        }
      }
    } // end game master 

  void textSize(int size){
    vTextSize=size;
     Font f=new Font("TimesRoman",Font.PLAIN,size);
     offG.setFont(f);
   }
  
  int textWidth(String s)  {
     Font f=offG.getFont();
    FontMetrics metrics = offG.getFontMetrics(f);
    int adv = metrics.stringWidth(s);
    return adv;
  }
  
  int textHeight () {
    Font f=offG.getFont();
    FontMetrics metrics = offG.getFontMetrics(f);
    int adv = metrics.getHeight();
    return adv;
  }
  
  void stroke(int r,int g,int b){
     strokeColor=new Color(r,g,b);
   }
  Color fillColor;
  Color strokeColor;
  
  void text (String s,int x,int y) {
    offG.drawString(s,x,y);
  }
    
   void background(int r,int v,int b) {
    offG.setColor(new Color(r,v,b));
    offG.fillRect(0,0,width,height);
   }
   
   void fill(int r,int g,int b) {
     fillColor=new Color(r,g,b);
    offG.setColor(fillColor);
   }
   
   void rect(int x,int y, int w,int h){
    offG.setColor(strokeColor);
    offG.drawRect(x,y,w,h);
    offG.setColor(fillColor);  
    offG.fillRect(x+1,y-1,w-2,h-2);

   }
  
   void image(Image img,int x,int y,int sizeX,int sizeY){
       offG.drawImage(img,x,y,sizeX,sizeY,this); 
   }
   
   static int DEFAULT_FONT_SIZE=50;
   static int SMALL_FONT_SIZE=50;
   int vTextSize;
   static int width,height; // main window dimensions (non graphics)
   static int lastWidth,lastHeight; // when something has change on the window then rebuild graphics objects

  /**
   * Draws everything into the offImage back buffer through offG, then copies it to the screen with
   * one drawImage. An exception is logged and that frame is skipped.
   */
  public void paint(Graphics g) {
    String label=null;
    String label2=null;
    try            
    {      
     // build back buffer image
      Dimension d=window.getSize(); // dimension of window including borders
      width=d.width;
      height=d.height;
       // A new window size rebuilds the back buffer and the font sizes. Example 800x600:
       // GamePixelWidth 266, font 600/20=30, small font 6.
       if (lastWidth!=width || lastHeight!= height)
      {
          GamePixelWidth = width/3;
          GamePixelHeight = GamePixelWidth;


          int sizeRep=width;
          if (height<sizeRep) sizeRep=height;
          DEFAULT_FONT_SIZE=sizeRep/20;
          System.out.println("defaultfontsize="+DEFAULT_FONT_SIZE);

          SMALL_FONT_SIZE=DEFAULT_FONT_SIZE/5;
          createBackBufferImage(); // updates  offG
          lastWidth=offImage.getWidth(this); // main may change width meanwhile: keep the size the buffer really has
          lastHeight=offImage.getHeight(this);
      }
    
      int yOffset=(height-GamePixelWidth)/2;
      
      gg=g; // set local variable to graphics object
      
      
      if(lastDisplayTime==0l) lastDisplayTime=millis(); // initialize lap on first run
      
      // If less than 100 ms have passed since the previous paint, it waits 10 ms on the painting
      // thread.
      if((millis()-lastDisplayTime)<100) delay(10);
      lastDisplayTime=millis();
      
      if(LastDisplayType != DisplayType) {
        println("displaytype="+DisplayType);
        LastDisplayType=DisplayType;
      }
      
      // Nothing is drawn while the external movie runs.
      if(DisplayType==DISPLAY_PLAYMOVIE) {
      return;
      }
  
      // animation
      switch (DisplayType) {
        
      // The _2 types have no case in the second switch, so the image is drawn over the frame left
      // in the back buffer. For a nonzero MaxScaleFactor, ftmp is half of ScaleFactor, so the
      // scale goes 8, 4, 2, 1 and never below 1.0. The animation counts as done once the image is
      // narrower than half the window.
      case DISPLAY_ROUND1_2:
          image(Round1,
          (int)(width/2-Round1.getWidth(null)*ScaleFactor/2.0f),
          (int)(height/4-Round1.getHeight(null)*ScaleFactor/2.0f),
          (int)(Round1.getWidth(null)*ScaleFactor),
          (int)(Round1.getHeight(null)*ScaleFactor));
            if ( (Round1.getWidth(null)*ScaleFactor)<width/2) {AnimFinished=1;}
            else {
                  float ftmp=(ScaleFactor/MaxScaleFactor)*MaxScaleFactor/2.0f;
                  ScaleFactor-=ftmp;
                  if (ScaleFactor<1.0f) ScaleFactor=1.0f;
                  }
      
      break;

      case DISPLAY_ROUND2_2:
        image(Round2,
        (int)(width/2-Round2.getWidth(null)*ScaleFactor/2.0f),
        (int)(height/4-Round2.getHeight(null)*ScaleFactor/2.0f),
        (int)(Round2.getWidth(null)*ScaleFactor),
        (int)(Round2.getHeight(null)*ScaleFactor));
      if ( (Round2.getWidth(null)*ScaleFactor)<width/2) {AnimFinished=1;}
      else {
            float ftmp=(ScaleFactor/MaxScaleFactor)*MaxScaleFactor/2.0f;
            ScaleFactor-=ftmp;
            if (ScaleFactor<1.0f) ScaleFactor=1.0f;
            }
      break;

      case DISPLAY_FIGHT:
        image(Fight,
        (int)(width/2-Fight.getWidth(null)*ScaleFactor/2.0f),
        (int)(3*height/4-Fight.getHeight(null)*ScaleFactor/2.0f),
        (int)(Fight.getWidth(null)*ScaleFactor),
        (int)(Fight.getHeight(null)*ScaleFactor));
      if ( (Fight.getWidth(null)*ScaleFactor)<width/2) {AnimFinished=1;}
      else {
      float ftmp=(ScaleFactor/MaxScaleFactor)*MaxScaleFactor/2.0f;
      ScaleFactor-=ftmp;
      if (ScaleFactor<1.0f) ScaleFactor=1.0f;
      }
      break;
    }

  switch (DisplayType)
  {
        case DISPLAY_ROUND1:
        case DISPLAY_ROUND2:
        case DISPLAY_GAME :
        {
          background(128,128,128); // gray
          fill(0,255,0);
          stroke(0,0,0);


          // should scroll screen when the number of square is greater than number of vertical pixels
          int x,y;
          int tmp,size;
          int i,j;
          
          // Square size in pixels. With GamePixelWidth 266 and 8 columns it is 33, so the grid is
          // 264 pixels wide.
          size=GamePixelWidth/GameWidth;
          
          // draw grid
          yOffset=height-GamePixelHeight-100;
          y=yOffset;
          for (j=0;j<GameHeight;j++) {
            x=0;
            for (i=0;i<GameWidth;i++) {
              
              rect(x,y,size,size);
              x+=size;
            }
            y+=size;
          }
          
          if (Board!=null) {
            // Draw the pieces
            for (j=0;j<GameHeight;j++) {
              for (i=0;i<GameWidth;i++) 
              {
                tmp=board(i,j);
                switch(tmp)
                {
                    case Frame.BLACK: // black piece
                    x=i*size;
                    y=j*size+yOffset;
                    image(imgPB,x,y,size,size); 
                    break;
                    case Frame.WHITE: // white piece

                    x=i*size;
                    y=j*size+yOffset;
                    image(imgPW,x,y,size,size); 
                    break;
                    default:
                    break;
                }
              }
            }
          }
          ///// DRAW NAMES AND COLOR
          
          // draw label P1
          if(P1.fcolor==Frame.BLACK) fill(0,0,0);
          else fill (255,255,255);
          int textHeight=height/20;
          textSize(DEFAULT_FONT_SIZE);
          label=P1.Name;
          float sw = textWidth(label);
          text(label,(int)((GamePixelWidth/2)-sw/2.0f),textHeight);
          // draw vs
          fill(0,255,0);
          label="vs";
          sw = textWidth(label);
          text(label,(int)((GamePixelWidth/2)-sw/2.0f),2*textHeight);
          // draw label P2
          if(P2.fcolor==Frame.BLACK) fill(0,0,0);
          else fill (255,255,255);
          label=P2.Name;
          sw = textWidth(label);
          text(label,(int)(GamePixelWidth/2-sw/2.0f),3*textHeight);

          // start the round animation once the board has been drawn
          if (DisplayType==DISPLAY_ROUND1) DisplayType=DISPLAY_ROUND1_2;
          else if (DisplayType==DISPLAY_ROUND2) DisplayType=DISPLAY_ROUND2_2;
        }
        break;
        
        case DISPLAY_PART1WINNER :
        {
            fill(0,0,0);
            rect(0,0,width,height);
            fill(0,255,0);
            label="Game Part One";
            textSize(DEFAULT_FONT_SIZE);
            float sw = textWidth(label);
            text(label,(int)(width/2-sw/2.0f),100);

            textSize(DEFAULT_FONT_SIZE);

            if (P1.scoreWinGame!=0) 
            {
              label=P1.Name+" WINS !!!";
            }
            else
            {
              label=P2.Name+" WINS !!!"; 
            }
            sw = textWidth(label);
            text(label,(int)(width/2-sw/2.0f),height/4);
            label=P1.Name+" Stats :";
            sw = textWidth(label);
            text(label,0,height/4+200);
            label="Score="+P1.currentScore+" Piece="+P1.currentPiece+" Time="+P1.currentPlayTime;
            sw = textWidth(label);
            text(label,0,height/4+300);
            label=P2.Name+" Stats :";
            sw = textWidth(label);
            text(label,0,height/4+500);
            label="Score="+P2.currentScore+" Piece="+P2.currentPiece+" Time="+P2.currentPlayTime;
            sw = textWidth(label);
            text(label,0,height/4+600);
        }
        break;
        case DISPLAY_PART2WINNER :
        {
        label="Game Part Two";
        fill(0,0,0);
        rect(0,0,width,height);
        fill(0,255,0);
        textSize(DEFAULT_FONT_SIZE);
        float sw = textWidth(label);
        text(label,(int)(width/2-sw/2.0f),100);
            if (P1.scoreWinGame!=0) 
            {
              label=P1.Name+" WINS !!!";
            }
            else
            {
              label=P2.Name+" WINS !!!"; 
            }
            sw = textWidth(label);
            text(label,(int)(width/2-sw/2.0f),height/4);
            label=P1.Name+" Stats :";
            sw = textWidth(label);
            text(label,0,height/4+200);
            label="Score="+P1.currentScore+" Piece="+P1.currentPiece+" Time="+P1.currentPlayTime;
            sw = textWidth(label);
            text(label,0,height/4+300);
            label=P2.Name+" Stats :";
            sw = textWidth(label);
            text(label,0,height/4+500);
            label="Score="+P2.currentScore+" Piece="+P2.currentPiece+" Time="+P2.currentPlayTime;
            sw = textWidth(label);
            text(label,0,height/4+600);
        }
        break;
        case DISPLAY_PLAYEROUT :
        {
            int tmp;
            fill(0,0,0);
            rect(0,0,width,height); // clear screen
            fill(0,255,0);
            label="PlayerOut";
            textSize(DEFAULT_FONT_SIZE);
            float sw = textWidth(label);
            text(label,(int)(width/2-sw/2.0f),100);
            label=null;
            label2=null;  
            tmp=0;
            // Later checks overwrite earlier ones, so with several flags the last one listed is
            // shown. A player with none of these four flags is shown as winning, with its score.
            if (P1.loseOnDisconnect!=0) {label=P1.Name+" loses its connection";tmp=1;}
            if (P1.loseOnFrame!=0) {label=P1.Name+" generated bad frame";tmp=1;}
            if (P1.loseOnMessage!=0) {label=P1.Name+" generated bad message";tmp=1;}
            if (P1.loseOnTimeoutConnect!=0) {label=P1.Name+" connection timeout.";tmp=1;}
            if(tmp==0) label=P1.Name+" wins. score="+P1.currentScore;
            
            tmp=0;
            if (P2.loseOnDisconnect!=0) {label2=P2.Name+" loses its connection"; tmp=1;}
            if (P2.loseOnFrame!=0) {label2=P2.Name+" generated bad frame"; tmp=1;}
            if (P2.loseOnMessage!=0) {label2=P2.Name+" generated bad message"; tmp=1;}
            if (P2.loseOnTimeoutConnect!=0) {label2=P2.Name+" connection timeout."; tmp=1;}
            if(tmp==0) label2=P2.Name+" wins. score="+P2.currentScore;
            fill(0,255,0);
            textSize(DEFAULT_FONT_SIZE);
            sw = textWidth(label);
            text(label,(int)(width/2-sw/2.0f),height/4);
            sw = textWidth(label2);
            text(label2,(int)(width/2-sw/2.0f),height/4+200);
        }
        break;
        
        case DISPLAY_GAME_OVER :
        {
        fill(0,0,0);
        rect(0,0,width,height); // clear screen
        fill(0,255,0);
        textSize(DEFAULT_FONT_SIZE);
        label="Game Over";
        float sw = textWidth(label);
        text(label,(int)(width/2-sw/2.0f),height/4);
        }
        break;
        
        
        case DISPLAY_WAITPLAYERS:
        {
        fill(0,0,0);
        rect(0,0,width,height); // clear screen
        fill(0,255,0);
        textSize(DEFAULT_FONT_SIZE);
          // title

          if (P1.Status==PLAYER_NOTREADY || P2.Status==PLAYER_NOTREADY)
          {
            label="Master waiting for ";
            if (P1.Status==PLAYER_NOTREADY) label+=P1.Name+" ";
            if (P2.Status==PLAYER_NOTREADY) label+=P2.Name+" ";
            float sw = textWidth(label);
            text(label,(int)(width/2-sw/2.0f),height/4);
          }
          if (P1.Status==PLAYER_NOTREADY) label="Slot1 : Not Connected";
          else label="Player1 : "+P1.Name;
          int sh=textHeight();
          float sw = textWidth(label);
          text(label,(int)(width/2-sw/2.0f),height/2-sh*2);
          label="playerclient1="+PlayerClient1;
          sw = textWidth(label);
          text(label,(int)(width/2-sw/2.0f),height/2);
          
          if (P2.Status==PLAYER_NOTREADY) label="Slot2 : Not Connected";
          else label="Player2 : "+P2.Name;
          sw = textWidth(label);
          text(label,(int)(width/2-sw/2.0f),3*height/4-sh*2);
          label="playerclient2="+PlayerClient2;
          sw = textWidth(label);
          text(label,(int)(width/2-sw/2.0f),3*height/4);

          // Seconds left before the connect timeout: 20000 ms with 5500 ms elapsed shows 14 sec.
          // It turns negative once the time is up. It counts from StartTimer, which is reset
          // together with the master's own connect timer.
          int tmp=(TIMEOUTCONNECTMAX-(millis()-StartTimer))/1000;
          label=tmp+" sec";
          textSize(DEFAULT_FONT_SIZE);
          int textHeight=textHeight();
          sw = textWidth(label);
          text(label,(int)(width-50-sw),height-50-textHeight);
          textSize(SMALL_FONT_SIZE);
          label="V"+VERSION;
          sw = textWidth(label);
          sh=textHeight();
          text(label,(int)(width-50-sw),10);
        }
        break;
     }
          g.drawImage(offImage, 0,0, this);
      } catch (Exception e) {
        println("execption in paint e="+e);
        e.printStackTrace(); // show the trace somwhere
      }
    }

  
  /**
   * LogFile is created first, since the constructor already logs through println and starts both
   * threads. width and height are read after setSize(800,600) so that init() sizes the board from
   * them; paint later follows the real window size.
   */
  public static void main(String[] args) {
    debugPrintln("start main");
    
    if(args.length!=0) for (int i=0;i<args.length;i++) {
      String s=args[i];
      debugPrintln("main paramter args["+i+"]="+s);
    }
  
    new LogFile("ReversIA","log"); // the master's messages also go to log/1_ReversIA
    ReversIA theApplet=new ReversIA();
    window=new JFrame("ReversIA");
    window.setContentPane(theApplet);
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    window.pack();
    JFrame.setDefaultLookAndFeelDecorated(true);
    window.setExtendedState(JFrame.MAXIMIZED_BOTH);
    window.setVisible(true);

    window.setSize(800,600);
    Dimension d=window.getSize(); // dimension of window including borders
    width=d.width;
    height=d.height;
    theApplet.init();
  }

}
