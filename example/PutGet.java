import pelbevia.jthinapi.TlqId;
import pelbevia.jthinapi.TlqInterface;
import pelbevia.jthinapi.TlqMsgInfo;

/** A caller of jthinapi.TlqInterface: log in, put a message, get it back, log out. */
public class PutGet {
	public static void main(String[] args) {
		TlqId id = new TlqId();
		// the address names a node; the stand-in of the base library keeps it in memory
		if (TlqInterface.tlqLogin(id, -1, "127.0.0.1", 15402, true, "target/example") != 0)
			throw new IllegalStateException("login failed");

		TlqMsgInfo msg = new TlqMsgInfo();
		msg.queName = "q1".getBytes();
		msg.msgContent = "hello TLQ".getBytes();
		msg.msgLen = msg.msgContent.length;
		TlqInterface.tlqPutMsg(id, msg, 0);

		TlqMsgInfo got = new TlqMsgInfo();
		got.queName = "q1".getBytes();
		if (TlqInterface.tlqGetMsg(id, got, 5) != 0)
			throw new IllegalStateException(TlqInterface.tlqGetErr(id));
		System.out.println("got: " + new String(got.msgContent, 0, got.msgLen));
		TlqInterface.tlqLogout(id);
	}
}
