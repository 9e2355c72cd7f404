package com.brarolin.trs.app;

import com.brarolin.trs.TRSException;
import com.brarolin.trs.TRSResultSet;

import java.util.Vector;

/**
 * <p>本类实现多线程检索方式，这些都要依赖于 MultiSearchConnection 类而实现</p>
 */
public class MultiSearch
{

	/**
	 * Counts workers that have not yet reported back for the current search. It is decremented
	 * only in returnControll, and goSearch waits until it reaches zero.
	 */
	private int m_iRunningCount = 0;
	/**
	 * -1 means before the first record, so a first moveNext lands on record 0.
	 */
	private long m_lCurrentPos = -1;
	/**
	 * Allocated lazily and kept until the next search or close() sets it to null.
	 */
	private long[] m_RSSector = null;
	private TRSResultSet m_CurrentResultSet = null;

	private Vector m_vConnection = null;
	private Vector m_vThread = null;
	private Vector m_vResultSet = null;

	// 检索条件

	private String m_strWhere = "";
	private String m_strStatExpression = "";
	private String m_strSortMethod = "RELEVANCE";
	private String m_strDefaultCol = null;
	private String m_strSummarySet = "";
	private int m_iHitType = 115;
	private int m_iOptions = 16;


	private long m_lRecordCount = 0;
	private long m_lTotalHitPoint = 0;

	private boolean m_bIsContinue = false;
	private boolean m_bIsShutdowned = true;
	/**
	 * Set by goSearch before each search and cleared by a worker whose select fails. moveTo
	 * refuses to move while it is false.
	 */
	private boolean m_bIsSelectSuccess = true;

	/**
	 * One daemon thread per connection. It sleeps until selectIt or terminate and runs one select
	 * per selectIt.
	 */
	class SelectRunnable
			implements Runnable
	{

		MultiSearch m_parent; //调用的类
		MultiSearchConnection m_conn; //连接
		Thread thread; //线程
		String m_strWhere;
		boolean m_shouldTerminate = false;
		boolean m_shouldRun = false;

		SelectRunnable(MultiSearch p, MultiSearchConnection conn)
		{
			m_parent = p;
			m_conn = conn;
			thread = new Thread(this);
			// A daemon thread does not keep the JVM alive while it waits.
			thread.setDaemon(true); //设置为守护线程
			thread.start();
		}

		public void run()
		{
			while(true)
			{
				try
				{
					synchronized(this)
					{
						// The flags are tested under the same lock that selectIt and terminate
						// hold, so a notify sent before wait() starts is not lost.
						if(!m_shouldRun && !m_shouldTerminate)
						{
							wait();
						}
					}
					// A termination request wins over a pending search.
					if(m_shouldTerminate)
					{
						//结束
						return;
					}
					try
					{
						if(m_shouldRun)
						{
							//执行查询
							// Cleared first so that an exception during the select leaves the
							// connection marked as failed; the parent's flag is written on failure only.
							m_conn.setSuccessEnd(false);

							// Search settings are read from the parent when the search runs, so
							// they must not change while goSearch is waiting.
							m_conn.getResultSet().executeSelect(m_conn.getDataBase(), m_parent.m_strWhere, m_parent.m_strSortMethod, m_parent.m_strStatExpression, m_parent.m_strDefaultCol, m_parent.m_iOptions, m_parent.m_iHitType, m_parent.m_bIsContinue);

							m_conn.setSuccessEnd(true);
						}
					}
					catch(TRSException ex)
					{
						m_parent.m_bIsSelectSuccess = false;
						ex.printStackTrace();
					}
					finally
					{
						// Runs after any exception too, so each selectIt produces exactly one
						// returnControll. Without it goSearch would wait forever.
						if(m_shouldRun)
						{
							m_shouldRun = false;
							m_parent.returnControll(); //发送控制给主线程
						}
					}
				}
				catch(Throwable ex)
				{
					// Catching everything keeps the loop alive for the next selectIt.
					m_parent.m_bIsSelectSuccess = false;
					ex.printStackTrace();
				}
			}
		}

		public synchronized void selectIt() //运行线程
		{
			m_shouldRun = true;
			notify();
		}

		public synchronized void terminate() //停止线程
		{
			m_shouldTerminate = true;
			notify();
		}
	}

