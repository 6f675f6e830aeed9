package com.pelbevia.tlq.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqNode;

import pelbevia.jthinapi.MsgInfoOnNet;
import pelbevia.jthinapi.ReadAndWrite;
import pelbevia.jthinapi.TlqEventInfo;
import pelbevia.jthinapi.TlqMsgInfo;
import pelbevia.jthinapi.TlqPSInfo;
import pelbevia.jthinapi.Transporter;

/**
 * STAND-IN for the maker's client broker that jthinapi.DealMessage reaches through Transporter:
 * a TCP server on the loopback address that speaks the packets DealMessage and Transporter send
 * and read, over the local node of the in-memory TlqNode.
 * Start: java -cp target/classes com.pelbevia.tlq.broker.CliBroker PORT
 */
public class CliBroker implements Runnable {
	private final static int PACKET = 10240; // divides DealMessage's 10 MB file blocks
	private static int clientCount = 0;
	private ServerSocket server;

	public CliBroker(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				Thread t = new Thread(new Client(server.accept()));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public static void main(String[] args) throws IOException {
		CliBroker broker = new CliBroker(Integer.parseInt(args[0]));
		System.out.println("client broker stand-in listening on 127.0.0.1:" + broker.getPort());
		broker.run();
	}

	/** One connection of a DealMessage */
	private static class Client implements Runnable {
		private Socket socket;
		private DataInputStream in;
		private DataOutputStream out;
		private TlqNode node = TlqNode.get(null);
		private TlqNode.Session session = null;
		private int id;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		public void run() {
			try {
				readGroup(); // the verify group
				while (true) {
					DataInputStream r = new DataInputStream(new ByteArrayInputStream(readGroup()));
					int kind = r.readByte(), op = r.readByte();
					try {
						handle(kind, op, r);
					} catch (TlqException e) {
						DataOutputStream d = begin(kind, op);
						d.writeInt(-1);
						d.writeInt(e.ErrorCode);
						send(null);
					}
				}
			} catch (IOException e) {
				// the client has gone
			} finally {
				try {
					if (session != null)
						node.close(session);
					socket.close();
				} catch (Exception e) {
				}
			}
		}

		private void handle(int kind, int op, DataInputStream r) throws IOException, TlqException {
			if ((op == 0 && (kind == 'C' || kind == 'P')) || (op == 4 && kind == 'P')) {
				r.readInt(); // login flag
				session = node.open();
				id = ++clientCount;
				ok(kind, op);
				DataOutputStream d = begin(kind, op);
				d.writeInt(id);
				send(null);
				return;
			}
			if (session == null || r.readInt() != id)
				throw new TlqException(24, "not registered");
			TlqMsgInfo info;
			TlqPSInfo ps = new TlqPSInfo();
			TlqNode.Msg m;
			DataOutputStream d;
			switch (kind << 8 | op) {
			case 'C' << 8 | 1: case 'P' << 8 | 1: case 'P' << 8 | 5: // log out, deregister
				node.close(session);
				session = null;
				ok(kind, op);
				break;
			case 'C' << 8 | 2: // put
				info = readInfo(r);
				m = readContent(info, r, false);
				node.put(session, queue(info.queName), m);
				ok(kind, op);
				answer(kind, op, info, m);
				send(null);
				break;
			case 'C' << 8 | 3: // get
				int block = r.readInt();
				info = readInfo(r);
				m = node.get(session, queue(info.queName), block);
				ok(kind, op);
				answer(kind, op, info, m);
				send(content(m, false));
				break;
			case 'C' << 8 | 4:
				node.begin(session);
				ok(kind, op);
				break;
			case 'C' << 8 | 5:
				node.commit(session);
				ok(kind, op);
				break;
			case 'C' << 8 | 6:
				node.rollback(session);
				ok(kind, op);
				break;
			case 'C' << 8 | 8: // get an event
				byte[] event = new byte[r.readInt()];
				r.readFully(event);
				block = r.readInt();
				info = readInfo(r);
				TlqEventInfo eventInfo = new TlqEventInfo();
				ReadAndWrite.readEventInfo(r, eventInfo);
				TlqNode.Event e = node.getEvent(queue(event), block);
				eventInfo.style = e.style;
				eventInfo.evTime = e.time;
				ok(kind, op);
				d = answer(kind, op, info, e.msg);
				ReadAndWrite.writeEventInfo(d, eventInfo);
				send(content(e.msg, true));
				break;
			case 'C' << 8 | 9: // delete by message id
				info = readInfo(r);
				node.delete(queue(info.queName), info.msgId.time, info.msgId.id, info.msgId.rgsLoc);
				ok(kind, op);
				break;
			case 'P' << 8 | 2: // publish
				info = readInfo(r);
				ReadAndWrite.readPsInfo(r, ps);
				m = readContent(info, r, true);
				node.publish(queue(ps.topicName), m, ps.persistFlag == TlqPSInfo.T_Y_PERSIST);
				ok(kind, op);
				answer(kind, op, info, m);
				send(null);
				break;
			case 'P' << 8 | 3: // delete a publication
				info = readInfo(r);
				ReadAndWrite.readPsInfo(r, ps);
				node.deletePublication(queue(ps.topicName), info.msgId.time, info.msgId.id);
				ok(kind, op);
				break;
			case 'P' << 8 | 6: // subscribe
				info = readInfo(r);
				ReadAndWrite.readPsInfo(r, ps);
				node.subscribe(session, queue(ps.topicName));
				ok(kind, op);
				d = begin(kind, op);
				d.writeInt(id);
				ReadAndWrite.writeMessageInfo(d, info.changeToNet());
				send(null);
				break;
			case 'P' << 8 | 7: // unsubscribe
				info = readInfo(r);
				ReadAndWrite.readPsInfo(r, ps);
				node.unsubscribe(session, queue(ps.topicName));
				ok(kind, op);
				break;
			case 'P' << 8 | 8: // get a subscribed message
				block = r.readInt();
				info = readInfo(r);
				ReadAndWrite.readPsInfo(r, ps);
				m = node.getSubscribed(session, queue(ps.topicName), block);
				ok(kind, op);
				d = answer(kind, op, info, m);
				ReadAndWrite.writePsInfo(d, ps);
				send(content(m, false));
				break;
			default:
				throw new TlqException(3, "unknown request " + (char)kind + op);
			}
		}

		private static String queue(byte[] name) {
			return new String(name);
		}

		private static TlqMsgInfo readInfo(DataInputStream r) throws IOException {
			TlqMsgInfo info = new TlqMsgInfo();
			info.checkValue();
			MsgInfoOnNet net = info.changeToNet();
			ReadAndWrite.readMessageInfo(r, net);
			info.getValueFromNet(net);
			return info;
		}

		/** The content after a put or a publish: a buffer with its length (an int for a publish), or a file */
		private static TlqNode.Msg readContent(TlqMsgInfo info, DataInputStream r, boolean intLength) throws IOException, TlqException {
			String name = null;
			if (info.msgType == TlqMsgInfo.FILE_MSG) {
				byte[] names = new byte[r.readInt()];
				r.readFully(names);
				name = TlqNode.deliveredName(new String(names));
			}
			int length;
			if (intLength && name == null)
				length = r.readInt();
			else {
				byte[] size = new byte[Transporter.SIZESTRLENGTH];
				r.readFully(size);
				r.readByte();
				length = (int)Transporter.read64bitSize(size);
			}
			byte[] data = new byte[length];
			r.readFully(data);
			return new TlqNode.Msg(info.msgType, data, name, info.usrContext, info.priorNo, info.expiry);
		}

		/** The content of a got message: a buffer with its length (an int for an event), or a file (only its name for an event) */
		private static byte[] content(TlqNode.Msg m, boolean event) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			byte[] name = m.type == TlqMsgInfo.FILE_MSG ? m.fileName.getBytes() : null;
			if (name != null) {
				d.writeInt(name.length);
				d.write(name);
			}
			if (event && name == null)
				d.writeInt(m.data.length);
			else if (!event) {
				d.write(Transporter.write64bitSize(m.data.length));
				d.writeByte(0);
			}
			if (!event || name == null)
				d.write(m.data);
			return b.toByteArray();
		}

		/** [kind, op, id, msgInfo] of a message on the node */
		private DataOutputStream answer(int kind, int op, TlqMsgInfo info, TlqNode.Msg m) throws IOException {
			info.msgType = m.type;
			info.msgLen = m.type == TlqMsgInfo.FILE_MSG ? m.fileName.getBytes().length : m.data.length;
			info.usrContext = m.usrContext;
			info.priorNo = m.priority;
			info.expiry = m.expiry;
			info.msgId.time = m.time;
			info.msgId.id = m.id;
			info.msgId.rgsLoc = m.location;
			info.checkValue();
			DataOutputStream d = begin(kind, op);
			d.writeInt(id);
			ReadAndWrite.writeMessageInfo(d, info.changeToNet());
			return d;
		}

		private ByteArrayOutputStream group;

		private DataOutputStream begin(int kind, int op) throws IOException {
			group = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(group);
			d.writeByte(kind);
			d.writeByte(op);
			return d;
		}

		private void ok(int kind, int op) throws IOException {
			DataOutputStream d = begin(kind, op);
			d.writeInt(0);
			send(null);
		}

		/** A group: what begin started, in one packet, then the content in packets that never cross a 10 MB block */
		private void send(byte[] content) throws IOException {
			byte[] first = group.toByteArray();
			out.writeShort(0xffff);
			out.write(Transporter.write64bitSize(first.length + (content == null ? 0 : content.length)));
			out.writeByte(0);
			packet(first, 0, first.length);
			for (int i = 0; content != null && i < content.length; i += PACKET)
				packet(content, i, Math.min(PACKET, content.length - i));
			out.flush();
		}

		private void packet(byte[] b, int off, int len) throws IOException {
			out.writeShort(0xfcfc);
			out.writeInt(len);
			out.write(b, off, len);
		}

		/** The bytes of the next group, passing over heartbeats */
		private byte[] readGroup() throws IOException {
			int head;
			while ((head = in.readUnsignedShort()) == 0xfbfb)
				in.readInt();
			if (head != 0xffff)
				throw new IOException("not a group");
			byte[] size = new byte[Transporter.SIZESTRLENGTH];
			in.readFully(size);
			in.readByte();
			long total = Transporter.read64bitSize(size);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			while (all.size() < total) {
				if (in.readUnsignedShort() != 0xfcfc)
					throw new IOException("not a packet");
				byte[] p = new byte[in.readInt()];
				in.readFully(p);
				all.write(p);
			}
			return all.toByteArray();
		}
	}
}
