/*
 * Public holder for one event's style, flag bytes, time and reason.
 */
package pelbevia.tlqadapter;

public class TlqEventInfo
{
	public static int EVENTOBJECTLEN=8;
	public static int EVENTREASONLEN=128;	
	
	public int style;
	public byte[] evFlag;
	public int evTime;
	public byte[] reason;
	
}
