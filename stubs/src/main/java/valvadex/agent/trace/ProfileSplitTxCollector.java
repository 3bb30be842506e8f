/* Stand-in for the APM agent: a profile sent in parts, kept whole in memory here. */
package valvadex.agent.trace;

public class ProfileSplitTxCollector extends ProfileCollector {
}