	/**
	 * 方法:close
	 * 功能:关闭多重检索
	 * 参数:无
	 * 返回:无返回
	 */
	public void close()
	{
		//循环关闭检索集
		for(int i = 0; i < this.getVectorResultSet().size(); i++)
		{
			((TRSResultSet) getVectorResultSet().elementAt(i)).close();
		}
		//清空检索集容器
		this.getVectorResultSet().removeAllElements();
		//清空标识当前指针所在检索集的整型
		m_RSSector = null;
		//清空记录数
		m_lRecordCount = 0;
		//清空总命中点数
		m_lTotalHitPoint = 0;
		// Returns the cursor to the before-first state.
		m_lCurrentPos = -1;
	}

	/**
	 * 方法:getHitType
	 * 功能:获取命中结果的集合类型
	 * 参数:无
	 * 返回:结果集合类型
	 */
	public int getHitType()
	{
		return m_iHitType;
	}

	/**
	 * 方法:getInt
	 * 功能:取得指定列的整数值
	 * 参数:strColumnName - 列名称
	 * 返回:指定列的整数值
	 */
	public int getInt(String strColumnName)
			throws TRSException
	{
		//如果当前检索集非空
		if(this.m_CurrentResultSet != null)
		{
			//从检索集中获取列
			return m_CurrentResultSet.getInt(strColumnName);
		}
		else
		{
			//否则抛出异常
			throw new TRSException("空指针错误");
		}
	}

	/**
	 * 方法:getOptions
	 * 功能:获取命中结果的操作类型
	 * 参数:无
	 * 返回:操作类型
	 */
	public int getOptions()
	{
		return m_iOptions;
	}

	/**
	 * 方法:getRecordCount
	 * 功能:取命中记录数
	 */
	public long getRecordCount()
	{
		return m_lRecordCount;
	}

	/**
	 * 方法:getRelevance
	 * 功能:取得匹配度百分值
	 */
	public double getRelevance()
			throws TRSException
	{
		//从检索集中获取匹配度
		if(this.m_CurrentResultSet != null)
		{
			return m_CurrentResultSet.getRelevance();
		}
		else
		{
			//否则抛出异常
			throw new TRSException("空指针错误");
		}
	}

	/**
	 * 方法:getRSSector
	 * 功能:获取一个标识当前指针所在检索集的整型数组指针
	 */
	private long[] getRSSector()
	{
		if(this.m_RSSector == null)
		{
			// One slot more than there are result sets, and the size is fixed at first use.
			// Example: 3 result sets give length 4, and moveTo loops over i = 0..2.
			this.m_RSSector = new long[this.getVectorResultSet().size() + 1];
		}
		return this.m_RSSector;
	}

	/**
	 * 方法:getString
	 * 功能:取得指定列的字符值（不支持颜色）
	 */
	public String getString(String strColumnName)
			throws TRSException
	{
		return getString(strColumnName, null);
	}

	/**
	 * 方法:getString
	 * 功能:取得指定列的字符值
	 */
	public String getString(String strColumnName, String strColor)
			throws TRSException
	{
		//如果当前检索集非空
		if(this.m_CurrentResultSet != null)
		{
			//从检索集中获取指定列的字符
			return m_CurrentResultSet.getString(strColumnName, strColor);
		}
		else
		{
			//否则抛出异常
			throw new TRSException("空指针错误");
		}
	}

	/**
	 * 方法:getTotalHitPoint
	 * 功能:获取总的命中点数
	 * 参数:无
	 * 返回:总的命中点数
	 */
	public long getTotalHitPoint()
	{
		//返回总命中点数
		return m_lTotalHitPoint;
	}

	/**
	 * 方法:getVectorConnection
	 * 功能:获取一个装连接的容器
	 */
	private Vector getVectorConnection()
	{
		if(this.m_vConnection == null)
		{
			m_vConnection = new Vector();
		}
		return m_vConnection;
	}

	/**
	 * 方法:getVectorResultSet
	 * 功能:获取一个装检索集的容器
	 */
	private Vector getVectorResultSet()
	{
		if(this.m_vResultSet == null)
		{
			this.m_vResultSet = new Vector();
		}
		return m_vResultSet;
	}

