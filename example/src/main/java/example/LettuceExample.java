/*
 * Sorts the arguments into Redis URIs and key=value pairs, then connects to one server or to a
 * cluster. With a trace context attached to this thread it runs a SET and a GET for each pair,
 * then an async GET, a reactive GET and an INCR of the first key. It waits until that many steps
 * have completed, then prints each step and the meter figures per dbc. The sync, async and
 * reactive views are typed as the cluster interfaces, so both connection branches feed the same
 * code.
 */
package example;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.lettuce.core.cluster.api.reactive.RedisClusterReactiveCommands;
import io.lettuce.core.cluster.api.sync.RedisClusterCommands;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/**
 * Uses Lettuce inside one transaction, as the agent opens one for a request, then prints what was traced.
 * One URI opens a RedisClient connection, several a RedisClusterClient one.
 */
public class LettuceExample {
	public static void main(String[] args) throws Exception {
		List<String> uris = new ArrayList<>();
		Map<String, String> pairs = new LinkedHashMap<>();
		for (String arg : args) {
			// An argument holding "://" is a URI even if it also holds '=', and any argument
			// without '=' is a URI too, so only plain "key=value" text becomes a pair.
			if (arg.contains("://") || !arg.contains("=")) {
				uris.add(arg);
			} else {
				// Splits at the first '=', so "k=a=b" gives key "k" and value "a=b". A repeated
				// key keeps its first position in the LinkedHashMap but takes the last value.
				pairs.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		// Both are needed, since the first pair's key drives the async, reactive and INCR calls
		// below.
		if (uris.isEmpty() || pairs.isEmpty()) {
			System.err.println("usage: LettuceExample <redis-uri>... <key=value>...");
			System.exit(1);
		}

		AbstractRedisClient client;
		// The standalone connection's command views can be assigned to these cluster-typed
		// variables as well, so one set of variables serves both branches.
		RedisClusterCommands<String, String> sync;
		RedisClusterAsyncCommands<String, String> async;
		RedisClusterReactiveCommands<String, String> reactive;
		if (uris.size() == 1) {
			RedisClient standalone = RedisClient.create(uris.get(0));
			StatefulRedisConnection<String, String> connection = standalone.connect();
			client = standalone;
			sync = connection.sync();
			async = connection.async();
			reactive = connection.reactive();
		} else {
			// RedisClusterClient.create takes RedisURI objects, so each string is parsed with
			// RedisURI.create first, whereas the standalone branch passes the string itself.
			RedisClusterClient cluster = RedisClusterClient.create(uris.stream().map(RedisURI::create).collect(Collectors.toList()));
			StatefulRedisClusterConnection<String, String> connection = cluster.connect();
			client = cluster;
			sync = connection.sync();
			async = connection.async();
			reactive = connection.reactive();
		}

		TraceContext ctx = new TraceContext();
		TraceContextManager.attach(ctx);
		// Taken before the loop. LinkedHashMap keeps the order the arguments were given in, so
		// this is the first pair on the command line.
		String first = pairs.keySet().iterator().next();
		for (Map.Entry<String, String> pair : pairs.entrySet()) {
			sync.set(pair.getKey(), pair.getValue());
			sync.get(pair.getKey());
		}
		// Both calls wait for their reply, so every command has been sent before the context is
		// detached.
		async.get(first).get();
		reactive.get(first).block();
		// INCR fails when the first value is not an integer, for example key=hello. The error is
		// printed and the run goes on, so the failed step still shows up in the list with its
		// error.
		try {
			sync.incr(first);
		} catch (RedisException e) {
			System.out.println("INCR " + first + ": " + e.getMessage());
		}
		TraceContextManager.detach();
		// A step is completed in the reply's callback, which may run just after the caller has the reply.
		int commands = pairs.size() * 2 + 3;
		// Waits at most 500 * 10 ms = 5 s. If fewer steps complete in that time, it prints
		// whatever has arrived.
		for (int wait = 0; ctx.sql_count < commands && wait < 500; wait++) {
			Thread.sleep(10);
		}

		System.out.println("steps:");
		// The list is iterated under its own monitor, because a late reply may still add a step
		// after the wait has given up.
		synchronized (ctx.profile.steps) {
			for (SqlStepX step : ctx.profile.steps) {
				// Prints the command text looked up by its hash, the dbc text, the elapsed ms, the
				// error and the captured arguments. p2 is null when argument capture is off, so
				// that column is left empty.
				System.out.printf("  %-6s %-50s %4d ms  error=%d  %s%n", DataTextAgent.SQL.get(step.hash),
						DataTextAgent.DBC.get(step.dbc), step.elapsed, step.error,
						step.p2 == null ? "" : "params=" + new String(step.p2, StandardCharsets.UTF_8));
			}
		}
		System.out.println("MeterSQL:");
		// Each value is {count, elapsed ms, errors} for one dbc hash, and the hash is turned back
		// into its address text for printing.
		MeterSQL.getInstance().figures().forEach((dbc, meter) -> System.out.printf("  %-50s count=%d elapsed=%d ms errors=%d%n",
				DataTextAgent.DBC.get(dbc), meter[0], meter[1], meter[2]));
		// Shuts down whichever client was created, together with the connection opened from it.
		client.shutdown();
	}
}
