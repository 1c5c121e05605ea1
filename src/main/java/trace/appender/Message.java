/*
 * Holds one log message text with a counter of how often it was seen, a flag marking whether it
 * was registered as expected, and the count it was expected to reach.
 */
package trace.appender;

public class Message {
	
	private String message;
	
	private int calledTimes;
	
	private boolean shouldCall;
	
	private int expectedTimes;
	
	public Message(String message, boolean shouldCall, int expectedTimes){
		this.message = message;
		this.shouldCall = shouldCall;
		this.calledTimes = 0;
		this.expectedTimes = expectedTimes;
	}
	
	public void increaseCalledTimes(){
		this.calledTimes++;
	}

	public int getCalledTimes() {
		return calledTimes;
	}

	public String getMessage() {
		return message;
	}

	public int getExpectedTimes() {
		return expectedTimes;
	}

	public boolean isShouldCall() {
		return shouldCall;
	}
	
	/**
	 * True after at least one increaseCalledTimes call.
	 */
	public boolean wasCalled(){
		if (calledTimes > 0){
			return true;
		} else{
			return false;
		}
	}

}
