/* Stand-in for the APM agent: callbacks that run each time the settings are re-read. */
package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<>();

	public static synchronized void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	public static void run() {
		List<Runnable> all;
		synchronized (ConfObserver.class) {
			all = new ArrayList<>(observers.values());
		}
		for (Runnable observer : all) {
			observer.run();
		}
	}
}
