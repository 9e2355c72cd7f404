/*
 * Checks, against the server StandIn starts, the database catalogue, the column-property round
 * trip through alterColumn and updateAlter, the server settings and knowledge bases, the
 * result-column descriptions in Field and the error messages for unknown columns.
 */
package com.brarolin.trs;

import static com.brarolin.trs.SearchTest.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CatalogueTest extends StandIn
{
	@Test
	public void alteredColumnPropertyIsReadBackFromServer() throws Exception
	{
		TRSConnection conn = connect();
		TRSDataBase[] dbs = conn.getDataBases("testbase");
		TRSDataBaseColumn[] columns = dbs[0].getColumns();
		assertEquals("0", columns[0].getProperty("RELEVANCE"));
		columns[0].setProperty("RELEVANCE", "1");
		dbs[0].alterColumn(columns);
		// Staging alone changes nothing on the server; a fresh catalogue still reports 0.
		assertEquals("0", conn.getDataBases("testbase")[0].getColumns()[0].getProperty("RELEVANCE"));
		dbs[0].updateAlter();
		// Asking for the full name "SYSTEM.testbase" finds the same database as "testbase".
		assertEquals("1", conn.getDataBases("SYSTEM.testbase")[0].getColumns()[0].getProperty("RELEVANCE"));
		conn.close();
	}

	@Test
	public void catalogueMatchesPatternAndType() throws Exception
	{
		TRSConnection conn = connect();
		// Type 1 matches four databases under "*.*" and type 2 matches none.
		TRSDataBase[] dbs = conn.getDataBases("*.*", 1);
		String[] names = new String[dbs.length];
		for(int i = 0; i < dbs.length; i++)
			names[i] = dbs[i].getFullName() + "(" + dbs[i].getTypeName() + ")," + dbs[i].getColumns().length;
		assertArrayEquals(new String[] {"SYSTEM.Demo2(全文库),4", "SYSTEM.News(全文库),4", "SYSTEM.trybase(全文库),2",
				"SYSTEM.testbase(全文库),3"}, names);
		assertEquals(0, conn.getDataBases("*.*", 2).length);
		assertEquals(0, conn.getDataBases("nothing*").length);
		conn.close();
	}

	@Test
	public void settingsAndKnowledgeBasesComeFromServer() throws Exception
	{
		TRSConnection conn = connect();
		conn.getConfig();
		// keys returns the names in the order the server sent them.
		assertArrayEquals(new String[] {"ServerName", "MaxSessions", "DefaultCharset", "BufferSize"}, conn.keys());
		assertEquals("检索服务器替身", conn.getStrConfig("ServerName"));
		assertEquals("64", conn.getStrConfig("MaxSessions"));
		assertEquals("系统分词词典", conn.getKnowAss(0, "SEGMENT"));
		assertEquals("系统反义词表", conn.getKnowAss(0, "ANTONYM"));
		// A number past the last knowledge base of a kind is refused by the server.
		assertRefused("no knowledge base SEGMENT 9", () -> conn.getKnowAss(9, "SEGMENT"));
		conn.close();
	}

	@Test
	public void fieldDescribesResultColumns() throws Exception
	{
		TRSConnection conn = connect();
		TRSResultSet rs = conn.executeSelect("SYSTEM.News", "中国人民", false);
		Field date = new Field(rs, 0);
		assertEquals("日期", date.getName());
		assertEquals(3, date.getType());
		assertEquals(1, date.getMultiValue());
		Field keywords = new Field(rs, 2);
		assertEquals("关键词", keywords.getName());
		assertEquals(1, keywords.getType());
		assertEquals(2, keywords.getMultiValue());
		conn.close();
	}

	@Test
	public void unknownColumnsAreRefused() throws Exception
	{
		TRSConnection conn = connect();
		TRSDataBase demo = conn.getDataBases("Demo2")[0];
		demo.alterColumn(conn.getDataBases("testbase")[0].getColumns());
		// Demo2 has no column with testbase's names, so updateAlter is refused at the first ALTER.
		assertRefused("no column 标题 in SYSTEM.Demo2", demo::updateAlter);
		TRSResultSet rs = conn.executeSelect("SYSTEM.Demo2", "", false);
		Field past = new Field(rs, 4);
		// Column 4 does not exist, and the refused request leaves past's name null.
		assertRefused("no column 4", () -> rs.getResultColumnInfo(0, 4, past));
		assertNull(past.getName());
		conn.close();
	}
}
