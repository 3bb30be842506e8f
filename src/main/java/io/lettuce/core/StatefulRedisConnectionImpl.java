/*
 * Records each Redis command on a traced connection as an SQL-style step, and learns the node
 * address of a connection that has no known endpoint. dispatch needs an open trace context plus
 * weaveRedisURI or weaveClusterNode. It builds the step via createAndAddSqlStep and hands it to a
 * WeaveRedisCommandConsumer registered on the command's completion. A CLUSTER command on a
 * connection without an endpoint instead gets a listener that parses the NODES reply into
 * weaveRedisURI. Failures in this preparation are logged, and the call through OriginMethod.call()
 * still runs.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
public class StatefulRedisConnectionImpl<K, V> {
    /**
     * Public so the consumer can read it for the connection string. In this code it is set only by
     * the CLUSTER NODES listener.
     */
    public RedisURI weaveRedisURI;

    public RedisClusterNode weaveClusterNode;

    public LocalContext weaveDbcContext;

    public LocalContext weaveMethodContext;

    public String weaveRedisUrl;

    public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
        try {

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (command != null && ctx != null && !ctx.closed && (weaveRedisURI != null || weaveClusterNode != null)) {
                // Uses the same millisecond formula as the consumer's end time. For example,
                // 5,000,123,456,789 ns gives 5,000,123.
                long stime = System.nanoTime() / 1000000L;
                // The first matching command type wins, so each command gets at most one step and
                // one consumer. Other types run untraced.
                SqlStepX sqlStep=null;
                // 기존 completeStep 메커니즘 사용
                if (command instanceof AsyncCommand) {
                    // AsyncCommand의 경우 Step 생성
                    sqlStep = createAndAddSqlStep(command, ctx);
                    ((AsyncCommand<K, V, T>) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, stime, sqlStep, this));
                } else if (command instanceof CompleteableCommand) {
                    // CompleteableCommand의 경우 Step 생성
                    sqlStep = createAndAddSqlStep(command, ctx);

                    ((CompleteableCommand<T>) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, stime, sqlStep, this));
                } else if (command instanceof CommandWrapper) {
                    sqlStep = createAndAddSqlStep(command, ctx);
                    ((CommandWrapper<K,V,T>)command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, stime, sqlStep, this));
                }
            }

            // CLUSTER 명령어 처리 로직 추가
            if (command.getType() != null &&
                    "CLUSTER".equals(command.getType().toString()) &&
                    weaveRedisURI == null && weaveClusterNode == null) {
                // CLUSTER 명령어가 실행되고 응답 상태가 된 후 간단하게 redisURI 생성해서 붙이기
                attachNodeDetection(command);
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        return (RedisCommand<K, V, T>) OriginMethod.call();
    }

    private <T> SqlStepX createAndAddSqlStep(RedisCommand<?, ?, T> command, TraceContext ctx){
            // The step text is the command type name, such as GET, or UNKNOWN when the type is
            // missing.
            String sql = (command.getType() != null) ? command.getType().toString() : "UNKNOWN";
            String param = null;

            // Needs both parameter flags. A failed extraction is logged, and the step is still
            // recorded without parameters.
            if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled && command.getArgs() != null) {
                try {
                    param = command.getArgs().extractAllParams();
                } catch (Throwable t) {
                    WeaveConf.logLettuceException(t);
                }
            }

            SqlStepX sqlStep = new SqlStepX();
            sqlStep.hash = HashUtil.hash(sql);

            DataTextAgent.SQL.add(sqlStep.hash, sql);

            sqlStep.xtype = 48;
            // A null or empty parameter adds no bytes. toParamBytes fills crc through the BYTE
            // holder.
            if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
                BYTE crc = new BYTE();
                sqlStep.p2 = TraceSQL.toParamBytes(param, crc);
                sqlStep.pcrc = crc.value;
            }

            sqlStep.start_time = ctx.getElapsedTime();

            WeaveConf.addStep(ctx, sqlStep);
            return sqlStep;
    }
    /**
     * Only AsyncCommand gets the listener. It parses only a non-null result of a command whose
     * arguments are exactly NODES. Parse errors are dropped silently, leaving weaveRedisURI unset.
     */
    private <T> void attachNodeDetection(RedisCommand<K, V, T> command) {
        // CLUSTER NODES 명령 완료 후 응답 처리를 위한 리스너 활용
        if (command instanceof AsyncCommand) {
            ((AsyncCommand<K, V, T>) command).onComplete((result, error) -> {
                if (result != null && command.getArgs() != null) {
                    try {
                        String params = command.getArgs().extractAllParams();
                        if ("NODES".equals(params)) {
                            String response = result.toString();

                            // myself 플래그가 포함된 라인 찾기
                            if (response.contains("myself")) {
                                String[] lines = response.split("\n");
                                for (String line : lines) {
                                    if (line.contains("myself")) {
                                        // 형식: <id> <ip:port@cport> <flags> ...
                                        String[] parts = line.split(" ");
                                        if (parts.length > 1) {
                                            String addr = parts[1]; // ip:port 또는 ip:port@cport
                                            // For example, parts[1] node-a:7000@17000 loses the
                                            // bus port at @ and splits into host node-a and port
                                            // 7000. A host containing colons gives more than two
                                            // pieces and is skipped.
                                            String[] hostPort = addr.split("@")[0].split(":");
                                            if (hostPort.length == 2) {
                                                String host = hostPort[0];
                                                String port = hostPort[1];

                                                // RedisURI 생성 및 주입
                                                weaveRedisURI = RedisURI.create("redis://" + host + ":" + port);
                                                return;
                                            }
                                        }
                                        // Only the first myself line is tried; if it does not
                                        // parse, no later line is examined.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                }
            });
        }
    }
}
