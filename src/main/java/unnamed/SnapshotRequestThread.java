/*
 * Background worker that makes one HTTP GET each time it is woken and hands the body text to
 * PhoneStreamFX together with the request id. A caller calls setRequest, then signalRequest;
 * signalRequest sets the static busy flag and wakes run. run calls fetchResponse while holding the
 * lock, passes the result to owner.onDataReceived and clears busy. The spinner canvas shows the
 * send and read stages. stopThread ends the loop, first closing any open request through
 * cancelRequest.
 */
package unnamed;

import lanvirel.PhoneStreamFX;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SnapshotRequestThread extends Thread {
    
    public static boolean busy;
    private boolean running;
    private boolean cancelled;
    private HttpConnection connection;
    private InputStream input;
    private String url;
    private PhoneStreamFX owner;
    private SpinnerCanvas spinner;
    /**
     * Passed back unchanged to the owner with the reply.
     */
    private int requestId;
    private static final String sendLabel = Strings.get("sendReq");
    private static final String readLabel = Strings.get("readResp");
    
    public SnapshotRequestThread(PhoneStreamFX owner, SpinnerCanvas spinner) {
        this.owner = owner;
        this.spinner = spinner;
        this.running = true;
        busy = false;
        this.cancelled = false;
    }
    
    /**
     * Called from another thread; cancelled makes fetchResponse's finally skip closing what is
     * already closed.
     */
    public void cancelRequest() {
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

    public synchronized void signalRequest() {
        busy = true;
        notify();
    }

    /**
     * Returns the body as text on a 200 reply, and null on any other status, on IOException or
     * when the URL is null. Each byte read becomes one char, with no charset decoding. When the
     * length is known, exactly len bytes are read.
     */
    private String fetchResponse() {
        if(url == null) {
            return null;
        }
        cancelled = false; // a cancel that came while idle is not for this fetch
        StringBuffer buffer = null;
        String response = null;
        int stat = 0;
        int len = 0;
        try {
            spinner.setMessage(sendLabel);
            connection = (HttpConnection)Connector.open(url);
            stat = connection.getResponseCode();
            if(stat == HttpConnection.HTTP_OK) {
                buffer = new StringBuffer();
                len = (int)connection.getLength();
                input = connection.openInputStream();
                spinner.setMessage(readLabel);
                if(len == -1) {
                    int b = 0;
                    while((b=input.read()) != -1) {
                        // put the input into a StringBuffer
                        buffer.append((char)b);  
                    }  
                } else {
                    for(int i=0; i<len; i++) {
                        buffer.append((char)input.read());
                    }
                }
                response = buffer.toString();
            }
        }
        catch(IOException ioe) {
            response = null;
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
            // Because the return is in finally, response is returned whatever happened above.
            return response;
        }
    }
    
    /**
     * onDataReceived is called even when result is null, and it runs on this thread while the lock
     * is held.
     */
    public synchronized void run() {
        String result = null;
        while(running) {
            try {
                System.out.println("Waiting.");
                wait();
            } catch(InterruptedException ie) { }
            if(running) {
                result = fetchResponse();
                owner.onDataReceived(result, requestId);
                busy = false;
            }
        }
    }
        
    /**
     * Must be called before signalRequest; the next fetch reads both values.
     */
    public void setRequest(String url, int id) {
        this.url = url;
        this.requestId = id;
    }
    
    public void stopThread() {
        if(busy) {
            cancelRequest(); // not under the lock that run() holds while it fetches
        }
        synchronized(this) {
            running = false;
            busy = false;
            notify();
        }
    }
} // end class SnapshotRequestThread
