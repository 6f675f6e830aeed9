/*
 * Wraps one named java.util.logging logger that writes rotating log files, plus a table that maps
 * numeric error codes, kept as decimal strings, to description text. The constructor fills the
 * table from built-in entries. start must run before anything is written: every log method returns
 * at once while started is false. end closes the file handler and clears started so start can run
 * again. Exceptions are turned into text by printing their stack trace into one shared byte
 * buffer, which is reset after each use. The private helpers can instead build the table from a
 * header of #define lines and an XML description file, and write the setup method back out as Java
 * source.
 */
package pelbevia.jthinapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import pelbevia.tools.GetXmlToMap;

public class Log {
	/**
	 * Custom level with value 1029, above SEVERE's 1000, so its records pass the SEVERE threshold
	 * that start sets on both the logger and the handler.
	 */
	private class ErrorLevel extends Level
	{
		public ErrorLevel()
		{
			super("Error", 1029);
		}
	}
	/**
	 * Value 1030 also passes the SEVERE filter; every logException record uses this level.
	 */
	private class ExceptionLevel extends Level
	{
		public ExceptionLevel()
		{
			super("Exception", 1030);
		}
	}

	/**
	 * Logger.getLogger returns the same logger for the same name, so all Log instances share this
	 * logger and whatever handlers are attached to it.
	 */
	private Logger logger = Logger.getLogger("java thin client api");
	private PrintStream print = null;
	/**
	 * Target of print; each logException call captures one stack trace here, copies it out and
	 * resets it, so the buffer never carries text from one call into the next.
	 */
	private ByteArrayOutputStream out = null;
	/**
	 * Volatile because logError reads it without taking the object lock.
	 */
	volatile boolean  started = false;
	ErrorLevel errorLevel = null;
	ExceptionLevel exceptionLevel = null;
	/**
	 * Keyed by the decimal string of the code, so code 3002 is stored and looked up as "3002".
	 */
	private HashMap errors = new HashMap();
	/**
	 * Header macro name to resolved numeric string; processErrNumber and readErrorDes both read
	 * it.
	 */
	private HashMap errorNumbers = new HashMap();

	private String filename = null;
	int fileCount = 0;
	
	public Log() throws LogException
	{
		out = new ByteArrayOutputStream();
		print = new PrintStream(out);
		
		errorLevel = new ErrorLevel();
		exceptionLevel = new ExceptionLevel();
		
		// The table comes from the built-in entries, not from the files that setupByFile reads.
		setup();
	}
	
	/**
	 * Returns null for a code not in the table, and an empty string for codes listed without text,
	 * such as 220.
	 */
	public String getError(int errorcode)
	{
		String error = String.valueOf(errorcode);
		return (String)errors.get(error);
		
	}
	
	/**
	 * Read only by start, so it has to be set before start to take effect.
	 */
	public void setFileName(String filename)
	{
		this.filename = filename;
	}
	
