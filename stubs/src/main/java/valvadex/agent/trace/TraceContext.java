/* Stand-in for the APM agent: one transaction, with the profile of its steps. */
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {
	private static final AtomicLong lastTxid = new AtomicLong();
	private final long startTime = System.currentTimeMillis();

	public ProfileCollector profile = new ProfileNormalCollector(256);
	public boolean closed;
	public Thread thread = Thread.currentThread();
	public long threadId = thread.getId();
	public int service_hash;
	public long txid = lastTxid.incrementAndGet();
	public volatile int sql_count;
	public long sql_time;

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void handleSqlErrorStack(Throwable error) {
		// The stand-in keeps no error stacks; the error itself goes to StatError.
	}
}
