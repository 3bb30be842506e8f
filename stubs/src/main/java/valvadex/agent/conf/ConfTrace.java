/* Stand-in for the APM agent: trace settings, read again whenever the settings change. */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static volatile boolean trace_sql_param_enabled = false;

	static {
		load();
		ConfObserver.add("ConfTrace", ConfTrace::load);
	}

	private static void load() {
		trace_sql_param_enabled = Configure.getInstance().getBoolean("trace_sql_param_enabled", false);
	}
}
