/*
 * Describes one database in the list that TRSConnection.getDataBases returns, and keeps that
 * connection so that updateAlter can send the column properties staged by alterColumn as one ALTER
 * request per column.
 */
package com.brarolin.trs;

import java.util.Enumeration;
import java.util.Vector;

/**********************************************************************************************

	TRSDataBase类：由 TRSConnection.getDataBases 取得的数据库描述

**********************************************************************************************/

public class TRSDataBase
{
	//取得它的连接
	private TRSConnection m_Connection = null;

	//OWNER.NAME
	private String m_strFullName = null;

	//类型名称
	private String m_strTypeName = null;

	//服务器上的列
	TRSDataBaseColumn[] m_Columns = null;

	//alterColumn 暂存、updateAlter 提交的列
	private TRSDataBaseColumn[] m_AlterColumns = new TRSDataBaseColumn[0];

	TRSDataBase(TRSConnection connect, String strFullName, String strTypeName)
	{
		m_Connection = connect;
		m_strFullName = strFullName;
		m_strTypeName = strTypeName;
	}

	public String getFullName()
	{
		return m_strFullName;
	}

	public String getTypeName()
	{
		return m_strTypeName;
	}

	public TRSDataBaseColumn[] getColumns()
	{
		return m_Columns;
	}

	//暂存要修改的列，updateAlter 时才提交
	public void alterColumn(TRSDataBaseColumn[] columns)
	{
		// Only the array reference is kept, so changes made to these column objects before
		// updateAlter are still sent.
		m_AlterColumns = columns;
	}

	//把暂存列的属性提交给服务器
	public void updateAlter()
			throws TRSException
	{
		// Each request carries the database, the column name and then every property as name/value
		// pairs in the Hashtable's order; if one call throws, the loop stops and the staged
		// columns are kept, so a retry sends the earlier columns again.
		for(int i = 0; i < m_AlterColumns.length; i++)
		{
			Vector vRequest = new Vector();
			vRequest.addElement("ALTER");
			vRequest.addElement(m_strFullName);
			vRequest.addElement(m_AlterColumns[i].m_strName);
			for(Enumeration e = m_AlterColumns[i].m_hProperties.keys(); e.hasMoreElements();)
			{
				Object strName = e.nextElement();
				vRequest.addElement(strName);
				vRequest.addElement(m_AlterColumns[i].m_hProperties.get(strName));
			}
			m_Connection.call(vRequest.toArray());
		}
		// The staged columns are cleared only after every ALTER has succeeded.
		m_AlterColumns = new TRSDataBaseColumn[0];
	}
}
