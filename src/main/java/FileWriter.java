/*
 * Opens a file for overwrite or append and writes strings to it as bytes in the platform default
 * charset.
 */
import java.io.FileOutputStream;

public class FileWriter {
	FileOutputStream os;
	FileWriter(String fileName,boolean append)throws Exception 
	{
		os=new FileOutputStream(fileName,append);
	}
	void write(String s)throws Exception
	{
		byte [] buf=s.getBytes();
		os.write(buf);
	}
	void flush()throws Exception 
	{
		os.flush();
	}
}
