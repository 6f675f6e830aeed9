/*
 * Holds an event record (style, time, an 8-byte flag and a 128-byte reason) whose arrays
 * ReadAndWrite copies to and from the stream; checkValue brings those arrays to their fixed
 * lengths before they are written.
 */
package pelbevia.jthinapi;

public class TlqEventInfo {
	public static int EVENTFLGLEN = 8;
	public static int EVENTREASONLEN = 128;
	
	public int style;
	public int evTime;
	public byte[] evFlag   = new byte[EVENTFLGLEN];
	public byte[] reason   = new byte[EVENTREASONLEN];
	
	/**
	 * Returns false when either array is longer than its limit; null arrays become zero-filled and
	 * shorter ones are copied into zero-padded arrays. evFlag is replaced before reason is
	 * checked, so a false return can still leave evFlag resized.
	 */
	public boolean checkValue(){
		boolean result = true;
		if(evFlag == null) {
			evFlag = new byte[EVENTFLGLEN];
		}else {
			if(evFlag.length > EVENTFLGLEN)
				return false;
			evFlag = completeArray(evFlag, EVENTFLGLEN);
		}
		
		if(reason == null) {
			reason = new byte[EVENTREASONLEN];
		}else {
			if(reason.length > EVENTREASONLEN)
				return false;
			reason = completeArray(reason, EVENTREASONLEN);
		}
		
		return result;
	}
	
	/**
	 * Copies data into the front of a new zero-filled array of length len; checkValue only calls
	 * it after confirming data.length <= len.
	 */
	private byte[] completeArray(byte[] data, int len){
		byte[] tempData = new byte[len];
		for(int i = 0;i < data.length;i++){
			tempData[i] = data[i];
		}
		return tempData;
	}

}
