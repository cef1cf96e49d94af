/*
 * Checks Frame's wire format: a 0x55 start byte, the payload length, the type, the payload, then a
 * one-byte checksum of the type plus the payload bytes. decode reads buf and returns a positive
 * value on success, -1 for a wrong start byte and -2 for a wrong checksum.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameTest {

  /**
   * Builds a frame as if these bytes had just arrived, copied to the start of a 1024-byte buffer.
   */
  static Frame received(int... bytes) {
    Frame f=new Frame(1024);
    for (int i=0;i<bytes.length;i++) f.buf[i]=(byte) bytes[i];
    return f;
  }

  @Test
  void decodesConnectAndNewMove() {
    Frame f=received(0x55,4,Frame.CONNECT,3,'b','o','b',(1+3+'b'+'o'+'b')&255);
    assertTrue(f.decode()>0);
    assertEquals(Frame.CONNECT,f.type);
    assertEquals("bob",f.name);

    f=received(0x55,2,Frame.NEWMOVE,2,4,3+2+4);
    assertTrue(f.decode()>0);
    assertEquals(Frame.NEWMOVE,f.type);
    assertEquals(2,f.newMoveX);
    assertEquals(4,f.newMoveY);
  }

  @Test
  void rejectsBadChecksumAndBadStartByte() {
    assertEquals(-2,received(0x55,2,Frame.NEWMOVE,2,4,3+2+4+1).decode());
    assertEquals(-1,received(0x54,2,Frame.NEWMOVE,2,4,3+2+4).decode());
  }

  @Test
  void encodesNextTurnWithFourCellsAByte() {
    Frame f=new Frame(1024);
    f.type=Frame.NEXTTURN;
    f.lastMoveX=255;
    f.lastMoveY=255;
    f.boardSizeX=8;
    f.boardSizeY=8;
    f.board=new byte[64];
    f.board[0]=1;
    f.board[1]=2;
    f.board[63]=2;
    byte[] out=f.encode();
    // 4 framing bytes plus a 20-byte payload: lastMove x and y, width, height, and 64 cells at 2
    // bits each in 16 bytes.
    assertEquals(24,out.length);
    assertEquals(20,out[1]); // lastMove, width, height and 16 bytes of board
    assertEquals(0x40|0x20,out[7]&255); // cells 0 and 1, most significant bits first
    assertEquals(2,out[22]&255); // cell 63 in the lowest bits of the last byte
    // An empty received frame gets the encoded bytes copied in, so decode checks exactly what
    // encode wrote.
    Frame back=received();
    System.arraycopy(out,0,back.buf,0,out.length);
    assertTrue(back.decode()>0); // the checksum holds
  }
}
