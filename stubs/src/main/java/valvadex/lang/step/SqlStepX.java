/* Stand-in for the APM agent: one statement's step in a profile. */
package valvadex.lang.step;

public class SqlStepX {
	public int index = -1;
	public int start_time;
	public int hash;
	public int dbc;
	public int elapsed;
	public int error;
	public byte xtype;
	public byte[] p2;
	public byte pcrc;
	public boolean drop;
}
