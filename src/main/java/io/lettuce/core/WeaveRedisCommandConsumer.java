/*
 * Finishes a traced Redis step when its command completes. accept computes elapsed milliseconds
 * and hashes the connection description from buildDbString into the step's dbc. It records an
 * error statistic on failure, updates the SQL meter, SQL statistics and context counters, and
 * completes the step last. Failures are logged, never rethrown into the completion path.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.RedisCommand;

import java.util.function.BiConsumer;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;

public class WeaveRedisCommandConsumer<K, V, T> implements BiConsumer<T, Throwable>{
    private final RedisCommand<K, V, ?> command;
    private final TraceContext ctx;
    private final long startTime;
    private final SqlStepX sqlStep;
    private final Object connection; // StatefulRedisConnectionImpl 또는 다른 연결 객체

    public WeaveRedisCommandConsumer(RedisCommand<K, V, ?> command,
                                    TraceContext ctx,
                                    long startTime,
                                    SqlStepX sqlStep,
                                    Object connection) {
        this.command = command;
        this.ctx = ctx;
        this.startTime = startTime;
        this.sqlStep = sqlStep;
        this.connection = connection;
    }

    @Override
    public void accept(T result, Throwable error) {
        try {
            long endTime = System.nanoTime() / 1000000L;
            // A start of 5,000,123 and an end of 5,000,140 give 17 ms.
            int elapsed = (int)(endTime - startTime);

            // dbc 문자열 생성
            String dbStr = buildDbString();

            if (sqlStep != null && ctx != null) {
                int dbc = HashUtil.hash(dbStr);
                DataTextAgent.dbc(dbc, dbStr);
                sqlStep.dbc = dbc;
                sqlStep.elapsed = elapsed;

                if (error != null) {
                    // 에러 처리
                    ErrorArg arg = new ErrorArg();
                    arg.exception = error;
                    arg.message = error.getMessage();
                    arg.setTraceCtx(ctx);
                    arg.appendSql(sqlStep.hash);

                    // The returned id is kept on the step. A non-zero value marks the step as
                    // failed for the meter and statistics below.
                    sqlStep.error = StatError.getInstance().addError(arg);
                    ctx.handleSqlErrorStack(error);
                }

                // 메트릭 업데이트
                MeterSQL.getInstance().add(sqlStep.dbc, sqlStep.elapsed, sqlStep.error != 0);
                StatSql.getInstance().addSqlTime(
                        ctx.service_hash, ctx.txid,
                        sqlStep.dbc, sqlStep.hash,
                        sqlStep.elapsed, sqlStep.error != 0
                );

                // 카운트 증가
                ctx.sql_count++;
                ctx.sql_time += sqlStep.elapsed;

                // Step 완료
                WeaveConf.completeStep(ctx, sqlStep);
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
    }

    /**
     * 연결 정보에서 dbc 문자열 생성
     */
    private String buildDbString() {
        if (connection == null) {
            return "redis://unknown";
        }

        if (connection instanceof StatefulRedisConnectionImpl) {
            StatefulRedisConnectionImpl<?, ?> impl = (StatefulRedisConnectionImpl<?, ?>) connection;

            // Cluster 모드 우선
            if (impl.weaveClusterNode != null && impl.weaveClusterNode.getUri() != null) {
                RedisClusterNode node = impl.weaveClusterNode;
                StringBuilder sb = new StringBuilder();
                sb.append("redis://");
                sb.append(node.getUri().getHost());
                sb.append(":");
                sb.append(node.getUri().getPort());
                sb.append("/");
                sb.append(node.getUri().getDatabase());

                // Node 플래그 추가
                if (node.getFlags() != null && !node.getFlags().isEmpty()) {
                    // Redis 플래그 나열
                    sb.append(" (");
                    boolean first = true;
                    for (Object flag : node.getFlags()) {
                        if (!first) sb.append(",");
                        sb.append(flag.toString());
                        first = false;
                    }
                    sb.append(")");
                }
                return sb.toString();
            }
            // Single 모드
            else if (impl.weaveRedisURI != null) {
                RedisURI uri = impl.weaveRedisURI;
                return "redis://" + uri.getHost() + ":" + uri.getPort() + "/" + uri.getDatabase();
            }
        }

        // 기타 연결 타입
        if (connection instanceof String) {
            return (String) connection;
        }

        // Also reached by a connection with neither a cluster node URI nor weaveRedisURI.
        return "redis://unknown";
    }
}
