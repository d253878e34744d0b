/*
 * Runs one external command on its own thread and captures its error output and standard output as
 * text. Callers start the thread, poll isRunning, then read getResult, where error lines come
 * before output lines and each line ends in a newline. Any exception is kept in exc. stopAll
 * destroys the process while it is still marked running.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessCmdThread
    extends Thread{

    protected String sCmd;
    protected Process process;
    protected Exception exc;

    public ProcessCmdThread(String cmd){
	sCmd = cmd;
    }
    
    protected StringBuffer result = new StringBuffer();

    protected volatile boolean bRunning = false;

    public boolean isRunning(){
	return bRunning;
    }

    public void run(){
	
	bRunning = true;

	try{
	    process = Runtime.getRuntime().exec( sCmd );

		InputStream prErrIs = process.getErrorStream();
		final InputStream prOutIs = process.getInputStream();
		
		// Standard output is read on its own thread while error output is read here, so neither
		// pipe fills up and stops the command; the result holds error output first.
		final StringBuffer out = new StringBuffer();
		Thread outReader = new Thread(){
		    public void run(){
			try{ readInputStream( out, prOutIs ); }catch(Exception e){ exc = e; }
		    }
		};
		outReader.start();
		readInputStream( result, prErrIs );
		outReader.join();
		result.append( out );
		
	}catch(Exception e){
	    exc = e;
	}finally{
		// Destroys the process even after a normal exit. If exec threw, process is null and the
		// inner catch absorbs the failure.
		try{ process.destroy(); }catch(Exception ee){}	    
	}
	
	bRunning = false;
	
    }

    public String getResult(){
	return result.toString();	
    }

    public void stopAll(){
	if(bRunning){
		bRunning = false;
		if(process != null) process.destroy();
	}
    }
    
      private void readInputStream( StringBuffer sb, InputStream is )
      	throws IOException {
          BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
    	
        String sLine = null;
        // Reading stops at end of stream, which arrives once the process closes that pipe.
        while( ( sLine = reader.readLine() ) != null ){
            sb.append( sLine );
    	    sb.append( '\n' );
        }
    	
        is.close();
      }
}
