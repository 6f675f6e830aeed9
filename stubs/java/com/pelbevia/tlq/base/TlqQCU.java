package com.pelbevia.tlq.base;

/**
 * STAND-IN for the maker's TLQ base library: a queue control unit, one session on the node.
 */
public class TlqQCU {
	private TlqConnection conn;
	private TlqNode.Session session;

	TlqQCU(TlqConnection conn, TlqNode.Session session) {
		this.conn = conn;
		this.session = session;
	}

	public void putMessage(TlqMessage msg, TlqMsgOpt opt) throws TlqException {
		session.node.put(session, opt.QueName, TlqNode.message(msg.MsgType, msg.getMsgData(), msg.MsgSize, conn.filesDir,
				opt.RemoveFileFlag == 1, msg.getUsrContext(), msg.Priority, msg.Expiry));
	}

	public void getMessage(TlqMessage msg, TlqMsgOpt opt) throws TlqException {
		TlqNode.Msg m = session.node.get(session, opt.QueName, opt.WaitInterval);
		msg.MsgType = (char)m.type;
		if (m.type == 1) {
			TlqNode.writeFile(m, conn.filesDir);
			msg.setMsgData(m.fileName.getBytes());
		}
		else
			msg.setMsgData(m.data);
		msg.MsgSize = msg.getMsgData().length;
		msg.setUsrContext(m.usrContext);
		msg.Priority = (char)m.priority;
		msg.Expiry = m.expiry;
		msg.Persistence = 1;
		msg.MsgId = ("<" + m.time + "," + m.id + "," + m.location + ">").getBytes();
	}

	public void txBegin() throws TlqException {
		session.node.begin(session);
	}

	public void txCommit() throws TlqException {
		session.node.commit(session);
	}

	public void txRollback() throws TlqException {
		session.node.rollback(session);
	}

	public void close() throws TlqException {
		session.node.close(session);
	}
}
