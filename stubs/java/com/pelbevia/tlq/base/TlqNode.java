package com.pelbevia.tlq.base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the maker's code: one TLQ node held in memory. The stand-ins of the TLQ base
 * library, of the client broker and of the native library jtlq_adapter all work on it:
 * queues, transactions per session, events, delete by message id, and topics.
 */
public class TlqNode {
	public final static int EVENT_M_RECEIVE = 0x0040;
	public final static int EVENT_M_DELETE  = 0x0200;

	private static Hashtable nodes = new Hashtable(); // "host:port" (or "" for the local node) -> node
	private static short sequence = 0;

	private short location;
	private Hashtable queues = new Hashtable();  // queue name -> Vector of Msg
	private Hashtable events = new Hashtable();  // queue name -> Vector of Event
	private Vector sessions = new Vector();
	private Vector kept = new Vector();          // persistent publications

	/** A message on the node: a buffer, or a file's bytes with the name it is delivered as */
	public static class Msg {
		public int type;
		public byte[] data;
		public String fileName;
		public byte[] usrContext;
		public int priority;
		public int expiry;
		public int time;
		public short id;
		public short location;
		String topic;
		long putAt;

		public Msg(int type, byte[] data, String fileName, byte[] usrContext, int priority, int expiry) {
			this.type = type;
			this.data = data;
			this.fileName = fileName;
			this.usrContext = usrContext;
			this.priority = priority;
			this.expiry = expiry;
		}
	}

	/** An event of a queue and the message it concerns */
	public static class Event {
		public int style;
		public int time;
		public Msg msg;
	}

	/** A session (a QCU, a client of the broker, a login of the adapter) */
	public static class Session {
		public TlqNode node;
		boolean inTx = false;
		Vector puts = new Vector();   // {queue, Msg} held back until commit
		Vector taken = new Vector();  // {queue, Msg} given back on rollback
		Vector topics = new Vector();
		Vector inbox = new Vector();  // Msg published to this subscriber
	}

	/** The node of a broker address, or the local node when key is null */
	public static synchronized TlqNode get(String key) {
		if (key == null)
			key = "";
		TlqNode node = (TlqNode)nodes.get(key);
		if (node == null) {
			node = new TlqNode();
			node.location = (short)(nodes.size() + 1);
			nodes.put(key, node);
		}
		return node;
	}

	public synchronized Session open() {
		Session s = new Session();
		s.node = this;
		sessions.add(s);
		return s;
	}

	public synchronized void close(Session s) throws TlqException {
		if (s.inTx)
			rollback(s);
		sessions.remove(s);
	}

	public synchronized void begin(Session s) {
		s.inTx = true;
	}

	public synchronized void commit(Session s) throws TlqException {
		if (!s.inTx)
			throw new TlqException(23, "commit without a transaction");
		for (int i = 0; i < s.puts.size(); i++) {
			Object[] put = (Object[])s.puts.elementAt(i);
			arrive((String)put[0], (Msg)put[1]);
		}
		s.puts.clear();
		s.taken.clear();
		s.inTx = false;
	}

	public synchronized void rollback(Session s) throws TlqException {
		if (!s.inTx)
			throw new TlqException(23, "rollback without a transaction");
		for (int i = s.taken.size() - 1; i >= 0; i--) {
			Object[] got = (Object[])s.taken.elementAt(i);
			list(queues, (String)got[0]).insertElementAt(got[1], 0);
		}
		s.puts.clear();
		s.taken.clear();
		s.inTx = false;
		notifyAll();
	}

	/** Gives the message its id and queues it, or holds it back until commit */
	public synchronized void put(Session s, String queue, Msg m) throws TlqException {
		queue = checkName(queue, 32, "invalid queue name");
		stamp(m);
		if (s.inTx)
			s.puts.add(new Object[] {queue, m});
		else
			arrive(queue, m);
	}