	/**
	 * 方法:getVectorThread
	 * 功能:获取一个装线程的容器
	 */
	private Vector getVectorThread()
	{
		if(this.m_vThread == null)
		{
			m_vThread = new Vector();
		}
		return m_vThread;
	}

	/**
	 * 方法:getWhereString
	 * 功能:取得 Where 语句
	 */
	public String getWhereString()
	{
		return m_strWhere;
	}

	/**
	 * 方法:goSearch
	 * 功能:执行检索命令
	 */
	public void goSearch(String strWhere)
	{
		//创建线程，每线程对应连接
		for(int i = this.getVectorThread().size(); i < this.getVectorConnection().size(); i++)
		{
			getVectorThread().addElement(new SelectRunnable(this, (MultiSearchConnection) this.getVectorConnection().elementAt(i)));
			// Only connections that have no thread yet get one, so after init, or on a second
			// call, no thread is added. goSearch(strWhere, 0) starts every thread in the list.
			if(MultiSearchManager.isDebug())System.out.println("MultiSearch: Successfully created thread for connection:" + String.valueOf(i + 1));
		}
		//执行检索
		goSearch(strWhere, 0);
	}

	/**
	 * 方法:goSearch
	 * 功能:执行检索命令
	 */
	public void goSearch(String strWhere, int iWait)
	{
		if(iWait < 0)
			iWait = 0;
		//如果检索词为空

		if(strWhere == null || strWhere.trim().length() == 0)
		{
			// Null or blank conditions become the empty string; anything else is trimmed.
			this.m_strWhere = "";
		}
		else
		{
			this.m_strWhere = strWhere.trim();
		}

		//计算运行次数

		m_iRunningCount = this.getVectorThread().size();
		// A worker that fails clears this, and no later success sets it again.
		m_bIsSelectSuccess = true;

		//让每个线程开始查询

		for(int i = 0; i < this.getVectorThread().size(); i++)
		{
			((SelectRunnable) this.getVectorThread().elementAt(i)).selectIt();
		}
		//等待所有线程结束
		synchronized(this)
		{
			// The count was set before any selectIt, so a fast worker cannot decrement first. The
			// loop tolerates spurious wakeups.
			while(m_iRunningCount != 0)
			{
				try
				{
					// Interrupts are swallowed, and waiting continues until the count is zero.
					wait();
				}
				catch(Throwable ex)
				{
				}
			}
		}

		//收集结果
		// A new search replaces the merged results of the last one; the result sets themselves
		// stay open, as a continued search reads them.
		this.getVectorResultSet().removeAllElements();
		m_RSSector = null;
		m_lRecordCount = 0;
		m_lTotalHitPoint = 0;
		m_lCurrentPos = -1;

		for(int i = 0; i < this.getVectorConnection().size(); i++)
		{
			// Only connections whose select finished without an exception are used. Sets with zero
			// records are skipped, so the result-set index need not match the connection index.
			if(((MultiSearchConnection) this.getVectorConnection().elementAt(i)).isSuccessEnd())
			{
				TRSResultSet rs = ((MultiSearchConnection) this.getVectorConnection().elementAt(i)).getResultSet();
				if(rs.getRecordCount() != 0)
				{
					// The totals and the result-set list add up the sets of this search.
					this.m_lRecordCount += rs.getRecordCount();
					this.m_lTotalHitPoint += rs.getTotalHitPoint();
					this.getVectorResultSet().addElement(rs);
				}
			}
		}
		// Allocated anew for this search, with one slot more than its result sets.
		long[] sector = getRSSector();
		//从后向前编排尺寸
		{
			long lLastNum = 0;
			for(int i = sector.length - 1, j = getVectorResultSet().size() - 1;
				j >= 0 && i >= 0; i--, j--)
			{
				long lCurrentNum =
						((TRSResultSet) this.getVectorResultSet().elementAt(j)).
						getRecordCount();
				// Example: with counts 5 and 3, sector[2] = 2*(3-0) = 6, sector[1] = 1*(5-3) = 2,
				// and sector[0] stays 0.
				sector[i] = (j + 1) * (lCurrentNum - lLastNum);
				lLastNum = lCurrentNum;
			}
		}
	}

