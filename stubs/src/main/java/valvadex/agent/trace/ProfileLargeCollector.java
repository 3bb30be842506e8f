/* Stand-in for the APM agent: a profile for transactions with many steps, kept whole in memory here. */
package valvadex.agent.trace;

public class ProfileLargeCollector extends ProfileCollector {
}
