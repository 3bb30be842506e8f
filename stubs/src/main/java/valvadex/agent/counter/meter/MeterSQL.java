/* Stand-in for the APM agent: per key (a dbc), the count of statements, their elapsed ms and their errors. */
package valvadex.agent.counter.meter;

import java.util.HashMap;
import java.util.Map;

public class MeterSQL {
	private static final MeterSQL instance = new MeterSQL();
	private final Map<Integer, long[]> meters = new HashMap<>();

	public static MeterSQL getInstance() {
		return instance;
	}

	public synchronized void add(int key, int elapsed, boolean error) {
		long[] meter = meters.computeIfAbsent(key, k -> new long[3]);
		meter[0]++;
		meter[1] += elapsed;
		meter[2] += error ? 1 : 0;
	}

	/** Each key's {count, elapsed ms, errors}. */
	public synchronized Map<Integer, long[]> figures() {
		Map<Integer, long[]> copy = new HashMap<>();
		meters.forEach((key, meter) -> copy.put(key, meter.clone()));
		return copy;
	}
}