	/** Takes the oldest message of the highest priority, waiting up to wait seconds (negative: until one comes) */
	public synchronized Msg get(Session s, String queue, int wait) throws TlqException {
		queue = checkName(queue, 32, "invalid queue name");
		Vector list = list(queues, queue);
		long end = deadline(wait);
		while (true) {
			Msg best = null;
			for (int i = list.size() - 1; i >= 0; i--) {
				Msg m = (Msg)list.elementAt(i);
				if (m.expiry > 0 && System.currentTimeMillis() - m.putAt > m.expiry * 1000L)
					list.removeElementAt(i);
				else if (best == null || m.priority >= best.priority)
					best = m;
			}
			if (best != null) {
				list.remove(best);
				if (s.inTx)
					s.taken.add(new Object[] {queue, best});
				return best;
			}
			pause(end, "no message in queue " + queue);
		}
	}

	/** Takes the oldest event of a queue */
	public synchronized Event getEvent(String queue, int wait) throws TlqException {
		Vector list = list(events, checkName(queue, 32, "invalid queue name"));
		long end = deadline(wait);
		while (list.isEmpty())
			pause(end, "no event on queue " + queue);
		return (Event)list.remove(0);
	}

	public synchronized void delete(String queue, int time, short id, short location) throws TlqException {
		queue = checkName(queue, 32, "invalid queue name");
		Vector list = list(queues, queue);
		for (int i = 0; i < list.size(); i++) {
			Msg m = (Msg)list.elementAt(i);
			if (m.time == time && m.id == id && m.location == location) {
				list.removeElementAt(i);
				event(queue, EVENT_M_DELETE, m);
				return;
			}
		}
		throw new TlqException(7, "message <" + time + "," + id + "," + location + "> does not exist in queue " + queue);
	}

	/** Gives the message to every subscriber of the topic; a persistent one is kept for later subscribers */
	public synchronized void publish(String topic, Msg m, boolean persist) throws TlqException {
		m.topic = checkName(topic, 40, "invalid topic").toLowerCase();
		stamp(m);
		for (int i = 0; i < sessions.size(); i++) {
			Session sub = (Session)sessions.elementAt(i);
			if (sub.topics.contains(m.topic))
				sub.inbox.add(m);
		}
		if (persist)
			kept.add(m);
		notifyAll();
	}

	public synchronized void deletePublication(String topic, int time, short id) throws TlqException {
		topic = checkName(topic, 40, "invalid topic").toLowerCase();
		for (int i = 0; i < kept.size(); i++) {
			Msg m = (Msg)kept.elementAt(i);
			if (m.topic.equals(topic) && m.time == time && m.id == id) {
				kept.removeElementAt(i);
				return;
			}
		}
		throw new TlqException(7, "publication does not exist on topic " + topic);
	}

	public synchronized void subscribe(Session s, String topic) throws TlqException {
		topic = checkName(topic, 40, "invalid topic").toLowerCase();
		if (s.topics.contains(topic))
			throw new TlqException(39, "subscribed already to topic " + topic);
		s.topics.add(topic);
		for (int i = 0; i < kept.size(); i++)
			if (((Msg)kept.elementAt(i)).topic.equals(topic))
				s.inbox.add(kept.elementAt(i));
	}

	public synchronized void unsubscribe(Session s, String topic) throws TlqException {
		topic = checkName(topic, 40, "invalid topic").toLowerCase();
		if (!s.topics.remove(topic))
			throw new TlqException(7, "not subscribed to topic " + topic);
		for (int i = s.inbox.size() - 1; i >= 0; i--)
			if (((Msg)s.inbox.elementAt(i)).topic.equals(topic))
				s.inbox.removeElementAt(i);
	}

	/** Takes the oldest message published to this subscriber on the topic */
	public synchronized Msg getSubscribed(Session s, String topic, int wait) throws TlqException {
		topic = checkName(topic, 40, "invalid topic").toLowerCase();
		long end = deadline(wait);
		while (true) {
			for (int i = 0; i < s.inbox.size(); i++)
				if (((Msg)s.inbox.elementAt(i)).topic.equals(topic))
					return (Msg)s.inbox.remove(i);
			pause(end, "no message on topic " + topic);
		}
	}

