package com.brarolin.trs.app;

/**
 * <p>Title: MultiSearch Connection Manager
 * 多重检索接口包，问题解决包</p>
 * <p>Description: 本类实现多重检索的异常处理</p>
 */

public class MultiSearchException extends Exception
{
	/**
	 * <p>Description: 多重检索异常</p>
	 */
	public MultiSearchException()
	{
	}

	/**
	 * <p>Description: 带消息的多重检索异常</p>
	 * @param s String
	 */
	public MultiSearchException(String s)
	{
		// The message becomes the exception's detail message.
		super(s);
	}
}
