/**
 * Builds and parses game frames laid out as a 0x55 start byte, then a length byte counting the
 * payload after the type, then the type byte, the payload, and a checksum of the type plus
 * payload. decode parses bytes already in buf, fills name or the move fields by type, and returns
 * len+3, the checksum's index. It returns -1 for a bad start byte, length or name, and -2 for a
 * checksum mismatch. encode needs type and that type's fields set first; it builds the frame in
 * the same buf and returns a trimmed copy, or null for a type it does not build.
 */
class Frame 
{

	static final int DEBUG=0;
	byte [] buf;
	int offset;
	int len2Wait;
	int type;
	int fcolor;
	int oknok;
	int newMoveX;
	int newMoveY;
	String name;
	byte [] board;
	int boardSizeX;
	int  boardSizeY;
	int lastMoveX;
	int lastMoveY;
	byte [] comBoard;
	int comBoardSizeX;
	int comBoardSizeY;
	
	final static int CONNECT = 1;
	final static int NEWGAME = 16;
	final static int OKNOK = 2;
	final static int ENDGAME = 4;
	final static int NEWMOVE = 3;
	final static int NEXTTURN = 5;
	final static int STATUS1 = 6;
	final static int STATUS2 = 7;
	
	final static int WHITE=2;
	final static int BLACK=1;
	
	void println(String s) {ReversIA.debugPrintln(s);}
	void print(String s){ReversIA.debugPrint(s);}
	Frame(int size)
	{
		buf=new byte [size];
	}
	
	int checksum(byte [] buf,int offset,int len)
	{
		int sum=0;
		int lim=offset+len;
		for(int i=offset;i<lim;i++){sum+=(buf[i] & 0xFF);}
		// Sum modulo 256 of the unsigned bytes. For example, 0x10 and 0xF5 sum to 0x105, which
		// keeps 0x05.
		return sum & 255;
	}
	
	int decode()
	{
		int index=0;
		type=0;
		if((buf[index]& 0xFF ) != 0x55 ){return -1;}
		index++;
		int len=(buf[index]& 0xFF );
		index++;
		if(len+3 >= buf.length){return -1;}
		println("received:");
		for(int i=0;i<len+3;i++)print("0x"+(buf[i]& 0xFF )+" ");
		println("");
		if(checksum(buf,2,len+1) != (buf[len+3]& 0xFF ))
		{
			return -2;
		}
		type=buf[index];
		index++;
		switch(type)
		{
		case OKNOK:
	
			break;
		case CONNECT:
			int strlen=buf[index]& 0xFF;
			index++;
			// A CONNECT payload is a length byte followed by that many name bytes, and the name
			// must end before the checksum index.
			if(index+strlen > len+3){return -1;}
			name=new String(buf,index,strlen);
			break;
		case NEWMOVE:
			newMoveX=buf[index]& 0xFF;
			index++;
			newMoveY=buf[index]& 0xFF;
			index++;
			break;
		
		
		}
		return len+3;
	}
	byte [] encode()
	{
		int i=0;
		switch(type)
		{
		case NEWGAME:
			buf[i]=0x55;
			i++;
			i++;

			buf[i]=(byte) type;
			i++;
			buf[i]=(byte) fcolor;
			i++;
			// The length counts only the colour byte, so len is 1, the checksum lands at index 4
			// and the returned frame is 5 bytes.
			buf[1]=(byte)(i-3);
			int len=i-3;
			buf[i]=(byte)checksum(buf,2,len+1);
			i++;
			byte [] retBuf=new byte [i];
			System.arraycopy(buf, 0,retBuf, 0, i);
			return retBuf;
			
		case OKNOK:
			buf[i]=0x55;
			i++;
			i++;

			buf[i]=(byte) type;
			i++;
			buf[i]=(byte) oknok;
			i++;
			buf[1]=(byte)(i-3);
			len=i-3;
			buf[i]=(byte)checksum(buf,2,len+1);
			i++;
			retBuf=new byte [i];
			System.arraycopy(buf, 0,retBuf, 0, i);
			return retBuf;

		case ENDGAME:
			buf[i]=0x55;
			i++;
			i++;

			buf[i]=(byte) type;
			i++;
			
			buf[1]=(byte)(i-3);
			len=i-3;
			buf[i]=(byte)checksum(buf,2,len+1);
			i++;
			retBuf=new byte [i];
			System.arraycopy(buf, 0,retBuf, 0, i);
			return retBuf;
		
		case NEXTTURN:
			buf[i]=0x55;
			i++;
			i++;

			buf[i]=(byte) type;
			i++;
			buf[i]=(byte) lastMoveX;
			i++;
			
			buf[i]=(byte) lastMoveY;
			i++;
			
			buf[i]=(byte) boardSizeX;
			i++;
			
			buf[i]=(byte) boardSizeY;
			i++;
			
			// The payload is four position bytes plus the packed board. An 8x8 board packs to 16
			// bytes, so len is 20 and the frame is 24 bytes.
			computeComBoard();
			for (int j=0;j<comBoard.length;j++)
			{
				buf[i]=comBoard[j];
				i++;
			}
			
			buf[1]=(byte)(i-3);
			len=i-3;
			buf[i]=(byte)checksum(buf,2,len+1);
			i++;
			retBuf=new byte [i];
			System.arraycopy(buf, 0,retBuf, 0, i);
			return retBuf;

		default:
			println("Frame(encode) : unknown type");
			return(null);
		}
	}
	int computeComBoard()
	{
		int index=0;
		int dec=6;
		if ((comBoard == null) || (boardSizeX != comBoardSizeX) || (boardSizeY != comBoardSizeY))
		{
			comBoard=new byte [(boardSizeX*boardSizeY)/4];
		}
		comBoard[0]=0;
		dec=6;
		
		// packs four 2-bit cells per byte, most significant bits first
		for(int i=0;i<boardSizeX*boardSizeY;i++)
		{
			if(dec<0)
			{
				index++;
				comBoard[index]=0;
				dec=6;
			}
			// Cell values must fit in two bits or they spill into neighbouring cells. For example,
			// cells 1,2,0,1 give 64+32+0+1 = 0x61.
			comBoard[index]|=(board[i]<<dec);
			dec-=2;
		}
		return 1;
	}
}
