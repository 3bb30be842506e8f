/* Stand-in for the APM agent: an error, with its transaction and statements. */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
	public Throwable exception;
	public String message;
	private TraceContext ctx;
	private final List<Integer> sqls = new ArrayList<>();

	public void setTraceCtx(TraceContext ctx) {
		this.ctx = ctx;
	}

	public void appendSql(int hash) {
		sqls.add(hash);
	}
}
