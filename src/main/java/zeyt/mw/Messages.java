/*
 * Keeps a disk-backed first-in, first-out queue of messages and hands them out one at a time for
 * processing. On construction it reloads every Message<id>.dat file in the working directory and
 * seeds the queue in sorted order. addMessage assigns ids from a counter kept in the preferences
 * and saves each message before queuing it. Callers take the head with getMessageToProcess and
 * then report back through processedMessage, which dequeues it and deletes its file, or through
 * couldNotProcessMessage, which leaves it at the head.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class Messages{

    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;
    protected HandPunchMW hpMW = null; 

    public Messages(HandPunchMW mw){
	mwLog = mw.getLog();
	mwPrefs = mw.getPreferences();
	hpMW = mw;

	ArrayList oldMessages = getOldMessages();
	if(oldMessages != null && oldMessages.size() > 0){
	    mwLog.log("Messages", "WebApps: Recovered "+oldMessages.size()+" Messages");
	    synchronized(serverMessages){
		serverMessages.addAll(oldMessages);
	    }
	}

    }

    public synchronized long getNextMessageId(){
	// The counter persists in the preferences, so ids keep rising across restarts; with no stored
	// value the first id handed out is 1.
	long l = mwPrefs.getPrefLong("LastMessageId", 0);
	l++;
	mwPrefs.setPrefLong("LastMessageId", l);
	return l;
    }

    private synchronized ArrayList getOldMessages(){

	ArrayList oldMessages = new ArrayList();

	File dir = new File(".");
	File[] listOfFiles = dir.listFiles();
	long messageId = 0;
	
	for(int i=0; listOfFiles != null && i < listOfFiles.length; i++){
	    File f = listOfFiles[i];
	    if(f.isFile() && f.getName().startsWith("Message") && f.getName().endsWith(".dat")){
		
		try{
		    String fName = f.getName();
		    // Characters 7 up to the first dot are the id, so Message42.dat yields 42; a name that
		    // fails to parse is printed and skipped.
		    long id = Long.parseLong(fName.substring(7, fName.indexOf(".")));
	    
		    Message m = new Message(hpMW, "UNKNOWN");
		    m.setId(id);
		    if(m.loadFromFile()) oldMessages.add(m);
		    messageId = Math.max(messageId, id);

		}catch(Exception e){
		    e.printStackTrace();
		}

	    }
	}

	long l = mwPrefs.getPrefLong("LastMessageId", 0);
	// Lifts the counter past the highest id on disk, so new messages don't reuse a recovered file
	// name.
	if(l < messageId) mwPrefs.setPrefLong("LastMessageId", messageId+1);

	Collections.sort(oldMessages);

	return oldMessages;
    }

    private final LinkedList serverMessages = new LinkedList();
    protected Message currentlyProcessingMessage;

    public synchronized void addMessage(Message m){

	// assign an id if necessary, and save the message to disk immediately
	if(m.getId() == -1) m.setId(getNextMessageId());
	m.saveToFile();

	serverMessages.add(m);
    }

    public synchronized Message getMessageToProcess(){

	// the current message is only cleared when it is explicitly returned,
	// so a new request while one is still pending means the state is broken
	if(currentlyProcessingMessage != null){
	    mwLog.error("Messages", "New Request For Message to Process was received while another message is still being processed.");
	    hpMW.restartSystem();
	    return null;
	}

	if(serverMessages.size() > 0){
	    // The head is only peeked at, not removed; it stays queued until processedMessage confirms
	    // it.
	    currentlyProcessingMessage = (Message)serverMessages.get(0);
	    return currentlyProcessingMessage;
	}
	return null;
    }

    public synchronized void couldNotProcessMessage(Message m){
	if(currentlyProcessingMessage == null){
	    mwLog.error("Messages", "Message was returned as process, but nothing was in the pending state: "+m);
	}
	if(currentlyProcessingMessage != m){
	    mwLog.error("Messages", "Message was returned as process, but it is not the same as the currentlyProcessingMessage: "+m+" "+currentlyProcessingMessage);
	}

	// This is cleared even when the checks above fail, so the same head message is handed out by
	// the next request.
	currentlyProcessingMessage = null;
    }

    public synchronized void processedMessage(Message m){
	if(currentlyProcessingMessage == null){
	    mwLog.error("Messages", "Message was returned as process, but nothing was in the pending state: "+m);
	}
	if(currentlyProcessingMessage != m){
	    mwLog.error("Messages", "Message was returned as process, but it is not the same as the currentlyProcessingMessage: "+m+" "+currentlyProcessingMessage);
	}
	// On an empty queue, removeFirst throws NoSuchElementException. A head that does not match is
	// put back, while the returned message's file is still deleted.
	Message mFirst = (Message)serverMessages.removeFirst();
	if(mFirst != m){
	    mwLog.error("Messages", "First message on the que, does not eqauls the message which was returned as processed: "+m+" "+mFirst);
	    serverMessages.addFirst(mFirst);
	}
	m.deleteFile();
	currentlyProcessingMessage = null;
    }

    public synchronized int getNumPendingMessages(){
	return serverMessages.size();
    }

}
