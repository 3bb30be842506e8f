/* Stand-in for the APM agent: the errors seen, each given an id from 1. */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.List;

public class StatError {
	private static final StatError instance = new StatError();
	private final List<ErrorArg> errors = new ArrayList<>();

	public static StatError getInstance() {
		return instance;
	}

	public synchronized int addError(ErrorArg arg) {
		errors.add(arg);
		return errors.size();
	}
}