	/**
	 * 方法:init
	 * 功能:初始化多重检索
	 * 参数:msconn - 连接参数
	 * 返回:无
	 */
	public synchronized void init(MultiSearchConnection[] msconn)
	{
		//创建连接容器（用来保存连接)
		int i;
		// Appends to the existing list, so a second call adds the connections again. A null array
		// throws.
		for(i = 0; i < msconn.length; i++)
		{
			this.getVectorConnection().addElement(msconn[i]);
			if(MultiSearchManager.isDebug())
				System.out.println("MultiSearch: Successfully added connection:" + String.valueOf(i + 1));
		}

		//创建线程，每线程对应连接
		for(i = 0; i < this.getVectorConnection().size(); i++)
		{
			getVectorThread().addElement(new SelectRunnable(this, (MultiSearchConnection) this.getVectorConnection().elementAt(i)));
			if(MultiSearchManager.isDebug())
				System.out.println("MultiSearch: Successfully created thread for connection:" + String.valueOf(i + 1));
		}
		m_bIsShutdowned = false;
	}

	/**
	 * 方法:moveFirst
	 * 功能:把当前记录指向第一条记录
	 * 参数:无
	 * 返回:如果成功返回 true，否则返回 false
	 */
	public boolean moveFirst()
			throws TRSException
	{
		return moveTo(0);
	}

	/**
	 * 方法:moveLast
	 * 功能:把当前记录指向结束记录
	 * 参数:无
	 * 返回:如果成功返回 true，否则返回 false
	 */
	public boolean moveLast()
			throws TRSException
	{
		// With no hits there are no result sets, the loop in moveTo never runs, and false is
		// returned.
		return moveTo(getRecordCount() - 1);
	}

	/**
	 * 方法:moveNext
	 * 功能:当前记录指向下一条记录
	 * 参数:无
	 * 返回:如果成功返回 true，否则返回 false
	 */
	public boolean moveNext()
			throws TRSException
	{
		return moveTo(m_lCurrentPos + 1);
	}

	/**
	 * 方法:movePrevious
	 * 功能:把当前记录指向上一条记录
	 * 参数:无
	 * 返回:如果成功返回 true，否则返回 false
	 */
	public boolean movePrevious()
			throws TRSException
	{
		return this.moveTo(m_lCurrentPos - 1);
	}

	/**
	 * 方法:test
	 * 功能:测试游标移动 正确性的方法
	 * 参数:lNewNo - 要转移到的记录索引
	 *      iRSIndex - 检索集索引
	 * 返回:所取检索集的记录数，失败返回 39
	 */
	public long test(long lNewNo, int iRSIndex)
	{
		//初始化
		long lTemp = lNewNo;
		long[] sector = getRSSector();
		for(int i = 0; i <= sector.length - 2; i++)
		{
			// Subtracts sector entries until one exceeds the remainder. Only that decides whether
			// the set at index iRSIndex is returned.
			if(lTemp - sector[i + 1] < 0)
			{
				try
				{
					m_CurrentResultSet = (TRSResultSet) getVectorResultSet().
										 elementAt(iRSIndex);
					return m_CurrentResultSet.getRecordCount();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					return 39;
				}
			}
			lTemp -= sector[i + 1];
		}
		return 39;
	}