	/**
	 * Values of zero or less are replaced by 2 when start runs.
	 */
	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}
		
	private void setup()
	{
		errors.put("3001","不能获得正确的配置信息");
		errors.put("3000","连接错误");
		errors.put("3002","消息相关错误");
		errors.put("3003","非法的接口调用顺序");
		errors.put("220",	 "");
		errors.put("5001", "套接字调用listen失败");
		errors.put("1111", "IPC系统调用失败");
		errors.put("225",	 "");
		errors.put("1110", "IPC系统调用失败");
		errors.put("1104", "IPC系统调用失败");
		errors.put("1306", "核心资源不存在");
		errors.put("20",	 "接收失败");
		errors.put("32",	 "队列名无效");
		errors.put("1103", "IPC系统调用失败");
		errors.put("5002", "套接字调用connect失败");
		errors.put("13",	 "资源没有打开");
		errors.put("212",	 "创建信号灯失败");
		errors.put("9",	 "解密失败");
		errors.put("41",	 "队列中没有符合条件的消息");
		errors.put("1105", "IPC系统调用失败");
		errors.put("4004", "");
		errors.put("14",	 "磁盘空间不足");
		errors.put("17",	 "不可恢复错误");
		errors.put("36",	 "文件名无效");
		errors.put("6",	 "系统错误");
		errors.put("213",	 "");
		errors.put("1107", "IPC系统调用失败");
		errors.put("5",	 "超时");
		errors.put("16",	 "数据校验错");
		errors.put("37",	 "事务中有正常的操作");
		errors.put("33",	 "消息内容为空");
		errors.put("1502", "读配置文件错误");
		errors.put("15",	 "分配内存空间失败");
		errors.put("4003", "");
		errors.put("207",	 "操作内存失败");
		errors.put("7",	 "不存在");
		errors.put("5004", "套接字调用accept失败");
		errors.put("4001", "");
		errors.put("31",	 "核心处理失败");
		errors.put("106",	 "写文件失败");
		errors.put("4002", "");
		errors.put("202",	 "删除共享内存失败");
		errors.put("1307", "核心资源不存在");
		errors.put("107",	 "文件操作失败");
		errors.put("201",	 "创建内存失败");
		errors.put("8",	 "加密失败");
		errors.put("1108", "IPC系统调用失败");
		errors.put("222",	 "");
		errors.put("29",	 "应用程序连接核心资源失败");
		errors.put("218",	 "SemP错误");
		errors.put("0",	 "系统运行正常");
		errors.put("102",	 "删除文件失败");
		errors.put("208",	 "Map内存失败");
		errors.put("39",	 "不能连续订阅");
		errors.put("4005", "");
		errors.put("219",	 "");
		errors.put("103",	 "打开文件失败");
		errors.put("24",	 "没有注册");
		errors.put("4008", "");
		errors.put("23",	 "操作不匹配");
		errors.put("34",	 "消息长度值无效");
		errors.put("-1", "");
		errors.put("101",	 "创建文件失败");
		errors.put("30",	 "应用程序释放核心资源失败");
		errors.put("215",	 "");
		errors.put("18",	 "可恢复错误警告");
		errors.put("1109", "IPC系统调用失败");
		errors.put("214",	 "打开信号灯失败");
		errors.put("221",	 "信号灯已经存在");
		errors.put("25",	 "tlqd不存在");
		errors.put("209",	 "控制内存失败");
		errors.put("35",	 "超时时间无效");
		errors.put("1501", "系统配置错误");
		errors.put("224",	 "");
		errors.put("26",	 "目标节点未知");
		errors.put("19",	 "发送失败");
		errors.put("223",	 "");
		errors.put("1101", "IPC系统调用失败");
		errors.put("28",	 "应用程序加锁失败");
		errors.put("105",	 "读文件失败");
		errors.put("211",	 "");
		errors.put("3",	 "无效参数");
		errors.put("1308", "核心资源不存在");
		errors.put("1102", "IPC系统调用失败");
		errors.put("210",	 "内存已经存在");
		errors.put("27",	 "应用程序已经注册");
		errors.put("2000", "安全出口失败");
		errors.put("203",	 "打开内存失败");
		errors.put("1106", "IPC系统调用失败");
		errors.put("1",	 "系统错误");
		errors.put("228",	 "读取核心应答失败");
		errors.put("206",	 "读内存失败");
		errors.put("227",	 "向核心提交请求失败");
		errors.put("104",	 "关闭文件句柄失败");
		errors.put("11",	 "解压缩失败");
		errors.put("40",	 "主题串无效");
		errors.put("4",	 "环境变量错");
		errors.put("4007", "");
		errors.put("12",	 "资源已打开");
		errors.put("216",	 "");
		errors.put("205",	 "写内存失败");
		errors.put("10000", "");
		errors.put("229",	 "消息数据写SHM失败");
		errors.put("226",	 "");
		errors.put("204",	 "关闭内存失败");
		errors.put("4006", "");
		errors.put("4000", "");
		errors.put("38",	 "节点名无效");
		errors.put("2",	 "系统资源不足");
		errors.put("109",	 "文件已经存在");
		errors.put("5006", "套接字无效");
		errors.put("108",	 "文件不存在");
		errors.put("21",	 "重复操作");
		errors.put("10",	 "压缩失败");
		errors.put("217",	 "");
		errors.put("22",	 "非相邻目标节点不可达");
	}
	
	private void setupByFile()
	{
		// readErrorNumber must run first, because readErrorDes iterates over the names it records.
		String file = "D:\\test\\jthinclient\\tlq_error.h";
		String xmlfile = "D:\\test\\jthinclient\\errormsg.xml";
		//read error number from h file
		readErrorNumber(file);
		//read error number and description from xml file
		readErrorDes(xmlfile);
	}
	
	
	//create code for set up
	private void createCode()
	{
		String hfile = "D:\\test\\jthinclient\\tlq_error.h";
		String xmlfile = "D:\\test\\jthinclient\\errormsg.xml";
		String outfile = "D:\\test\\jthinclient\\code.java";
		//read error number from h file
		readErrorNumber(hfile);
		//read error number and description from xml file
		readErrorDes(xmlfile);
		
		
		//create java file to store Error code
		File codeFile = new File(outfile);
		// Writes a setup method header, one errors.put line per entry with CRLF endings, and a
		// closing brace, all encoded with the platform default charset; a null description becomes
		// an empty string literal.
		try
		{
			FileOutputStream fout = new FileOutputStream(codeFile);
			
			String line  = "private void setup() {";
			fout.write(line.getBytes());
			line = "\r\n";
			fout.write(line.getBytes());
			
			// HashMap iteration order is unspecified, so the generated lines follow no numeric
			// order.
			Iterator i =  errors.keySet().iterator();
			String number, message;
			while(i.hasNext())
			{
				number = (String)i.next();
				message =(String)errors.get(number);
				if(message != null)
					line = "errors.put(" + "\"" + number + "\"" + "," + "\"" + message + "\"" + ");"+ "\r\n";
				else
					line = "errors.put(" + "\"" + number + "\"" + "," + "\"" + ""+"\"" + ");"+ "\r\n";
				
				fout.write(line.getBytes());
			}
			
			line = "}";
			fout.write(line.getBytes());
			fout.close();		
			
		}catch(Exception ex)
		{
			System.out.println(ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each header name that resolved to a number, looks up the description in the XML map
	 * under that same name and stores it under the number. A name missing from the XML map stores
	 * null.
	 */
	private void  readErrorDes(String xmlfile)
	{
		//read error description from xml file
		//key  : error name in h file
		//value : error description
		HashMap mm = GetXmlToMap.getMap(xmlfile);
		String key = null;
		String value = null;
		String errornumber = null;
		//map each error number to its description
		Iterator i = errorNumbers.keySet().iterator();
		while(i.hasNext())
		{
			key = (String)i.next();
			errornumber = (String)errorNumbers.get(key);
			if(errornumber != null)
			{
				value = (String)mm.get(key);
				errors.put(errornumber, value);
			}
		}
		
		System.out.println("Error number and description");
		System.out.println(errors);
	}
	
	/**
	 * Expects lines like "#define ERR_A\t\t5": splitting on tabs gives ["#define ERR_A", "", "5"],
	 * the name is the word after the first space (ERR_A) and the value is the last field (5).
	 * Lines are split on CRLF only.
	 */
	private void  readErrorNumber(String hfile)
	{
		//read error number file
		String result = this.readHFile(hfile);	
		String[]line = result.split("\r\n");
		String name = null;
		String value = null;
		String[] temp = null;
		for(int i = 0; i < line.length; i++)
		{
			line[i] = line[i].trim();
			if(line[i].startsWith("#define"))
			{
				temp = line[i].split("\t");
				
				if(temp.length >= 2)
				{
					name = temp[0].split(" ")[1];
					value = temp[temp.length -1];
					//error number
					value = processErrNumber(value);
					//put error number to error table
					errorNumbers.put(name, value);
				}
				
			}
		}
		
		System.out.println("Error number");
		System.out.println(errorNumbers);
	}
	
	/**
	 * Handles only a parenthesised "NAME+offset" form. It drops the first and last character,
	 * splits at the first '+', and adds the offset to NAME's recorded value: with BASE mapped to
	 * 3000, "(BASE+2)" gives "3002". Values without '+' are returned unchanged.
	 */
	private String 	processErrNumber(String value)
	{
		//(MIN_TLQ_EI_ADDSTART+37)
		String formula = null;
		String newValue = value;
		if(value.indexOf("+") != -1)
		{
			int index = 0;
			String arg = null;
			String[]args = null;
			formula = value.substring(1, value.length() -1);
			//formula  = MIN_TLQ_EI_ADDSTART+37
			index  = formula.indexOf("+");
			args = new String[2];
			args[0] = formula.substring(0,index);
			args[1] = formula.substring(index + 1);
			args[0] = args[0].trim();
			args[1] = args[1].trim();
			arg = (String)errorNumbers.get(args[0]);
			newValue = String.valueOf(Integer.parseInt(arg) + Integer.parseInt(args[1]));
			
		}
		
		return newValue;
	}
	
	/**
	 * Reads in a single read into a buffer sized by available() and decodes with the platform
	 * charset; any exception gives null.
	 */
	private String readHFile(String hfile)
	{
		File file = null;
		FileInputStream fin = null;
		byte[] bb = null;
		String result = null;
		try
		{
			file = new File(hfile);
			fin = new FileInputStream(file);
			bb = new byte[fin.available()];
			fin.read(bb);
			fin.close();
			result = new String(bb);
			
		}catch(Exception ex)
		{
			result = null;
			return result;
		}
		return result;
	}
	
	
	public Logger getLogger()
	{
		return this.logger;
	}

	public void start() throws LogException
	{
		// Null makes the directory come from the loaded configuration.
		start(null);
	}
	
	public synchronized void start(String logdir) throws LogException
	{
		// Makes repeated calls no-ops until end resets the flag.
		if(started)
			return;	
		if(this.filename == null)
			this.filename = "/tcli%g.sys";
		if(this.fileCount <= 0)
			this.fileCount = 2;
		try
		{	
			// Removes ConsoleHandlers from every ancestor, including the root, which silences
			// console output for every logger below those ancestors, not only this one.
			Logger parent = logger.getParent();
			while(parent != null)
			{
				Handler[] handlers = parent.getHandlers();
				for(int i = 0; i < handlers.length; i++)
				{
					if(handlers[i] instanceof ConsoleHandler)
						parent.removeHandler(handlers[i]);
				}
				parent = parent.getParent();
			}
			
			// Stops records from also going to the ancestors' remaining handlers.
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.SEVERE);
			
			if(logdir == null)
				logdir = TlqInterface.getConfigInfo().getLogDir();
			
			// A configured size of 100 gives a limit of 102400 bytes per file; true appends to
			// existing files rather than truncating them.
			int log_size = 1024 * TlqInterface.getConfigInfo().getLogSize();
			Handler handler = new FileHandler(logdir + this.filename, log_size, this.fileCount, true);
			
			handler.setFormatter(new SimpleFormatter());
			handler.setLevel(Level.SEVERE);
			
			logger.addHandler(handler);
			
			started = true;
		}catch(Exception ex)		
		{
			throw new LogException("Can't start log service because " + ex.toString());
		}
	}

	/**
	 * Synchronized because all three logException overloads share print and out.
	 */
	public synchronized void logException(Exception ex)
	{
		if(started == false)
			return;
		String exception = null;
		ex.printStackTrace(print);
		
		exception = new String(out.toByteArray());
		out.reset();
		
		LogRecord rec = new LogRecord(exceptionLevel, exception);
		// Setting empty source names stops LogRecord from inferring the caller, so SimpleFormatter
		// prints a blank source.
		rec.setSourceClassName("");
		rec.setSourceMethodName("");
		// The logger is shared by every Log instance, so locking it orders publication across
		// instances as well as across threads.
		synchronized(logger)
		{
			logger.log(rec);
		}
	}
	public synchronized void logException(Exception ex, String text, int errorcode)
	{
		if(started == false)
			return;
	
		String exception = null;
		ex.printStackTrace(print);
		exception = new String(out.toByteArray());
		out.reset();
		
		// The trace already ends with a line separator, so with code 1 and text "/zero error" the
		// record ends with "Error number is 1:/zero error".
		exception = exception + "Error number is " + String.valueOf(errorcode) + ":" + text;
		
		LogRecord rec = new LogRecord(exceptionLevel, exception);
		rec.setSourceClassName("");
		rec.setSourceMethodName("");
		synchronized(logger)
		{
			logger.log(rec);
		}
	}

	public synchronized void logException(Exception ex, int errorcode)
	{
		if(started == false)
			return;
		
		String exception = null;
		ex.printStackTrace(print);
		exception = new String(out.toByteArray());
		out.reset();

		String error = String.valueOf(errorcode);
		// A code absent from the table gives empty text after the colon instead of "null".
		String msg = (String)errors.get(error);
		if(msg != null)
			exception = exception + "Error number is " + String.valueOf(errorcode) + ":" + msg;
		else
			exception = exception + "Error number is " + String.valueOf(errorcode) + ":" + "";
			
		LogRecord rec = new LogRecord(exceptionLevel, exception);
		rec.setSourceClassName("");
		rec.setSourceMethodName("");
		synchronized(logger)
		{
			logger.log(rec);
		}
	}
	/**
	 * Not synchronized: it builds its message from its arguments alone and does not touch the
	 * shared buffer.
	 */
	public void logError(String errorSource, String errorname, int errorcode)
	{
		if(started == false)
			return;
		
		String msg = null;
		msg = errorSource + " Error number is " + String.valueOf(errorcode) + ":" + errorname;

		LogRecord rec = new LogRecord(errorLevel, msg);
		rec.setSourceClassName("");
		rec.setSourceMethodName("");
		synchronized(logger)
		{
			logger.log(rec);
		}
	}
	
	/**
	 * Table lookup as in getError; code 9999 gives "src Error number is 9999:".
	 */
	public void logError(String errorSource, int errorcode)
	{	
		if(started == false)
			return;
		String error = String.valueOf(errorcode);
		String msg = (String)errors.get(error);
		if(msg != null)
			logError(errorSource, msg, errorcode);
		else
			logError(errorSource, "", errorcode);
	}
	
	/**
	 * Closes only FileHandlers but removes every handler, then clears started so the next start
	 * installs a new file handler.
	 */
	public synchronized void end()
	{
		if(started == true)
		{
			Handler[] handlers = logger.getHandlers();
			for(int i = 0; i < handlers.length; i++)
			{
				if(handlers[i] instanceof FileHandler)
					handlers[i].close();
				logger.removeHandler(handlers[i]);
			}
			started = false;
		}
	}
	
	/**
	 * Sets TCLICONFDIR, loads configuration from it, then forces an ArithmeticException by
	 * dividing by zero and passes it to logException with code 1.
	 */
	private static void testLog()
	{
		Log log = null;
		try
		{
			System.getProperties().setProperty("TCLICONFDIR", "D:\\test\\jthinclient\\config");
			TlqInterface.getConfigInfo().getConfigFromFile();
			log  = new Log();
			int i = 10/0;
			
		}catch(Exception ex)
		{
			log.logException(ex, "/zero error", 1);
		}
	}
	private static void createSetupCode()
	{
		try
		{
			Log log  = new Log();
			log.createCode();
		}catch(Exception ex)
		{
			System.out.println(ex.toString());
		}
	}
	/**
	 * Regenerates the setup source through createCode.
	 */
	public static void main(String[] args) 
	{
		Log.createSetupCode();
	}
}
