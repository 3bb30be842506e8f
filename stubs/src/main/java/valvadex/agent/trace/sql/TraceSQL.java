/* Stand-in for the APM agent: encodes a statement's parameters, with a one-byte check of them. */
package valvadex.agent.trace.sql;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import valvadex.lang.ref.BYTE;

public class TraceSQL {
	public static byte[] toParamBytes(String param, BYTE crc) {
		byte[] bytes = param.getBytes(StandardCharsets.UTF_8);
		CRC32 check = new CRC32();
		check.update(bytes);
		crc.value = (byte) check.getValue();
		return bytes;
	}
}
