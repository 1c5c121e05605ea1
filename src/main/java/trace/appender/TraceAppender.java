/*
 * Log4j console appender that counts each event's message text instead of printing it, so tests
 * can check what was logged. Tests register expected texts (optionally with exact counts) and
 * forbidden texts, run the code, then call verify, which checks expected counts before forbidden
 * texts. The count map is shared between logging and verifying threads, so loops over it hold its
 * lock.
 */
package trace.appender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class TraceAppender extends ConsoleAppender{
	
	public static final long DEFAULT_ELAPSED_TIME=3000;
	
	/**
	 * Keyed by exact message text; holds registered texts and also any unregistered text that was
	 * logged.
	 */
	protected Map<String,Message> called = Collections.synchronizedMap(new HashMap<String,Message>());
	
	protected final Logger log = LogManager.getLogger(TraceAppender.class);
	
	protected Collection<String> notAllowableMessages = Collections.synchronizedCollection(new ArrayList<String>());
	
	public void addMessageToVerify(String msg){
		// -1 means no exact count: one or more logs pass.
		this.addMessageToVerify(msg, -1);
	}
	
	public void addMessageToVerify(String msg, int expectedTimes){
		Message message = new Message(msg, true, expectedTimes);
		// Replaces any entry for the same text, so registering after that text was logged resets
		// its count to zero.
		called.put(msg,message);
	}
	
	public void addNotAllowableMessage(String message){
		this.notAllowableMessages.add(message);
	}
	
	@Override
	public synchronized void doAppend(LoggingEvent loggingEvent) {
		
		// Matches on the message object's toString; the superclass is not called, so only the
		// counts change.
		String msg = loggingEvent.getMessage().toString();
		
		if (called.containsKey(msg)){
			called.get(msg).increaseCalledTimes();
		}
		else{
			// messages nobody asked to verify are still recorded, as not expected
			Message message = new Message(msg, false, -1);
			message.increaseCalledTimes();
			called.put(msg,message);
		}		
	}
	
	/**
	 * Writes one line per registered text, e.g. expected 2 and seen 3 gives "...was expected to
	 * called 2 times and called 3 times".
	 */
	private void printResults(){
		StringBuffer retorno = new StringBuffer();
		
		// iterates holding the map's lock, as doAppend may add entries meanwhile; logs after it
		synchronized (called){
			Iterator i = called.keySet().iterator();
		
			while(i.hasNext()){
				Message msg = called.get(i.next());
			
				if (msg.isShouldCall()){
					StringBuffer sb = new StringBuffer();
					sb.append("Logging message '").append(msg.getMessage()).append("' ");
					sb.append("was ");
					if (msg.isShouldCall()){
						sb.append("expected ");
						if (msg.getExpectedTimes() > 0){
							sb.append("to called ");
							sb.append(msg.getExpectedTimes());
							sb.append(" times ");
						}
					} else {
						sb.append("not expected ");
					}
					sb.append(msg.wasCalled() ? "and called " : "and was not called ");
					sb.append(msg.getCalledTimes() + " times");
				
					retorno.append(sb.toString());
					retorno.append(System.getProperty("line.separator"));
				}
			}
		}
		
		log.debug(retorno.toString());
	}
	
	/**
	 * A missed expected message prints the summary and rethrows; a forbidden message throws
	 * without it.
	 */
	public void verify(){
		try{
			this.verifyExpectedMessages();
		}catch(AssertionError e){
			this.printResults();	
			throw e;
		}
		
		this.verifyNotAllowedMessages();
		
		StringBuffer message = new StringBuffer();
		message.append("verify: ");
		message.append("all messages was logged correctly.");
		this.log.debug(message.toString());
	}
	
	/**
	 * Re-runs both checks without pausing until expected messages pass or elapsedTime ms pass; a
	 * forbidden message throws at once.
	 */
	public void verify(long elapsedTime){
		
		long start = System.currentTimeMillis();
		
		do{
			boolean sucess = true;
			
			try{
				this.verifyExpectedMessages();
			}catch(AssertionError e){
				sucess = false;
			}
			
			this.verifyNotAllowedMessages();
			
			if (sucess){
				return;
			}
			
			long partialTime = System.currentTimeMillis() - start;
			
			// With elapsedTime 3000, a check at 3001 ms fails; one at exactly 3000 ms retries.
			if (partialTime > elapsedTime){
				this.printResults();
				throw new AssertionError("The elapsed time is greater than the expected time.");
			}
		} while(true);
	}
	
	void verifyExpectedMessages() throws AssertionError{

		synchronized (called){
			Iterator i = called.keySet().iterator();
				
			while(i.hasNext()){
			
				Message msg = called.get(i.next());
			
				if (!msg.isShouldCall()){
					continue;
				}
			
				if (!msg.wasCalled()){
					throw new AssertionError("Message not logged: " + msg.getMessage());
				}
			
				int expectedTimes = msg.getExpectedTimes();
				int calledTimes = msg.getCalledTimes();
				// A non-positive expected count accepts any count above zero.
				if ((expectedTimes > 0) && (expectedTimes != calledTimes)){
					throw new AssertionError("The was logged " + calledTimes + " times, but should be logged " + expectedTimes + " times.");
				}
			}
		}
	}
	
	void verifyNotAllowedMessages() throws AssertionError{
		
		for(String message:notAllowableMessages){
			if (called.containsKey(message)){
				throw new AssertionError("The message not allowed was logged: '" + message + "'.");
			}			
		}
	}
}
