/*
 * Exercises TRSPool and TRSPoolManager against the search server: a connection handed out and
 * taken back, the minimum and maximum counts, the registry of pools by name and its default pool,
 * the Test command that writes and tries a config file in a JVM of its own, and the config
 * parser's nesting checks. After each test every pool is shut down, so pools registered by one
 * test do not reach the next.
 */
package com.brarolin.trs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoolTest extends StandIn
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void shutdownPools()
	{
		TRSPoolManager.shutdownAllPool();
	}

	@Test
	public void poolHandsOutConnectionsAndTakesThemBack() throws Exception
	{
		TRSPool pool = new TRSPool("search", HOST, PORT, "system", "PASSWORD", 5);
		TRSConnection conn = pool.getTRSConnection();
		assertEquals(1, pool.getInUseConnectionsCount());
		assertEquals(1, conn.executeSelect("SYSTEM.Demo2", "摄影作品", false).getRecordCount());
		conn.close();
		assertEquals(0, pool.getInUseConnectionsCount());
		// Handing a connection back to the pool leaves it logged in; only shutdown logs it out, as
		// the later check shows.
		assertTrue(conn.JudgeConnection());
		TRSConnection again = pool.getTRSConnection();
		// free has the same effect on the count as close on a pooled connection.
		pool.free(again);
		assertEquals(0, pool.getInUseConnectionsCount());
		pool.shutdown();
		assertFalse(conn.JudgeConnection());
	}

	@Test
	public void poolKeepsMinimumFreeRefusesAtMaximumAndWhileRunning() throws Exception
	{
		Hashtable prop = new Hashtable();
		prop.put("ServerAddres", HOST);
		prop.put("ServerPort", PORT);
		prop.put("LonginUserName", "system");
		prop.put("LonginPassword", "PASSWORD");
		prop.put("MaxConnectionCount", "2");
		prop.put("MinFreeConnectionCount", "2");
		TRSPool pool = new TRSPool(prop);
		pool.startup();
		// startup fills the free connections in the background, so the test polls for up to 100
		// rounds of 100 ms for two to appear.
		for(int i = 0; i < 100 && pool.getFreeConnectionsCount() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, pool.getFreeConnectionsCount());
		TRSConnection stale = pool.getTRSConnection(false);
		pool.getTRSConnection(false);
		// With the maximum of two in use, a third request is refused.
		assertThrows(TRSPoolException.class, () -> pool.getTRSConnection(false));
		// a stale connection given back is refused and released, which makes room for a new one
		stale.clean();
		stale.close();
		// Straight after the stale connection is handed back there is still no room; the
		// replacement arrives later, hence the poll for a free connection.
		assertThrows(TRSPoolException.class, () -> pool.getTRSConnection(false));
		for(int i = 0; i < 100 && pool.getFreeConnectionsCount() < 1; i++)
			Thread.sleep(100);
		assertTrue(pool.getTRSConnection(false).JudgeConnection());
		// The maximum can't change while the pool runs, but it can once the pool is shut down.
		assertThrows(TRSPoolException.class, () -> pool.setMaxConnectionCount(10));
		pool.shutdown();
		pool.setMaxConnectionCount(10);
	}

	@Test
	public void managerKeepsPoolsByNameAndFirstIsDefault() throws Exception
	{
		TRSPool first = new TRSPool("first", HOST, PORT, "system", "PASSWORD", 5);
		TRSPool second = new TRSPool("second", HOST, PORT, "system", "PASSWORD", 5);
		TRSPoolManager.addPool(first);
		TRSPoolManager.addPool(second);
		// The first pool added becomes the default.
		assertSame(first, TRSPoolManager.getDefaultPool());
		TRSConnection conn = TRSPoolManager.getTRSConnection("second");
		assertEquals("system", conn.getCurrUser());
		assertEquals(1, second.getInUseConnectionsCount());
		conn.close();
		assertEquals(0, second.getInUseConnectionsCount());
		TRSPoolManager.removePool("first");
		// Removing the default pool leaves none, even though another pool is still registered.
		assertThrows(TRSPoolException.class, TRSPoolManager::getDefaultPool);
		TRSPoolManager.addPool(first);
		assertSame(first, TRSPoolManager.getDefaultPool());
		// The pool is registered under "renamed", not its own name, and shutdownAllPool empties
		// the registry so that the lookup returns null.
		TRSPoolManager.addPool("renamed", new TRSPool("third", HOST, PORT, "system", "PASSWORD", 5));
		TRSPoolManager.shutdownAllPool();
		assertThrows(TRSPoolException.class, TRSPoolManager::getDefaultPool);
		assertNull(TRSPoolManager.getPool("renamed"));
	}

	@Test
	public void testCommandWritesLoadsAndTriesThePoolConfig() throws Exception
	{
		File file = new File(tmp.getRoot(), "pool.xml");
		// -demo writes a sample config file, which loadConfigFile must read back as a single pool.
		runTest("-demo", file.getPath());
		Hashtable[] props = TRSPoolManager.loadConfigFile(file.getPath());
		assertEquals(1, props.length);
		assertEquals("203.0.113.198", props[0].get("ServerAddres"));
		assertEquals("100", props[0].get("MaxConnectionCount"));
		assertEquals("60", props[0].get("OrphanTime"));
		String strConfig = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The sample's address, port and password are replaced with those of the test server, so
		// that -test can connect.
		strConfig = strConfig.replace("203.0.113.198", HOST).replace(">8888<", ">" + PORT + "<").replace(">manager<", ">PASSWORD<");
		Files.write(file.toPath(), strConfig.getBytes(StandardCharsets.UTF_8));
		String strOut = runTest("-test", file.getPath());
		assertTrue(strOut, strOut.contains("PoolName:PoolName,") && strOut.contains("InUse:1"));
		// An unknown option prints the usage, and runTest still requires an exit code of 0.
		assertTrue(runTest("-x").startsWith("Usage: java com.brarolin.trs.Test"));
	}

	@Test
	public void parserRefusesWronglyNestedConfig() throws Exception
	{
		// Crossed end tags and a TRSPool nested inside another are both rejected.
		assertThrows(TRSPoolException.class, () -> new SimpleParser().parse(new StringReader(
				"<TRSPoolConfig><TRSPool><PoolName>p</TRSPool></PoolName></TRSPoolConfig>")));
		assertThrows(TRSPoolException.class, () -> new SimpleParser().parse(new StringReader(
				"<TRSPoolConfig><TRSPool><TRSPool></TRSPool></TRSPool></TRSPoolConfig>")));
	}

	// runs Test as its users do, in a JVM of its own
	private static String runTest(String... args) throws Exception
	{
		// The child runs on the same java binary and class path as the tests.
		String[] command = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.brarolin.trs.Test"};
		// Error output is merged so that any failure text shows up in the assertion message.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.command().addAll(Arrays.asList(args));
		Process process = builder.start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String strOut = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
		assertEquals(strOut, 0, process.waitFor());
		return strOut;
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		// The loop ends when read returns -1 at end of stream; a 4096-byte buffer never yields 0.
		for(int n; (n = in.read(bytes)) > 0;)
			buffer.write(bytes, 0, n);
		return buffer.toByteArray();
	}
}
