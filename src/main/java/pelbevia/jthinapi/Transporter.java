/*
 * Frames byte streams over a TCP socket to a server and reads them back. Every data frame is the
 * marker pair 0xfc 0xfc, then a big-endian int payload length, then the payload. A group header is
 * 0xff 0xff, then the total length as a 32-character space-padded decimal string, then a 0x00
 * byte; a heartbeat is 0xfb 0xfb with length 0. The send methods cut a message into frames no
 * larger than the configured block size, some putting the total length (as that string or as an
 * int) at the start of the first frame, and the matching receive methods read that length and
 * gather frames until the buffer is full. connect() must run first because it creates the streams,
 * and the higher-level send and receive methods close the connection on any IOException, after
 * which the status checks refuse further calls until connect() runs again.
 */
package pelbevia.jthinapi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**API底层的packet和batch传输，以及用户验证和其他一些网络传输控制。实现动态packet长度传输。*/
public class Transporter {
	/**
	 * Lifecycle states kept in status; connect() tests only RUN, and the I/O methods test only
	 * CLOSED.
	 */
	private final int INIT = 0;
	private final int RUN = 1;
	private final int CLOSED = 2;

	/**
	 * Width of the space-padded decimal total length; TSIZESTRLENGTH adds the 0x00 byte written
	 * after it, so a first frame with a string length spends 33 bytes on that header.
	 */
	public static final int SIZESTRLENGTH =32;
	public static final int TSIZESTRLENGTH = SIZESTRLENGTH+1;

	private int status;

	private Socket socket = null;

	private String hostName = null;
	private int hostPort;

	/**
	 * packageSize is the largest payload in bytes per frame; connectTime and deadTime are the
	 * connect and read timeouts in milliseconds.
	 */
	private int packageSize;
	private int connectTime;
	private int beatTime;
	private int deadTime;

	/**
	 * Created by connect(); every frame is written through dos and read through dis, so no send or
	 * receive works before connecting.
	 */
	private DataInputStream dis = null;
	private DataOutputStream dos = null;
	private PushbackInputStream pis = null;

	/**
	 * 参数为服务器名称或IP，以及建立连接的端口号
	 */
	public Transporter(String hostName, int hostPort) {
		// Configured values are scaled to the units used here: block size from KiB to bytes (4
		// becomes 4096) and times from seconds to milliseconds. No socket is opened until
		// connect().
		this.status = INIT;
		this.hostName = hostName;
		this.hostPort = hostPort;
		this.packageSize = TlqInterface.getConfigInfo().getBlockSize() * 1024;
		this.connectTime = TlqInterface.getConfigInfo().getConnTime() * 1000;
		this.beatTime = TlqInterface.getConfigInfo().getBeatTime() * 1000;
		this.deadTime = TlqInterface.getConfigInfo().getDeadTime() * 1000;
	}

	/**
	 * 与server建立连接
	 * 
	 * @throws ConnectionException
	 */
	public void connect() throws ConnectionException {
		// A running transporter keeps its socket; a CLOSED one is not skipped, so connect() after
		// closeConnection() opens a fresh socket and returns to RUN.
		if (this.status == RUN) {
			return;
		}
		try {
			InetAddress addr = InetAddress.getByName(this.hostName);
			InetSocketAddress isa = new InetSocketAddress(addr, this.hostPort);
			this.socket = new Socket();
			// Blocks at most connectTime ms; a value of 0 means Socket.connect waits without
			// limit.
			this.socket.connect(isa, this.connectTime);
			// A read stalled past this limit throws SocketTimeoutException, which the receive
			// methods handle like any IOException by closing the connection.
			this.socket.setSoTimeout(this.deadTime); // 设置收数据超时deadTime
			this.pis = new PushbackInputStream(this.socket.getInputStream());
			this.dis = new DataInputStream(this.socket.getInputStream());
			this.dos = new DataOutputStream(this.socket.getOutputStream());
			this.status = RUN;
		} catch (IOException ioe) {
			// Releases any partly opened socket and marks the transporter CLOSED before reporting
			// the failure.
			this.closeConnection();
			throw new ConnectionException("Can't connect to server because "
					+ ioe.toString());
		}
	}

