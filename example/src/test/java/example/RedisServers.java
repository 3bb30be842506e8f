/*
 * Starts redis-server processes without persistence, each with its own directory and log under
 * target/redis/<port>. cluster() joins the servers with redis-cli and waits until every node
 * reports cluster_state:ok. traced() attaches a context only while the test's commands run, polls
 * sql_count until the wanted number of completions has arrived, and returns a copy of the steps.
 * close() stops the processes in the order they were started.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/** Debian's redis-server on free loopback ports, started for the tests and stopped at their end, and how tests trace. */
final class RedisServers implements AutoCloseable {
	/**
	 * Ports are kept in start order, so ports.get(i) is the i-th server started.
	 */
	final List<Integer> ports = new ArrayList<>();
	private final List<Process> processes = new ArrayList<>();

	/**
	 * Works like Runnable but may throw checked exceptions, so test bodies can call things such as
	 * Future.get directly.
	 */
	interface Commands {
		void run() throws Exception;
	}

	static RedisServers standalone() throws Exception {
		RedisServers servers = new RedisServers();
		servers.start();
		return servers;
	}

	/** Masters only. Lettuce 5.1 cannot read Redis 7's COMMAND reply, which its cluster client asks for, so COMMAND is turned off. */
	static RedisServers cluster(int masters) throws Exception {
		RedisServers servers = new RedisServers();
		List<String> create = new ArrayList<>(Arrays.asList("--cluster", "create"));
		for (int i = 0; i < masters; i++) {
			// Each node gets its own free bus port, instead of the Redis default of its port +
			// 10000, which may already be taken.
			servers.start("--cluster-enabled", "yes", "--cluster-port", "" + freePort(), "--rename-command", "COMMAND", "");
			create.add("127.0.0.1:" + servers.ports.get(i));
		}
		// Accepts the proposed slot layout without the interactive confirmation.
		create.add("--cluster-yes");
		// The output is not checked here. Success is judged by the cluster_state polling that
		// follows.
		cli(create.toArray(new String[0]));
		for (int port : servers.ports) {
			await(() -> cli("-p", "" + port, "cluster", "info").contains("cluster_state:ok"));
		}
		return servers;
	}

	private void start(String... options) throws Exception {
		int port = freePort();
		// A directory per port keeps each server's files and log apart.
		File dir = new File("target/redis/" + port);
		dir.mkdirs();
		List<String> command = new ArrayList<>(Arrays.asList("redis-server", "--port", "" + port, "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no", "--dir", dir.getAbsolutePath()));
		command.addAll(Arrays.asList(options));
		// Standard error and standard output both go to dir/log. Nothing reads the process's pipe,
		// so the server can never block on it.
		processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start());
		ports.add(port);
		// The server counts as ready once it accepts a TCP connection.
		await(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static int freePort() throws Exception {
		// Port 0 asks the system for any free port, bound on loopback only.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static String cli(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(args));
		command.add(0, "redis-cli");
		Process cli = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The whole output is read before waitFor, so the child can never stall on a full pipe
		// while this thread waits for it.
		try (BufferedReader out = new BufferedReader(new InputStreamReader(cli.getInputStream()))) {
			String text = out.lines().collect(Collectors.joining("\n"));
			cli.waitFor();
			return text;
		}
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 20 s, then throws an AssertionError so the calling test
		// fails. An exception thrown by the condition propagates at once.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Runs the commands in the transaction, as the agent does for a request, and waits for that many completions. */
	static List<SqlStepX> traced(TraceContext ctx, int completions, Commands commands) throws Exception {
		TraceContextManager.attach(ctx);
		try {
			commands.run();
		} finally {
			TraceContextManager.detach();
		}
		// sql_count counts completed steps, so completions = 0 returns at once.
		await(() -> ctx.sql_count >= completions);
		// Returns a copy, so steps added later leave the returned list unchanged.
		return new ArrayList<>(ctx.profile.steps);
	}

	@Override
	public void close() throws Exception {
		for (Process process : processes) {
			process.destroy();
			// Waits for each process to exit, so its port and files are released before the method
			// returns.
			process.waitFor();
		}
	}
}
