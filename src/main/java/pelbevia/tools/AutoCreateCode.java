package pelbevia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**************************************************************/
/* This class realizes the automatic generation of code.      */
/* It reads information from the config file and              */
/* creates a series of reading and writing functions.         */
/* Note:                                                      */
/* This code only works on PC                                 */
/**************************************************************/
public class AutoCreateCode  {
    // struct information file
    FileInputStream input;
    // code file
    FileOutputStream output;
    // store structures information
    Vector structs = new Vector();

    // do not need any parameter.
    public AutoCreateCode()  {}

    // it runs the steps in order: struct.cof in, StructRAndW.java out.
    public static void main(String[] args) {
	// Steps must run in this order: the config is read first, the head opens the class, and
	// createTail closes the class and the output stream. If a step fails, it only prints a stack
	// trace and the later steps still run.
	AutoCreateCode code = new AutoCreateCode();

	code.openConfigFile();
	code.createFile();
	code.createHead();
	code.createPrepare();
	code.createBody();
	code.createTail();
    }

    // this method opens the config file wanted read.
    public void openConfigFile()  {
	try {
	    File file;

	    // The path is fixed and Windows-style, which is why the class note says it only works on
	    // PC.
	    file = new File("D:\\test\\jthinclient\\struct.cof");
	    input = new FileInputStream(file);
	    readInfo();
	    input.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method creates a file wanted write.
    public void createFile() {
	try {
	    File file;

	    file = new File("D:\\test\\jthinclient\\StructRAndW.java");
	    // An existing StructRAndW.java is overwritten.
	    output = new FileOutputStream(file);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method create some necessary code.
    public void createHead() {
	try {
	    String code = "";

	    // The generated file uses CRLF line ends, and getBytes encodes it in the platform default
	    // charset.
	    code += "package pelbevia.jthinapi;\r\n";
	    code += "import java.io.DataOutputStream;\r\n";
	    code += "import java.io.DataInputStream;\r\n";
	    code += "import java.io.IOException;\r\n";
	    code += "public class StructRAndW {\r\n";
	    byte bt[] = code.getBytes();

	    output.write(bt);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method completes the code file and close output file stream.
    public void createTail() {
	try {
	    // This brace closes the class opened in createHead, so it must be written last.
	    String code = "}";
	    byte bt[] = code.getBytes();

	    output.write(bt);
	    output.flush();
	    output.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method creates some indispensability method for code.
    public void createPrepare() {
	try {
	    String code;
	    byte bt[];

	    // this function compare offset with size for write.
	    code = "\r\n" +
		"static private int checkOffsetInWrite(\r\n" +
		"DataOutputStream output,\r\n" +
		"int offset,\r\n" +
		"int size)\r\n" +
		"throws IOException {\r\n" +
		"   if (offset > size) {\r\n" +
		"   int complementSize = offset - size;\r\n" +
		"   for (int i = 0; i < complementSize; i++)\r\n" +
		"       output.writeByte(0);\r\n" +
		"   size = offset;\r\n}\r\n" +
		"return size;\r\n}\r\n";
	    // The generated helper pads with zero bytes from the current size up to the field offset.
	    // For example, size 6 and offset 8 writes 2 zeros and returns 8. When the offset is not
	    // past size, nothing is written.
	    bt = code.getBytes();
	    output.write(bt);

	    // this function compare offset with size for read.
	    code = "\r\n" +
		"static private int checkOffsetInRead(\r\n" +
		"DataInputStream input,\r\n" +
		"int offset,\r\n" +
		"int size)\r\n" +
		"throws IOException {\r\n" +
		"   if (offset > size) {\r\n" +
		"   int complementSize = offset - size;\r\n" +
		"   for (int i = 0; i < complementSize; i++)\r\n" +
		"       input.readByte();\r\n" +
		"   size = offset;\r\n}\r\n" +
		"return size;\r\n}\r\n";
	    // This is the read twin of the helper above: it skips the same gap bytes so reads stay
	    // aligned with writes.
	    bt = code.getBytes();
	    output.write(bt);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method creates body of class that include all methods.
    public void createBody() {
	try {
	    for (int i = 0; i < structs.size(); i++) {
		// a structure corrpond a function.
		createMethod((Struct)structs.elementAt(i));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method creates a method according a structure.
    public void createMethod(Struct st)
	throws Exception {
	Field field;
	String readCode;
	String writeCode;

	// create the head of each function.
	readCode = "static public void read" + st.structName.substring(4)
       	    + "(DataInputStream input, " + st.structName + " s)\r\n"
	    + "        throws IOException {\r\n"
	    + "\r\n"
	    + "    int size = 0;\r\n"
	    + "    int count = 0;\r\n";
	// Both method names drop the first four characters of structName, so a name shorter than four
	// characters throws.
	writeCode = "static public void write" + st.structName.substring(4)
	    + "(DataOutputStream output, " + st.structName + " s)\r\n"
	    + "        throws IOException {\r\n"
	    + "\r\n"
	    + "    int size = 0;\r\n"
	    + "    int count = 0;\r\n";

	// create the code part of func
	for (int i = 0; i < st.filedNumber; i++) {
	    // A type is capitalized to pick the stream method, so "int" gives readInt and writeInt.
	    field = (Field)st.fields.elementAt(i);
	    // a byte array is read and written whole, a number as its type.
	    String type = field.type.endsWith("[]") ? "" : field.type.substring(0, 1).toUpperCase() + field.type.substring(1);
	    readCode += "size = checkOffsetInRead(input, "
		+ String.valueOf(field.offset) + ", size);\r\n";
	    readCode += type.equals("") ? "input.readFully(s." + field.fieldName + ");\r\n"
		: "s." + field.fieldName + " = input.read" + type + "();\r\n";
	    readCode += "size = size + " + String.valueOf(field.size)
		+ ";\r\n";
	    readCode += "count++;\r\n";
	    writeCode += "size = checkOffsetInWrite(output, "
		+ String.valueOf(field.offset) + ", size);\r\n";
	    writeCode += "output.write" + type + "(s." + field.fieldName + ");\r\n";
	    writeCode += "size = size + " + String.valueOf(field.size)
		+ ";\r\n";
	    writeCode += "count++;\r\n";
	    // After the last field, the record is padded up to sizeof. For example, sizeof 12 with
	    // fields ending at 10 adds 2 bytes. A struct with zero fields gets no padding.
	    if (i == st.filedNumber - 1) {
		readCode += "if (" + String.valueOf(st.sizeof) + " > size) {\r\n"
		    + "    int complementSize = " + String.valueOf(st.sizeof)
		    + " - size;\r\n"
		    + "        for (int i = 0; i < complementSize; i++)\r\n"
		    + "            input.readByte();\r\n"
		    + "        }\r\n";
		writeCode += "if (" + String.valueOf(st.sizeof)
		    + " > size) {\r\n"
		    + "    int complementSize = " + String.valueOf(st.sizeof)
		    + " - size;\r\n"
		    + "        for (int i = 0; i < complementSize; i++)\r\n"
		    + "            output.writeByte(0);\r\n"
		    + "        }\r\n";
	    }
	}
	readCode += "}\r\n";
	writeCode += "}\r\n";

	// write the code into ouput file stream.
	output.write(readCode.getBytes());
	output.write(writeCode.getBytes());
    }

    // it reads struct information from file.
    private void readInfo() {
	try {
	    // clear the old datas.
	    structs.clear();

	    // read the whole file.
	    byte bt[] = new byte[input.available()];
	    input.read(bt);

	    // divide the readed string into substrings.
	    String allData = new String(bt);
	    // Lines are split on CRLF only, so a config with bare LF line ends reads as a single line.
	    String datas[] = allData.split("\r\n");

	    // the loop can read a struct information.
	    int lineNumber = 0;
	    // Parsing stops at a line starting with '^', so the config must end with one. An empty
	    // line or a missing end marker throws, and the exception is caught below.
	    while(datas[lineNumber].charAt(0) != '^') {
		lineNumber = readStruct(datas, lineNumber);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // this method obtains the infomation of one structure from lines.
    // lines are now total information.
    // lineNumber is which line to begin.
    // the return value is the line number to read next time.
    private int readStruct(String lines[], int lineNumber)
	throws Exception {
	Struct st = null;

	// read a line information.
	String line[] = lines[lineNumber].split(" ");
	st = new Struct();
	st.structName = line[0].substring(1);
	st.filedNumber = Integer.parseInt(line[1]);
	st.sizeof = Integer.parseInt(line[2]);

	// read sub-fields of the structure.
	lineNumber++;
	for (int i = 0; i < st.filedNumber; i++) {
	    Field field = new Field();
	    // Each field takes four consecutive lines: name, type, offset and size, in that order.
	    field.fieldName = readField(lines, lineNumber + i * 4);
	    field.type = readType(lines, lineNumber + i * 4 + 1);
	    field.offset = readOffset(lines, lineNumber + i * 4 + 2);
	    field.size = readSize(lines, lineNumber + i * 4 + 3);
	    st.fields.add(field);
	}

	// save the infomations of struct.
	structs.add(st);

	// return the next line number to read.
	return lineNumber + st.filedNumber * 4;
    }

    // obtain the name of a field head a line.
    private String readField(String line[], int lineNumber)
	throws Exception {
	// The first character of each field line is a marker and is dropped.
	return line[lineNumber].substring(1);
    }

    // obtain the type of a field head a line.
    private String readType(String line[], int lineNumber)
	throws Exception {
	return line[lineNumber].substring(1);
    }

    // obtain the offset of a field head a line.
    private int readOffset(String line[], int lineNumber)
	throws Exception {
	return Integer.parseInt(line[lineNumber].substring(1));
    }

    // obtain the size of a field head a line.
    private int readSize(String line[], int lineNumber)
	throws Exception {
	return Integer.parseInt(line[lineNumber].substring(1));
    }

    // declaration a class according to struct.
    // simulates structure struct.
    private class Struct {
	String structName;
	int filedNumber;
	/**
	 * sizeof is the full record length in bytes, and the trailing padding is counted against it.
	 */
	int sizeof;
	Vector fields = new Vector();
    }

    // declaration a class according to field.
    private class Field {
	String fieldName;
	String type;
	/**
	 * offset is measured in bytes from the start of the record.
	 */
	int offset;
	int size;
    }
}
