/*
 * Tests TraceAppender through its verification messages: expected messages with or without an
 * exact count, forbidden messages, the appender's reports on its own logger, and timed waiting for
 * another thread. Each test attaches an appender to the root logger, so messages from the "app"
 * logger reach it.
 */
package trace.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class TraceAppenderTest {
	
	private final Logger log = Logger.getLogger("app");
	
	@After
	public void removeAppenders(){
		// Resetting drops every appender after each test, so the next test starts with none
		// attached.
		LogManager.resetConfiguration();
	}
	
	private TraceAppender attach(){
		TraceAppender trace = new TraceAppender();
		Logger.getRootLogger().addAppender(trace);
		return trace;
	}
	
	/**
	 * Returns the message of the AssertionError that verification must throw; assertThrows fails
	 * the test if nothing is thrown.
	 */
	private static String failure(ThrowingRunnable verification){
		return assertThrows(AssertionError.class, verification).getMessage();
	}
	
	@Test
	public void attachesByConfiguration(){
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "DEBUG, trace");
		props.setProperty("log4j.appender.trace", "trace.appender.TraceAppender");
		props.setProperty("log4j.appender.trace.layout", "org.apache.log4j.SimpleLayout");
		PropertyConfigurator.configure(props);
		TraceAppender trace = (TraceAppender) Logger.getRootLogger().getAppender("trace");
		trace.addMessageToVerify("configured");
		log.info("configured");
		trace.verify();
	}
	
	@Test
	public void expectsMessageAtLeastOnce(){
		TraceAppender trace = attach();
		trace.addMessageToVerify("saved");
		trace.addMessageToVerify("sent");
		log.info("saved");
		log.info("saved");
		// Logging "saved" twice still satisfies an expectation without a count; only the unlogged
		// "sent" is reported.
		assertEquals("Message not logged: sent", failure(trace::verify));
		log.info("sent");
		trace.verify();
	}
	
	@Test
	public void expectsExactCount(){
		TraceAppender trace = attach();
		trace.addMessageToVerify("saved", 2);
		log.info("saved");
		assertEquals("The was logged 1 times, but should be logged 2 times.", failure(trace::verify));
		log.info("saved");
		trace.verify();
		log.info("saved");
		// The count is exact and survives a passing verify: one or three calls fail, two pass.
		assertEquals("The was logged 3 times, but should be logged 2 times.", failure(trace::verify));
	}
	
	@Test
	public void forbidsMessage(){
		TraceAppender trace = attach();
		trace.addNotAllowableMessage("lost");
		// A forbidden message passes verification until it is actually logged.
		trace.verify();
		log.info("lost");
		assertEquals("The message not allowed was logged: 'lost'.", failure(trace::verify));
	}
	
	@Test
	public void reportsOnItsOwnLogger(){
		TraceAppender trace = attach();
		TraceAppender report = new TraceAppender();
		Logger.getLogger(TraceAppender.class).addAppender(report);
		// This appender listens on TraceAppender's own logger. It expects one report for the
		// failed count, ending with the line separator, and one success report.
		report.addMessageToVerify("Logging message 'saved' was expected to called 2 times and called 1 times"
				+ System.getProperty("line.separator"), 1);
		report.addMessageToVerify("verify: all messages was logged correctly.");
		trace.addMessageToVerify("saved", 2);
		log.info("saved");
		// An unregistered message counts toward nothing.
		log.info("other");
		failure(trace::verify);
		log.info("saved");
		trace.verify();
		report.verify();
	}
	
	@Test
	public void registeringAgainResetsCountAndUnregisteredMessagesFailNothing(){
		TraceAppender trace = attach();
		log.info("saved");
		trace.addMessageToVerify("saved", 1);
		log.info("other");
		log.info("saved");
		trace.verify();
		// Registering again sets the count back to zero, so the same expectation now fails.
		trace.addMessageToVerify("saved", 1);
		assertEquals("Message not logged: saved", failure(trace::verify));
	}
	
	@Test
	public void waitsForMessageFromAnotherThread() throws InterruptedException{
		TraceAppender trace = attach();
		trace.addMessageToVerify("done");
		Thread worker = new Thread(() -> {
			// A thousand unregistered messages delay "done", so verify has to wait for it.
			for (int i = 0; i < 1000; i++){
				log.info("step " + i);
			}
			log.info("done");
		});
		worker.start();
		trace.verify(TraceAppender.DEFAULT_ELAPSED_TIME);
		// Joining lets the worker finish before the reset after the test.
		worker.join();
	}
	
	@Test
	public void waitingTimesOutOnMissingMessageAndStopsAtOnceOnForbiddenOne(){
		TraceAppender trace = attach();
		trace.addMessageToVerify("done");
		assertEquals("The elapsed time is greater than the expected time.", failure(() -> trace.verify(100)));
		trace.addNotAllowableMessage("lost");
		log.info("lost");
		long start = System.currentTimeMillis();
		assertEquals("The message not allowed was logged: 'lost'.", failure(() -> trace.verify(60000)));
		// The forbidden message ends the wait long before the 60000 limit.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
