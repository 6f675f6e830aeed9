package com.pelbevia.tlq.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.WeakHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqNode;

import pelbevia.tlqadapter.TlqEventInfo;
import pelbevia.tlqadapter.TlqId;
import pelbevia.tlqadapter.TlqMsgInfo;
import pelbevia.tlqadapter.TlqPSInfo;

/**
 * STAND-IN for the maker's native library jtlq_adapter: stubs/native/jtlq_adapter.c forwards each
 * native method of TlqInterfaceEx and TlqCompSecInterface to the method of the same name here, which
 * works on the local node of the in-memory TlqNode (files in the working directory), or compresses
 * with java.util.zip and encrypts with javax.crypto.
 */
public class JtlqAdapter {
	private final static int GETMSG_NOMSG = -6;
	private static boolean connected = false;
	private static TlqNode node = TlqNode.get(null);
	private static Hashtable sessions = new Hashtable();   // TlqId -> its session
	private static WeakHashMap errors = new WeakHashMap(); // TlqId -> the text of its last error

	public static int tlqConn(TlqId id) {
		connected = true;
		return 0;
	}

	public static int tlqDisconn(TlqId id) {
		connected = false;
		return 0;
	}

	public static int tlqLoginEx(TlqId id, int loginFlag) {
		if (!connected)
			return fail(id, new TlqException(13, "not connected to the node"));
		sessions.put(id, node.open());
		return 0;
	}

