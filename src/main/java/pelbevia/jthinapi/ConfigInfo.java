/*
 * Loads the client's connection and tuning settings from a properties file and keeps them for
 * later getters. init first calls getConfigFromFile, which works out the config, file and log
 * directories from system properties, loads the config file, requires a host name and port, and
 * overrides five numeric defaults. It then calls checkConfigValue, which rejects negative numbers
 * and creates the file and log directories. The readed flag makes a successful load happen once
 * per instance, and the setters can change any value afterwards.
 */
package pelbevia.jthinapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 配置文件存放：
 * 1、从系统属性TCLIHOMEDIR获得根目录，配置、文件、日志目录分别为其下的/etc、/files、/log
 * 2、如果1找不到，分别从系统属性TCLICONFDIR、TCLIFILESDIR、TCLILOGDIR获得
 */
public class ConfigInfo {
    private String hostName = null;
    /**
     * Stays -1 until a loaded config file supplies the port, since the port has no default.
     */
    private int hostPort = -1;
    /**
     * These five numbers are defaults that survive whenever the config file omits the entry or
     * leaves it empty.
     */
    private int blockSize = 10;
    private int beatTime = 10;
    private int deadTime = 600;
    private int connTime = 10;
    private int logSize = 1024;
    private String rootDir = null;
    private String configDir = null;
    private String fileDir = null;
    private String logDir = null;
    /**
     * The suffixes are appended to the root string as is, so a root of "/opt/cli" gives
     * "/opt/cli/etc".
     */
    private final static String cnfSubDir = "/etc";
    private final static String filesSubDir = "/files";
    private final static String logSubDir = "/log";
    /**
     * Set only after the whole file has parsed, and while it is true getConfigFromFile does
     * nothing, so later changes to the properties or the file are not picked up.
     */
    public boolean readed = false;

    /**
     * 先从文件中读取配置参数，然后检查其合法性
     * @throws pelbevia.jthinapi.ConfigException
     * ConfigException 解析文件出错
     */
    public void init() throws ConfigException {

        // Loading must come first because the check builds File objects from fileDir and logDir,
        // which are null until a load or a setter fills them.
        getConfigFromFile();
        if (!checkConfigValue()) {
            throw new ConfigException( "Invalid value in config file " );
        }
    }

