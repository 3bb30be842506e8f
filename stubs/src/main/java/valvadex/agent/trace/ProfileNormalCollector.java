/* Stand-in for the APM agent: a profile with room for a fixed number of steps. */
package valvadex.agent.trace;

import valvadex.lang.step.SqlStepX;

public class ProfileNormalCollector extends ProfileCollector {
	private final int capacity;

	public ProfileNormalCollector(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public void add(SqlStepX step) {
		synchronized (steps) {
			if (steps.size() < capacity) {
				super.add(step);
			}
		}
	}
}
