/*
 * Runs DealMessage, Transporter, the structure readers and writers and the logger against a
 * CliBroker running on its own thread in this JVM. startBroker writes a config file under a
 * temporary home/etc that carries the broker's port, BlockSize 8 and BeatTime 1, then sets ROOTDIR
 * so getConfigInfo, login and the logger read it. Each test logs in a fresh DealMessage and uses
 * its own queue names, so messages left by one test never reach another. File messages take their
 * sources from home/files and write what they receive there.
 */
package pelbevia.jthinapi;

import static org.junit.Assert.*;
import static pelbevia.jthinapi.TlqInterfaceTest.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelbevia.tlq.broker.CliBroker;

public class DealMessageTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static CliBroker broker;

	/**
	 * The broker is built with port 0 and then asked for its port, and that port goes into the
	 * config file so every DealMessage connects to this broker.
	 */
	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new CliBroker(0);
		new Thread(broker).start();
		new File(home.getRoot(), "etc").mkdirs();
		Files.write(new File(home.getRoot(), "etc/TongJCli.Conf").toPath(), ("CliBrokerAddr=127.0.0.1\nCliBrokerPort="
				+ broker.getPort() + "\nBlockSize=8\nBeatTime=1\nDeadTime=60\nConnTime=5\nLogSize=64\n").getBytes());
		System.setProperty(TlqInterface.ROOTDIR, home.getRoot().getPath());
	}

	/**
	 * Clearing ROOTDIR after the class keeps later test classes from reading this temporary home.
	 */
	@AfterClass
	public static void stopBroker() throws Exception {
		broker.close();
		System.clearProperty(TlqInterface.ROOTDIR);
	}

	/**
	 * Each call opens a new connection with a new TlqId, and the test fails unless tlqLogin(0)
	 * returns 0.
	 */
	private static DealMessage login() {
		DealMessage dm = new DealMessage("127.0.0.1", broker.getPort());
		dm.setTlqId(new TlqId());
		assertEquals(0, dm.tlqLogin(0));
		return dm;
	}

	/**
	 * Waits up to one second for a message on the queue and fails the test if none comes.
	 */
	private static TlqMsgInfo get(DealMessage dm, String queue) {
		TlqMsgInfo msg = message(queue, "");
		assertEquals(0, dm.tlqGetMsg(msg, 1));
		return msg;
	}

	/**
	 * Source files go into home/files, which is the config's FileDir; file messages name their
	 * sources relative to this directory.
	 */
	private static File file(String name, byte[] content) throws Exception {
		File f = new File(home.getRoot(), "files/" + name);
		Files.write(f.toPath(), content);
		return f;
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(home.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void loginTakesItsSettingsAndBeatsUntilLogout() throws Exception {
		// FileDir is not in the written file, so it comes out as home/files.
		ConfigInfo config = TlqInterface.getConfigInfo();
		assertEquals(8, config.getBlockSize());
		assertEquals(1, config.getBeatTime());
		assertEquals(new File(home.getRoot(), "files").getPath(), config.getFileDir());

		DealMessage dm = login();
		// Sleeping 2.5 seconds with BeatTime 1 lets at least two heartbeats pass; the put and get
		// that follow show the connection survived them.
		Thread.sleep(2500);
		assertEquals(0, dm.tlqPutMsg(message("d9", "after beats")));
		assertEquals("after beats", new String(get(dm, "d9").msgContent));
		assertEquals(0, dm.tlqLogout());
		// After logout the connection is gone, so the put fails with TLERR_CONNECTION.
		assertEquals(-1, dm.tlqPutMsg(message("d9", "closed")));
		assertEquals(TlqInterface.TLERR_CONNECTION, dm.getTlqId().getErrNo());
	}

	@Test
	public void putAndGetBufferMessages() {
		DealMessage dm = login();
		TlqMsgInfo msg = message("d10", "hello broker");
		msg.priorNo = 10;
		assertEquals(0, dm.tlqPutMsg(msg));
		TlqMsgInfo got = get(dm, "d10");
		assertEquals("hello broker", new String(got.msgContent));
		assertEquals(12, got.msgLen);
		assertEquals(10, got.priorNo);

		long start = System.currentTimeMillis();
		// The wait is one second; 900 ms leaves slack for timer rounding. The failure then leaves
		// error number 41.
		assertEquals(-1, dm.tlqGetMsg(message("d10", ""), 1));
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertEquals(41, dm.getTlqId().getErrNo());

		// This queue name is 42 bytes long and is refused with TLERR_PARA_INVALID.
		assertEquals(-1, dm.tlqPutMsg(message("a-queue-name-of-more-than-forty-one-bytes!", "x")));
		assertEquals(TlqInterface.TLERR_PARA_INVALID, dm.getTlqId().getErrNo());
		dm.tlqLogout();
	}

	@Test
	public void fileMessagesComeIntoTheFilesDirectory() throws Exception {
		DealMessage dm = login();
		File src = file("src one.txt", "first".getBytes());
		// The source name is quoted because it contains a space. The second word is the
		// destination, relative to the files directory of the side that gets the message.
		TlqMsgInfo msg = message("d11", "\"src one.txt\" sub/dst.txt");
		msg.msgType = TlqMsgInfo.FILE_MSG;
		msg.removeFileFlag = true;
		assertEquals(0, dm.tlqPutMsg(msg));
		// Outside a transaction, removeFileFlag deletes the source as soon as the put succeeds.
		assertFalse(src.exists());

		File abs = file("abs.txt", "second".getBytes());
		// A source may also be given as an absolute path; the destination here is quoted for its
		// space.
		msg = message("d11", abs.getAbsolutePath() + " \"abs copy.txt\"");
		msg.msgType = TlqMsgInfo.FILE_MSG;
		msg.removeFileFlag = true;
		// Inside a transaction the source survives the put and is removed only at commit.
		assertEquals(0, dm.tlqBegin());
		assertEquals(0, dm.tlqPutMsg(msg));
		assertTrue(abs.exists());
		assertEquals(0, dm.tlqCommit());
		assertFalse(abs.exists());

		TlqMsgInfo got = get(dm, "d11");
		assertEquals(TlqMsgInfo.FILE_MSG, got.msgType);
		// The got message's content is the destination name, not the file body; the body is
		// written under home/files.
		assertEquals("sub/dst.txt", new String(got.msgContent));
		assertEquals("first", read("files/sub/dst.txt"));
		assertEquals("abs copy.txt", new String(get(dm, "d11").msgContent));
		assertEquals("second", read("files/abs copy.txt"));

		file("up.txt", "upward".getBytes());
		// The destination climbs out of the files directory. The put is accepted, but the get
		// fails with error 106 and nothing is written outside.
		msg = message("d11", "up.txt ../out/up.txt");
		msg.msgType = TlqMsgInfo.FILE_MSG;
		assertEquals(0, dm.tlqPutMsg(msg));
		assertEquals(-1, dm.tlqGetMsg(message("d11", ""), 1));
		assertEquals(106, dm.getTlqId().getErrNo());
		assertFalse(new File(home.getRoot(), "out").exists());
		dm.tlqLogout();
	}

	@Test
	public void aFileOverTwentyMegabytesComesInBlocks() throws Exception {
		DealMessage dm = login();
		// 21 MiB plus 123 bytes, filled from a seeded Random so the content is the same on every
		// run, then compared byte for byte with the received copy.
		byte[] content = new byte[21 * 1024 * 1024 + 123];
		new Random(7).nextBytes(content);
		file("large.bin", content);
		TlqMsgInfo msg = message("d11l", "large.bin \"large copy.bin\"");
		msg.msgType = TlqMsgInfo.FILE_MSG;
		assertEquals(0, dm.tlqPutMsg(msg));
		assertEquals("large copy.bin", new String(get(dm, "d11l").msgContent));
		assertTrue(Arrays.equals(content, Files.readAllBytes(new File(home.getRoot(), "files/large copy.bin").toPath())));
		dm.tlqLogout();
	}

	@Test
	public void rollbackDeletesAReceivedFileAndGivesTheMessageBack() throws Exception {
		DealMessage dm = login();
		file("tx.txt", "in a transaction".getBytes());
		TlqMsgInfo msg = message("d12", "tx.txt tx-got.txt");
		msg.msgType = TlqMsgInfo.FILE_MSG;
		assertEquals(0, dm.tlqPutMsg(msg));

		// Inside the transaction, getting the file message writes tx-got.txt. The rollback then
		// deletes that file, gives the message back to d12 and undoes the put of "dropped".
		assertEquals(0, dm.tlqBegin());
		get(dm, "d12");
		assertTrue(new File(home.getRoot(), "files/tx-got.txt").exists());
		assertEquals(0, dm.tlqPutMsg(message("d12", "dropped")));
		assertEquals(0, dm.tlqRollback());
		assertFalse(new File(home.getRoot(), "files/tx-got.txt").exists());

		assertEquals(0, dm.tlqBegin());
		// The same file message comes back in a new transaction. After the commit, d12 is empty,
		// which shows "dropped" never arrived. A second commit, with no transaction open, fails.
		assertEquals("tx-got.txt", new String(get(dm, "d12").msgContent));
		assertEquals(0, dm.tlqCommit());
		assertEquals(-1, dm.tlqGetMsg(message("d12", ""), 0));
		assertEquals(-1, dm.tlqCommit());
		dm.tlqLogout();
	}

	@Test
	public void deleteByMessageIdAndTheQueuesEvents() {
		DealMessage dm = login();
		TlqMsgInfo msg = message("d13", "to delete");
		// The put fills msg.msgId, which tlqDelMsg then uses to find the message. Deleting it a
		// second time fails with error 7.
		assertEquals(0, dm.tlqPutMsg(msg));
		assertEquals(0, dm.tlqDelMsg(msg, null));
		assertEquals(-1, dm.tlqDelMsg(msg, null));
		assertEquals(7, dm.getTlqId().getErrNo());
		assertEquals(-1, dm.tlqGetMsg(message("d13", ""), 0));

		// The queue keeps events in this order: receive for the put, then delete for tlqDelMsg.
		// Each event carries the message's id and content.
		int[] styles = {TlqInterface.EVENT_M_RECEIVE, TlqInterface.EVENT_M_DELETE};
		for (int i = 0; i < styles.length; i++) {
			TlqMsgInfo about = message("d13", "");
			TlqEventInfo event = new TlqEventInfo();
			assertEquals(0, dm.tlqGetEvent("d13".getBytes(), about, event, 1));
			assertEquals(styles[i], event.style);
			assertEquals(msg.msgId.id, about.msgId.id);
			assertEquals("to delete", new String(about.msgContent));
		}
		dm.tlqLogout();
	}

	@Test
	public void aPersistentPublicationReachesALaterSubscriberUntilDeleted() {
		TlqPSInfo topic = new TlqPSInfo();
		topic.topicName = "News".getBytes();
		// The publication is persistent, so the broker keeps it for a subscriber that registers
		// after it was sent.
		topic.persistFlag = TlqPSInfo.T_Y_PERSIST;
		DealMessage pub = new DealMessage("127.0.0.1", broker.getPort());
		pub.setTlqId(new TlqId());
		assertEquals(0, pub.tlqRegPub(0));
		TlqMsgInfo msg = message("", "extra");
		assertEquals(0, pub.tlqPub(msg, topic));

		DealMessage sub = new DealMessage("127.0.0.1", broker.getPort());
		sub.setTlqId(new TlqId());
		assertEquals(0, sub.tlqRegSub(0));
		// The subscriber uses the topic name in lower case and still gets the publication sent to
		// "News".
		TlqPSInfo lower = new TlqPSInfo();
		lower.topicName = "news".getBytes();
		assertEquals(0, sub.tlqSub(message("", ""), lower));
		// Subscribing to the same topic twice fails with error 39.
		assertEquals(-1, sub.tlqSub(message("", ""), lower));
		assertEquals(39, sub.getTlqId().getErrNo());
		TlqMsgInfo got = message("", "");
		assertEquals(0, sub.tlqGetSubMsg(got, lower, 1));
		assertEquals("extra", new String(got.msgContent));

		// Once the publication is deleted, a fresh subscription finds nothing, and the get fails
		// with 41.
		assertEquals(0, pub.tlqDelPub(msg, topic));
		assertEquals(0, sub.tlqDelSub(message("", ""), lower));
		assertEquals(0, sub.tlqSub(message("", ""), lower));
		assertEquals(-1, sub.tlqGetSubMsg(message("", ""), lower, 0));
		assertEquals(41, sub.getTlqId().getErrNo());
		assertEquals(0, sub.tlqDeregSub());
		assertEquals(0, pub.tlqDeregPub());
	}

	@Test
	public void structuresAreReadWholeFromAStreamThatDeliversThemInPieces() throws Exception {
		// checkValue is called on each structure before it is written, just as the blank messages
		// below go through checkValue before being read into.
		TlqMsgInfo msg = message("pieces", "");
		msg.usrContext = "context".getBytes();
		msg.expiry = 30;
		msg.checkValue();
		TlqEventInfo event = new TlqEventInfo();
		event.style = TlqInterface.EVENT_M_DELETE;
		event.reason = "deleted".getBytes();
		event.checkValue();
		TlqPSInfo topic = new TlqPSInfo();
		topic.topicName = "news".getBytes();
		topic.checkValue();
		topic.persistFlag = TlqPSInfo.T_Y_PERSIST;
		topic.BegTime = 5;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each structure is written once through the static ReadAndWrite methods and once through
		// its own instance methods, so both readers are tested against both writers.
		ReadAndWrite.writeMessageInfo(out, msg.changeToNet());
		ReadAndWrite.writeEventInfo(out, event);
		ReadAndWrite.writePsInfo(out, topic);
		msg.changeToNet().writeMessageInfo(out);
		topic.writePsInfo(out);

		// every read call is given at most three bytes, as a socket may do
		Vector pieces = new Vector();
		byte[] all = bytes.toByteArray();
		for (int i = 0; i < all.length; i += 3)
			pieces.add(new ByteArrayInputStream(all, i, Math.min(3, all.length - i)));
		// SequenceInputStream serves one read call from one piece at a time, so the readers must
		// keep reading until a structure is whole.
		DataInputStream in = new DataInputStream(new SequenceInputStream(pieces.elements()));
		// The blank messages are prepared with checkValue and changeToNet, the same way as the
		// written message, before the reader fills them.
		MsgInfoOnNet[] gotMsgs = new MsgInfoOnNet[2];
		for (int i = 0; i < 2; i++) {
			TlqMsgInfo blank = new TlqMsgInfo();
			blank.checkValue();
			gotMsgs[i] = blank.changeToNet();
		}
		TlqPSInfo[] gotTopics = {new TlqPSInfo(), new TlqPSInfo()};
		TlqEventInfo gotEvent = new TlqEventInfo();
		ReadAndWrite.readMessageInfo(in, gotMsgs[0]);
		ReadAndWrite.readEventInfo(in, gotEvent);
		ReadAndWrite.readPsInfo(in, gotTopics[0]);
		gotMsgs[1].readMessageInfo(in);
		gotTopics[1].readPsInfo(in);
		// End of stream here shows the readers took exactly the bytes that were written. Reading
		// too few would leave a byte, and reading too many would throw EOFException earlier.
		assertEquals(-1, in.read());

		for (int i = 0; i < 2; i++) {
			// trim also removes zero bytes at the ends, since String.trim drops every char up to
			// U+0020.
			assertEquals("pieces", new String(gotMsgs[i].queName).trim());
			assertEquals("context", new String(gotMsgs[i].usrContext).trim());
			assertEquals(30, gotMsgs[i].expiry);
			assertEquals("news", new String(gotTopics[i].topicName).trim());
			assertEquals(TlqPSInfo.T_Y_PERSIST, gotTopics[i].persistFlag);
		}
		// BegTime is checked only on the topic read through ReadAndWrite.
		assertEquals(5, gotTopics[0].BegTime);
		assertEquals(TlqInterface.EVENT_M_DELETE, gotEvent.style);
		assertEquals("deleted", new String(gotEvent.reason).trim());
	}

	/**
	 * The timeout ends the test if a receive blocks instead of failing.
	 */
	@Test(timeout = 20000)
	public void aConnectionClosedInTheMiddleOfAMessageFails() throws Exception {
		// Four byte arrays, each shorter than the message it starts, one for each receive method
		// tried below.
		byte[][] sent = {
				{(byte) 0xfc, (byte) 0xfc, 0, 0, 0, 10, 'a', 'b', 'c'},
				{(byte) 0xfc, (byte) 0xfc, 0, 0, 0, 10, 'a', 'b', 'c'},
				{(byte) 0xfc, (byte) 0xfc, 0, 0, 0, 14, 0, 0, 0, 10, 'a', 'b', 'c'},
				new byte[6 + 33 + 3]};
		// The last array gets a six-byte head, then the 32 bytes from write64bitSize(10); its
		// remaining bytes stay zero.
		System.arraycopy(new byte[] {(byte) 0xfc, (byte) 0xfc, 0, 0, 0, 43}, 0, sent[3], 0, 6);
		System.arraycopy(Transporter.write64bitSize(10), 0, sent[3], 6, 32);
		// A loopback-only server socket with a backlog of 4.
		ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		try {
			// One Transporter is reconnected on each round, so each round also shows that a closed
			// Transporter can connect again.
			Transporter con = new Transporter("127.0.0.1", server.getLocalPort());
			for (int i = 0; i < sent.length; i++) {
				con.connect();
				Socket peer = server.accept();
				// The peer writes the short bytes and closes at once, so the reader meets end of
				// stream in the middle of a message.
				peer.getOutputStream().write(sent[i]);
				peer.close();
				try {
					if (i == 0)
						con.receivePackage();
					else if (i == 1)
						con.receiveMessage(new byte[10]);
					else if (i == 2)
						con.receiveMessageWithIntLength();
					else
						con.receiveMessageWithLength();
					fail("a message cut short was taken whole");
				} catch (ConnectionException e) {
					// A failed receive must leave the Transporter closed.
					assertTrue(con.isClosed());
				}
			}
		} finally {
			server.close();
		}
	}

	@Test
	public void theLoggerWritesErrorsWithTheirTextIntoTcli0() throws Exception {
		// The logger writes to log/tcli0.sys under the home set in startBroker.
		Log log = TlqInterface.getLogger();
		assertEquals("队列中没有符合条件的消息", log.getError(41));
		log.logError("tlqGetMsg", 41);
		// logException writes the exception's message together with the text for error number
		// 3000.
		log.logException(new Exception("broken pipe"), 3000);
		String written = read("log/tcli0.sys");
		assertTrue(written.contains("tlqGetMsg Error number is 41:队列中没有符合条件的消息"));
		assertTrue(written.contains("broken pipe") && written.contains("Error number is 3000:连接错误"));

		// After end, logging writes nothing; after start, it writes to the same file again.
		log.end();
		log.logError("afterEnd", 3);
		assertFalse(read("log/tcli0.sys").contains("afterEnd"));
		log.start();
		log.logError("restarted", 3);
		assertTrue(read("log/tcli0.sys").contains("restarted"));
	}
}
