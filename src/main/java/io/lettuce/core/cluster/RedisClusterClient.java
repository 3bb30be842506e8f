/*
 * Wraps connectToNodeAsync. The original runs first, then the node is looked up in the partitions
 * already known to the client. When a node is found, a completion stage is added that sets
 * weaveClusterNode on the new connection. If the lookup throws, the error is logged and the
 * original future is returned unchanged, so tracing never makes a connect fail.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.ConnectionFuture;
import io.lettuce.core.RedisChannelWriter;
import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.codec.RedisCodec;

import java.net.SocketAddress;

import reactor.core.publisher.Mono;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

/**
 * Gives each node connection its node from the partitions, found by node id or by "host:port", once it is open.
 * Connections made before the partitions are known get none.
 */
@Weaving
public class RedisClusterClient {
	/**
	 * Declared only so the plug-in can compile against it. The merge adds no field whose name the
	 * class already has, so this reads the client's own partitions.
	 */
	private Partitions partitions;

	@SuppressWarnings("unchecked")
	<K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectToNodeAsync(RedisCodec<K, V> codec, String nodeId,
			RedisChannelWriter clusterWriter, Mono<SocketAddress> socketAddressSupplier) {
		ConnectionFuture<StatefulRedisConnection<K, V>> future = (ConnectionFuture<StatefulRedisConnection<K, V>>) OriginMethod.call();
		RedisClusterNode node = null;
		try {
			int colon = nodeId.lastIndexOf(':');
			if (partitions != null) {
				node = partitions.getPartitionByNodeId(nodeId);
				// colon > 0 requires some host text before the port.
				if (node == null && colon > 0) {
					node = partitions.getPartition(nodeId.substring(0, colon), Integer.parseInt(nodeId.substring(colon + 1)));
				}
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		if (node == null) {
			return future;
		}
		RedisClusterNode clusterNode = node;
		// whenComplete returns a new stage that completes only after the field has been set, so
		// whoever waits on it sees the connection with its node.
		return future.whenComplete((connection, error) -> {
			// On a failed connect the connection is null, so the instanceof check skips it.
			if (connection instanceof StatefulRedisConnectionImpl) {
				((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode = clusterNode;
			}
		});
	}
}
