/*
 * Checks searching against the search server: counting, moving and reading records with their
 * highlighting and relevance, sorted searches and searches that continue within a previous result,
 * logging in again with a licence code, and server refusals that become TRSExceptions carrying the
 * server's message.
 */
package com.brarolin.trs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchTest extends StandIn
{
	@Test
	public void searchCountsMovesAndReadsRecords() throws Exception
	{
		TRSConnection conn = connect();
		// bContinue is true on a new result set whose handle is still 0, and the test expects a
		// normal search of the whole database.
		TRSResultSet rs = conn.executeSelect("SYSTEM.Demo2", "中国", true);
		assertEquals(3, rs.getRecordCount());
		// Three records but four hit points, because the first record contains the term twice.
		assertEquals(4, rs.getTotalHitPoint());
		rs.moveFirst();
		assertEquals("中国人民欢度新年，中国各地张灯结彩。", rs.getString("正文", null));
		// With a colour given, each occurrence of the term comes back wrapped in a font tag.
		assertEquals("<font color=red>中国</font>人民欢度新年，<font color=red>中国</font>各地张灯结彩。", rs.getString("正文", "red"));
		assertEquals(1, rs.getInt("版次"));
		assertEquals(100.0, rs.getRelevance(), 0);
		// With iFrom 0 the offset is absolute, so 2 is the third record.
		rs.moveTo(0, 2);
		assertEquals("2002/12/30", rs.getString("日期", null));
		assertEquals(50.0, rs.getRelevance(), 0);
		rs.close();
		conn.close();
	}

	@Test
	public void fullSelectSortsAndContinuesWithinItsLastResult() throws Exception
	{
		TRSConnection conn = connect();
		// "-日期" sorts by date in descending order, so record 1 has the older date.
		TRSResultSet rs = conn.executeSelect("Demo2", "摄影", "-日期", "", "版名", 0, 0, false);
		assertEquals(2, rs.getRecordCount());
		rs.moveTo(0, 1);
		assertEquals("2002/12/30", rs.getString("日期", null));
		// With bContinue true, the search runs only within the two records found before, and one
		// of them matches.
		rs.executeSelect("Demo2", "中国", "", "", "", 0, 0, true);
		assertEquals(1, rs.getRecordCount());
		rs.moveFirst();
		assertEquals("中国摄影家协会年会召开。", rs.getString("正文", null));
		conn.close();
	}

	@Test
	public void reconnectWithLicenceCodeLogsInWithoutPassword() throws Exception
	{
		TRSConnection conn = connect();
		assertEquals("system", conn.getCurrUser());
		assertEquals("Search server stand-in 1.0 (stubs/SearchServer.java)", conn.getVersion("Full"));
		String strCode = conn.getLicenceCode();
		// clean logs out and closes the socket, which reconnect then opens again using only the
		// licence code.
		conn.clean();
		conn.reconnect(HOST, PORT, strCode);
		assertEquals("system", conn.getCurrUser());
		assertEquals(strCode, conn.getLicenceCode());
		assertEquals(2, conn.executeSelect("SYSTEM.Demo2", "美国", false).getRecordCount());
		conn.close();
	}

	@Test
	public void serverRefusalsBecomeTRSExceptionsWithItsMessage() throws Exception
	{
		assertRefused("wrong user name or password", () -> new TRSConnection().connect(HOST, PORT, "system", "wrong"));
		assertRefused("unknown licence code", () -> new TRSConnection().reconnect(HOST, PORT, "NOSUCHCODE"));
		TRSConnection conn = connect();
		assertRefused("no database SYSTEM.Nowhere", () -> conn.executeSelect("SYSTEM.Nowhere", "中国", false));
		TRSResultSet rs = conn.executeSelect("SYSTEM.Demo2", "美国", false);
		// Only two records match, so offset 2 is out of range.
		assertRefused("no record 2", () -> rs.moveTo(0, 2));
		conn.close();
	}

	static void assertRefused(String strMessage, org.junit.function.ThrowingRunnable call)
	{
		// The test checks that the message contains the text rather than equals it, because send
		// appends the server's error number in parentheses.
		String strError = assertThrows(TRSException.class, call).getErrorString();
		assertTrue(strError, strError.contains(strMessage));
	}
}
