/*
 * Tests TlqInterfaceEx. A get or event read that finds nothing returns GETMSG_NOMSG and leaves
 * TLQERR_NOMSG in tlqerrno, while other failures return -1. The tests cover waits, a message put
 * from another thread, one connection shared across logins, transactions, events and
 * publish/subscribe. Each test runs between a login and a logout of id, and both must return 0, so
 * every test has to leave id logged in.
 */
package pelbevia.tlqadapter;

import static org.junit.Assert.*;
import static pelbevia.tlqadapter.TlqInterfaceTest.message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TlqInterfaceExTest {
	private static final int GETMSG_NOMSG = -6; // TlqInterfaceEx's, private there
	private TlqId id = new TlqId();

	@Before
	public void login() {
		assertEquals(0, TlqInterfaceEx.tlqLogin(id, 0));
	}

	@After
	public void logout() {
		assertEquals(0, TlqInterfaceEx.tlqLogout(id));
	}

	@Test
	public void aGetWaitsForItsTimeoutWhileAPutFromAnotherThreadIsGot() throws Exception {
		// A one-second wait on an empty queue takes at least 900 ms and ends with GETMSG_NOMSG.
		long start = System.currentTimeMillis();
		TlqMsgInfo got = message("x6", "");
		assertEquals(GETMSG_NOMSG, TlqInterfaceEx.tlqGetMsg(id, got, 1));
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertEquals(TlqId.TLQERR_NOMSG, id.tlqerrno);

		// The putter logs in with its own TlqId and puts while the main thread waits up to five
		// seconds. The join makes sure the thread has finished before the @After logout.
		Thread putter = new Thread() {
			public void run() {
				TlqId other = new TlqId();
				TlqInterfaceEx.tlqLogin(other, 0);
				TlqInterfaceEx.tlqPutMsg(other, message("x6", "meanwhile"), 0);
				TlqInterfaceEx.tlqLogout(other);
			}
		};
		putter.start();
		assertEquals(0, TlqInterfaceEx.tlqGetMsg(id, got, 5));
		assertEquals("meanwhile", new String(got.msgContent));
		putter.join();
		assertTrue(TlqInterfaceEx.tlqGetLocalNode(id).length > 0);
	}

	@Test
	public void theConnectionLastsFromTheFirstLoginToTheLastLogout() {
		// A second login keeps the connection open after id logs out, so the put through second
		// still succeeds.
		TlqId second = new TlqId();
		assertEquals(0, TlqInterfaceEx.tlqLogin(second, 0));
		assertEquals(0, TlqInterfaceEx.tlqLogout(id));
		assertEquals(0, TlqInterfaceEx.tlqPutMsg(second, message("x6c", "still connected"), 0));
		assertEquals(0, TlqInterfaceEx.tlqLogout(second));

		// id logs in again, so the @After logout succeeds, and it gets the message that second
		// put.
		assertEquals(0, TlqInterfaceEx.tlqLogin(id, 0));
		TlqMsgInfo got = message("x6c", "");
		assertEquals(0, TlqInterfaceEx.tlqGetMsg(id, got, 0));
		assertEquals("still connected", new String(got.msgContent));
	}

	@Test
	public void rollbackGivesBackATakenMessageAndTheReasonOfAFailure() {
		// A message put through the base TlqInterface is got through TlqInterfaceEx, so both reach
		// the same local node.
		TlqId base = new TlqId();
		assertEquals(0, TlqInterface.tlqLogin(base, 0));
		assertEquals(0, TlqInterface.tlqPutMsg(base, message("x6t", "from the base API"), 0));
		assertEquals(0, TlqInterface.tlqLogout(base));

		assertEquals(0, TlqInterfaceEx.tlqBegin(id));
		assertEquals(0, TlqInterfaceEx.tlqGetMsg(id, message("x6t", ""), 0));
		assertEquals(0, TlqInterfaceEx.tlqRollback(id));
		TlqMsgInfo got = message("x6t", "");
		// After the rollback, this get runs outside any transaction, so the commit below fails
		// with error 23 and the text names a commit without a transaction.
		assertEquals(0, TlqInterfaceEx.tlqGetMsg(id, got, 0));
		assertEquals("from the base API", new String(got.msgContent));

		// The error text stays empty until a call fails.
		assertEquals("", TlqInterfaceEx.tlqGetErr(id));
		assertEquals(-1, TlqInterfaceEx.tlqCommit(id));
		assertEquals(23, id.tlqerrno);
		assertTrue(TlqInterfaceEx.tlqGetErr(id).contains("commit without a transaction"));
	}

	@Test
	public void theEventOfAPutAndADeleteById() {
		TlqMsgInfo msg = message("x6e", "event");
		assertEquals(0, TlqInterfaceEx.tlqPutMsg(id, msg, 0));
		// Deleting by the id filled in at put succeeds once; the second delete fails with error 7.
		assertEquals(0, TlqInterfaceEx.tlqDelMsg(id, msg, null));
		assertEquals(-1, TlqInterfaceEx.tlqDelMsg(id, msg, null));
		assertEquals(7, id.tlqerrno);

		int[] styles = {TlqInterfaceEx.EVENT_M_RECEIVE, TlqInterfaceEx.EVENT_M_DELETE};
		for (int i = 0; i < styles.length; i++) {
			TlqMsgInfo about = new TlqMsgInfo();
			TlqEventInfo event = new TlqEventInfo();
			assertEquals(0, TlqInterfaceEx.tlqGetEvent(id, "x6e".getBytes(), about, event, 1));
			assertEquals(styles[i], event.style);
			assertEquals(msg.msgId.id, about.msgId.id);
		}
		// Both events have been read, so with a wait of 0 nothing is left.
		assertEquals(GETMSG_NOMSG, TlqInterfaceEx.tlqGetEvent(id, "x6e".getBytes(), new TlqMsgInfo(), new TlqEventInfo(), 0));
	}

	@Test
	public void aPublicationReachesASubscriberUntilItUnsubscribes() {
		TlqPSInfo topic = new TlqPSInfo();
		topic.topicName = "Weather".getBytes();
		// The subscription comes before the publication, so the non-persistent "rain" reaches it.
		assertEquals(0, TlqInterfaceEx.tlqSub(id, new TlqMsgInfo(), topic));
		assertEquals(0, TlqInterfaceEx.tlqPub(id, message("", "rain"), topic));
		TlqMsgInfo got = new TlqMsgInfo();
		assertEquals(0, TlqInterfaceEx.tlqGetSubMsg(id, got, topic, 1));
		assertEquals("rain", new String(got.msgContent));

		// After unsubscribing, "sun" is not kept for this subscriber.
		assertEquals(0, TlqInterfaceEx.tlqDelSub(id, new TlqMsgInfo(), topic));
		assertEquals(0, TlqInterfaceEx.tlqPub(id, message("", "sun"), topic));
		assertEquals(GETMSG_NOMSG, TlqInterfaceEx.tlqGetSubMsg(id, new TlqMsgInfo(), topic, 0));

		// The persistent "kept" is deleted before the new subscription, so nothing arrives; a
		// second delete fails. The last tlqDelSub leaves the topic unsubscribed.
		topic.persistFlag = TlqPSInfo.T_Y_PERSIST;
		TlqMsgInfo kept = message("", "kept");
		assertEquals(0, TlqInterfaceEx.tlqPub(id, kept, topic));
		assertEquals(0, TlqInterfaceEx.tlqDelPub(id, kept, topic));
		assertEquals(-1, TlqInterfaceEx.tlqDelPub(id, kept, topic));
		assertEquals(0, TlqInterfaceEx.tlqSub(id, new TlqMsgInfo(), topic));
		assertEquals(GETMSG_NOMSG, TlqInterfaceEx.tlqGetSubMsg(id, new TlqMsgInfo(), topic, 0));
		assertEquals(0, TlqInterfaceEx.tlqDelSub(id, new TlqMsgInfo(), topic));
	}
}
