/*
 * Wraps one connected socket and its two streams, and turns I/O exceptions into logged return
 * codes. write returns 1 on success and 0 on failure, while available and readBytes return -1 once
 * stop has nulled the socket or when a call throws. readBytes reads no more than available()
 * reports.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Client 
{
	Socket sock;
	InputStream is;
	OutputStream os;

	
	
	Client(Socket sock0) throws Exception
	{
		sock=sock0;
		is=sock.getInputStream();
		os=sock.getOutputStream();
	}
	void clear(){
		
	}
	int write(byte [] buf)
	{
		try {
				os.write(buf);
		}
		catch(Exception e)
		{
			LogFile.gprintln("Exception in Client.write e="+e);
			e.printStackTrace();
			return 0;
		}
		return 1;
	}
	void stop()
	{
		try {
			if(is != null)is.close();
			if(os != null)os.close();
			if(sock != null)sock.close();
			is=null;
			os=null;
			sock=null;
			
		}
		catch(Exception e)
		{
			LogFile.gprintln("Exception in stop e="+e);
			e.printStackTrace();
		}
	}
	
	boolean active()
	{
		if(sock==null)return false;
		return sock.isConnected();
		
	}
	int available()
	{
		if(sock==null)return -1;
		if(is==null)return -1;
		try {
			return is.available();
		}
		catch(Exception e)
		{
			LogFile.gprintln("Exception in Client.available e="+e);
			e.printStackTrace();
		}
		return -1;

	}
	int readBytes(byte[] buf)
	{
		if(sock==null)return -1;
		if(is==null)return -1;
		try {
			int v = is.available();
			// Caps the read at the buffer size. For example, 300 waiting bytes and a 256-byte
			// buffer read 256 and leave 44 for the next call.
			if (v > buf.length){ v = buf.length;}
			is.read(buf, 0,v);
			return v;
		}
		catch(Exception e)
		{
			LogFile.gprintln("Exception in Client.readBytes e="+e);
			e.printStackTrace();
		}
		
		return -1;
	}
}
