/* Stand-in for the APM agent: its log, on standard error. */
package valvadex.agent;

import java.util.HashMap;
import java.util.Map;

public class Logger {
	private static final Map<String, Long> lastOk = new HashMap<>();

	public static synchronized boolean checkOk(String id, int seconds) {
		long now = System.currentTimeMillis();
		Long last = lastOk.get(id);
		if (last != null && now - last < seconds * 1000L) {
			return false;
		}
		lastOk.put(id, now);
		return true;
	}

	public static void println(String id, Throwable t) {
		System.err.print("[" + id + "] ");
		t.printStackTrace();
	}
}
