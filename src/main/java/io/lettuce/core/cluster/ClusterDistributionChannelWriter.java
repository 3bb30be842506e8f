/*
 * Attaches the calling thread's trace context to cluster commands and, when a command is written
 * to a node connection, records it as a SQL-style profile step with a completion callback. doWrite
 * tags the incoming command, and getCommandToSend tags any new command the original returns.
 * writeCommand reads that `_ctx_` field back, so a command that was never tagged is written
 * without tracing. Each method runs the original behavior through OriginMethod.call().
 */
package io.lettuce.core.cluster;

import io.lettuce.core.WeaveRedisCommandConsumer;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * 1) doWrite - 실행한 command에 ctx 저장 
 * 2) getCommandToSend - 새로 만든 command에 ctx 저장 
 * 3) writeCommand - 트레이스 구현 
 */
@Weaving
class ClusterDistributionChannelWriter {
	
	@SuppressWarnings("rawtypes")
	private <K, V, T> io.lettuce.core.protocol.RedisCommand<K, V, T> doWrite(
			io.lettuce.core.protocol.RedisCommand<K, V, T> command) {
		// Only ClusterCommand carries the `_ctx_` field; other command types pass through
		// untagged, and writeCommand later records nothing for them.
		if (command instanceof io.lettuce.core.cluster.ClusterCommand) {
			((io.lettuce.core.cluster.ClusterCommand)command)._ctx_ = TraceContextManager.getLocalContext();
		}
		// Tagging happens before delegating, and the original result is returned unchanged.
		return (io.lettuce.core.protocol.RedisCommand<K, V, T>) OriginMethod.call();
	}

	@SuppressWarnings("rawtypes")
	private <K, V, T> io.lettuce.core.cluster.ClusterCommand<K, V, T> getCommandToSend(
			io.lettuce.core.protocol.RedisCommand<K, V, T> command) {
		
		io.lettuce.core.cluster.ClusterCommand<K, V, T> out = 
				(io.lettuce.core.cluster.ClusterCommand<K, V, T>) OriginMethod.call();
		
		try {
			// If the original returned the same command, doWrite already tagged it; only a newly
			// built command needs the context copied onto it.
			if (out != command) {
				out._ctx_ = TraceContextManager.getLocalContext();
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return out;
	}
	
	@SuppressWarnings("rawtypes")
	private static <K, V> void writeCommand(io.lettuce.core.protocol.RedisCommand<K, V, ?> command, boolean asking, 
			io.lettuce.core.api.StatefulRedisConnection<K, V> connection,Throwable throwable  ) {
		TraceContext ctx = null;
		try {
			if (command instanceof io.lettuce.core.cluster.ClusterCommand) {
				ctx = ((io.lettuce.core.cluster.ClusterCommand) command)._ctx_;
			}
			
			// Millisecond start time derived from nanoTime, handed to the completion consumer
			// together with the step.
			long stime = System.nanoTime()/1000000;
	
			// A missing or closed context skips all tracing, but the original write still runs at
			// the end.
			if (ctx != null && !ctx.closed) {
				try {
					// The command type name serves as the statement text; a null command or type
					// yields "UNKNOWN".
					String sql = command != null && command.getType() != null ? command.getType().toString() : "UNKNOWN";
					String param = null;
					// Arguments are read only when both the global SQL-param switch and the
					// lettuce switch are on; a failed extraction is logged and leaves param null,
					// so the step is kept without parameters.
					if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled
							&& command != null && command.getArgs() != null) {
						try {
							param = command.getArgs().extractAllParams();
						}catch( Throwable t) {
							WeaveConf.logLettuceException(t);
						}
					}
					
					SqlStepX sqlStep = new SqlStepX();
					// Only the hash is stored on the step; the text is registered once under that
					// hash.
					sqlStep.hash = HashUtil.hash(sql);
					DataTextAgent.SQL.add(sqlStep.hash, sql);
					sqlStep.xtype = 48;
					if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
						// toParamBytes fills this holder with a checksum, which is copied to pcrc.
						valvadex.lang.ref.BYTE crc=new BYTE();
						sqlStep.p2 = TraceSQL.toParamBytes(param,crc);
						sqlStep.pcrc=crc.value;
					}
					sqlStep.start_time = ctx.getElapsedTime();
					
					WeaveConf.addStep(ctx, sqlStep);
					// Only the first matching completion-capable type gets the callback; a command
					// of none of these types is still added as a step, but nothing completes it.
					if(command instanceof AsyncCommand) {
						((AsyncCommand)command).onComplete( new WeaveRedisCommandConsumer(command, ctx, stime, sqlStep, connection));
					}else if(command instanceof CompleteableCommand) {
						((CompleteableCommand)command).onComplete(new WeaveRedisCommandConsumer(command, ctx, stime, sqlStep, connection));
					}else if(command instanceof  CommandWrapper) {
						((CommandWrapper)command).onComplete(new WeaveRedisCommandConsumer(command, ctx, stime, sqlStep, connection));
					}
					
				} catch (Throwable t) {
					WeaveConf.logLettuceException(t);
				}
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		
		// Both try blocks swallow every Throwable, so the original write runs even when tracing
		// fails.
		OriginMethod.call();
	}
}
