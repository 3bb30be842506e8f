/* Stand-in for the APM agent: the loader replaces each call with a call of the woven method's original. */
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		return null;
	}
}
