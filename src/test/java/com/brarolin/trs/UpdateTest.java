/*
 * Checks, against the search server, that executeUpdate changes the matching records and that
 * TRSStatement handles named and numbered parameters, single commands, script files and refusals.
 */
package com.brarolin.trs;

import static com.brarolin.trs.SearchTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest extends StandIn
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void executeUpdateChangesMatchingRecords() throws Exception
	{
		TRSConnection conn = connect();
		conn.setControlFile("test.ctr");
		// The owner is given in lower case, yet the changed records are found under
		// SYSTEM.trybase.
		assertEquals(2, conn.executeUpdate("trybase", "system", "日期=28/2/3", "日期='1928/2/3', 内容='已修改'"));
		TRSResultSet rs = conn.executeSelect("SYSTEM.trybase", "日期=1928/2/3", false);
		assertEquals(2, rs.getRecordCount());
		rs.moveTo(0, 1);
		assertEquals("已修改", rs.getString("内容", null));
		conn.close();
	}

	@Test
	public void statementRunsSqlWithNamedParametersAndScripts() throws Exception
	{
		TRSConnection conn = connect();
		TRSStatement stmt = new TRSStatement(conn);
		stmt.setParameter("title", "更新测试");
		// A numbered parameter is stored under the name "1", which together with "title" makes a
		// count of two.
		stmt.setParameter(1, "已改正文");
		assertEquals(2, stmt.getParamCount());
		assertEquals("1", stmt.getParamName(1));
		assertEquals("已改正文", stmt.getParameter(1));
		// ":1" and ":title" are replaced with their values before the server runs the command.
		assertEquals(1, stmt.execute("UPDATE SYSTEM.testbase SET 正文=':1' WHERE 标题=:title"));
		assertEquals(1, stmt.execute("SELECT * FROM testbase WHERE 正文=已改正文"));
		TRSResultSet rs = stmt.getResultSet();
		rs.moveFirst();
		assertEquals("更新测试", rs.getString("标题", null));
		File script = tmp.newFile("script.sql");
		Files.write(script.toPath(), Arrays.asList("UPDATE testbase SET 作者='赵六' WHERE 标题=测试", "",
				"SELECT * FROM testbase WHERE 作者=赵六"), StandardCharsets.UTF_8);
		assertEquals(4, stmt.run(script.getPath()));
		stmt.clear();
		// clear removes every parameter that has been set.
		assertEquals(0, stmt.getParamCount());
		assertTrue(stmt.close());
		conn.close();
	}

	@Test
	public void badUpdatesAndSqlAreRefused() throws Exception
	{
		TRSConnection conn = connect();
		// The error repeats the name exactly as executeUpdate built it, owner.database in lower
		// case.
		assertRefused("no database system.nowhere", () -> conn.executeUpdate("nowhere", "system", "", "日期='1'"));
		TRSStatement stmt = new TRSStatement(conn);
		assertRefused("cannot parse the SQL", () -> stmt.execute("DELETE FROM testbase"));
		// A parameter that was never set reads as null, and a command that uses it is refused.
		assertNull(stmt.getParameter("never"));
		assertRefused("parameter never is not set", () -> stmt.execute("SELECT * FROM testbase WHERE 标题=:never"));
		conn.close();
	}
}
