/*
 * Runs one redis-server and shares one standalone connection across all tests, checking what the
 * woven client records. Steps are made only under an open transaction, and errors reach the step,
 * the meter and the statistics. Argument capture depends on two switches and on count settings
 * that are re-read while the program runs. It also covers how each collector kind keeps steps, how
 * reactive calls carry the context, and how a fault in plug-in code is handled. Meter and
 * statistic figures are global and shared by all tests, so each test reads them first and compares
 * differences.
 */
package example;

import static example.RedisServers.traced;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.reactive.RedisReactiveCommands;
import io.lettuce.core.api.sync.RedisCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.Context;
import valvadex.agent.Configure;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ProfileCollector;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.ProfileSplitTxCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

/** Standalone Redis through the woven RedisClient. */
class TracingTest {
	static RedisServers redis;
	static RedisClient client;
	static StatefulRedisConnection<String, String> connection;
	static RedisCommands<String, String> sync;
	static String dbc;

	@BeforeAll
	static void connect() throws Exception {
		redis = RedisServers.standalone();
		client = RedisClient.create("redis://127.0.0.1:" + redis.ports.get(0));
		connection = client.connect();
		sync = connection.sync();
		// The address text the steps are expected to carry as their dbc: this server on database
		// 0.
		dbc = "redis://127.0.0.1:" + redis.ports.get(0) + "/0";
	}

	@AfterAll
	static void close() throws Exception {
		// Empty settings put every switch back to its default for whatever runs next.
		configure("");
		client.shutdown();
		redis.close();
	}

	/** Edits the settings file that valvadex.config names and waits until the running program has re-read it. */
	static void configure(String settings) throws Exception {
		// Makes sure the settings have been loaded before the file is written, so that the write
		// is seen as a change.
		Configure.getInstance();
		CountDownLatch reread = new CountDownLatch(1);
		// A fresh name for each call, since every call registers its own latch.
		ConfObserver.add("test-" + System.nanoTime(), reread::countDown);
		Files.write(Paths.get(System.getProperty("valvadex.config")), settings.getBytes(StandardCharsets.UTF_8));
		// Fails the test if the settings are not re-read within 10 s.
		assertTrue(reread.await(10, TimeUnit.SECONDS));
	}

	static List<String> texts(List<SqlStepX> steps) {
		return steps.stream().map(s -> DataTextAgent.SQL.get(s.hash)).collect(Collectors.toList());
	}

	static long[] meter() {
		// A dbc never metered yet gives zeros, so the first reading is compared against 0.
		return MeterSQL.getInstance().figures().getOrDefault(HashUtil.hash(dbc), new long[3]);
	}

	@Test
	void tracesSyncAndAsyncCommandsOnlyInAnOpenTransaction() throws Exception {
		TraceContext ctx = new TraceContext();
		// Three completions: SET, GET and the async GET.
		List<SqlStepX> steps = traced(ctx, 3, () -> {
			sync.set("k", "v");
			assertEquals("v", sync.get("k"));
			connection.async().get("k").get();
		});
		assertEquals(Arrays.asList("SET", "GET", "GET"), texts(steps));
		for (SqlStepX step : steps) {
			assertEquals(dbc, DataTextAgent.DBC.get(step.dbc));
		}
		// Exactly 3, so no command in the body made an extra step.
		assertEquals(3, ctx.sql_count);

		// Neither this GET with no context attached nor the GET under a closed context below may
		// add to the meter.
		long count = meter()[0];
		sync.get("k");
		TraceContext closed = new TraceContext();
		closed.closed = true;
		assertEquals(0, traced(closed, 0, () -> sync.get("k")).size());
		// traced waits for no completions here, so this pause gives any late completion time to
		// show before the counts are checked.
		Thread.sleep(200);
		assertEquals(count, meter()[0]);
		assertEquals(0, closed.sql_count);
	}

	@Test
	void carriesRedisErrorsToStepMeterAndStatistics() throws Exception {
		// "hello" is not an integer, so the INCR below fails on the server.
		sync.set("word", "hello");
		long errors = meter()[2];
		// The statistics are keyed by the hash of the command text, with zeros when INCR has never
		// been seen.
		long statErrors = StatSql.getInstance().figures().getOrDefault(HashUtil.hash("INCR"), new long[3])[2];
		SqlStepX step = traced(new TraceContext(), 1,
				() -> assertThrows(RedisCommandExecutionException.class, () -> sync.incr("word"))).get(0);
		assertEquals("INCR", DataTextAgent.SQL.get(step.hash));
		assertNotEquals(0, step.error);
		assertEquals(errors + 1, meter()[2]);
		assertEquals(statErrors + 1, StatSql.getInstance().figures().get(step.hash)[2]);
	}

	@Test
	void capturesArgumentsOnlyWhenBothSwitchesAreOn() throws Exception {
		// A 100-character value is longer than the cut applied to arguments.
		char[] chars = new char[100];
		Arrays.fill(chars, 'v');
		String value = new String(chars);
		configure("trace_sql_param_enabled=true\ntrace_redis_lettuce_args_enabled=true\n");
		SqlStepX step = traced(new TraceContext(), 1, () -> sync.set("long", value)).get(0);
		String params = new String(step.p2, StandardCharsets.UTF_8);
		// The quoted value is cut to trace_redis_lettuce_args_length (80), then unquoted.
		assertEquals("long," + value.substring(0, 78), params);
		BYTE crc = new BYTE();
		TraceSQL.toParamBytes(params, crc);
		// The step's checksum must equal the one TraceSQL.toParamBytes computes for the same
		// parameter text.
		assertEquals(crc.value, step.pcrc);

		// With either switch on by itself, no arguments are captured.
		for (String settings : new String[] { "trace_sql_param_enabled=true\n", "trace_redis_lettuce_args_enabled=true\n" }) {
			configure(settings);
			assertNull(traced(new TraceContext(), 1, () -> sync.set("long", value)).get(0).p2);
		}
	}

