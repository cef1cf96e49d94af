// Stand-in for a contestant's player program: the AI players are the contestants' own, not part of
// this project. It connects to the ReversIA game master, sends CONNECT with its name, keeps its colour
// from each NEWGAME and answers each NEXTTURN with the first legal move on the board of that frame
// (one that turns at least one opposing piece), or with 255,255 (a pass) when it has none.
// Run: java stubs/AIPlayer.java NAME [host] [port]
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AIPlayer {
  final List<String> lines=new ArrayList<String>(); // one line for each frame received

  public static void main(String[] args) throws IOException {
    Socket sock=new Socket(args.length>1 ? args[1] : "localhost",args.length>2 ? Integer.parseInt(args[2]) : 8888);
    new AIPlayer().play(sock,args[0]);
  }

  static byte[] frame(int type,int... payload) {
    byte[] f=new byte[payload.length+4];
    f[0]=0x55;
    f[1]=(byte) payload.length;
    f[2]=(byte) type;
    int sum=type;
    for (int i=0;i<payload.length;i++) {
      f[3+i]=(byte) payload[i];
      sum+=payload[i]&255;
    }
    f[f.length-1]=(byte) sum;
    return f;
  }

  static byte[] connect(String name) {
    int[] payload=new int[name.length()+1];
    payload[0]=name.length();
    for (int i=0;i<name.length();i++) payload[i+1]=name.charAt(i);
    return frame(1,payload);
  }

  // one frame: its type then its payload, or null when the master has closed the connection
  static int[] read(DataInputStream in) {
    try {
      if (in.read()!=0x55) return null;
      byte[] b=new byte[in.read()+2];
      in.readFully(b);
      int[] f=new int[b.length-1];
      for (int i=0;i<f.length;i++) f[i]=b[i]&255;
      return f;
    } catch (IOException e) {
      return null;
    }
  }

  // the first move of this colour that turns an opposing piece on the board of a NEXTTURN, else a pass
  static int[] move(int[] f,int color) {
    int w=f[3],h=f[4];
    int[] cell=new int[w*h];
    for (int i=0;i<w*h;i++) cell[i]=(f[5+i/4]>>(6-2*(i%4)))&3;
    for (int y=0;y<h;y++)
      for (int x=0;x<w;x++) {
        if (cell[y*w+x]!=0) continue;
        for (int dy=-1;dy<=1;dy++)
          for (int dx=-1;dx<=1;dx++) {
            int i=x+dx,j=y+dy,n=0;
            while (i>=0&&i<w&&j>=0&&j<h&&cell[j*w+i]==3-color) {i+=dx; j+=dy; n++;}
            if (n>0&&i>=0&&i<w&&j>=0&&j<h&&cell[j*w+i]==color) return new int[] {x,y};
          }
      }
    return new int[] {255,255};
  }

  void play(Socket sock,String name) throws IOException {
    DataInputStream in=new DataInputStream(sock.getInputStream());
    OutputStream out=sock.getOutputStream();
    out.write(connect(name));
    int color=0;
    int[] f;
    while ((f=read(in))!=null) {
      String line;
      if (f[0]==16) {
        color=f[1];
        line="NEWGAME colour "+color;
      } else if (f[0]==2) {
        line="OKNOK "+f[1];
      } else if (f[0]==5) {
        int[] m=move(f,color);
        out.write(frame(3,m[0],m[1]));
        line="NEXTTURN, answered "+m[0]+","+m[1];
      } else {
        line="frame of type "+f[0];
      }
      System.out.println(name+": "+line);
      lines.add(line);
    }
    System.out.println(name+": connection closed");
    sock.close();
  }
}
