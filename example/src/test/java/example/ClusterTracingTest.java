/*
 * Starts one three-master cluster for the whole class and shares a single cluster client between
 * the tests, closing both after all of them. The first test finds keys that map to two different
 * masters and checks that each command becomes exactly one step whose dbc names the node that
 * served it. The second opens a plain connection to one node, clears the address the weaving gave
 * it, and checks that a CLUSTER NODES reply fills it in again.
 */
package example;

import static example.RedisServers.traced;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.SlotHash;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

/** A cluster of three masters through the woven RedisClusterClient. */
class ClusterTracingTest {
	static RedisServers cluster;
	static RedisClusterClient client;

	@BeforeAll
	static void connect() throws Exception {
		cluster = RedisServers.cluster(3);
		// Only the first node is given as the seed, and the client learns the other nodes from it.
		client = RedisClusterClient.create(RedisURI.create("127.0.0.1", cluster.ports.get(0)));
	}

	@AfterAll
	static void close() throws Exception {
		client.shutdown();
		cluster.close();
	}

	@Test
	void tracesEachCommandOnceWithTheAddressOfItsNode() throws Exception {
		RedisAdvancedClusterCommands<String, String> sync = client.connect().sync();
		// A key for each of two nodes, with the port of its node.
		Map<Integer, String> keys = new LinkedHashMap<>();
		// Tries "a", "b", "c" and so on, mapping each key's slot to the port of its master.
		// putIfAbsent keeps the first key found per port, so a second key on an already covered
		// node is skipped, and the loop stops once two ports have a key.
		for (char c = 'a'; keys.size() < 2; c++) {
			keys.putIfAbsent(client.getPartitions().getPartitionBySlot(SlotHash.getSlot("" + c)).getUri().getPort(), "" + c);
		}
		// Four completions: a SET and a GET for each of the two keys, in the LinkedHashMap's
		// order, so steps 0 and 1 belong to the first key.
		List<SqlStepX> steps = traced(new TraceContext(), 4, () -> keys.values().forEach(key -> {
			sync.set(key, "v");
			sync.get(key);
		}));
		assertEquals(4, steps.size());
		List<Integer> ports = new ArrayList<>(keys.keySet());
		for (int i = 0; i < 4; i++) {
			String dbc = DataTextAgent.DBC.get(steps.get(i).dbc);
			assertEquals(i % 2 == 0 ? "SET" : "GET", DataTextAgent.SQL.get(steps.get(i).hash));
			// ports.get(i / 2) maps steps 0 and 1 to the first key's node and steps 2 and 3 to the
			// second's. The dbc must start with that node's address and database 0, then carry a
			// description that names MASTER.
			assertTrue(dbc.startsWith("redis://127.0.0.1:" + ports.get(i / 2) + "/0 (") && dbc.contains("MASTER"), dbc);
		}
	}

	@Test
	void takesTheNodeAddressFromClusterNodesReply() throws Exception {
		RedisClient plain = RedisClient.create(RedisURI.create("127.0.0.1", cluster.ports.get(1)));
		StatefulRedisConnection<String, String> node = plain.connect();
		// As a connection that was opened without an address.
		Field uri = node.getClass().getField("weaveRedisURI");
		uri.set(node, null);
		// A connection from a plain RedisClient goes through no cluster connect, so no node has
		// been attached to it.
		assertNull(node.getClass().getField("weaveClusterNode").get(node));
		node.sync().clusterNodes();
		// The reply is handled apart from the caller, so the field is polled until it is set.
		RedisServers.await(() -> uri.get(node) != null);
		RedisURI found = (RedisURI) uri.get(node);
		assertEquals("127.0.0.1:" + cluster.ports.get(1), found.getHost() + ":" + found.getPort());
		plain.shutdown();
	}
}
