/* Stand-in for the APM agent: statement statistics, summed per statement hash. */
package valvadex.agent.stat;

import java.util.Map;

import valvadex.agent.counter.meter.MeterSQL;

public class StatSql {
	private static final StatSql instance = new StatSql();
	private final MeterSQL sums = new MeterSQL();

	public static StatSql getInstance() {
		return instance;
	}

	public void addSqlTime(int service, long txid, int dbc, int sql, int elapsed, boolean error) {
		sums.add(sql, elapsed, error);
	}

	/** Each statement hash's {count, elapsed ms, errors}. */
	public Map<Integer, long[]> figures() {
		return sums.figures();
	}
}
