package com.brarolin.trs;

/**********************************************************************************************

	TRSStatement类



**********************************************************************************************/

public class TRSStatement
{
	/*
	*	成员变量定义
	*/

	//连接句柄
	protected TRSConnection m_Connection = null;

	//SQL句柄
	protected volatile long m_hSQL = 0;

	/*************************************************
	*
	*	方法:TRSStatement
	*	功能:类的构造函数
	*	参数:无
	*	返回:类本身
	*
	*************************************************/
	public TRSStatement()
	{
	}

	/*************************************************
	*
	*	方法:TRSStatement
	*	功能:类的构造函数
	*	参数:connect - 连接类
	*	返回:类本身
	*
	*************************************************/
	public TRSStatement(TRSConnection connect)
			throws TRSException
	{
		//保存连接
		m_Connection = connect;

		//创建 SQL
		m_hSQL = m_Connection.TRS_SQL_CreateSQL(connect.hConnect, 0);

		//如果错误
		if(m_hSQL == 0)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}
		// From here on m_hSQL is nonzero and every other method passes it to the connection that
		// created it.
		return;
	}


	/*************************************************
	*
	*	方法:clear
	*	功能:清除所有参数
	*	参数:无
	*	返回:无
	*
	*************************************************/
	public void clear()
			throws TRSException
	{
		// Requires an open statement, because a successful close() sets m_Connection to null. The
		// native result of the clear is not inspected.
		m_Connection.TRS_SQL_ClearParams(m_hSQL);
		return;
	}

	/*************************************************
	*
	*	方法:close
	*	功能:关闭 SQL
	*	参数:无
	*	返回:如果成功返回 true，否则返回 false
	*
	*************************************************/
	public boolean close()
	{
		//调用当前连接的关闭 SQL 方法
		int iResult = m_Connection.TRS_SQL_FreeSQL(m_hSQL);

		//如果不成功
		if(iResult != 1)
		{
			//返回假
			return false;
		}

		//清空连接
		m_Connection = null;

		//返回真
		return true;
	}

	/*************************************************
	*
	*	方法:execute
	*	功能:执行 SQL 语句，返回影响记录数
	*	参数:strSQL - 要执行的 SQL 语句
	*	返回:返回修改的记录数
	*
	*************************************************/
	public int execute(String strSQL)
			throws TRSException
	{
		//执行 SQL
		int iResult = m_Connection.TRS_SQL_ExecuteCommand(m_hSQL, strSQL);
		// Only a negative count is an error. Zero is a valid result meaning no records were
		// affected. The exception is built from the connection's last error.
		if(iResult < 0)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}
		//返回影响记录数
		return iResult;
	}

	/*************************************************
	*
	*	方法:getParamCount
	*	功能:取得 SQL 语句参数个数
	*	参数:无
	*	返回:返回参数个数
	*
	*************************************************/
	public int getParamCount()
			throws TRSException
	{
		//取得参数个数
		int iResult = m_Connection.TRS_SQL_GetParamCount(m_hSQL);
		// A statement without parameters returns zero, which is not an error.
		if(iResult < 0)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}
		//返回参数个数
		return iResult;
	}

	/*************************************************
	*
	*	方法:getParameter
	*	功能:取得参数值
	*	参数:iIndex - 要取得的参数索引值
	*	返回:返回参数值
	*
	*************************************************/
	public String getParameter(int iIndex)
			throws TRSException
	{
		//将索引值转化为参数名称字符串并调用关联函数来检索参数
		return getParameter(String.valueOf(iIndex));
	}

	/*************************************************
	*
	*	方法:getParameter
	*	功能:取得参数值
	*	参数:strName - 要取得的参数名称
	*	返回:返回参数值
	*
	*************************************************/
	public String getParameter(String strName)
			throws TRSException
	{
		// Unlike getParamName, nothing is checked here, so the native value (null included)
		// reaches the caller unchanged.
		//返回参数值
		return m_Connection.TRS_SQL_GetParameter(m_hSQL, strName);
	}

	/*************************************************
	*
	*	方法:getParamName
	*	功能:取参数名称
	*	参数:iIndex - 要取得的参数索引
	*	返回:返回参数名称
	*
	*************************************************/
	public String getParamName(int iIndex)
			throws TRSException
	{
		//输入需要取参数名称的参数值索引参数
		String strName = m_Connection.TRS_SQL_GetParamName(m_hSQL, iIndex);

		//如果没有结果
		if(strName == null)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}
		//返回参数名称
		return strName;
	}

	/*************************************************
	*
	*	方法:getResultSet
	*	功能:取得结果集
	*	参数:无
	*	返回:返回结果集
	*
	*************************************************/
	public TRSResultSet getResultSet()
			throws TRSException
	{
		//命令函数返回结果集句柄
		long hSelect = m_Connection.TRS_SQL_GetResultSet(m_hSQL);

		//如果没有结果集
		if(hSelect == 0)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}

		//生成一个新的结果集
		TRSResultSet rs = new TRSResultSet(m_Connection);

		//设置它的句柄
		rs.m_hSelect = hSelect;

		//返回结果集
		return rs;
	}

	/*************************************************
	*
	*	方法:run
	*	功能:运行一个 SQL 脚本文件
	*	参数:filename - SQL 脚本文件名
	*	返回:返回作用的记录条数
	*
	*************************************************/
	public int run(String filename)
			throws TRSException
	{
		//执行 SQL
		int iResult = m_Connection.TRS_SQL_ExecuteFile(m_hSQL, filename);
		// As in execute, only a negative count means failure.
		if(iResult < 0)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}
		//返回结果
		return iResult;
	}

	/*************************************************
	*
	*	方法:setParameter
	*	功能:设置参数值
	*	参数:iIndex - 所要设置的参数索引
	*		 strValue - 参数的值
	*	返回:如果成功返回 true，否则抛出异常
	*
	*************************************************/
	public boolean setParameter(int iIndex, String strValue)
			throws TRSException
	{
		// The index becomes its decimal string, so index 2 and the name "2" address the same
		// parameter.
		return setParameter(String.valueOf(iIndex), strValue);

	}

	/*************************************************
	*
	*	方法:setParameter
	*	功能:设置参数值
	*	参数:strName - 所要设置的参数名称
	*		 strValue - 参数的值
	*	返回:如果成功返回 true，否则抛出异常
	*
	*************************************************/
	public boolean setParameter(String strName, String strValue)
			throws TRSException
	{
		//设置参数
		int iResult = m_Connection.TRS_SQL_SetParameter(m_hSQL, strName, strValue);
		// Only exactly 1 counts as success. Zero and every other value throw.
		if(iResult != 1)
		{
			//抛出异常
			throw m_Connection.newTRSException();
		}
		// This method never returns false; a failure always throws instead.
		return true;
	}
}
