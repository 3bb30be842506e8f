/* Stand-in for the APM agent: the hash that texts are filed under. */
package valvadex.util;

public class HashUtil {
	public static int hash(String text) {
		return text.hashCode();
	}
}
