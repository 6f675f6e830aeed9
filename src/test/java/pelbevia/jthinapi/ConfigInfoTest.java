/*
 * Checks how ConfigInfo.init finds its config file and directories from system properties. With
 * only the home directory set, it reads the file under etc and makes files and log below the home.
 * With only the config directory set, it also needs its own files and log directories. A missing
 * file, or a file without a broker port, is refused with ConfigException.
 */
package pelbevia.jthinapi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * System properties are shared by the whole JVM, so each one a test sets is cleared here;
	 * otherwise a home or config directory from one test would steer init in the next.
	 */
	@After
	public void clearSettings() {
		System.clearProperty(TlqInterface.ROOTDIR);
		System.clearProperty(TlqInterface.CONFIGDIR);
		System.clearProperty(TlqInterface.FILEDIR);
		System.clearProperty(TlqInterface.LOGDIR);
	}

	/**
	 * Writes the config file into a folder named dir under the temporary root and returns that
	 * folder, so a test can use it either as the home's etc or as a config directory of its own.
	 */
	private File conf(String dir, String text) throws Exception {
		File etc = new File(tmp.getRoot(), dir);
		etc.mkdirs();
		Files.write(new File(etc, TlqInterface.CONFIGFILENAME).toPath(), text.getBytes());
		return etc;
	}

	@Test
	public void readsTheFileUnderTheHomeDirectoryAndMakesItsDirectories() throws Exception {
		conf("etc", "CliBrokerAddr=localhost\nCliBrokerPort=15402\nBlockSize=4\nDeadTime=30\n");
		System.setProperty(TlqInterface.ROOTDIR, tmp.getRoot().getPath());
		ConfigInfo config = new ConfigInfo();
		config.init();
		assertEquals("localhost", config.getHostName());
		assertEquals(15402, config.getHostPort());
		assertEquals(4, config.getBlockSize());
		assertEquals(30, config.getDeadTime());
		// The file sets no BeatTime, so 10 is the value init gives when the key is missing.
		assertEquals(10, config.getBeatTime());
		assertTrue(new File(tmp.getRoot(), "files").isDirectory() && new File(tmp.getRoot(), "log").isDirectory());
	}

	@Test
	public void readsTheFileOfTheConfigDirectoryWithItsOwnFilesAndLogDirectories() throws Exception {
		File etc = conf("conf", "CliBrokerAddr=localhost\nCliBrokerPort=15403\n");
		System.setProperty(TlqInterface.CONFIGDIR, etc.getPath());
		ConfigInfo config = new ConfigInfo();
		// The config directory alone is not enough: init must fail until FILEDIR and LOGDIR are
		// set as well.
		try {
			config.init();
			fail("no files directory set");
		} catch (ConfigException e) {
		}
		System.setProperty(TlqInterface.FILEDIR, new File(tmp.getRoot(), "in").getPath());
		System.setProperty(TlqInterface.LOGDIR, new File(tmp.getRoot(), "logs").getPath());
		// The same ConfigInfo is initialised again after the failure, and now reads port 15403 and
		// makes both directories.
		config.init();
		assertEquals(15403, config.getHostPort());
		assertTrue(new File(tmp.getRoot(), "in").isDirectory() && new File(tmp.getRoot(), "logs").isDirectory());
	}

	@Test
	public void aFileWithoutABrokerPortOrNoFileIsRefused() throws Exception {
		// The home has no etc folder yet, so the first init finds no file at all.
		System.setProperty(TlqInterface.ROOTDIR, tmp.getRoot().getPath());
		try {
			new ConfigInfo().init();
			fail("no file");
		} catch (ConfigException e) {
		}
		conf("etc", "CliBrokerAddr=localhost\n");
		try {
			new ConfigInfo().init();
			fail("no CliBrokerPort");
		} catch (ConfigException e) {
			// The refusal for a missing CliBrokerPort names the hostport setting in its message.
			assertTrue(e.getMessage().contains("hostport"));
		}
	}
}
