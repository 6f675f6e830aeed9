/*
 * Tests two tools. AutoCreateCode, run in a child JVM, turns a structure description file into a
 * Java class of read and write methods, and the test checks that this class compiles.
 * GetXmlToMap.getMap reads an XML error list into a map from each MACRO to its comment text.
 */
package pelbevia.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void autoCreateCodeWritesAReadAndAWriteMethodForEachStructure() throws Exception {
		// the author's file names are plain file names in the working directory here
		String cof = "#Tlq_PSInfo 2 264\r\n#topicName\r\n#byte[]\r\n#0\r\n#257\r\n#persistFlag\r\n#byte\r\n#257\r\n#1\r\n"
				+ "#Tlq_MsgId 1 8\r\n#time\r\n#int\r\n#0\r\n#4\r\n^\r\n";
		// Each structure line gives a name, a field count and a total size; each field gives a
		// name, type, offset and length; "^" ends the list. The generated checkOffsetInWrite(…,
		// 257, …) and "264 - size" below follow from these values.
		Files.write(new File(tmp.getRoot(), "D:\\test\\jthinclient\\struct.cof").toPath(), cof.getBytes());
		// The classpath is the place AutoCreateCode was loaded from, so the child JVM runs the
		// same build as the test.
		String classes = new File(AutoCreateCode.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The working directory is the temporary root, so the tool reads its input there and
		// writes its output there; exit code 0 means it finished.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, AutoCreateCode.class.getName())
				.directory(tmp.getRoot()).inheritIO().start();
		assertEquals(0, p.waitFor());

		String code = new String(Files.readAllBytes(new File(tmp.getRoot(), "D:\\test\\jthinclient\\StructRAndW.java").toPath()));
		assertTrue(code.startsWith("package pelbevia.jthinapi;"));
		assertTrue(code.contains("static public void readPSInfo(DataInputStream input, Tlq_PSInfo s)"));
		assertTrue(code.contains("static public void writePSInfo(DataOutputStream output, Tlq_PSInfo s)"));
		// The write method checks persistFlag's offset of 257, then pads the structure up to its
		// 264 bytes.
		assertTrue(code.contains("size = checkOffsetInWrite(output, 257, size);"));
		assertTrue(code.contains("int complementSize = 264 - size;"));
		assertTrue(code.contains("static public void readMsgId(") && code.contains("static public void writeMsgId("));
		assertTrue(code.endsWith("}"));
		assertTrue(code.contains("input.readFully(s.topicName);") && code.contains("output.writeByte(s.persistFlag);"));

		// the generated class compiles beside the structures it reads and writes
		File src = tmp.newFolder("src");
		// Minimal Tlq_PSInfo and Tlq_MsgId classes with only the described fields, in the same
		// package, so the generated code can reach their package-private fields; the compiler
		// returns 0 on success.
		Files.write(new File(src, "StructRAndW.java").toPath(), code.getBytes());
		Files.write(new File(src, "Tlq_PSInfo.java").toPath(),
				"package pelbevia.jthinapi; public class Tlq_PSInfo { byte[] topicName = new byte[257]; byte persistFlag; }".getBytes());
		Files.write(new File(src, "Tlq_MsgId.java").toPath(), "package pelbevia.jthinapi; public class Tlq_MsgId { int time; }".getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(),
				src.getPath() + "/StructRAndW.java", src.getPath() + "/Tlq_PSInfo.java", src.getPath() + "/Tlq_MsgId.java"));
	}

	@Test
	public void getXmlToMapGivesTheMacroAndCommentPairs() throws Exception {
		File xml = tmp.newFile("errormsg.xml");
		Files.write(xml.toPath(), ("<errors><error><MACRO> TLQ_ENOMSG </MACRO><comment> no message </comment></error>"
				+ "<error><MACRO>TLQ_EPARA</MACRO><other>x</other><comment>invalid parameter</comment></error></errors>").getBytes());
		// Whitespace around MACRO and comment text is dropped, and elements other than MACRO and
		// comment are ignored.
		HashMap map = GetXmlToMap.getMap(xml.getPath());
		assertEquals(2, map.size());
		assertEquals("no message", map.get("TLQ_ENOMSG"));
		assertEquals("invalid parameter", map.get("TLQ_EPARA"));
	}
}
