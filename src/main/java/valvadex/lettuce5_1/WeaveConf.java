/*
 * Holds the lettuce tracing settings, which are read from Configure at class load and again
 * whenever ConfObserver runs the listener registered under the plugin title. It also provides
 * helpers shared with the weaving code. addStep and completeStep split recording by collector
 * type: large and split-transaction collectors receive the step only at completion, others at
 * start. Exception logging is rate-gated, and parameter strings can be cut to a configured length.
 */
package valvadex.lettuce5_1;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.ProfileSplitTxCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.SqlStepX;

public class WeaveConf {
	
	public static String weaving_plugin_title = "weaving@lettuce-5.1";
	
	public WeaveConf() {
	}
	
	private static int argsErrCnt = 30;
	
	public static boolean trace_redis_lettuce_args_enabled = false;
	public static int trace_redis_lettuce_args_max_count = 10;
	public static int trace_redis_lettuce_args_count = 5;
	public static int trace_redis_lettuce_args_length = 80;
	
	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}
	
	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_redis_lettuce_args_enabled = conf.getBoolean( "trace_redis_lettuce_args_enabled", false);
		trace_redis_lettuce_args_max_count = conf.getInt( "trace_redis_lettuce_args_max_count", 10);
		// The per-command count is capped by the maximum; for example, a configured count of 20
		// with a maximum of 10 gives 10.
		trace_redis_lettuce_args_count = Math.min(conf.getInt( "trace_redis_lettuce_args_count", 5,1),trace_redis_lettuce_args_max_count);
		trace_redis_lettuce_args_length = conf.getInt( "trace_redis_lettuce_args_length", 80);
	}
	
	public static void addStep(TraceContext ctx, SqlStepX step) {
		if(!checkAddAtCompletion(ctx)) {
			// A step still at -1 after add was given no index by the collector; for a normal
			// collector it is marked drop, so completeStep pops it instead of keeping it.
			step.index = -1;
			ctx.profile.add(step);
			if(step.index <0 && ctx.profile instanceof ProfileNormalCollector)
				step.drop = true;
		}
	}
	
	public static void completeStep(TraceContext ctx, SqlStepX step) {
		if(step.drop) {
			ctx.profile.pop(step);
		}else if(checkAddAtCompletion(ctx)) {
			ctx.profile.add(step);
		}
	}
	
	/**
	 * True means the step is added at completion rather than at start.
	 */
	private static boolean checkAddAtCompletion(TraceContext ctx) {
		if(ctx.profile instanceof ProfileLargeCollector
			|| ctx.profile instanceof ProfileSplitTxCollector)
			return true;
		return false;
	}
	
	
	public static void logLettuceException(Throwable t) {
		// Output goes through Logger.checkOk for the "lettuce-5.1" key with 10.
		if(Logger.checkOk("lettuce-5.1", 10)) {
			if (argsErrCnt > 0) {
				argsErrCnt--;
			}
			Logger.println("lettuce-5.1", t);
		}
	}
	
	public static String cutRedisParam(String param) {
		if ( param == null) return null;
		int paramLen = Math.min(param.length(), trace_redis_lettuce_args_length);
		// For a quoted value, both quotes are stripped within the limit; for example, "abc" with
		// quotes (length 5, limit 80) gives substring(1, 4) = abc. A lone quote character fails
		// the paramLen > 1 test and is kept as is.
		if (param.startsWith("\"") && param.endsWith("\"") && paramLen > 1) {
			param = param.substring(1, paramLen - 1);
		} else {
			param = param.substring(0, paramLen);
		}
		return param;
	}
}