	/**
	 * 方法:moveTo
	 * 功能:当前记录指向指定记录序号的记录
	 * 参数:lNewNo - 要转移到的记录索引
	 * 返回:如果成功返回 true，否则返回 false
	 */
	public boolean moveTo(long lNewNo)
			throws TRSException
	{
		//初始化
		long iPos = 0, lTemp = lNewNo;
		long[] sector = getRSSector();
		// A failed move goes back to the result set of the current position.
		TRSResultSet lastResultSet = m_CurrentResultSet;
		// Refuses to move after the last recorded worker failure.
		if(!m_bIsSelectSuccess)
			throw new TRSException("多线程检索发生问题");

		// Maps the global index by subtracting each set's record count. Example: counts 5 and 3
		// with lNewNo = 6 give 6-5 = 1, which is record 1 of the second set. A negative lNewNo
		// reaches the first set unchanged.
		for(int i = 0; i <= sector.length - 2; i++)
		{
				m_CurrentResultSet = (TRSResultSet) this.getVectorResultSet().elementAt(i);
				iPos = m_CurrentResultSet.getRecordCount();
				if(lTemp - iPos < 0)
				{
					try
					{
						m_CurrentResultSet.moveTo(0, lTemp);
						// The position changes only on success; a failure keeps the previous one.
						m_lCurrentPos = lNewNo;
						return true;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						// A failure of the underlying move is printed and reported as false, not
						// thrown.
						break;
					}
				}

				lTemp -= iPos;
		}
		m_CurrentResultSet = lastResultSet;
		if(MultiSearchManager.isDebug())
			System.out.println("MultiSearch: Failure moving");
		//如果都无返回则显示
		return false;
	}

	/**
	 * 方法:returnControll
	 * 功能:线程结束后返回信息
	 */
	private synchronized void returnControll()
	{
		// Runs on a worker thread under this object's lock, and wakes the waiters only when the
		// last worker reports back.
		m_iRunningCount--;
		if(m_iRunningCount == 0)
		{
			if(MultiSearchManager.isDebug())
				System.out.println("MultiSearch: Last back thread end, return control to main thread.");
			notifyAll();
		}
	}

	/**
	 * 方法:setDefaultCols
	 * 功能:设置缺省列
	 */
	public void setDefaultCols(String strDefaultCols)
	{
		this.m_strDefaultCol = strDefaultCols;
	}

	/**
	 * 方法:setHitType
	 * 功能:设置命中结果集合的类型
	 */
	public void setHitType(int iHitType)
	{
		this.m_iHitType = iHitType;
	}

	/**
	 * 方法:setIsContinue
	 * 功能:设置在本次检索中是否取代已命中结果集合的内容
	 */
	public void setIsContinue(boolean bIsContinue)
	{
		this.m_bIsContinue = bIsContinue;
	}

	/**
	 * 方法:setOptions
	 * 功能:设置命中结果的操作类型
	 */
	public void setOptions(int iOptions)
	{
		this.m_iOptions = iOptions;
	}

	/**
	 * 方法:setSortMethod
	 * 功能:设置排序方法
	 */
	public void setSortMethod(String strSortMethod)
	{
		// Null keeps the previous method. An empty string is accepted.
		if(strSortMethod == null)
			return;

		this.m_strSortMethod = strSortMethod;
	}

	/**
	 * 方法:setSummarySet
	 * 功能:设置摘要方法
	 */
	public void setSummarySet(String strSummarySet)
	{
		m_strSummarySet = strSummarySet;
	}

	/**
	 * 方法:shutdown
	 * 功能:关闭多重检索
	 */
	public synchronized void shutdown()
	{
		int i;
		if(MultiSearchManager.isDebug())
			System.out.println("MultiSearch: Be to shutdown multisearch.");

		// Waits only while a search is running. returnControll's notifyAll at zero wakes it.
		if(m_iRunningCount != 0)
		{
			try
			{
				wait();
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		//停止多线程

		for(i = 0; i < this.getVectorThread().size(); i++)
		{
			((SelectRunnable) this.getVectorThread().elementAt(i)).terminate();
			if(MultiSearchManager.isDebug())
				System.out.println("MultiSearch：Stop thread: " +
								   String.valueOf(i + 1));
		}
		// Terminated threads exit on their own, so dropping the references is enough.
		this.getVectorThread().removeAllElements();

		//关闭多重检索
		this.close();

		//关闭连接
		for(i = 0; i < this.getVectorConnection().size(); i++)
		{
			((MultiSearchConnection) this.getVectorConnection().
					elementAt(i)).getConnection().close();
			if(MultiSearchManager.isDebug())
				System.out.println("MultiSearch：Close connection: " +
								   String.valueOf(i + 1));
		}

		this.getVectorConnection().removeAllElements();
		m_bIsShutdowned = true;

		if(MultiSearchManager.isDebug())
			System.out.println("MultiSearch：shutdown");
	}
}