	/** The names of a file message, "src [dst]" (a name with blanks is quoted) */
	public static String[] fileNames(String names) throws TlqException {
		Vector v = new Vector();
		Matcher m = Pattern.compile("\"([^\"]*)\"|([^\\s\"]+)").matcher(names.trim());
		while (m.find())
			v.add(m.group(1) != null ? m.group(1) : m.group(2));
		if (v.isEmpty())
			throw new TlqException(36, "invalid file name");
		return (String[])v.toArray(new String[v.size()]);
	}

	/** A file message is delivered as dst, or as src when no dst is given (an absolute src by its last name) */
	public static String deliveredName(String names) throws TlqException {
		String[] v = fileNames(names);
		File name = new File(v[v.length - 1]);
		return name.isAbsolute() ? name.getName() : name.getPath();
	}

	/** The message of a put: the first size bytes of data (all of them when size is negative), which name the file of a file message */
	public static Msg message(int type, byte[] data, int size, String filesDir, boolean remove, byte[] usrContext, int priority, int expiry) throws TlqException {
		if (size >= 0 && size < data.length)
			data = Arrays.copyOf(data, size);
		if (type == 1)
			return readFile(new String(data), filesDir, remove, usrContext, priority, expiry);
		return new Msg(0, data, null, usrContext, priority, expiry);
	}

	/** A file message: the source that names gives, read from filesDir (the working directory when null) or an absolute path */
	private static Msg readFile(String names, String filesDir, boolean remove, byte[] usrContext, int priority, int expiry) throws TlqException {
		File src = new File(fileNames(names)[0]);
		if (!src.isAbsolute())
			src = new File(filesDir, src.getPath());
		try {
			byte[] data = Files.readAllBytes(src.toPath());
			if (remove)
				src.delete();
			return new Msg(1, data, deliveredName(names), usrContext, priority, expiry);
		} catch (IOException e) {
			throw new TlqException(105, "can't read file " + src + ": " + e);
		}
	}

	/** Writes a file message into filesDir (the working directory when null), making its sub-directories */
	public static void writeFile(Msg m, String filesDir) throws TlqException {
		File f = new File(filesDir, m.fileName);
		try {
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			Files.write(f.toPath(), m.data);
		} catch (IOException e) {
			throw new TlqException(106, "can't write file " + f + ": " + e);
		}
	}

	private void stamp(Msg m) {
		m.putAt = System.currentTimeMillis();
		m.time = (int)(m.putAt / 1000);
		m.id = ++sequence;
		m.location = location;
	}

	private void arrive(String queue, Msg m) {
		list(queues, queue).add(m);
		event(queue, EVENT_M_RECEIVE, m);
	}

	private void event(String queue, int style, Msg m) {
		Event e = new Event();
		e.style = style;
		e.time = (int)(System.currentTimeMillis() / 1000);
		e.msg = m;
		list(events, queue).add(e);
		notifyAll();
	}

	private static Vector list(Hashtable table, String name) {
		Vector list = (Vector)table.get(name);
		if (list == null) {
			list = new Vector();
			table.put(name, list);
		}
		return list;
	}

	/** A name without its trailing NUL bytes and blanks */
	private static String checkName(String name, int errno, String why) throws TlqException {
		if (name == null || name.trim().length() == 0)
			throw new TlqException(errno, why);
		return name.trim();
	}

	private static long deadline(int wait) {
		return wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
	}

	private void pause(long end, String why) throws TlqException {
		long left = end - System.currentTimeMillis();
		if (left <= 0)
			throw new TlqException(41, why);
		try {
			wait(end == Long.MAX_VALUE ? 0 : left);
		} catch (InterruptedException e) {
			throw new TlqException(41, why);
		}
	}
}
