/*
 * Implements the client side of a line protocol with the search server. connect and reconnect open
 * a socket and log in through login, and the session number in the reply becomes hConnect. Every
 * request then goes through the synchronized send, which escapes and tab-joins the fields, writes
 * one line and reads one reply line; on failure it records m_strLastError and returns null, and
 * call turns that null into a TRSException. Result sets and SQL handles register in m_vResultSet
 * and m_vSQL, so closeAllResources can release them while the session is still open, before
 * closePhysicalConnection logs out.
 */
package com.brarolin.trs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Vector;

/**********************************************************************************************

	TRSConnection类：到检索服务器的一个连接

	协议：每个请求一行、每个应答一行，UTF-8；字段以 TAB 分隔，字段中的 \ TAB 换行 回车
	写作 \\ \t \n \r。应答以 OK 开头，后面是结果字段；或者是 ERR、错误号、错误信息。

**********************************************************************************************/

public class TRSConnection
{
	//连接句柄（服务器的会话号），未登录时为 0
	public long hConnect = 0;

	//连接缓冲池使用的字段
	TRSConnection m_next = null;
	/**
	 * These are the pool's bookkeeping fields; in this class only m_tmCreateTime, stamped at
	 * login, and m_tmLastAccessTime, stamped at every send, are set.
	 */
	int m_iUseCount = 0;
	long m_tmCreateTime = 0;
	long m_tmLastAssignTime = 0;
	long m_tmLastAccessTime = 0;

	/**
	 * Boolean.getBoolean is true only when the system property trs.debug equals "true", ignoring
	 * case, and it is read once when the class loads.
	 */
	private static boolean m_bDebug = Boolean.getBoolean("trs.debug");

	/**
	 * The socket, reader and writer are all null while no network connection is open; send treats
	 * a null writer as "not connected".
	 */
	private Socket m_hSocket = null;
	private BufferedReader m_hReader = null;
	private Writer m_hWriter = null;
	private TRSPool m_hPool = null;
	/**
	 * Set by send on each failure and never cleared on success, so newTRSException reports the
	 * most recent failure, even an older one.
	 */
	private String m_strLastError = null;
	/**
	 * The empty string by default; it is sent as the last field of every UPDATE request.
	 */
	private String m_strControlFile = "";

	//getConfig 取得的设置：名称、值交替
	private String[] m_strConfig = new String[0];

	//本连接打开的结果集和 SQL 句柄
	Vector m_vResultSet = new Vector();
	/**
	 * Holds the SQL handles as Long objects, so that removeElement can match them by value.
	 */
	private Vector m_vSQL = new Vector();

	public TRSConnection()
	{
	}

	//以用户名和口令登录
	public void connect(String strHost, String strPort, String strUserName, String strPassword)
			throws TRSException
	{
		login(strHost, strPort, new Object[] {"LOGIN", strUserName, strPassword});
	}

	//以以前登录时服务器发放的许可码登录，不用用户名和口令
	public void reconnect(String strHost, String strPort, String strLicenceCode)
			throws TRSException
	{
		login(strHost, strPort, new Object[] {"LOGINCODE", strLicenceCode});
	}

	private void login(String strHost, String strPort, Object[] request)
			throws TRSException
	{
		try
		{
			// A port that is not a number makes parseInt throw, and the catch below reports that
			// as a TRSException like any failure to connect.
			m_hSocket = new Socket(strHost, Integer.parseInt(strPort));
			m_hReader = new BufferedReader(new InputStreamReader(m_hSocket.getInputStream(), "UTF-8"));
			m_hWriter = new OutputStreamWriter(m_hSocket.getOutputStream(), "UTF-8");
		}
		catch(Exception ex)
		{
			// Resets the socket and stream fields, so that the same object can try to log in
			// again.
			closePhysicalConnection();
			throw new TRSException("无法连接服务器 " + strHost + ":" + strPort + "：" + ex);
		}
		// The reply to LOGIN or LOGINCODE carries the session number as its first field.
		String[] reply = send(request);
		if(reply == null)
		{
			// For an object that has not logged in, or was cleaned, hConnect is still 0 here, so
			// no LOGOUT is sent and only the socket is closed.
			closePhysicalConnection();
			throw newTRSException();
		}
		// A nonzero hConnect is what JudgeConnection and closePhysicalConnection take to mean
		// logged in.
		hConnect = Long.parseLong(reply[0]);
		m_tmCreateTime = System.currentTimeMillis();
	}

