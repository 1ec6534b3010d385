package hf.http;

// Writes log lines to standard output.
public class Log {

	/**
	 * Writes the value as one line.
	 */
	public static void i(String value) {
		System.out.println(value);
	}
	
	public static void i(String tag, String value) {
		System.out.println(tag + " " + value);
	}
}
