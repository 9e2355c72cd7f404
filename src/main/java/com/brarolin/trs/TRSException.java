/*
 * Carries an error message, whether built by the client or taken from a server reply, and
 * getErrorString returns it unchanged.
 */
package com.brarolin.trs;

/**********************************************************************************************

	TRSException类：检索服务器或客户端返回的错误

**********************************************************************************************/

public class TRSException extends Exception
{
	public TRSException(String strErrorString)
	{
		super(strErrorString);
	}

	//取得错误信息
	public String getErrorString()
	{
		return getMessage();
	}
}