	//发送一个请求，返回应答的结果字段；出错时记下错误并返回 null
	synchronized String[] send(Object[] request)
	{
		// The method is synchronized so that a request line and its reply are never interleaved
		// with another thread's on the same socket; the access time is stamped even when the
		// request then fails.
		m_tmLastAccessTime = System.currentTimeMillis();
		if(m_hWriter == null)
		{
			m_strLastError = "没有连接到服务器";
			return null;
		}
		try
		{
			// The backslash is doubled before the other replacements so that the backslashes they
			// add are not doubled again; a value holding a backslash followed by t goes out as two
			// backslashes and t, and unescape gives back a backslash and t, not a TAB.
			StringBuffer line = new StringBuffer();
			for(int i = 0; i < request.length; i++)
			{
				// A null field becomes an empty one, so the server cannot tell null from "" (for
				// example, getString's strColor).
				String strField = request[i] == null ? "" : String.valueOf(request[i]);
				line.append(i == 0 ? "" : "\t").append(strField.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
			}
			m_hWriter.write(line.append('\n').toString());
			m_hWriter.flush();
			// readLine blocks until the server answers, because no timeout is set on the socket
			// here.
			String strReply = m_hReader.readLine();
			if(strReply == null)
			{
				throw new IOException("服务器关闭了连接");
			}
			// The limit -1 keeps trailing empty fields: a reply "OK" followed by a TAB gives a
			// result of one empty string, not an empty array.
			String[] fields = strReply.split("\t", -1);
			for(int i = 0; i < fields.length; i++)
			{
				fields[i] = unescape(fields[i]);
			}
			if(fields[0].equals("OK"))
			{
				// A bare "OK" gives an empty result; TRS_SQL_GetParameter checks for that case
				// before reading element 0.
				String[] result = new String[fields.length - 1];
				System.arraycopy(fields, 1, result, 0, result.length);
				return result;
			}
			// An error reply is ERR, a number and a message; it becomes "message (number)".
			m_strLastError = fields[2] + " (" + fields[1] + ")";
		}
		catch(IOException ex)
		{
			// An I/O failure, including the server closing the connection, only becomes the last
			// error; the socket stays open.
			m_strLastError = ex.toString();
		}
		return null;
	}

	/**
	 * A backslash followed by t, n or r becomes TAB, newline or carriage return, and before any
	 * other character it is dropped, so two backslashes give one; a lone backslash at the end is
	 * kept.
	 */
	private static String unescape(String strField)
	{
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < strField.length(); i++)
		{
			char c = strField.charAt(i);
			if(c == '\\' && i + 1 < strField.length())
			{
				c = strField.charAt(++i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			buff.append(c);
		}
		return buff.toString();
	}

	//发送一个请求，出错时抛出异常
	String[] call(Object[] request)
			throws TRSException
	{
		String[] reply = send(request);
		if(reply == null)
		{
			throw newTRSException();
		}
		return reply;
	}

	//由最近一次错误生成异常
	public TRSException newTRSException()
	{
		// If no request has failed yet, the message is null.
		return new TRSException(m_strLastError);
	}

	public static boolean isDebug()
	{
		return m_bDebug;
	}

	//属于连接缓冲池的连接由 close 还给缓冲池
	public void setConnectionPool(TRSPool pool)
	{
		m_hPool = pool;
	}

	//关闭连接；属于连接缓冲池的连接还给缓冲池
	public void close()
	{
		// A pooled connection stays logged in when it is handed back; the tests find
		// JudgeConnection still true until the pool shuts down.
		if(m_hPool != null)
		{
			m_hPool.free(this);
			return;
		}
		clean();
	}

	//注销并关闭本连接持有的一切，此后可以 reconnect
	public void clean()
	{
		// Resources are closed first because their CLOSE and SQLFREE requests need the session
		// that closePhysicalConnection then logs out.
		closeAllResources();
		closePhysicalConnection();
	}

	//是否已登录
	public boolean JudgeConnection()
	{
		// Only the local handle is checked; nothing is sent to the server.
		return hConnect != 0;
	}

	//服务器是否仍然应答
	public boolean isValid()
	{
		// A failed PING also replaces the last error.
		return send(new Object[] {"PING"}) != null;
	}

	//关闭本连接打开的结果集和 SQL
	public void closeAllResources()
	{
		// TRSResultSet.close and TRS_SQL_FreeSQL each remove their own entry, which is what lets
		// these loops end; taking the last element avoids shifting the Vector.
		while(m_vResultSet.size() > 0)
		{
			((TRSResultSet) m_vResultSet.lastElement()).close();
		}
		while(m_vSQL.size() > 0)
		{
			TRS_SQL_FreeSQL(((Long) m_vSQL.lastElement()).longValue());
		}
	}

	//注销并关闭网络连接
	public synchronized void closePhysicalConnection()
	{
		if(hConnect != 0)
		{
			// The LOGOUT reply is ignored; send locks the same object, which this synchronized
			// method already holds.
			send(new Object[] {"LOGOUT"});
		}
		// The fields are reset whether or not LOGOUT succeeded, so the object can log in again.
		hConnect = 0;
		try
		{
			if(m_hSocket != null)
			{
				m_hSocket.close();
			}
		}
		catch(IOException ex)
		{
		}
		m_hSocket = null;
		m_hReader = null;
		m_hWriter = null;
	}

	public String getLicenceCode()
			throws TRSException
	{
		return call(new Object[] {"LICENCE"})[0];
	}

	public String getVersion(String strPart)
			throws TRSException
	{
		return call(new Object[] {"VERSION", strPart})[0];
	}

	public String getCurrUser()
			throws TRSException
	{
		return call(new Object[] {"USER"})[0];
	}

	//本地缓冲目录；本客户端不在本地缓冲结果，不用它
	public void setBufferPath(String strPath)
	{
	}

	//以后的 executeUpdate 交给服务器的控制文件名
	public void setControlFile(String strFileName)
	{
		m_strControlFile = strFileName;
	}

	public TRSResultSet executeSelect(String strSources, String strWhere, boolean bContinue)
			throws TRSException
	{
		return executeSelect(strSources, strWhere, "", "", "", 0, 0, bContinue);
	}

	public TRSResultSet executeSelect(String strSources, String strWhere, String strSortMethod, String strStatExpr,
			String strDefaultCols, int iOptions, int iHitType, boolean bContinue)
			throws TRSException
	{
		// The constructor registers the result set before the search runs, so if the search
		// throws, the result set still stays in m_vResultSet until closeAllResources removes it.
		TRSResultSet rs = new TRSResultSet(this);
		rs.executeSelect(strSources, strWhere, strSortMethod, strStatExpr, strDefaultCols, iOptions, iHitType, bContinue);
		return rs;
	}

	//修改 OWNER.DB 中满足 strWhere 的记录，strSet 形如 col='value', col='value'；返回修改的记录数
	public int executeUpdate(String strDataBase, String strOwner, String strWhere, String strSet)
			throws TRSException
	{
		// The name is built as owner.database, so ("trybase", "system") gives "system.trybase";
		// the first reply field is the number of records changed.
		return Integer.parseInt(call(new Object[] {"UPDATE", strOwner + "." + strDataBase, strWhere, strSet, m_strControlFile})[0]);
	}

	public TRSDataBase[] getDataBases(String strPattern)
			throws TRSException
	{
		return getDataBases(strPattern, 0);
	}

	//按名称模式（* 匹配任意字符）和类型（0 为所有类型）取得数据库
	public TRSDataBase[] getDataBases(String strPattern, int iType)
			throws TRSException
	{
		// The reply is a count of databases, then for each one its name, type and column count,
		// then for each column its name, a count of properties and that many name/value pairs; for
		// the fields 1, A, T, 1, C, 1, RELEVANCE, 0, iPos goes 1, 4, 6, 8, which gives one
		// database A of type T with column C where RELEVANCE=0.
		String[] reply = call(new Object[] {"DBS", strPattern, String.valueOf(iType)});
		TRSDataBase[] dbs = new TRSDataBase[Integer.parseInt(reply[0])];
		int iPos = 1;
		for(int i = 0; i < dbs.length; i++)
		{
			dbs[i] = new TRSDataBase(this, reply[iPos], reply[iPos + 1]);
			dbs[i].m_Columns = new TRSDataBaseColumn[Integer.parseInt(reply[iPos + 2])];
			iPos += 3;
			for(int j = 0; j < dbs[i].m_Columns.length; j++)
			{
				TRSDataBaseColumn column = new TRSDataBaseColumn(reply[iPos]);
				int iProperties = Integer.parseInt(reply[iPos + 1]);
				iPos += 2;
				for(int k = 0; k < iProperties; k++, iPos += 2)
				{
					column.setProperty(reply[iPos], reply[iPos + 1]);
				}
				dbs[i].m_Columns[j] = column;
			}
		}
		return dbs;
	}

	//从服务器读入设置，此后 keys 和 getStrConfig 读它
	public boolean getConfig()
			throws TRSException
	{
		// call throws before the assignment, so a failed request keeps the previous settings.
		m_strConfig = call(new Object[] {"CONFIG"});
		return true;
	}

	public String[] keys()
	{
		// The division truncates, so if the length is odd, the trailing unpaired name is ignored.
		String[] keys = new String[m_strConfig.length / 2];
		for(int i = 0; i < keys.length; i++)
		{
			keys[i] = m_strConfig[2 * i];
		}
		return keys;
	}

	public String getStrConfig(String strKey)
	{
		// The scan stops at the first match and returns null when the key is absent or getConfig
		// has not run.
		for(int i = 0; i + 1 < m_strConfig.length; i += 2)
		{
			if(m_strConfig[i].equals(strKey))
			{
				return m_strConfig[i + 1];
			}
		}
		return null;
	}

	//取得某类知识库（SEGMENT、STOP、THESAURUS、SYNONYM、ANTONYM）的第 iNo 个
	public String getKnowAss(int iNo, String strKind)
			throws TRSException
	{
		return call(new Object[] {"KNOW", strKind, String.valueOf(iNo)})[0];
	}

	/*
	*	TRSStatement 使用的 SQL 函数：出错时返回 0、负数或 null，错误由 newTRSException 取得
	*/

	long TRS_SQL_CreateSQL(long hConnect, int iOptions)
	{
		// The handle is recorded so that closeAllResources frees it when the connection is
		// cleaned.
		String[] reply = send(new Object[] {"SQLNEW"});
		if(reply == null)
		{
			return 0;
		}
		Long hSQL = Long.valueOf(reply[0]);
		m_vSQL.addElement(hSQL);
		return hSQL.longValue();
	}

	int TRS_SQL_FreeSQL(long hSQL)
	{
		// The handle is forgotten locally even if SQLFREE fails, which is what makes the loop in
		// closeAllResources finish.
		m_vSQL.removeElement(Long.valueOf(hSQL));
		return send(new Object[] {"SQLFREE", Long.valueOf(hSQL)}) == null ? 0 : 1;
	}

	int TRS_SQL_ClearParams(long hSQL)
	{
		return send(new Object[] {"SQLCLEAR", Long.valueOf(hSQL)}) == null ? 0 : 1;
	}

	int TRS_SQL_SetParameter(long hSQL, String strName, String strValue)
	{
		return send(new Object[] {"SQLSET", Long.valueOf(hSQL), strName, strValue}) == null ? 0 : 1;
	}

	//从未设置的参数返回 null
	String TRS_SQL_GetParameter(long hSQL, String strName)
	{
		String[] reply = send(new Object[] {"SQLGET", Long.valueOf(hSQL), strName});
		return reply == null || reply.length == 0 ? null : reply[0];
	}

	String TRS_SQL_GetParamName(long hSQL, int iIndex)
	{
		String[] reply = send(new Object[] {"SQLNAME", Long.valueOf(hSQL), String.valueOf(iIndex)});
		return reply == null ? null : reply[0];
	}

	int TRS_SQL_GetParamCount(long hSQL)
	{
		return sendInt(new Object[] {"SQLCOUNT", Long.valueOf(hSQL)});
	}

	int TRS_SQL_ExecuteCommand(long hSQL, String strSQL)
	{
		return sendInt(new Object[] {"SQLEXEC", Long.valueOf(hSQL), strSQL});
	}

	//脚本文件每行一个命令，由服务器读取（文件名交给服务器时化为绝对路径）
	int TRS_SQL_ExecuteFile(long hSQL, String strFileName)
	{
		// The server opens the file itself, so a relative name is resolved against the client's
		// working directory first.
		return sendInt(new Object[] {"SQLFILE", Long.valueOf(hSQL), new File(strFileName).getAbsolutePath()});
	}

	long TRS_SQL_GetResultSet(long hSQL)
	{
		String[] reply = send(new Object[] {"SQLRS", Long.valueOf(hSQL)});
		return reply == null ? 0 : Long.parseLong(reply[0]);
	}

	private int sendInt(Object[] request)
	{
		String[] reply = send(request);
		// -1 marks a failure; otherwise the first reply field is parsed as the result.
		return reply == null ? -1 : Integer.parseInt(reply[0]);
	}
}
