/*
 * Runs put, get and transactions through tlqadapter.TlqInterface on the node reached by
 * tlqLogin(id, 0); message() is shared with TlqInterfaceExTest.
 */
package pelbevia.tlqadapter;

import static org.junit.Assert.*;

import org.junit.Test;

public class TlqInterfaceTest {
	static TlqMsgInfo message(String queue, String content) {
		TlqMsgInfo msg = new TlqMsgInfo();
		msg.queName = queue.getBytes();
		msg.msgContent = content.getBytes();
		msg.msgLen = msg.msgContent.length;
		return msg;
	}

	@Test
	public void putGetAndTransactionsOnTheLocalNode() {
		TlqId id = new TlqId();
		assertEquals(0, TlqInterface.tlqLogin(id, 0));
		TlqMsgInfo msg = message("a5", "hello");
		msg.priorNo = 10;
		assertEquals(0, TlqInterface.tlqPutMsg(id, msg, 0));

		assertEquals(0, TlqInterface.tlqBegin(id));
		TlqMsgInfo got = message("a5", "");
		assertEquals(0, TlqInterface.tlqGetMsg(id, got, 1));
		assertEquals("hello", new String(got.msgContent));
		assertEquals(10, got.priorNo);
		// The rollback gives the message back, so the next transaction gets it again; the commit
		// then consumes it.
		assertEquals(0, TlqInterface.tlqRollback(id));
		assertEquals(0, TlqInterface.tlqBegin(id));
		assertEquals(0, TlqInterface.tlqGetMsg(id, message("a5", ""), 0));
		assertEquals(0, TlqInterface.tlqCommit(id));

		// The error text is empty until a call fails, and after the failed get it mentions no
		// message.
		assertEquals("", TlqInterface.tlqGetErr(id));
		assertEquals(-1, TlqInterface.tlqGetMsg(id, message("a5", ""), 0));
		assertTrue(TlqInterface.tlqGetErr(id).contains("no message"));
		assertEquals(0, TlqInterface.tlqLogout(id));
	}
}
