/*
 * Pairs one TRSConnection with a database name and lazily creates a result set bound to that
 * connection. MultiSearch workers run their selects through that result set and record success
 * here, and only successful connections are merged.
 */
package com.brarolin.trs.app;

import com.brarolin.trs.TRSConnection;
import com.brarolin.trs.TRSResultSet;

/**
 * <p>Description: 本类负责连接的维护和相关的连接检索</p>
 */
public class MultiSearchConnection
{
	//包含连接本体和数据库名称
	private TRSConnection m_conn = null;
	private TRSResultSet m_rs = null;
	private String m_strDataBase = null;
	/**
	 * False until a select finishes; each worker clears it before selecting.
	 */
	private boolean m_bIsSuccessEnd;

	protected MultiSearchConnection(TRSConnection conn, String strDataBase)
	{
		m_conn = conn;
		m_strDataBase = strDataBase;
	}

	/**
	 * <p>Description: 取得连接</p>
	 */
	public TRSConnection getConnection()
	{
		return m_conn;
	}

	/**
	 * <p>Description: 取得数据库名称</p>
	 */
	protected String getDataBase()
	{
		return m_strDataBase;
	}

	/**
	 * <p>Description: 取得检索集</p>
	 */
	protected TRSResultSet getResultSet()
	{
		// Created on the first call and reused by every later search on this connection.
		if(m_rs == null)
		{
			m_rs = new TRSResultSet();
			m_rs.setConnection(m_conn);
		}
		return m_rs;
	}

	/**
	 * <p>Description: 是否成功结束</p>
	 */
	protected boolean isSuccessEnd()
	{
		return m_bIsSuccessEnd;
	}

	/**
	 * <p>Description: 设置是否成功结束</p>
	 */
	protected void setSuccessEnd(boolean bSuccess)
	{
		m_bIsSuccessEnd = bSuccess;
	}

}
