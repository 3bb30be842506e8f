/* Stand-in for the APM agent: a context local to a connection or method. */
package valvadex.agent.trace;

public class LocalContext {
}
