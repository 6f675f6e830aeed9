/*
 * Exercises the static TlqInterface calls through TlqId handles: login with an address, port and
 * local directory; buffer and file messages; priorities; waits on an empty queue; transactions;
 * and separate broker nodes. login() fails the test unless tlqLogin returns 0. get() fails it
 * unless a message arrives within its wait. Each test uses its own queue names, so tests sharing a
 * node don't take each other's messages.
 */
package pelbevia.jthinapi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TlqInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * dir is the local directory, in which login makes the log and files folders.
	 */
	private TlqId login(String addr, int port, File dir) {
		TlqId id = new TlqId();
		assertEquals(0, TlqInterface.tlqLogin(id, -1, addr, port, true, dir.getPath()));
		return id;
	}

	/**
	 * Package-private and static so DealMessageTest can build its messages the same way; msgLen is
	 * set to the content length so the whole content is put.
	 */
	static TlqMsgInfo message(String queue, String content) {
		TlqMsgInfo msg = new TlqMsgInfo();
		msg.queName = queue.getBytes();
		msg.msgContent = content.getBytes();
		msg.msgLen = msg.msgContent.length;
		return msg;
	}

	private static TlqMsgInfo get(TlqId id, String queue, int wait) {
		TlqMsgInfo msg = message(queue, "");
		assertEquals(0, TlqInterface.tlqGetMsg(id, msg, wait));
		return msg;
	}

	@Test
	public void loginMakesDirectoriesAndRefusesABadAddress() throws Exception {
		File dir = new File(tmp.getRoot(), "local");
		TlqId id = login("127.0.0.1", 15402, dir);
		assertTrue(new File(dir, "log").isDirectory() && new File(dir, "files").isDirectory());
		assertEquals(0, TlqInterface.tlqLogout(id));

		TlqId bad = new TlqId();
		// A null address, or a port of -1, is refused with TLERR_CONFIG.
		assertEquals(-1, TlqInterface.tlqLogin(bad, -1, null, 15402, true, dir.getPath()));
		assertEquals(TlqInterface.TLERR_CONFIG, bad.getErrNo());
		bad = new TlqId();
		assertEquals(-1, TlqInterface.tlqLogin(bad, -1, "127.0.0.1", -1, true, dir.getPath()));
		assertEquals(TlqInterface.TLERR_CONFIG, bad.getErrNo());
	}

	@Test
	public void putAndGetABufferMessage() {
		TlqId id = login("127.0.0.1", 15402, tmp.getRoot());
		// "low" is put first and "high" later with priority 10, yet the first get returns "high",
		// so priority comes before order of arrival.
		TlqMsgInfo low = message("j2", "low");
		assertEquals(0, TlqInterface.tlqPutMsg(id, low, 0));
		TlqMsgInfo high = message("j2", "high");
		high.priorNo = 10;
		high.expiry = 300;
		high.usrContext = "ctx".getBytes();
		assertEquals(0, TlqInterface.tlqPutMsg(id, high, 0));

		TlqMsgInfo got = get(id, "j2", 1);
		assertEquals("high", new String(got.msgContent));
		assertEquals(4, got.msgLen);
		assertEquals(TlqMsgInfo.BUF_MSG, got.msgType);
		assertEquals(10, got.priorNo);
		assertEquals(300, got.expiry);
		assertEquals("ctx", new String(got.usrContext));
		// The got message carries the id filled in when it was put; its time, id and rgsLoc are
		// all non-zero.
		assertTrue(got.msgId.time > 0 && got.msgId.id != 0 && got.msgId.rgsLoc != 0);
		assertEquals("low", new String(get(id, "j2", 1).msgContent));
		assertEquals(0, TlqInterface.tlqLogout(id));
	}

	@Test
	public void anEmptyQueueFailsAfterItsWaitWithAReason() {
		TlqId id = login("127.0.0.1", 15402, tmp.getRoot());
		long start = System.currentTimeMillis();
		assertEquals(-1, TlqInterface.tlqGetMsg(id, message("j4", ""), 1));
		// The wait is one second, with 900 ms allowing timer slack, and the error text names error
		// 41.
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertTrue(TlqInterface.tlqGetErr(id).contains("41"));
	}

	@Test
	public void rollbackGivesBackATakenMessageAndDropsAPut() {
		TlqId id = login("127.0.0.1", 15402, tmp.getRoot());
		assertEquals(0, TlqInterface.tlqPutMsg(id, message("j3", "kept"), 0));
		assertEquals(0, TlqInterface.tlqBegin(id));
		assertEquals("kept", new String(get(id, "j3", 0).msgContent));
		assertEquals(0, TlqInterface.tlqPutMsg(id, message("j3", "dropped"), 0));
		// The rollback returns "kept" to j3 and drops "dropped".
		assertEquals(0, TlqInterface.tlqRollback(id));

		assertEquals(0, TlqInterface.tlqBegin(id));
		assertEquals("kept", new String(get(id, "j3", 0).msgContent));
		// With "kept" taken in this transaction, j3 is empty, which shows "dropped" never arrived.
		// The message put inside the transaction can be got only after the commit.
		assertEquals(-1, TlqInterface.tlqGetMsg(id, message("j3", ""), 0));
		assertEquals(0, TlqInterface.tlqPutMsg(id, message("j3", "committed"), 0));
		assertEquals(0, TlqInterface.tlqCommit(id));
		assertEquals("committed", new String(get(id, "j3", 0).msgContent));
		// No transaction is open after the commit, so a second commit fails.
		assertEquals(-1, TlqInterface.tlqCommit(id));
	}

	@Test
	public void aFileMessageArrivesInTheGettersFilesDirectory() throws Exception {
		// The sender and the getter each have their own local directory: the file is read from
		// sender/files and written into getter/files.
		TlqId sender = login("127.0.0.1", 15402, new File(tmp.getRoot(), "sender"));
		TlqId getter = login("127.0.0.1", 15402, new File(tmp.getRoot(), "getter"));
		File src = new File(tmp.getRoot(), "sender/files/report one.txt");
		Files.write(src.toPath(), "file body".getBytes());
		TlqMsgInfo msg = message("j2f", "\"report one.txt\" sub/copy.txt");
		msg.msgType = TlqMsgInfo.FILE_MSG;
		msg.removeFileFlag = true;
		assertEquals(0, TlqInterface.tlqPutMsg(sender, msg, 0));
		assertFalse(src.exists());

		TlqMsgInfo got = get(getter, "j2f", 1);
		assertEquals(TlqMsgInfo.FILE_MSG, got.msgType);
		assertEquals("sub/copy.txt", new String(got.msgContent));
		assertEquals("file body", new String(Files.readAllBytes(new File(tmp.getRoot(), "getter/files/sub/copy.txt").toPath())));
	}

	@Test
	public void eachBrokerAddressIsItsOwnNodeAndTheAgentIsUsed() {
		TlqId one = login("127.0.0.1", 15402, tmp.getRoot());
		// The same host with another port is a separate node, so j1, put through one, cannot be
		// got through other.
		TlqId other = login("127.0.0.1", 15403, tmp.getRoot());
		assertEquals(0, TlqInterface.tlqPutMsg(one, message("j1", "here"), 0));
		assertEquals(-1, TlqInterface.tlqGetMsg(other, message("j1", ""), 0));

		TlqId agent = new TlqId();
		// tlqSetAgent stores an address that the later tlqLogin(agent, 0) uses, so the agent
		// reaches the 15402 node and gets "here".
		assertEquals(0, TlqInterface.tlqSetAgent(agent, "127.0.0.1", 15402));
		assertEquals(0, TlqInterface.tlqLogin(agent, 0));
		assertEquals("here", new String(get(agent, "j1", 0).msgContent));

		TlqId local = new TlqId();
		// Without an agent, tlqLogin(local, 0) reaches a node of its own: its put is not seen
		// through one.
		assertEquals(0, TlqInterface.tlqLogin(local, 0));
		assertEquals(0, TlqInterface.tlqPutMsg(local, message("j1", "local"), 0));
		assertEquals(-1, TlqInterface.tlqGetMsg(one, message("j1", ""), 0));
		assertEquals("local", new String(get(local, "j1", 0).msgContent));
		assertEquals(0, TlqInterface.tlqLogout(local));
	}
}
