/*
 * Listens on a TCP port and hands out one Client per accepted connection. The constructor logs and
 * rethrows bind failures. available blocks in accept until a peer connects, keeps that socket in
 * sock, and returns null on any failure. active always returns true.
 */
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Server
{
	int port;
	ServerSocket serverSock;
	Socket sock;
	OutputStream OS;
	void println(String s) {ReversIA.println(s);}


	public  Server(int port) throws Exception
	{
		try{
			println("Server : creating server on port "+port);
			serverSock= new ServerSocket(port);
			this.port=port;
		} catch(Exception el){
			el.fillInStackTrace();
			System.out.println("Exception occured when creating server "+el);
			throw el;
		}
	}
	public Client available()
	{
		try {
			println("SocketServer : Waiting for socket on port "+port);
			sock = serverSock.accept();
			Client client=new Client(sock);
			println("open socket Server Http: "+sock);
			return client;
		} catch(Exception el){
			el.fillInStackTrace();
			System.out.println("Exception occured in openSocketServer "+el);
			return null;
		}
	}
	public boolean active()
	{
		return true;
	}
}
