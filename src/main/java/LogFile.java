/*
 * Writes log lines to standard output and to numbered files in a given directory, rotating between
 * them. The constructor detects the OS from os.name, creates the directory if absent, opens
 * 1_<appName> and publishes itself as StaticLog. After that, gprintln reaches the most recently
 * constructed instance. Each println stamps, writes and flushes the line. Past MAXSIZE bytes it
 * appends a notice and reopens the next number, wrapping after MAXLOGFILE. Failures are printed
 * and swallowed.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

 public class LogFile {
	static LogFile StaticLog;
	File logFile;
    FileOutputStream lfos;
	String cachePath;
    String osName;
    String appliName;
    int OS;
    final static int WINDOWS=1;
    final static int LINUX=2;
    final static int MAC=3;
    final static String DEFAULTAPPLINAME="DEFAULT";
    final static int DEBUG=1;
    final static int MAXSIZE=10000000;
	final static int MAXLOGFILE=2;
	int logFileNumber;
	
    public LogFile(String appName, String path)
    {
        try {
        	appliName=appName;
        	osName=System.getProperty("os.name");
        	// Later checks win. A name matching none leaves OS at 0, which the code treats like
        	// the non-Windows systems.
        	if(osName.toLowerCase().indexOf("mac") >-1) OS=MAC;
        	if(osName.toLowerCase().indexOf("windows") >-1) OS=WINDOWS;
        	if(osName.toLowerCase().indexOf("linux") >-1) OS=LINUX;
        	cachePath=path+File.separator;
        	
			System.out.println("cache="+cachePath);
			File cacheFile=new File(cachePath);
			System.out.println("cacheFile exist="+cacheFile.exists()+" isDir="+cacheFile.isDirectory());
			if (! cacheFile.exists()){
				// mkdir creates only the last path element. If it fails, construction goes on, but
				// opening the log file then throws into the catch. That leaves lfos null and
				// StaticLog unset, so logging reaches standard output only.
				if(! cacheFile.mkdir()){
					System.out.println("Unable to create directory "+cacheFile);
				}
				if(OS != WINDOWS)
				{
					cacheFile.setExecutable(true, true);
					cacheFile.setWritable(true, true);
					cacheFile.setReadable(true, true);
				}
			}
			logFileNumber=1;
			logFile=new File(cachePath+logFileNumber+"_"+appliName);
			
			if(OS != WINDOWS)
			{
				logFile.setWritable(true, true);
				logFile.setReadable(true, true);
			}
            // Opened without append, so any 1_<appName> from an earlier run is truncated.
            lfos=new FileOutputStream(logFile);
            StaticLog=this;

        } catch(Exception e)
        {
            System.out.println("LogFile : Exception caught in constructor");
            e.printStackTrace();
        }
    }
    /**
     * Static entry for other classes. Before any LogFile has been constructed successfully, output
     * goes to standard output only.
     */
    public static void gprintln(String s)
    {
                System.out.println(s);
                if(StaticLog != null)StaticLog.println(s);
    }
    public void println(String  s)
    {
        try {
                System.out.println(s);
                if(lfos != null)
                {
                        Date date=new Date();
                        s=date+" : "+s+"\n";
                        System.out.print(s);
                        byte [] b=s.getBytes();
                        lfos.write(b);
                        lfos.flush();
                        // The size is read after flushing, so the line that crosses MAXSIZE stays
                        // in the old file. For example, 10,000,050 bytes triggers a switch.
                        long fileSize=logFile.length();
                        if (fileSize > MAXSIZE)
                        {
                                s=date+" : switching to new logfile \n";
                                System.out.print(s);
                                b=s.getBytes();
                                lfos.write(b);
                                lfos.flush();
                                lfos.close();
                                logFileNumber++;
                                // With MAXLOGFILE at 2 the files alternate 1, 2, 1, and each
                                // reopen truncates the file it returns to.
                                if(logFileNumber > MAXLOGFILE) logFileNumber=1;
                                logFile=new File(cachePath+logFileNumber+"_"+appliName);
                                if(OS != WINDOWS)
                                {
                                        logFile.setWritable(true, true);
                                        logFile.setReadable(true, true);
                                }
                                lfos=new FileOutputStream(logFile);
                        }
                }
        } catch(Exception e)
        {
                System.out.println("LogFile : Exception caught in println");
                e.printStackTrace();
        }
    }

    /**
     * Same as println(String), except that time false writes the line without the date prefix; the
     * rollover notice is still dated.
     */
    public void println(String  s, boolean time)
    {
        try {
                System.out.println(s);
                if(lfos != null)
                {
                        Date date=new Date();
                        if(time)s=date+" : "+s+"\n";
                        else s=s+"\n";
                        System.out.print(s);
                        byte [] b=s.getBytes();
                        lfos.write(b);
                        lfos.flush();
                        long fileSize=logFile.length();
                        if (fileSize > MAXSIZE)
                        {
                                s=date+" : switching to new logfile \n";
                                System.out.print(s);
                                b=s.getBytes();
                                lfos.write(b);
                                lfos.flush();
                                lfos.close();
                                logFileNumber++;
                                if(logFileNumber > MAXLOGFILE) logFileNumber=1;
                                logFile=new File(cachePath+logFileNumber+"_"+appliName);
                                if(OS != WINDOWS)
                                {
                                        logFile.setWritable(true, true);
                                        logFile.setReadable(true, true);
                                }
                                lfos=new FileOutputStream(logFile);
                        }
                }
        } catch(Exception e)
        {
                System.out.println("LogFile : Exception caught in println");
                e.printStackTrace();
        }
    }
             
}
