/* Stand-in for the APM agent: the steps of a transaction's profile, in the order they are added. */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.lang.step.SqlStepX;

public abstract class ProfileCollector {
	public final List<SqlStepX> steps = Collections.synchronizedList(new ArrayList<>());

	public void add(SqlStepX step) {
		synchronized (steps) {
			step.index = steps.size();
			steps.add(step);
		}
	}

	public void pop(SqlStepX step) {
		steps.remove(step);
	}
}
