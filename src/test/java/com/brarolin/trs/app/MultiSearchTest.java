/*
 * Checks the multi-search layer against a server at HOST and PORT, inherited from StandIn. It
 * builds connections from numbered properties, either pooled through a named TRSPool or direct
 * with address and credentials. It runs one query over several connections and reads the merged
 * results, and it runs MultiSearchManager's main in a separate JVM. After each test every
 * registered pool is shut down.
 */
package com.brarolin.trs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brarolin.trs.StandIn;
import com.brarolin.trs.TRSPool;
import com.brarolin.trs.TRSPoolManager;

public class MultiSearchTest extends StandIn
{
	/**
	 * Gives each test a fresh directory that is deleted afterwards; the third test uses it as the
	 * child JVM's working directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void shutdownPools()
	{
		TRSPoolManager.shutdownAllPool();
	}

	@Test
	public void configurationGivesPooledAndDirectConnections() throws Exception
	{
		// Registering the pool under "pooled" lets PoolName.0 refer to it, so index 0 is pooled
		// and index 1 is a direct connection.
		TRSPoolManager.addPool(new TRSPool("pooled", HOST, PORT, "system", "PASSWORD", 5));
		Properties props = new Properties();
		props.setProperty("UserPool.0", "true");
		props.setProperty("PoolName.0", "pooled");
		props.setProperty("DataBase.0", "SYSTEM.Demo2");
		props.setProperty("UserPool.1", "false");
		props.setProperty("ServerAddress.1", HOST);
		props.setProperty("ServerPort.1", PORT);
		props.setProperty("UserName.1", "system");
		props.setProperty("UserPass.1", "PASSWORD");
		props.setProperty("DataBase.1", "SYSTEM.News");
		// Each numbered index yields one connection, in index order, so conns[1] is the direct
		// News entry.
		MultiSearchConnection[] conns = MultiSearchManager.getInstance(props).getConnections();
		assertEquals(2, conns.length);
		assertEquals("SYSTEM.News", conns[1].getDataBase());
		for(int i = 0; i < conns.length; i++)
		{
			assertEquals("system", conns[i].getConnection().getCurrUser());
			conns[i].getConnection().close();
		}
		// Removing only UserPool.0 makes getInstance throw MultiSearchException for the whole
		// configuration.
		props.remove("UserPool.0");
		assertThrows(MultiSearchException.class, () -> MultiSearchManager.getInstance(props));
	}

	@Test
	public void searchRunsOnEachConnectionAndMergesInConnectionOrder() throws Exception
	{
		TRSPool pool = new TRSPool("merged", HOST, PORT, "system", "PASSWORD", 5);
		TRSPoolManager.addPool(pool);
		MultiSearchManager manager = MultiSearchManager.getInstance();
		// Adds one pooled item and one direct item, so the search below covers two connections.
		manager.addItem("merged", "SYSTEM.Demo2");
		manager.addItem(HOST, PORT, "system", "PASSWORD", "SYSTEM.News");
		MultiSearch ms = new MultiSearch();
		ms.init(manager.getConnections());
		ms.goSearch("中国人民");
		// Across both connections 3 records match with 4 hits in all.
		assertEquals(3, ms.getRecordCount());
		assertEquals(4, ms.getTotalHitPoint());
		assertTrue(ms.moveFirst());
		assertEquals("2003/1/1", ms.getString("日期"));
		assertTrue(ms.moveNext());
		assertEquals("2003/10/1", ms.getString("日期"));
		// Index 2 is the last merged record, so moveTo(3) must fail.
		assertTrue(ms.moveTo(2));
		assertEquals("2003/3/5", ms.getString("日期"));
		// A delta of 0 demands exactly 50.0.
		assertEquals(50.0, ms.getRelevance(), 0);
		assertFalse(ms.moveTo(3));
		// a second search replaces the first one's merged results
		ms.goSearch("中国人民");
		assertEquals(3, ms.getRecordCount());
		assertTrue(ms.moveTo(2));
		assertEquals("2003/3/5", ms.getString("日期"));
		// After two searches ms still holds exactly one pooled connection, and shutdown gives it
		// back.
		assertEquals(1, pool.getInUseConnectionsCount());
		ms.shutdown();
		assertEquals(0, pool.getInUseConnectionsCount());
	}

	@Test
	public void managerStartSearchesWithOneThreadForEachConnection() throws Exception
	{
		String strConf = "";
		// Two direct entries, Demo2 at index 0 and News at index 1, in properties syntax.
		for(int i = 0; i < 2; i++)
			strConf += "UserPool." + i + "=false\nServerAddress." + i + "=" + HOST + "\nServerPort." + i + "=" + PORT + "\nUserName."
					+ i + "=system\nUserPass." + i + "=PASSWORD\nDataBase." + i + "=SYSTEM." + (i == 0 ? "Demo2" : "News") + "\n";
		// The file goes under tmp's root, which is also the child process's working directory.
		Files.write(new File(tmp.getRoot(), "E:\\multisearch\\smaple.multisearch.conf").toPath(), strConf.getBytes(StandardCharsets.UTF_8));
		// Uses the same class path, and merges stderr into stdout so the scanner captures both.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				MultiSearchManager.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// The "\A" delimiter makes next() return everything until the child closes its output.
		String strOut = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Passing strOut as the message shows the child's output whenever an assertion fails.
		assertEquals(strOut, 0, process.waitFor());
		// three records hold the term, so seven of the ten moves fail
		assertEquals(strOut, 7, strOut.split("Failure moving", -1).length - 1);
		assertTrue(strOut, strOut.contains("Stop thread: 2") && !strOut.contains("Stop thread: 3"));
	}
}
