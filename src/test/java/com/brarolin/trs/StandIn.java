package com.brarolin.trs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in search server (stubs/SearchServer.java with stubs/demo.data) on a free port
 * for each test class, so every class sees the data file as shipped.
 */
public abstract class StandIn
{
	protected static final String HOST = "127.0.0.1";
	protected static String PORT;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// With port 0 the server picks a free port and reports it in its first output line.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SearchServer.java", "0",
				"stubs/demo.data").redirectErrorStream(true).start();
		String strLine = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if(strLine == null || !strLine.startsWith("SearchServer listening"))
			throw new IllegalStateException("the stand-in did not start: " + strLine);
		// The port is the last word of that line.
		PORT = strLine.substring(strLine.lastIndexOf(' ') + 1);
	}

	@AfterClass
	public static void stopServer()
	{
		// Each class starts its own server, so changes made by one class don't reach the next.
		server.destroy();
	}

	protected static TRSConnection connect() throws TRSException
	{
		TRSConnection conn = new TRSConnection();
		conn.connect(HOST, PORT, "system", "PASSWORD");
		return conn;
	}
}
