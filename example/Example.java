/*
 * Registers expected and forbidden messages on the appender that the configuration names "trace",
 * logs through an ordinary logger and verifies, then waits up to DEFAULT_ELAPSED_TIME for a
 * message that another thread logs.
 */
import org.apache.log4j.Logger;

import trace.appender.TraceAppender;

/**
 * Checks what an ordinary logger logs, through the TraceAppender that log4j.properties names "trace".
 */
public class Example {
	
	public static void main(String[] args){
		Logger log = Logger.getLogger(Example.class);
		// The cast holds only if log4j.properties attaches a TraceAppender under the name "trace".
		TraceAppender trace = (TraceAppender) Logger.getRootLogger().getAppender("trace");
		
		trace.addMessageToVerify("order received");
		trace.addMessageToVerify("item shipped", 2);
		trace.addNotAllowableMessage("order lost");
		
		log.info("order received");
		log.info("item shipped");
		log.info("item shipped");
		trace.verify();
		
		// another thread logs the last message; verify waits for it
		trace.addMessageToVerify("invoice sent");
		new Thread(() -> log.info("invoice sent")).start();
		trace.verify(TraceAppender.DEFAULT_ELAPSED_TIME);
	}
}