    /**
     * 从配置目录下的TongJCli.Conf文件读取相关的配置参数。
     * 如果目录未定义，文件不存在或读取出错，则抛出相关的异常
     *
     * 先从系统属性TCLIHOMEDIR获得，如果找不到，从TCLICONFDIR、TCLIFILESDIR、TCLILOGDIR获得，如果还找不到抛异常
     */
    public void getConfigFromFile() throws ConfigException {
        if (!this.readed) {
             try {

                // A root directory takes priority, and when it is set the three separate directory
                // properties are never read.
                this.rootDir = System.getProperties().getProperty(TlqInterface.ROOTDIR);
                if( this.rootDir == null )
                {
                    // Without a root, every one of the three directories must be given separately,
                    // and the first one that is missing aborts with a ConfigException while readed
                    // stays false.
                    this.configDir = System.getProperties().getProperty(TlqInterface.CONFIGDIR);
                    if( this.configDir == null )
                    {
                        throw new ConfigException( "Config file directory isn't defined " );
                    }

                    this.fileDir = System.getProperties().getProperty(TlqInterface.FILEDIR);
                    if( this.fileDir == null )
                    {
                        throw new ConfigException( "File directory isn't defined " );
                    }

                    this.logDir = System.getProperties().getProperty(TlqInterface.LOGDIR);
                    if( this.logDir == null )
                    {
                        throw new ConfigException( "Log file directory isn't defined " );
                    }
                }else
                {
                    this.configDir = new StringBuffer().append(this.rootDir).append(this.cnfSubDir).toString();
                    this.fileDir = new StringBuffer().append(this.rootDir).append(this.filesSubDir).toString();
                    this.logDir = new StringBuffer().append(this.rootDir).append(this.logSubDir).toString();
                }

                // A missing file makes the next line throw FileNotFoundException, an IOException,
                // which the catch below reports as a ConfigException.
                File cnfFile = new File( this.configDir,TlqInterface.CONFIGFILENAME );
                FileInputStream propertiesInFile = new FileInputStream(cnfFile);
                Properties p = new Properties();
                // The finally block closes the stream even when parsing fails, before any
                // exception leaves this method.
                try {
                    p.load(propertiesInFile);
                } finally {
                    propertiesInFile.close();
                }

                //通讯参数
                String addrTemp = p.getProperty(TlqInterface.HOSTNAME);
                // The host and port are mandatory, so an absent or empty entry fails the load,
                // while the other settings are optional.
                if(addrTemp == null || addrTemp.equals("")) {
                    throw new ConfigException( "Can't get hostname from config file " );
                }
                this.hostName = addrTemp.trim();

                String portTemp = p.getProperty(TlqInterface.HOSTPORT);
                if(portTemp == null || portTemp.equals("")) {
                    throw new ConfigException( "Can't get hostport from config file " );
                }
                // A non-numeric port such as "abc" throws NumberFormatException, which is rethrown
                // below as a ConfigException.
                this.hostPort = Integer.parseInt(portTemp.trim());

               //配置参数
                String tempvalue = p.getProperty(TlqInterface.BEATTIME);
                if (tempvalue != null && !tempvalue.equals("")) {
                    this.beatTime = Integer.parseInt(tempvalue.trim());
                }

                tempvalue = p.getProperty(TlqInterface.BLOCKSIZE);
                if (tempvalue != null && !tempvalue.equals("")) {
                    this.blockSize = Integer.parseInt(tempvalue.trim());
                }

                tempvalue = p.getProperty(TlqInterface.DEADTIME);
                if (tempvalue != null && !tempvalue.equals("")) {
                    this.deadTime = Integer.parseInt(tempvalue.trim());
                }

                tempvalue = p.getProperty(TlqInterface.CONNTIME);
                if (tempvalue != null && !tempvalue.equals("")) {
                    this.connTime = Integer.parseInt(tempvalue.trim());
                }

                 tempvalue = p.getProperty(TlqInterface.LOGSIZE);
                if (tempvalue != null && !tempvalue.equals("")) {
                    this.logSize = Integer.parseInt(tempvalue.trim());
                }

                // Reached only when every step succeeded, so a failed attempt leaves the flag
                // false and a later call reads the file again.
                this.readed = true;
            } catch (IOException e) {
                throw new ConfigException( new StringBuffer().append( "Can't get infomation from config file because ")
                                                           .append(e.toString()).toString());
            } catch (NumberFormatException e) {
                // This covers the port and every optional number, so one bad value rejects the
                // whole file.
                throw new ConfigException( "Invalid number in config file because " + e.toString());
            }
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostname(String hostName) {
        this.hostName = hostName;
    }

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public int getDeadTime() {
        return deadTime;
    }

    public void setDeadTime(int deadTime) {
        this.deadTime = deadTime;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public int getBeatTime() {
        return beatTime;
    }

    public void setBeatTime(int beatTime) {
        this.beatTime = beatTime;
    }

    public int getConnTime() {
        return connTime;
    }

    public void setConnTime(int connTime) {
        this.connTime = connTime;
    }

    public int getLogSize() {
        return logSize;
    }

    public void setLogSize(int logSize) {
        this.logSize = logSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * 检查配置文件参数的的合法性,并根据需要创建必须的路径信息
     *
     * @return true if the configuration is valid. otherwise false
     */
    public boolean checkConfigValue() throws ConfigException {
        // Returns false at the first negative value among the five numbers, and zero is accepted.
        // Directories are created only after all of these checks pass.
        boolean result = true;

        if (blockSize < 0) {
            return false;
        }
        if (beatTime < 0) {
            return false;
        }
        if (deadTime < 0) {
            return false;
        }

        if (connTime < 0 || logSize < 0) {
            return false;
        }

        // mkdirs also creates missing parent directories, so one call builds the whole path. An
        // existing directory is left alone.
        File fileDirTemp = new File(fileDir);
        if (!fileDirTemp.exists()) {
            fileDirTemp.mkdirs();
        }

        File logDirTemp = new File(logDir);
        if (!logDirTemp.exists()) {
           logDirTemp.mkdirs();
        }

        return result;
    }


    private boolean isValidHostName(String addr) {
        return true;
    }

    /**
     * 测试为配置使用
     */
    public static void testForConfig() {
        try {
            System.getProperties().setProperty("TCLICONFDIR","D:\\test\\jthinclient\\etc");
            String configDirTemp = System.getProperties().getProperty("TCLICONFDIR");
            File cnfFile = new File( configDirTemp,"TongJCli.Conf" );
            FileOutputStream fileOut = new FileOutputStream(cnfFile);
            Properties config = new Properties();
            config.setProperty("BlockSize","10");
            config.setProperty("BeatTime","10");
            config.setProperty("DeadTime","600");
            config.setProperty("LogSize","1024");
            config.setProperty("CliBrokerAddr","127.0.0.1");
            config.setProperty("CliBrokerPort","15402");

            config.store(fileOut, "TLINKQ java client");
            fileOut.close();
            ConfigInfo cfg = new ConfigInfo();
            cfg.getConfigFromFile();


        } catch (Exception e) {
             System.out.println(e.toString());
        }
    }

    /**
     * Sets the config directory property and creates two fixed nested directory paths with mkdirs.
     * Errors are printed instead of being thrown.
     */
    public static void testCreateSubdir() {
        try {
            System.getProperties().setProperty("TCLICONFDIR","D:\\test\\jthinclient\\etc");
            new ConfigInfo();
            File cnfFile = new File( "D:\\test\\test1.6" + "\\zl");
             cnfFile.mkdirs();
            File cnfFile2 = new File( "D:\\test\\zl" + "\\zl");
             cnfFile2.mkdirs();
            System.out.println("");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
   /**
    * Runs only the config file test, not the directory test.
    */
   public static void main(String[] args)
    {
        testForConfig();
    }
}
