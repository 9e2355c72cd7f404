/*
 * Holds a column name and a property table that getDataBases fills from the server reply and that
 * updateAlter sends back as name/value pairs.
 */
package com.brarolin.trs;

import java.util.Hashtable;

/**********************************************************************************************

	TRSDataBaseColumn类：数据库的一列及其属性（如 RELEVANCE）

**********************************************************************************************/

public class TRSDataBaseColumn
{
	//列名
	String m_strName = null;

	//属性名到属性值
	Hashtable m_hProperties = new Hashtable();

	TRSDataBaseColumn(String strName)
	{
		m_strName = strName;
	}

	//取得属性值，没有该属性时返回 null
	public String getProperty(String strName)
	{
		return (String) m_hProperties.get(strName);
	}

	//设置属性值，由 TRSDataBase.alterColumn 和 updateAlter 提交给服务器
	public void setProperty(String strName, String strValue)
	{
		// Only the local table changes; a null name or value makes Hashtable throw
		// NullPointerException.
		m_hProperties.put(strName, strValue);
	}
}
