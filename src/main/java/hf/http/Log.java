package hf.http;

// Logging is disabled; both methods are no-ops.
public class Log {

	/**
	 * Arguments are still evaluated by callers, though nothing is written.
	 */
	public static void i(String value) {
	}
	
	public static void i(String tag, String value) {
	}
}