	@Test
	void rereadsSettingsWhileRunningWithCountCappedByMaxCount() throws Exception {
		Map<String, String> pairs = new LinkedHashMap<>();
		pairs.put("a", "1");
		pairs.put("b", "2");
		// A count of 20 would allow all four arguments (a, 1, b, 2), so the limit comes from
		// max_count: 2 gives "a,1" and 3 gives "a,1,b". The second result also shows that the new
		// setting was read while the program kept running.
		String on = "trace_sql_param_enabled=true\ntrace_redis_lettuce_args_enabled=true\ntrace_redis_lettuce_args_count=20\n";
		configure(on + "trace_redis_lettuce_args_max_count=2\n");
		assertEquals("a,1", new String(traced(new TraceContext(), 1, () -> sync.mset(pairs)).get(0).p2, StandardCharsets.UTF_8));
		configure(on + "trace_redis_lettuce_args_max_count=3\n");
		assertEquals("a,1,b", new String(traced(new TraceContext(), 1, () -> sync.mset(pairs)).get(0).p2, StandardCharsets.UTF_8));
	}

	@Test
	void keepsStepsByCollectorKind() throws Exception {
		long[] gets = StatSql.getInstance().figures().getOrDefault(HashUtil.hash("GET"), new long[3]);
		long count = meter()[0];
		TraceContext normal = new TraceContext();
		// A capacity of 2 keeps only the steps with index 0 and 1. All four GETs are still counted
		// in the statistics and the meter.
		normal.profile = new ProfileNormalCollector(2);
		List<SqlStepX> kept = traced(normal, 4, () -> {
			for (int i = 0; i < 4; i++) {
				sync.get("k");
			}
		});
		assertEquals(2, kept.size());
		assertEquals(Arrays.asList(0, 1), kept.stream().map(s -> s.index).collect(Collectors.toList()));
		assertEquals(gets[0] + 4, StatSql.getInstance().figures().get(HashUtil.hash("GET"))[0]);
		assertEquals(count + 4, meter()[0]);

		// These collectors add a step only once its command has completed.
		for (ProfileCollector atCompletion : new ProfileCollector[] { new ProfileLargeCollector(), new ProfileSplitTxCollector() }) {
			TraceContext ctx = new TraceContext();
			ctx.profile = atCompletion;
			// BLPOP on an empty list answers after a second: until then its step is not added.
			List<SqlStepX> steps = traced(ctx, 1, () -> {
				// BLPOP with a 1 s timeout on a key that holds no list. The call is not waited
				// for, so the body goes on while the command is still blocked.
				connection.async().blpop(1, "empty");
				Thread.sleep(200);
				assertEquals(0, atCompletion.steps.size());
			});
			assertEquals(1, steps.size());
			// Close to the 1 s timeout, so the elapsed time runs from sending the command to its
			// reply.
			assertTrue(steps.get(0).elapsed >= 900);
		}
	}

	@Test
	void reactiveCommandsCarryTheTransactionToTheirThreads() throws Exception {
		RedisReactiveCommands<String, String> reactive = connection.reactive();
		TraceContext ctx = new TraceContext();
		List<SqlStepX> steps = traced(ctx, 2, () -> {
			// subscribeOn moves each command onto a Reactor thread, yet its step must still reach
			// the context attached to the test thread.
			reactive.set("r", "v").subscribeOn(Schedulers.parallel()).block();
			reactive.get("r").subscribeOn(Schedulers.parallel()).block();
		});
		assertEquals(Arrays.asList("SET", "GET"), texts(steps));

		TraceContext viaReactor = new TraceContext();
		// No context is attached to any thread here. The TraceContext travels only in the Reactor
		// subscriber context, under the key "WTP-TXID".
		Mono.defer(() -> reactive.get("r")).subscribeOn(Schedulers.parallel())
				.subscriberContext(Context.of("WTP-TXID", viaReactor)).block();
		RedisServers.await(() -> viaReactor.sql_count == 1);
		assertEquals(Arrays.asList("GET"), texts(viaReactor.profile.steps));

		// Runs four times as many tasks as there are processors, so every worker of the parallel
		// scheduler is checked several times. None of them may still hold a context from the calls
		// above.
		for (int i = 0; i < 4 * Runtime.getRuntime().availableProcessors(); i++) {
			assertNull(Mono.fromCallable(TraceContextManager::getLocalContext).subscribeOn(Schedulers.parallel()).block());
		}
	}

	@Test
	void faultInThePluginIsLoggedAndTheCommandCompletes() throws Exception {
		TraceContext broken = new TraceContext();
		// A context with no profile makes the plug-in fail while recording the step.
		broken.profile = null;
		sync.set("k", "v");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// An autoflushing stream captures everything written to standard error during the call.
		System.setErr(new PrintStream(log, true));
		TraceContextManager.attach(broken);
		try {
			assertEquals("v", sync.get("k"));
		} finally {
			TraceContextManager.detach();
			System.setErr(err);
		}
		// The command must still return its value, and the failure must appear in the plug-in's
		// log on standard error.
		assertTrue(log.toString().startsWith("[lettuce-5.1] java.lang.NullPointerException"), log.toString());
	}
}
