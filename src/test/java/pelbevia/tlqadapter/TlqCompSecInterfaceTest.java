/*
 * Checks TlqCompSecInterface round trips: compress then decompress, and encrypt then decrypt with
 * a password. It also checks the -1 returns for an output buffer too small, input that is not
 * compressed data, and a wrong password. Each call writes its output into a caller's buffer and
 * the output length into a four-byte array.
 */
package pelbevia.tlqadapter;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class TlqCompSecInterfaceTest {
	private static final byte[] TEXT = "a message a message a message a message a message".getBytes();

	/**
	 * Reads dstLen as a big-endian int, ByteBuffer's default order, and cuts dst to that length.
	 */
	private static byte[] output(byte[] dst, byte[] dstLen) {
		return Arrays.copyOf(dst, ByteBuffer.wrap(dstLen).getInt());
	}

	@Test
	public void compressThenDecompressGivesTheInputBack() {
		byte[] packed = new byte[100], packedLen = new byte[4];
		assertEquals(0, TlqCompSecInterface.tlqCompData(TEXT, TEXT.length, packed, packedLen));
		packed = output(packed, packedLen);
		// The repeated text compresses to fewer bytes than the input.
		assertTrue(packed.length < TEXT.length);
		byte[] plain = new byte[100], plainLen = new byte[4];
		assertEquals(0, TlqCompSecInterface.tlqDeCompData(packed, packed.length, plain, plainLen));
		assertArrayEquals(TEXT, output(plain, plainLen));

		// A 10-byte output cannot hold the text, so decompression fails; the plain text given as
		// input is not compressed data and fails too.
		assertEquals(-1, TlqCompSecInterface.tlqDeCompData(packed, packed.length, new byte[10], plainLen));
		assertEquals(-1, TlqCompSecInterface.tlqDeCompData(TEXT, TEXT.length, plain, plainLen));
	}

	@Test
	public void encryptThenDecryptWithThePasswordGivesTheInputBack() {
		byte[] sealed = new byte[100], sealedLen = new byte[4];
		assertEquals(0, TlqCompSecInterface.tlqEncryptData("secret", TEXT, TEXT.length, sealed, sealedLen));
		sealed = output(sealed, sealedLen);
		assertFalse(new String(sealed).contains("message"));
		byte[] plain = new byte[100], plainLen = new byte[4];
		assertEquals(0, TlqCompSecInterface.tlqDecryptData("secret", sealed, sealed.length, plain, plainLen));
		assertArrayEquals(TEXT, output(plain, plainLen));

		assertEquals(-1, TlqCompSecInterface.tlqDecryptData("wrong", sealed, sealed.length, plain, plainLen));
		assertEquals(-1, TlqCompSecInterface.tlqEncryptData("secret", TEXT, TEXT.length, new byte[10], sealedLen));
	}
}