	public static int tlqLogoutEx(TlqId id) {
		try {
			node.close(session(id));
			sessions.remove(id);
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqBegin(TlqId id) {
		try {
			node.begin(session(id));
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqCommit(TlqId id) {
		try {
			node.commit(session(id));
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqRollback(TlqId id) {
		try {
			node.rollback(session(id));
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqPutMsg(TlqId id, TlqMsgInfo msg, int retInterval) {
		try {
			TlqNode.Msg m = message(msg);
			node.put(session(id), new String(msg.queName), m);
			fill(msg, m, false);
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqGetMsgEx(TlqId id, TlqMsgInfo msg) {
		try {
			fill(msg, node.get(session(id), new String(msg.queName), 0), true);
			return 0;
		} catch (TlqException e) {
			return nothing(id, e);
		}
	}

	public static int tlqGetEventEx(TlqId id, byte[] queName, TlqMsgInfo msg, TlqEventInfo eventInfo) {
		try {
			session(id);
			TlqNode.Event e = node.getEvent(new String(queName), 0);
			eventInfo.style = e.style;
			eventInfo.evTime = e.time;
			msg.queName = queName;
			fill(msg, e.msg, false);
			return 0;
		} catch (TlqException e) {
			return nothing(id, e);
		}
	}

	public static int tlqDelMsg(TlqId id, TlqMsgInfo msg, TlqEventInfo eventInfo) {
		try {
			session(id);
			node.delete(new String(msg.queName), msg.msgId.time, msg.msgId.id, msg.msgId.rgsLoc);
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqPub(TlqId id, TlqMsgInfo msg, TlqPSInfo topic) {
		try {
			session(id);
			TlqNode.Msg m = message(msg);
			node.publish(new String(topic.topicName), m, topic.persistFlag == TlqPSInfo.T_Y_PERSIST);
			fill(msg, m, false);
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqDelPub(TlqId id, TlqMsgInfo msg, TlqPSInfo topic) {
		try {
			session(id);
			node.deletePublication(new String(topic.topicName), msg.msgId.time, msg.msgId.id);
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqSub(TlqId id, TlqMsgInfo msg, TlqPSInfo topic) {
		try {
			node.subscribe(session(id), new String(topic.topicName));
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqDelSub(TlqId id, TlqMsgInfo msg, TlqPSInfo topic) {
		try {
			node.unsubscribe(session(id), new String(topic.topicName));
			return 0;
		} catch (TlqException e) {
			return fail(id, e);
		}
	}

	public static int tlqGetSubMsgEx(TlqId id, TlqMsgInfo msg, TlqPSInfo topic) {
		try {
			fill(msg, node.getSubscribed(session(id), new String(topic.topicName), 0), true);
			return 0;
		} catch (TlqException e) {
			return nothing(id, e);
		}
	}

	public static byte[] tlqGetErrFromTLQ(TlqId id) {
		String error = (String)errors.get(id);
		return error == null ? new byte[0] : error.getBytes();
	}

	public static byte[] tlqGetLocalNode(TlqId id) {
		try {
			return InetAddress.getLocalHost().getHostName().getBytes();
		} catch (IOException e) {
			return "localhost".getBytes();
		}
	}

	public static int tlqCompData(byte[] srcBuf, int srcLen, byte[] dstBuf, byte[] dstLenBuf) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(b);
			z.write(srcBuf, 0, srcLen);
			z.close();
			return output(b.toByteArray(), dstBuf, dstLenBuf);
		} catch (IOException e) {
			return -1;
		}
	}

	public static int tlqDeCompData(byte[] srcBuf, int srcLen, byte[] dstBuf, byte[] dstLenBuf) {
		try {
			return output(new InflaterInputStream(new ByteArrayInputStream(srcBuf, 0, srcLen)).readAllBytes(), dstBuf, dstLenBuf);
		} catch (IOException e) {
			return -1;
		}
	}

	/** AES-GCM under a key from the password's SHA-256; the output is the 12-byte nonce, then the sealed data */
	public static int tlqEncryptData(String pass, byte[] srcBuf, int srcLen, byte[] dstBuf, byte[] dstLenBuf) {
		try {
			byte[] nonce = new byte[12];
			new SecureRandom().nextBytes(nonce);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, pass, nonce).doFinal(srcBuf, 0, srcLen);
			return output(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array(), dstBuf, dstLenBuf);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	public static int tlqDecryptData(String pass, byte[] srcBuf, int srcLen, byte[] dstBuf, byte[] dstLenBuf) {
		try {
			if (srcLen < 12)
				return -1;
			return output(cipher(Cipher.DECRYPT_MODE, pass, Arrays.copyOf(srcBuf, 12)).doFinal(srcBuf, 12, srcLen - 12), dstBuf, dstLenBuf);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	private static Cipher cipher(int mode, String pass, byte[] nonce) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] key = MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		return c;
	}

	/** The output into dstBuf and its length into dstLenBuf, as a 4-byte big-endian int */
	private static int output(byte[] out, byte[] dstBuf, byte[] dstLenBuf) {
		if (out.length > dstBuf.length)
			return -1;
		System.arraycopy(out, 0, dstBuf, 0, out.length);
		ByteBuffer.wrap(dstLenBuf).putInt(out.length);
		return 0;
	}

	private static TlqNode.Session session(TlqId id) throws TlqException {
		TlqNode.Session s = (TlqNode.Session)sessions.get(id);
		if (s == null)
			throw new TlqException(24, "not logged in");
		return s;
	}

	private static TlqNode.Msg message(TlqMsgInfo msg) throws TlqException {
		return TlqNode.message(msg.msgType, msg.msgContent == null ? new byte[0] : msg.msgContent, msg.msgLen, null,
				msg.removeFileFlag, msg.usrContext, msg.priorNo, msg.expiry);
	}

	/** The message's attributes and id into msg; a got file message is written into the working directory */
	private static void fill(TlqMsgInfo msg, TlqNode.Msg m, boolean got) throws TlqException {
		if (m.type == TlqMsgInfo.FILE_MSG && got)
			TlqNode.writeFile(m, null);
		msg.msgType = m.type;
		msg.msgContent = m.type == TlqMsgInfo.FILE_MSG ? m.fileName.getBytes() : m.data;
		msg.msgLen = msg.msgContent.length;
		msg.usrContext = m.usrContext;
		msg.priorNo = m.priority;
		msg.expiry = m.expiry;
		msg.msgId.time = m.time;
		msg.msgId.id = m.id;
		msg.msgId.rgsLoc = m.location;
	}

	private static int fail(TlqId id, TlqException e) {
		id.tlqerrno = e.ErrorCode;
		errors.put(id, e.getErrorCause());
		return -1;
	}

	/** Nothing there yet is GETMSG_NOMSG, so that TlqInterfaceEx's waiting loop goes on */
	private static int nothing(TlqId id, TlqException e) {
		return e.ErrorCode == 41 ? GETMSG_NOMSG : fail(id, e);
	}
}
