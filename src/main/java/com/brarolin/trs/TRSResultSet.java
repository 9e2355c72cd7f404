/*
 * Holds the handle of a search result on the server; each method sends a request tagged with
 * m_hSelect, and because the server keeps the current record, moveTo must come before getString,
 * getInt or getRelevance. A result set registers with its connection when it is given one and
 * deregisters in close.
 */
package com.brarolin.trs;

/**********************************************************************************************

	TRSResultSet类：一次检索在服务器上的结果集；当前记录由服务器保存

**********************************************************************************************/

public class TRSResultSet
{
	//结果集句柄，0 表示还没有检索
	long m_hSelect = 0;

	//连接
	private TRSConnection m_Connection = null;

	/**
	 * This leaves the connection null, so setConnection must be called before any request.
	 */
	public TRSResultSet()
	{
	}

	public TRSResultSet(TRSConnection connect)
	{
		setConnection(connect);
	}

	public void setConnection(TRSConnection connect)
	{
		m_Connection = connect;
		connect.m_vResultSet.addElement(this);
	}

	/*************************************************
	*
	*	方法:executeSelect
	*	功能:检索；bContinue 为真时只在本结果集上次检索到的记录中检索
	*	参数:strSources - 数据库，strWhere - 检索式（空、词或 列=词），
	*		 strSortMethod - RELEVANCE、+列、-列或空，strDefaultCols - 缺省检索列；
	*		 统计式、iOptions 和 iHitType 交给服务器，此外不起作用
	*
	*************************************************/
	public synchronized void executeSelect(String strSources, String strWhere, String strSortMethod, String strStatExpr,
			String strDefaultCols, int iOptions, int iHitType, boolean bContinue)
			throws TRSException
	{
		// The current handle is sent so that, when bContinue is "1", the server searches within
		// this result set's previous records; the first reply field becomes the new handle.
		String[] reply = m_Connection.call(new Object[] {"SELECT", Long.valueOf(m_hSelect), strSources, strWhere,
				strSortMethod, strDefaultCols, bContinue ? "1" : "0"});
		m_hSelect = Long.parseLong(reply[0]);
	}

	//记录数；服务器不能应答时为 0
	public long getRecordCount()
	{
		return count(0);
	}

	//命中点数：检索词在这些记录中出现的次数
	public long getTotalHitPoint()
	{
		return count(1);
	}

	private long count(int iIndex)
	{
		// One COUNT reply holds the record count and then the hit points; on failure 0 is returned
		// instead of an exception, so a caller's record loop runs zero times.
		String[] reply = m_Connection.send(new Object[] {"COUNT", Long.valueOf(m_hSelect)});
		return reply == null ? 0 : Long.parseLong(reply[iIndex]);
	}

	public boolean moveFirst()
			throws TRSException
	{
		return moveTo(0, 0);
	}

	//iFrom 为 0 时移到第 lOffset 条记录（从 0 起），否则从当前记录移动 lOffset 条
	public boolean moveTo(int iFrom, long lOffset)
			throws TRSException
	{
		// The result is always true; a refused move, such as an offset past the last record,
		// throws instead.
		m_Connection.call(new Object[] {"MOVE", Long.valueOf(m_hSelect), String.valueOf(iFrom), String.valueOf(lOffset)});
		return true;
	}

	//当前记录的列值；strColor 非空时检索词写作 <font color=strColor>词</font>
	public String getString(String strColumn, String strColor)
			throws TRSException
	{
		// A null colour is sent as an empty field, which asks for the text without marking.
		return m_Connection.call(new Object[] {"GET", Long.valueOf(m_hSelect), strColumn, strColor})[0];
	}

	public int getInt(String strColumn)
			throws TRSException
	{
		String strValue = getString(strColumn, null);
		try
		{
			// trim allows spaces around the number; a value of " 1 " gives 1.
			return Integer.parseInt(strValue.trim());
		}
		catch(NumberFormatException ex)
		{
			throw new TRSException("列 " + strColumn + " 的值不是整数：" + strValue);
		}
	}

	//当前记录的相关度（0-100）
	public double getRelevance()
			throws TRSException
	{
		return Double.parseDouble(m_Connection.call(new Object[] {"RELEVANCE", Long.valueOf(m_hSelect)})[0]);
	}

	//取得第 iColNo 列（从 0 起）的信息：iKind 为 0 取列名，为 1 取类型和多值标志
	public void getResultColumnInfo(int iKind, int iColNo, Field field)
			throws TRSException
	{
		// The request is the same for both kinds; the reply holds the name, the type and the
		// multi-value flag, and on failure field is left untouched.
		String[] reply = m_Connection.call(new Object[] {"COLINFO", Long.valueOf(m_hSelect), String.valueOf(iColNo)});
		if(iKind == 0)
		{
			field.strName = reply[0];
		}
		else
		{
			field.trs_type = Integer.parseInt(reply[1]);
			field.iMulti = Integer.parseInt(reply[2]);
		}
	}

	public void close()
	{
		// CLOSE is sent only after a search has run, and resetting the handle stops a second close
		// from sending it again.
		if(m_hSelect != 0)
		{
			m_Connection.send(new Object[] {"CLOSE", Long.valueOf(m_hSelect)});
			m_hSelect = 0;
		}
		// The result set is removed from the connection's list even when no search ran.
		m_Connection.m_vResultSet.removeElement(this);
	}
}
