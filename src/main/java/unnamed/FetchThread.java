/*
 * Background worker that sends one PTZ move request each time it is woken and only echoes the
 * reply to the console. A caller calls setUrl, then signal; signal sets the static busy flag and
 * wakes run from wait. run performs fetch while holding the lock and clears busy afterwards. busy
 * is static, so every instance shares it, and the canvas reads it to drop key presses while a
 * request is running. stopThread ends the loop, first closing any open request through cancel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class FetchThread extends Thread {
    
    public static boolean busy;
    private boolean running = true;
    private boolean cancelled;
    private HttpConnection connection;
    private DataInputStream input;
    private String url;
    
    public FetchThread() {
        
        busy = false;
        this.cancelled = false;
    }
    
    /**
     * Closes the stream and connection from another thread. It sets cancelled so that fetch's
     * finally leaves them alone.
     */
    public void cancel() {
        try {
            busy = false;
            cancelled = true;
            if(input != null) {
                input.close();
                input = null;
            }
            if(connection!=null) {
                connection.close();
                connection = null;
            }
        } 
        catch(IOException ioe) { }
    }

    public synchronized void signal() {
        busy = true;
        notify();
    }

    /**
     * A null URL returns at once. Non-200 replies and IOException are dropped silently, and
     * finally still runs.
     */
    private void fetch() {
        if(url == null) {
            return;
        }
        cancelled = false; // a cancel that came while idle is not for this fetch
        int stat = 0;
        int len = 0;
        byte[] buffer = null;
        try {
            connection = (HttpConnection)Connector.open(url);
            stat = connection.getResponseCode();
            if(stat == HttpConnection.HTTP_OK) {
                len = (int)connection.getLength();
                input = connection.openDataInputStream();
                if(len == -1) {
                    int b = 0;
                    while((b=input.read()) != -1) {
                        // echo the response to the console
                        System.out.print((char)b);  
                    }  
                    System.out.println("");
                } else {
                    buffer = new byte[len];
                    input.readFully(buffer);
                    System.out.println(new String(buffer));
                    buffer = null;
                }
            }
        }
        catch(IOException ioe) {
            return;
        } 
        finally {
            if(!cancelled) {
                try {
                    if(input != null) {
                        input.close();
                        input = null;
                    }
                    if(connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
		        catch(IOException ie) { }
            }
            cancelled = false;
        }
    }
    
    /**
     * wait releases the lock until signal or stopThread calls notify. running is checked again, so
     * a wake-up from a stop does no fetch.
     */
    public synchronized void run() {
        while(running) {
            try {
                wait();
            } catch(InterruptedException ie) { 
            }
            if(running) {
                fetch();
                busy = false;
            }
        }
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void stopThread() {
        if(busy) {
            cancel(); // not under the lock that run() holds while it fetches
        }
        synchronized(this) {
            // Set under the lock and followed by notify, so an idle run leaves its wait and exits
            // the loop.
            running = false;
            busy = false;
            notify();
        }
    }  
} // end class FetchThread