	/**
	 * 用户验证
	 * 
	 * @param verifyCode
	 *            验证用户编码
	 * @throws ConnectionException
	 */
	public void verify(int verifyCode) throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			// Authentication is a group header announcing 8 bytes, then one frame of length 8
			// holding two big-endian ints: 3 and verifyCode.
			this.sendGroupPackage(8);
			this.dos.writeByte(0xfc);
			this.dos.writeByte(0xfc);
			this.dos.writeInt(8);
			this.dos.writeInt(3);
			this.dos.writeInt(verifyCode);
			this.dos.flush();
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(
					"Error occur when veify user type due to " + e.toString());
		}
	}

	/**
	 * Same exchange as verify(int) without the code: a header announcing 4 bytes and one frame
	 * holding only the int 3.
	 */
	public void verify() throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			this.sendGroupPackage(4);
			this.dos.writeByte(0xfc);
			this.dos.writeByte(0xfc);
			this.dos.writeInt(4);
			this.dos.writeInt(3);
			this.dos.flush();
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(
					"Error occur when veify user type due to " + e.toString());
		}
	}

	/**
	 * 发送心跳包
	 * 
	 * @throws ConnectionException
	 */
	public void sendHeartBeats() throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			// Heartbeat frame: 0xfb marker pair and a zero length with no payload, flushed at
			// once.
			this.dos.writeByte(0xfb);
			this.dos.writeByte(0xfb);
			this.dos.writeInt(0);
			this.dos.flush();
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(
					"Error occur when send heartbeat package due to "
							+ e.toString());
		}
	}

	/**
	 * 关闭连接
	 */
	public void closeConnection() {
		try {
			// Status is set first so the instance counts as closed even if a close throws; the
			// close exception is ignored, so this method can be called repeatedly.
			this.status = CLOSED;
			if (this.dos != null)
				this.dos.close();
			if (this.dis != null)
				this.dis.close();
			if (this.socket != null)
				this.socket.close();
		} catch (IOException ie) {

		}
	}

	/**
	 * 发送消息
	 * 
	 * @param buf
	 * @throws ConnectionException
	 */
	public void sendMessage(ByteArrayOutputStream buf)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// The payload is split into ceil(length / packetSize) frames. With packetSize 4096 and
		// 10000 bytes, 10000 % 4096 = 1808, so 3 frames of 4096, 4096 and 1808 bytes. An empty
		// buffer gives 0 frames and writes nothing.
		int packageCount,
		length = buf.size(), position = 0, currentPackSize = getPacketSize();
		// getPacketSize() returns -1 when the configured size is not positive; then nothing is
		// sent.
		if (length == -1 || currentPackSize == -1)
			return;
		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;

		byte[] msg = buf.toByteArray();
		// The buffer is emptied before sending, so its contents are gone even when a send fails.
		buf.reset();
		try {
			for (int i = 0; i < packageCount; i++) {
				// Only the last frame shrinks to the remainder; when the length is an exact
				// multiple of the packet size, every frame is full.
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				this.sendPackage(currentPackSize, position, msg);
				position += currentPackSize;
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param msgBytes
	 * @throws ConnectionException
	 */
	public void sendMessage(byte[] msgBytes) throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// Same splitting as the ByteArrayOutputStream version, applied to the whole array.
		int packageCount, length = msgBytes.length, position = 0, currentPackSize = getPacketSize();
		if (length == -1 || currentPackSize == -1)
			return;
		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;
		try {
			for (int i = 0; i < packageCount; i++) {
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				this.sendPackage(currentPackSize, position, msgBytes);
				position += currentPackSize;
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param msgBytes
	 * @param packetLength
	 * @throws ConnectionException
	 */
	public void sendMessage(byte[] msgBytes, int packetLength)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// Only the first packetLength bytes of msgBytes are sent, split the same way; packetLength
		// must not exceed the array length, or the write throws.
		int packageCount, length = packetLength, position = 0, currentPackSize = getPacketSize();
		if (length == -1 || currentPackSize == -1)
			return;
		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;
		try {
			for (int i = 0; i < packageCount; i++) {
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				this.sendPackage(currentPackSize, position, msgBytes);
				position += currentPackSize;
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	/**
	 * 发送消息，首包中带有32字节字符串形式的消息总长度
	 * 
	 * @param msgBytes
	 * @throws ConnectionException
	 */
	public void sendMessageWithLength(byte[] msgBytes)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// The 33-byte length header counts toward the first frame's size. With packetSize 4096 and
		// a 5000-byte message, length 5033 gives 2 frames: the first carries the header plus 4063
		// message bytes, the second 5033 % 4096 = 937 bytes, and 4063 + 937 = 5000.
		int packageCount, length = msgBytes.length + TSIZESTRLENGTH, position = 0, currentPackSize = getPacketSize();
		if (length == -1 || currentPackSize == -1)
			return;

		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;
		try {
			for (int i = 0; i < packageCount; i++) {
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				if (i == 0) {
					this.sendFirstPackage(currentPackSize, position, msgBytes,
							msgBytes.length);
					// Advance only by the message bytes actually carried, since the first frame's
					// length includes the header.
					position += currentPackSize - TSIZESTRLENGTH;
				} else {
					this.sendPackage(currentPackSize, position, msgBytes);
					position += currentPackSize;
				}
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	// 消息内容前加入数据总长度，但是不包括数据总长度本身的4个字节
	public void sendMessageWithIntLength(byte[] msgBytes)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// Like sendMessageWithLength, but the header is a 4-byte int, so the first frame carries
		// packetSize - 4 message bytes. With 4096 and a 5000-byte message, 5004 bytes go in 2
		// frames: 4092 message bytes, then 908.
		int packageCount, length = msgBytes.length + 4, position = 0, currentPackSize = getPacketSize();
		if (length == -1 || currentPackSize == -1)
			return;

		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;
		try {
			for (int i = 0; i < packageCount; i++) {
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				if (i == 0) {
					this.sendFirstPackageWithIntLength(currentPackSize, position, msgBytes,
							msgBytes.length);
					position += currentPackSize - 4;
				} else {
					this.sendPackage(currentPackSize, position, msgBytes);
					position += currentPackSize;
				}
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	public void sendMessageWithLength(byte[] msgBytes, int messageLength)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// The declared messageLength, not the array length, drives both the header value and the
		// split; msgBytes must hold at least that many bytes.
		int packageCount, length = messageLength + TSIZESTRLENGTH, position = 0, currentPackSize = getPacketSize();
		if (length == -1 || currentPackSize == -1)
			return;

		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;
		try {
			for (int i = 0; i < packageCount; i++) {
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				if (i == 0) {
					this.sendFirstPackage(currentPackSize, position, msgBytes,
							messageLength);
					position += currentPackSize - TSIZESTRLENGTH;
				} else {
					this.sendPackage(currentPackSize, position, msgBytes);
					position += currentPackSize;
				}
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	public void sendMessageWithIntLength(byte[] msgBytes, int messageLength)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// Int-header variant with a caller-given length; both the header value and the split use
		// messageLength, so msgBytes must hold that many bytes.
		int packageCount, length = messageLength + 4, position = 0, currentPackSize = getPacketSize();
		if (length == -1 || currentPackSize == -1)
			return;

		if (((length % currentPackSize) > 0))
			packageCount = length / currentPackSize + 1;
		else
			packageCount = length / currentPackSize;
		try {
			for (int i = 0; i < packageCount; i++) {
				if ((i == (packageCount - 1))
						&& (length % currentPackSize > 0)) {
					currentPackSize = length % currentPackSize;
				}
				if (i == 0) {
					this.sendFirstPackageWithIntLength(currentPackSize, position, msgBytes,
							messageLength);
					position += currentPackSize - 4;
				} else {
					this.sendPackage(currentPackSize, position, msgBytes);
					position += currentPackSize;
				}
			}
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	/**
	 * Write the first data block of a large message
	 * 
	 * @param length
	 * @param position
	 * @param msgBytes
	 * @param messageLength
	 * @throws IOException
	 */
	public void sendFirstPackage(int length, int position, byte[] msgBytes,
			int messageLength) throws IOException {
		// length is the whole frame payload including the 33-byte header, so length - 33 message
		// bytes follow; length must be at least 33.
		this.dos.writeByte(0xfc);
		this.dos.writeByte(0xfc);
		this.dos.writeInt(length);
		byte[] msgInfo = Transporter.write64bitSize(messageLength);
		this.dos.write(msgInfo);
		this.dos.writeByte(0x00);
		this.dos.write(msgBytes, position, length - TSIZESTRLENGTH);
		this.dos.flush();
	}

	/**
	 * The frame payload is the 4-byte messageLength, then length - 4 message bytes; length counts
	 * both.
	 */
	public void sendFirstPackageWithIntLength(int length, int position, byte[] msgBytes,
			int messageLength) throws IOException {
		this.dos.writeByte(0xfc);
		this.dos.writeByte(0xfc);
		this.dos.writeInt(length);
		this.dos.writeInt(messageLength);
		this.dos.write(msgBytes, position, length - 4);
		this.dos.flush();
	}

	/**
	 * 发送消息组头，包含消息总长度
	 * 
	 * @throws ConnectionException
	 */
	public void sendGroupPackage(long msgLength) throws ConnectionException {
		// Writes the marker, the 32-character total length and the 0x00 terminator;
		// receiveGroupPackage() parses this same layout.
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			this.dos.writeByte(0xff);
			this.dos.writeByte(0xff);
			byte[] msgInfo = Transporter.write64bitSize(msgLength);
			this.dos.write(msgInfo);
			this.dos.writeByte(0x00);
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	/**
	 * Write the length of a large message as a 32-byte string padded with leading spaces
	 */
	public static byte[] write64bitSize(long msgLength) {
		// A long prints as at most 20 characters, so the loop always pads to exactly 32; 8 becomes
		// 31 spaces and then "8". The bytes use the platform default charset.
		String msgInfo = String.valueOf(msgLength);
		int real64length = msgInfo.length();
		for (int i = 0; i < (SIZESTRLENGTH - real64length); i++)
			msgInfo = " " + msgInfo;
		return msgInfo.getBytes();
	}

	/**
	 * Write a data block of a large message
	 * 
	 * @param length
	 * @param position
	 * @param msg
	 * @throws IOException
	 */
	public void sendPackage(int length, int position, byte[] msg)
			throws IOException {
		this.dos.writeByte(0xfc);
		this.dos.writeByte(0xfc);
		this.dos.writeInt(length);
		this.dos.write(msg, position, length);
		this.dos.flush();
	}

	/**
	 * Receives the group header of a large message and returns the total length
	 * 
	 * @return
	 * @throws ConnectionException
	 */
	public long receiveGroupPackage() throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			byte head = this.dis.readByte();
			byte tail = this.dis.readByte();
			// Any other marker pair means the stream is out of step; the connection is closed
			// rather than resynchronised.
			if (head != (byte) 0xff || tail != (byte) 0xff) {
				this.pis.unread(head);
				this.pis.unread(tail);
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from transfer package");
			}
			byte[] msgLength = new byte[SIZESTRLENGTH]; // 因为没有head,已经取得最前2
														// offset字节
			this.dis.readFully(msgLength);
			// Discards the 0x00 terminator that follows the size string.
			this.dis.readByte();
			return Transporter.read64bitSize(msgLength);
		} catch (IOException e) {
			this.closeConnection();
			throw new ConnectionException(e.toString());
		}
	}

	/**
	 * Read the length of a large message from a space-padded string
	 */
	public static long read64bitSize(byte[] msgLength) throws IOException {
		long length = 0;
		// Decoded with the default charset and trimmed of its padding; a non-numeric field makes
		// Long.parseLong throw NumberFormatException.
		String msgInfo = new String(msgLength);
		length = Long.parseLong(msgInfo.trim());
		return length;
	}

	public byte[] receiveMessageWithIntLength() throws ConnectionException{
		if(this.status == CLOSED){
			throw new ConnectionException("Connection has already been closed");
		}
		try{
			byte head = this.dis.readByte();
			byte tail = this.dis.readByte();
			if(head != (byte)0xfc || tail != (byte)0xfc){
				this.pis.unread(head);
				this.pis.unread(tail);
				this.closeConnection();
				throw new ConnectionException("Error data readed from transfer package");
			}
			// realLength also counts the 4-byte messageLength int, so this first frame carries
			// realLength - 4 message bytes.
			int realLength = this.dis.readInt();
	        int messageLength = this.dis.readInt();
			// Sized by the sender's declared total; the first frame fills the start and later
			// frames append after it.
			byte[] buf = new byte[messageLength];
			int position = 0;
			int currentRead = 0;
			int remainingBytes = realLength - 4;
			while(remainingBytes > 0){
				// read may return fewer bytes than asked, so it loops until the frame is complete;
				// -1 means the peer closed the stream.
				currentRead = this.dis.read(buf, position, remainingBytes);
				if(currentRead == -1)
					break;
				position += currentRead;
				remainingBytes -= currentRead;
			}
			// A first frame cut short by the end of the stream closes the connection.
			if(position - 0 != (realLength-4)){
				this.closeConnection();
				throw new ConnectionException("Error data readed from transfer package");
			}
			// The remaining frames are appended by receivePackage, each returning its payload
			// length. For messageLength 5000 with a 4096-byte first frame (4092 data), one more
			// frame of 908 brings position to 5000.
			while(position < messageLength){
				position += this.receivePackage(buf, position);
			}
			if(position != messageLength){
				this.closeConnection();
				throw new ConnectionException("Error data readed from connection");
			}
			return buf;
		}catch(IOException ie){
			this.closeConnection();
			throw new ConnectionException(ie.toString());
		}
	}
	
	/**
	 * 接收首包中带有消息总长度的消息
	 * @return
	 * @throws ConnectionException
	 */
	public byte[] receiveMessageWithLength() throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			byte head = this.dis.readByte();
			byte tail = this.dis.readByte();
			if (head != (byte) 0xfc || tail != (byte) 0xfc) {
				this.pis.unread(head);
				this.pis.unread(tail);
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from transfer package");
			}
			// realLength includes the 33-byte header, so realLength - 33 message bytes follow in
			// this frame.
			int realLength = this.dis.readInt();
			byte[] msgLength = new byte[SIZESTRLENGTH];
			this.dis.readFully(msgLength);

			this.dis.readByte();
			long messageLength = Transporter.read64bitSize(msgLength);
			// The total is parsed as a long and cast to int to size the array.
			byte[] buf = new byte[(int) messageLength];

			int position = 0;// 从0开始读realLength-1,共realLength-position个字节
			int currentRead = 0;
			int remainingBytes = realLength - TSIZESTRLENGTH;
			while (remainingBytes > 0) {
				currentRead = this.dis.read(buf, position, remainingBytes);
				if (currentRead == -1)
					break;
				position += currentRead;
				remainingBytes -= currentRead;
			}
			if (position - 0 != (realLength - TSIZESTRLENGTH)) {
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from transfer package");
			}
			// Later frames are appended until the declared total is reached.
			while (position < messageLength) {
				position += this.receivePackage(buf, position);
			}
			if (position != messageLength) {
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from connection");
			}
			return buf;
		} catch (IOException ie) {
			this.closeConnection();
			throw new ConnectionException(ie.toString());
		}
	}

	/**
	 * 接收消息
	 * 
	 * @param buf
	 * @throws ConnectionException
	 */
	public void receiveMessage(byte[] buf) throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// Fills the whole array, so the caller must know the total length beforehand; an empty
		// array reads nothing.
		int position = 0, messageLength = buf.length;
		while (position < messageLength) {
			position += this.receivePackage(buf, position);
		}
		if (position != messageLength) {
			this.closeConnection();
			throw new ConnectionException(
					"Error data readed from transfer package");
		}
	}

	/**
	 * 接收消息
	 * 
	 * @param buf
	 * @param messageLength
	 * @throws ConnectionException
	 */
	public void receiveMessage(byte[] buf, int messageLength)
			throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// Reads frames until messageLength bytes are in buf; buf must be at least that large.
		int position = 0;
		while (position < messageLength) {
			position += this.receivePackage(buf, position);
		}
		if (position != messageLength) {
			this.closeConnection();
			throw new ConnectionException(
					"Error data readed from transfer package");
		}
	}

	/**
	 * 接收一个包到buf中
	 * 
	 * @param buf
	 * @param position
	 *            指示目前读到的位置
	 * @return 本包读到的字节数
	 * @throws ConnectionException
	 */
	private int receivePackage(byte[] buf, int position)
			throws ConnectionException {
		// Reads one frame into buf at position and returns its payload length, which the callers
		// add to their running position; a zero-length frame returns 0 and leaves buf unchanged.
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			byte head = this.dis.readByte();
			byte tail = this.dis.readByte();
			if (head != (byte) 0xfc || tail != (byte) 0xfc) {
				this.pis.unread(head);
				this.pis.unread(tail);
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from transfer package");
			}
			int realLength = this.dis.readInt();
			int currentRead = 0;
			int originPosition = position;
			int remainingBytes = realLength;
			while (remainingBytes > 0) {
				currentRead = this.dis.read(buf, position, remainingBytes);
				if (currentRead == -1)
					break;
				position += currentRead;
				remainingBytes -= currentRead;
			}
			// A stream ending mid-frame leaves a shortfall; the connection is closed instead of
			// returning partial data.
			if (position - originPosition != realLength) {
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from transfer package");
			}
			return realLength;
		} catch (IOException ie) {
			this.closeConnection();
			throw new ConnectionException(ie.toString());
		}
	}

	/**
	 * 接收单个消息
	 * 
	 * @return
	 * @throws ConnectionException
	 */
	public byte[] receivePackage() throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		try {
			byte head = this.dis.readByte();
			byte tail = this.dis.readByte();
			if (head != (byte) 0xfc || tail != (byte) 0xfc) {
				this.pis.unread(head);
				this.pis.unread(tail);
				this.closeConnection();
				throw new ConnectionException(
						"Error data readed from transfer package");
			}
			// The frame payload comes back as a new array of exactly realLength bytes.
			int realLength = this.dis.readInt();
			return this.receive(realLength);
		} catch (IOException ie) {
			this.closeConnection();
			throw new ConnectionException(ie.toString());
		}
	}

	/**
	 * 从服务器中取数据
	 * 
	 * @param realLength
	 * @return
	 * @throws ConnectionException
	 */
	private byte[] receive(int realLength) throws ConnectionException {
		if (this.status == CLOSED) {
			throw new ConnectionException("Connection has already been closed");
		}
		// The array is sized from the frame header and filled by reading until it is full or the
		// stream ends.
		byte[] buf = new byte[realLength];
		int currentRead = 0;
		int position = 0;
		int remainingBytes = realLength;
		try {
			while (remainingBytes > 0) {
				currentRead = this.dis.read(buf, position, remainingBytes);
				if (currentRead == -1)
					break;
				position += currentRead;
				remainingBytes -= currentRead;
			}
		} catch (IOException ie) {
			this.closeConnection();
			throw new ConnectionException(ie.toString());
		}
		// A short read means the peer closed the stream mid-frame.
		if (position != realLength) {
			this.closeConnection();
			throw new ConnectionException("Error data readed from transfer package");
		}
		return buf;
	}

	/**
	 * 取得每次发送的消息字节数
	 * 
	 * @return
	 */
	public int getPacketSize() {
		// The send methods treat -1 as "send nothing".
		if (this.packageSize > 0)
			return this.packageSize;
		return -1;
	}

	/**
	 * 返回连接状态
	 * 
	 * @return
	 */
	public boolean isClosed() {
		// True only after closeConnection(); a transporter that has not yet connected reports
		// false.
		return this.status == CLOSED;
	}

}
