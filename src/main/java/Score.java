import java.io.BufferedReader;
import java.io.FileReader;

class Score {
	String opponentName;
	int pcolor;
	int gameID;
	
	int score;
	int playTime;
	int totalPlayTime;
	int piece;
	int totalPiece;
	
	int scoreWinGame;
	int scoreWinDefault;
	int scoreBigWinBonus;
	int scoreTimeBonus;
	int scoreEndGameBonus;
	
	int loseOnDisconnect;
	int loseOnFrame;
	int loseOnMessage;
	int loseOnTimeoutConnect;
	int loseOnBadPlace;
	Score nextScore;
	
	void println(String s) {ReversIA.println(s);}
	int writeScoreHeader(FileWriter ScoreFile)
	{
		try {
			ScoreFile.write("#Player Name; GameID; Opponent Name; Player Score; Player PlayTime; Player TotalPlayTime; Player " 
					+"Piece; Player TotalPiece;"
					+"Player LoseOnDisconnect; Player LoseOnFrame; Player LoseOnMessage; Player LoseOnTimeOut; Player LoseOn "
					+"BadPlacePlayer;score winGame; score WinDefault; score BigWin Bonus; score Time Bonus; score EndGame Bonus\n");
			ScoreFile.flush();
			}
		catch(Exception e)
		{
			println("writeScoreHeader Exception caught e="+e);
			e.printStackTrace();
			return -1;
		}
		
		return 1;
	}
	/**
	 * Writes one semicolon-separated line per game, in the header's field order. The trailing ';'
	 * leaves an empty last field, which split() drops on reading.
	 */
	int WriteScoreToFile(FileWriter ScoreFile,Player p,Score sc)
	{
		try {
			ScoreFile.write(p.Name+";"+sc.gameID+";"+sc.opponentName+";"+sc.score+";"+sc.playTime+";"+sc.totalPlayTime
					+";"+sc.piece+";"+sc.totalPiece+";"
					+sc.loseOnDisconnect+";"+sc.loseOnFrame+";"+sc.loseOnMessage+";"+sc.loseOnTimeoutConnect+";"+sc.loseOnBadPlace+";"
					+sc.scoreWinGame+";"+sc.scoreWinDefault+";"+sc.scoreBigWinBonus+";"+sc.scoreTimeBonus+";"+sc.scoreEndGameBonus+";"+"\n");
			ScoreFile.flush();
			}
		catch(Exception e)
		{
			println("WriteScoreToFile Exception caught e="+e);
			e.printStackTrace();
			return -1;
		}
	
		return 1;
	}
	/**
	 * Skips blank lines and lines starting with '#'. Returns 0 when the file cannot be opened,
	 * otherwise the gameID of the last parsed line plus 1 (1 for a file with no rows). A malformed
	 * number or a short line aborts with -1, keeping the scores already attached.
	 */
	int ReadScoreFile(Player listStart,String fileName)
	{
		int gameid=0;
		try {
			BufferedReader br;
			try {
				br=new BufferedReader(new FileReader(fileName));
			}catch(Exception e)
			{
				LogFile.gprintln("ReadScoreFile unable to open file "+fileName);
				return 0;
			}
			if(br == null) return 0;
			String line;
			while((line=br.readLine()) != null)
			{
				if(line.length() == 0 || line.charAt(0) == '#')continue;
				String [] field=line.split(";");
				Player p=listStart;
				Score sc=null;
				while(p != null)
				{
					// Player names are matched case-sensitively here, while findMatchesDone
					// ignores case.
					if(p.Name.equals(field[0]))break;
					p=p.nextPlayer;
				}
				if(p == null)
				{
					println("ReadScoreFile unable to find player "+field[0]);
					continue;
				}
				int i=1;
				sc=new Score();
				gameid=sc.gameID=Integer.parseInt(field[i]);
				i++;
				sc.opponentName=field[i];
				i++;
				println("ReadScoreFile reading score "+p.Name+" vs "+sc.opponentName);
				sc.score=Integer.parseInt(field[i]);
				i++;
				sc.playTime=Integer.parseInt(field[i]);
				i++;
				sc.totalPlayTime=Integer.parseInt(field[i]);
				i++;
				sc.piece=Integer.parseInt(field[i]);
				i++;
				sc.totalPiece=Integer.parseInt(field[i]);
				i++;
				sc.loseOnDisconnect=Integer.parseInt(field[i]);
				i++;
				sc.loseOnFrame=Integer.parseInt(field[i]);
				i++;
				sc.loseOnMessage=Integer.parseInt(field[i]);
				i++;
				sc.loseOnTimeoutConnect=Integer.parseInt(field[i]);
				i++;
				sc.loseOnBadPlace=Integer.parseInt(field[i]);
				i++;
				sc.scoreWinGame=Integer.parseInt(field[i]);
				i++;
				sc.scoreWinDefault=Integer.parseInt(field[i]);
				i++;
				sc.scoreBigWinBonus=Integer.parseInt(field[i]);
				i++;
				sc.scoreTimeBonus=Integer.parseInt(field[i]);
				i++;
				sc.scoreEndGameBonus=Integer.parseInt(field[i]);
				i++;
				// Prepends the score, so each player's list runs in reverse file order.
				sc.nextScore=p.score;
				p.score=sc;
			}
		}
		catch(Exception e)
		{
			println("ReadScoreFile Exception caught e="+e);
			e.printStackTrace();
			return -1;
		}
		return ++gameid;
	}
	
	/**
	 * Sets matchDone[i]=1 when any player has a score against the other player of pair i, in
	 * either direction and ignoring case. Entries are never reset to 0. matchPlayer2 and matchDone
	 * must be at least as long as matchPlayer1.
	 */
	int findMatchesDone(Player listStart,String [] matchPlayer1,String [] matchPlayer2,int [] matchDone)
	{
		try {
			for(int i=0;i< matchPlayer1.length;i++)
			{
				Player p=listStart;
				while(p != null)
				{
					Score sc=p.score;
					while(sc != null)
					{
						if(((matchPlayer1[i].compareToIgnoreCase(p.Name)==0)&&(matchPlayer2[i].compareToIgnoreCase(sc.opponentName)==0))
								||((matchPlayer2[i].compareToIgnoreCase(p.Name)==0)&&(matchPlayer1[i].compareToIgnoreCase(sc.opponentName)==0)))
						{
							matchDone[i]=1;
							// Leaves only this player's score list; the remaining players are
							// still scanned.
							break;
						}
						sc=sc.nextScore;
					}
					p=p.nextPlayer;
				}
			}
			
		}
		catch(Exception e)
		{
			println("findMatchesDone Exception caught e="+e);
			e.printStackTrace();
			return -1;
		}
		return 1;
	}
}
