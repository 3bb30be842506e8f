/* Stand-in for the APM agent: texts by their hash, kept in memory instead of sent. */
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
	public static final DataTextAgent SQL = new DataTextAgent();
	public static final DataTextAgent DBC = new DataTextAgent();
	private final Map<Integer, String> texts = new ConcurrentHashMap<>();

	public void add(int hash, String text) {
		texts.putIfAbsent(hash, text);
	}

	public String get(int hash) {
		return texts.get(hash);
	}

	public static void dbc(int hash, String text) {
		DBC.add(hash, text);
	}
}
