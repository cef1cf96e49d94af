/**
 * Holds one player's identity, per-game state and score counters, plus its own 1024-byte send and
 * receive Frames. Both constructors set the last move to -1,-1. resetScore zeroes the current and
 * score counters but leaves name, colour, status, match count, nextPlayer and both frames
 * untouched. nextPlayer lets players be chained.
 */
class Player {
	
	String Name;
	String IP;
	int PlayTime;
	int fcolor;
	int OnlineAndReady;
	int MessToSend;
	int MessReceived;
	int Status;
	int StartTimeOut;
	int LastMoveX,LastMoveY;
	int nbMatch;
	int currentScore;
	int currentPlayTime;
	int currentTotalPlayTime;
	int currentPiece;
	int currentTotalPiece;
	int loseOnDisconnect;
	int loseOnFrame;
	int loseOnMessage;
	int loseOnTimeoutConnect;
	int loseOnBadPlace;
	int scoreWinGame;
	int scoreWinDefault;
	int scoreBigWinBonus;
	int scoreTimeBonus;
	int scoreEndGameBonus;
	Player nextPlayer;
	Frame TransFrame;
	Frame RecFrame;
	Score score;
	Player()
	{
		LastMoveX=-1;
		LastMoveY=-1;
		TransFrame=new Frame(1024);
		RecFrame=new Frame(1024);
	}
	Player(String name0)
	{
		LastMoveX=-1;
		LastMoveY=-1;
		Name=name0;
		TransFrame=new Frame(1024);
		RecFrame=new Frame(1024);

	}
	void resetScore()
	{
		
		currentScore=0;
		currentPlayTime=0;
		currentTotalPlayTime=0;
		currentPiece=0;
		currentTotalPiece=0;
		loseOnDisconnect=0;
		loseOnFrame=0;
		loseOnMessage=0;
		loseOnTimeoutConnect=0;
		loseOnBadPlace=0;
		scoreWinGame=0;
		scoreWinDefault=0;
		scoreBigWinBonus=0;
		scoreTimeBonus=0;
		scoreEndGameBonus=0;
		
	}
}
