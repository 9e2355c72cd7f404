/*
 * Keeps a bounded set of TRSConnection objects split between a free queue and an in-use queue.
 * Callers take connections through getTRSConnection and give them back through free or
 * returnConnection. startup builds both queues and three daemon monitors. One runs every second to
 * add a connection when free ones fall below the minimum, or to drop one when last minute's use
 * ratio is low. One runs every minute to reclaim connections held too long and to compute that
 * ratio, and one runs every minute to close free connections past their use-count or age limits or
 * that fail a validity check. The Hashtable constructor only reads settings, so startup must
 * follow before connections can be taken, while the policy setters work only on a stopped pool.
 */
package com.brarolin.trs;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 当前TRSPool的一个具体的实现方法。使用线程检测的方式来实现有效连接的过滤和重新生成。</p>
 * 
 */

public final class TRSPool {

	// ////////////////////////////////////////////////////////////
	// these private fields used for tracing connection pool
	// 基本信息
	private int SEQUENCE_ID = 0;

	/**
	 * Stamped with System.currentTimeMillis at the end of init and at the end of startup.
	 */
	private long m_lCreateTimeStamp = 0;
	private long m_lStartupTimeStamp = 0;
	/**
	 * Set true as the last step of startup and false as the first step of shutdown; the setters,
	 * getters, returnConnection and makeNewConnection all branch on it.
	 */
	private boolean m_bIsRunning = false;

	// 监控线程
	private static int CHECK_SPARE_WAIT_TIMEOUT = 1000;
	/**
	 * A monitor waits this many milliseconds between passes unless runNow or terminate wakes it
	 * earlier; the spare check runs every second, the other two every minute.
	 */
	private static int CHECK_EXPIRE_WAIT_TIMEOUT = 60 * 1000;
	private static int CHECK_VALID_WAIT_TIMEOUT = 60 * 1000;
	/**
	 * Created anew by each startup and stopped by shutdown.
	 */
	private CheckSpareMonitorThread m_threadCheckSpare = null;
	private CheckExpireMonitorThread m_threadCheckExpire = null;
	private CheckValidMonitorThread m_threadCheckValid = null;

	// 统计数据
	private final AtomicInteger m_iTotalConnectionsCount = new AtomicInteger();
	/**
	 * Checkouts since the ratio was last computed: raised in checkoutConnection, read and reset to
	 * zero in calculateLastMinuteUseRatio.
	 */
	private int m_iCurrentMinuteUseCount = 0;
	/**
	 * Float.MAX_VALUE is never below the minimum ratio, so nothing is dropped for low use before a
	 * first ratio exists or while the total is zero.
	 */
	private float m_fLastMinuteUseRatio = Float.MAX_VALUE;
	/**
	 * Set each time a ratio is computed from a non-zero total and cleared when
	 * checkSpareConnections reads it, so each ratio causes at most one low-use release.
	 */
	private boolean m_bIsNewMinuteUseRatio = false;

	// 运行时策略
	private static final int DEFAULT_MaxConnectionCount = 100; // 最大连接数，超过将拒
	/**
	 * checkSpareConnections adds one connection per pass while the free count is below this, and
	 * releases only while it is above.
	 */
	private static final int DEFAULT_MinFreeConnectionCount = 5; // 最小空闲连接数，低于将生成新连接
	/**
	 * Compared with checkouts per connection per minute, so the default 1.0 means fewer checkouts
	 * than there are connections.
	 */
	private static final float DEFAULT_MinMinuteUseRatio = 1.0f; // 一分钟使用率，低于将关闭连接
	private static final int DEFAULT_UseCountToLife = 10000; // 连接使用次数限制
	/**
	 * In hours; init turns it into milliseconds.
	 */
	private static final int DEFAULT_TimeToLife = 24; // 连接使用时间限制
	/**
	 * In minutes; init turns it into milliseconds.
	 */
	private static final int DEFAULT_OrphanTime = 1; // 连接过程时间限制
	/**
	 * In minutes; init turns it into milliseconds.
	 */
	private static final int DEFAULT_PingInterval = 10; // 超过一定空闲时间未经使用的连接，将提交验证命令，判断该数据库连接是否有效
	/**
	 * Live policy values. TimeToLife, OrphanTime and PingInterval are held in milliseconds, and a
	 * value of 0 or less switches that check off.
	 */
	private int m_iMaxConnectionCount = 0;
	private int m_iMinFreeConnectionCount = 0;
	private float m_fMinMinuteUseRatio = 0;
	private int m_iUseCountToLife = 0;
	private int m_iTimeToLife = 0;
	private int m_iOrphanTime = 0;
	private int m_iPingInterval = 0;

	// 连接数据库时用户和口令
	private String m_strUserName = null;
	private String m_strPassword = null;

	// ////////////////////////////////////////////////////////////
	// pool name and data server address
	public String m_strPoolName = null;

	/**
	 * Passed as strings to TRSConnection.connect for every new connection.
	 */
	private String m_strServerAddres = null;
	private String m_strServerPort = null;

	// ////////////////////////////////////////////////////////////
	// All the connections in this pool are managed as two queues
	private Queue m_queueInUse = null; // all current inusing TRSConnections
	/**
	 * Both queues are null before startup and after shutdown. A connection must sit in only one
	 * queue at a time, since both chain through the same m_next field.
	 */
	private Queue m_queueInFree = null; // all current free TRSConnections

	/**
	 * Daemon that starts itself in its constructor; each pass reclaims in-use connections held
	 * past OrphanTime, then turns the checkout count into last minute's use ratio.
	 */
	private static class CheckExpireMonitorThread extends Thread {
		final TRSPool pool;
		boolean m_bShouldTerminate;

		CheckExpireMonitorThread(TRSPool pool) {
			this.pool = pool;
			m_bShouldTerminate = false;
			setDaemon(true);
			start();
		}

		public void run() {
			while (true) {
				try {
					synchronized (this) {
						// Waiting on the thread's own monitor lets terminate and runNow wake it
						// early; a notify sent before the thread reaches wait is not kept, so that
						// pass waits the full timeout.
						wait(CHECK_EXPIRE_WAIT_TIMEOUT);
					}

					// Read after each wake-up, so terminate ends the loop without one more check.
					if (m_bShouldTerminate)
						break;

					// 检测连接使用时间周期
					pool.checkOrphanTimeOut();
					pool.calculateLastMinuteUseRatio();

				} catch (Throwable ex) {
					// Any failure, an interrupt included, is printed and the loop carries on, so
					// one bad pass doesn't end the monitor.
					System.out.println(this.toString());
					ex.printStackTrace();
				}
			}
		}

		/**
		 * 通知线程结束。在shutdown时被调用。
		 */
		public synchronized void terminate() {
			// Set before notify so the woken thread sees it and leaves the loop.
			m_bShouldTerminate = true;
			this.notify();
		}

		/**
		 * 唤醒线程，立即执行一次检查。
		 */
		public synchronized void runNow() {
			this.notify();
		}
	}

	/**
	 * Once a minute, or on runNow, walks the free queue and closes connections past their
	 * use-count or age limits or that fail isValid; it starts, waits and stops like the expire
	 * monitor.
	 */
	private static class CheckValidMonitorThread extends Thread {
		final TRSPool pool;
		boolean m_bShouldTerminate;

		CheckValidMonitorThread(TRSPool pool) {
			this.pool = pool;
			m_bShouldTerminate = false;
			setDaemon(true);
			start();
		}

		public void run() {
			while (true) {
				try {
					synchronized (this) {
						wait(CHECK_VALID_WAIT_TIMEOUT);
					}

					if (m_bShouldTerminate)
						break;

					// 检测连接数是否达到了使用期限
					pool.checkValidConnections();

				} catch (Throwable ex) {
					System.out.println(this.toString());
					ex.printStackTrace();
				}
			}
		}

		/**
		 * 通知线程结束。在shutdown时被调用。
		 */
		public synchronized void terminate() {
			m_bShouldTerminate = true;
			this.notify();
		}

		/**
		 * 唤醒线程，立即执行一次检查。
		 */
		public synchronized void runNow() {
			this.notify();
		}
	}

	/**
	 * Every second, or at once on runNow, moves the free count toward the minimum one connection
	 * at a time; startup and getTRSConnection wake it when a connection is wanted.
	 */
	private static class CheckSpareMonitorThread extends Thread {
		final TRSPool pool;
		boolean m_bShouldTerminate;

		CheckSpareMonitorThread(TRSPool pool) {
			this.pool = pool;
			m_bShouldTerminate = false;
			setDaemon(true);
			start();
		}

		public void run() {
			while (true) {
				try {
					synchronized (this) {
						wait(CHECK_SPARE_WAIT_TIMEOUT);
					}

					if (m_bShouldTerminate)
						break;

					//get new Connection or release Connection
					//按需检查空闲
					pool.checkSpareConnections();

				} catch (Throwable ex) {
					System.out.println(this.toString());
					ex.printStackTrace();
				}
			}
		}

		/**
		 * 通知线程结束。在shutdown时被调用。
		 */
		public synchronized void terminate() {
			m_bShouldTerminate = true;
			this.notify();
		}

		/**
		 * 唤醒线程，立即执行一次检查。
		 */
		public synchronized void runNow() {
			// Request threads that find no free connection under the maximum call this, so a new
			// one is attempted without waiting out the second.
			this.notify();
		}
	}

	// /////////////////////////////////////////////////////////
	// 构造函数
	public TRSPool(Hashtable prop) throws TRSPoolException {
		// The pool stays stopped after this, so the setters can still change its policy before
		// startup.
		init(prop);
	}

	public TRSPool(String strPoolName, String strAddres, String strPort, String strUserName, String strPassword,
			int iMaxConnections) throws TRSPoolException {
		try {
			// Keys are spelled exactly as init reads them; a maximum of 0 or less falls back there
			// to 100.
			Hashtable prop = new Hashtable();
			prop.put("PoolName", strPoolName);
			prop.put("ServerAddres", strAddres);
			prop.put("ServerPort", strPort);
			prop.put("LonginUserName", strUserName);
			prop.put("LonginPassword", strPassword);
			prop.put("MaxConnectionCount", String.valueOf(iMaxConnections));

			init(prop);
			// Any failure in init or startup is thrown on as a TRSPoolException, so the
			// constructor never returns a pool that is not running.
			startup();
		} catch (Throwable ex) {
			if (TRSPoolManager.isDebug()) {
				TRSPoolManager.traceLog(ex.toString());
			}
			// The cause goes on only as its toString text.
			throw new TRSPoolException(ex.toString());
		}
	}

	//////////////////// 策略函数 //////////////////////////////////

	private TRSConnection checkoutConnection(TRSConnection tpc) {
		// The caller has already taken tpc off the free queue. The use count feeds the
		// UseCountToLife check and the assign time feeds checkOrphanTimeOut.
		m_iCurrentMinuteUseCount++;
		m_queueInUse.put(tpc);
		tpc.m_iUseCount++;
		tpc.m_tmLastAssignTime = System.currentTimeMillis();

		if (TRSPoolManager.isDebug()) {
			TRSPoolManager.traceLog("连接已经被分配");
		}

		return tpc;
	}

	/**
	 * 检测空闲连接的有效性。达到使用次数或使用时间限制的连接将被关闭；<br>
	 * 空闲超过一定时间的连接将被验证，无效则关闭其物理连接。
	 */
	private void checkValidConnections() {
		// 检测连接数是否达到了使用期限
		TRSConnection tpc = null;
		// One timestamp for the whole walk, so every connection is judged against the same
		// instant.
		long lCurrentTime = System.currentTimeMillis();
		
		synchronized (m_queueInFree) {
			// peekNext moves the cursor past a node before returning it, so cutting the returned
			// node doesn't break the walk.
			m_queueInFree.peekFirst();

			// This walks the free queue with its one shared peek cursor under the queue's lock, so a
			// request thread can't take a node from under the cursor. Nothing in the walk takes the
			// pool's lock, which is taken before the queue's elsewhere.
			while ((tpc = m_queueInFree.peekNext()) != null) {
				// UseCountToLife and TimeToLife each act on their own; a connection that the first one
				// released is no longer in the free queue, so cut fails for the second.
				if (m_iUseCountToLife > 0) {
					// With the default of 10,000, a connection checked out 10,000 times is closed
					// at the first pass that finds it free.
					if (tpc.m_iUseCount >= m_iUseCountToLife) {
						if (m_queueInFree.cut(tpc)) {
							releaseConnection(tpc);

							if (TRSPoolManager.isDebug()) {
								TRSPoolManager.traceLog("连接因为使用次数过多而被关闭");
							}
						}
					}
				}
				if (m_iTimeToLife > 0) {
					// Age is measured from creation; the default 24 hours is 86,400,000 ms.
					if (lCurrentTime - tpc.m_tmCreateTime >= m_iTimeToLife) {
						if (m_queueInFree.cut(tpc)) {
							releaseConnection(tpc);

							if (TRSPoolManager.isDebug()) {
								TRSPoolManager.traceLog("连接因为使用时间过长而被关闭");
							}
						}
					}
				}

				// 有连接空闲了一段时间，则测试连接是否可用
				if (m_iPingInterval > 0) {
					// With the default 600,000 ms, a connection idle over ten minutes is tested;
					// one that passes gets its access time set to now and isn't tested again for
					// another interval.
					if (lCurrentTime - tpc.m_tmLastAccessTime > m_iPingInterval) {
						if (tpc.isValid()) {
							tpc.m_tmLastAccessTime = lCurrentTime;
						} else {
							if (m_queueInFree.cut(tpc)) {
								// Releasing lowers the total, and the spare monitor rebuilds once
								// the free count drops below the minimum.
								releaseConnection(tpc);
							}
						}
					}
				}
			}
		}
	}

	private synchronized void checkOrphanTimeOut()
	{
		//check for in-use checkout
		long lCurrentTime = System.currentTimeMillis();
		TRSConnection tpc = null;

		// The pool's lock (this method's) comes before the queue's, as in free(), which close() calls.
		synchronized (m_queueInUse) {
			// The cursor has already moved past tpc when it is closed, so its removal from this
			// queue doesn't lose the walk's place.
			m_queueInUse.peekFirst();
			while ((tpc = m_queueInUse.peekNext()) != null) {
				// An in-use connection held longer than OrphanTime since it was last assigned is
				// taken back: its close() returns it to the free queue. An OrphanTime of 0 or less
				// switches the check off.
				if (m_iOrphanTime > 0 && lCurrentTime - tpc.m_tmLastAssignTime > m_iOrphanTime) {
					try {
						if (TRSPoolManager.isDebug()) {
							TRSPoolManager.traceLog("连接因为使用时间过长，被缓冲池主动收回");
						}

						// With the default 60,000 ms, a connection last assigned 61 seconds ago is
						// closed here.
						tpc.close();
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Adds or drops at most one connection per call. Example: minimum 5, maximum 100, free 2,
	 * total 10 gives one new connection; free 8 with a last ratio of 0.5 under 1.0 closes one free
	 * connection, once per fresh ratio.
	 */
	private void checkSpareConnections() {
		// 按照连接数使用策略，重新生成连接；或者按照连接的使用率，关闭超时连接（释放资源）		
		if (m_queueInFree.size() < m_iMinFreeConnectionCount) {
			// The total includes in-use connections, so nothing is added once the maximum is
			// reached, even with no free ones.
			if (getTotalConnectionsCount() < m_iMaxConnectionCount) {
				if (TRSPoolManager.isDebug()) {
					TRSPoolManager.traceLog("空闲连接过少，准备构造新连接");
				}

				makeNewConnection();
			}
		} else if (m_queueInFree.size() > m_iMinFreeConnectionCount) {
			// 判断连接使用率，关闭低效连接（以减少资源）
			if (m_bIsNewMinuteUseRatio) {
				m_bIsNewMinuteUseRatio = false;

				if (m_fLastMinuteUseRatio < m_fMinMinuteUseRatio) {
					// get takes the head, the connection that went into the free queue earliest.
					releaseConnection(m_queueInFree.get());

					if (TRSPoolManager.isDebug()) {
						TRSPoolManager.traceLog("连接使用率过低，关闭物理连接");
					}
				}
			}
		}
	}


	/**
	 * Example: 30 checkouts over 20 connections gives 1.5, kept; 10 over 20 gives 0.5, below the
	 * default 1.0, so one free connection may be released.
	 */
	private void calculateLastMinuteUseRatio() {
		int iLastMinuteUseCount = m_iCurrentMinuteUseCount;
		m_iCurrentMinuteUseCount = 0;
		if (getTotalConnectionsCount() != 0) {
			m_fLastMinuteUseRatio = (float) iLastMinuteUseCount / getTotalConnectionsCount();
			m_bIsNewMinuteUseRatio = true;
		} else {
			// With no connections there is nothing to release, so the flag is left as it is.
			m_fLastMinuteUseRatio = Float.MAX_VALUE;
		}
	}

	/////////////////////////////////////////////////////////
	// methods
	public boolean equals(Object obj) {
		// Each pool draws its ID from a static counter in init, so two pools are equal only when
		// they share that ID.
		if ((obj instanceof TRSPool) && (SEQUENCE_ID == ((TRSPool) obj).SEQUENCE_ID)) {
			return true;
		} else {
			return false;
		}
	}

	protected void finalize() {
		// Does nothing if the pool is already stopped.
		shutdown();
	}

	public int getFreeConnectionsCount() {
		// The queues are null while stopped, so 0 is returned without touching them.
		if (!isRunning()) {
			return 0;
		} else {
			return m_queueInFree.size();
		}
	}

	public int getInUseConnectionsCount() {
		if (!isRunning()) {
			return 0;
		} else {
			return m_queueInUse.size();
		}
	}

	public float getLastMinuteUseRatio() {
		return m_fLastMinuteUseRatio;
	}

	public int getMaxConnectionCount() {
		return m_iMaxConnectionCount;
	}

	public int getMinFreeConnectionCount() {
		return m_iMinFreeConnectionCount;
	}

	public float getMinMinuteUseRatio() {
		return m_fMinMinuteUseRatio;
	}

	public int getOrphanTime() {
		// -1 when the check is off, else milliseconds back to minutes: 60,000 gives 1.
		if (m_iOrphanTime <= 0) {
			return -1;
		} else {
			return m_iOrphanTime / (60 * 1000);
		}
	}

	public int getPingInterval() {
		if (m_iPingInterval <= 0) {
			return -1;
		} else {
			// The value is stored in milliseconds and returned in minutes, as init and
			// setPingInterval take it.
			return m_iPingInterval / (60 * 1000);
		}
	}

	public int getTimeToLife() {
		if (m_iTimeToLife <= 0) {
			return -1;
		} else {
			// Milliseconds back to hours: 86,400,000 gives 24.
			return m_iTimeToLife / (60 * 60 * 1000);
		}
	}

	public int getTotalConnectionsCount() {
		// Counts connections that connected and have not been released, both free and in use.
		return m_iTotalConnectionsCount.get();
	}

	public int getUseCountToLife() {
		return m_iUseCountToLife;
	}

	public int hashCode() {
		// Matches equals, which also compares only SEQUENCE_ID.
		return SEQUENCE_ID;
	}

	public boolean isRunning() {
		return m_bIsRunning;
	}

	/**
	 * The connect call runs without the pool's lock, so pool-locked methods such as free aren't
	 * held up by it; a connection made while startup holds the lock is queued only once startup
	 * has set the running flag.
	 */
	private boolean makeNewConnection() {
		try {
			TRSConnection conn = new TRSConnection();
			conn.connect(m_strServerAddres, m_strServerPort, m_strUserName, m_strPassword);
			conn.setConnectionPool(this);
			// The total counts only connections that connected successfully. A failed connect
			// leaves both the count and the queue unchanged. Under the pool's lock, a shutdown
			// that ran while this connection was being built is seen here, and it is closed.
			synchronized (this) {
				if (!isRunning()) {
					conn.closePhysicalConnection();
					return false;
				}
				m_queueInFree.put(conn);
				m_iTotalConnectionsCount.incrementAndGet();
			}
			if (TRSPoolManager.isDebug()) {
				TRSPoolManager.traceLog("成功生成新连接");
			}
			return true;
		} catch (Exception ex) {
			TRSPoolManager.traceLog("Faltal Error: conn't make new connection: " + ex.toString());
			if (TRSPoolManager.isDebug()) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	// all constructors call this fuction
	private static synchronized int nextID() {
		// Static and synchronized so IDs stay distinct across threads; the first pool gets 1.
		return ++TRSPOOL_SEQUENCE;
	}

	private static int TRSPOOL_SEQUENCE = 0;

	/**
	 * Ignored on a stopped pool; otherwise every connection is closed and fresh queues and
	 * monitors are built, all under the pool's lock.
	 */
	public synchronized void reset() {
		if (!isRunning())
			return;
		shutdown();
		startup();
	}

	// set methods
	public synchronized void setMaxConnectionCount(int newMCC) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		// Together with the next check this keeps 0 < minimum free ≤ maximum.
		if (newMCC <= 0) {
			throw new TRSPoolException("'最大连接数'不能小于0");
		}

		if (newMCC < m_iMinFreeConnectionCount) {
			throw new TRSPoolException("'最大连接数'小于'最小空闲连接数'");
		}

		m_iMaxConnectionCount = newMCC;
	}

	public synchronized void setMinFreeConnectionCount(int newMFCC) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		if (newMFCC <= 0) {
			throw new TRSPoolException("'最小空闲连接数'不能小于0");
		}

		if (newMFCC > m_iMaxConnectionCount) {
			throw new TRSPoolException("'最小空闲连接数'大于'最大连接数'");
		}

		m_iMinFreeConnectionCount = newMFCC;
	}

	public synchronized void setMinMinuteUseRatio(float newMMUR) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		// A ratio of 0 or less is accepted, and since a computed ratio is never negative, it
		// switches low-use releases off.
		if (newMMUR > 1.0f) {
			throw new TRSPoolException("使用率不能大于1.0");
		}

		m_fMinMinuteUseRatio = newMMUR;
	}

	public synchronized void setOrphanTime(int newOT) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		if (newOT <= 0) {
			// -1 minute becomes -60,000 ms, which the checks treat as off and the getter reports
			// as -1.
			newOT = -1;
		}

		//convert from minute to mill-second
		newOT = newOT * 60 * 1000;
		m_iOrphanTime = newOT;
	}

	public void setPingInterval(int newInterval) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		if (newInterval <= 0) {
			newInterval = -1;
		}

		//convert from minute to mill-second
		newInterval = newInterval * 60 * 1000;
		m_iPingInterval = newInterval;
	}

	public synchronized void setTimeToLife(int newTTL) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		if (newTTL <= 0) {
			newTTL = -1;
		}

		//convert from hour to milli-second
		newTTL = newTTL * 60 * 60 * 1000;

		// 24 hours gives 86,400,000 ms; the product stays within int range only up to 596 hours.
		m_iTimeToLife = newTTL;
	}

	public synchronized void setUseCountToLife(int newUCTL) throws TRSPoolException {
		if (isRunning()) {
			throw new TRSPoolException("连接缓冲池正在运行，不能修改");
		}

		if (newUCTL <= 0) {
			newUCTL = -1;
		}

		// Kept as a plain count, not converted.
		m_iUseCountToLife = newUCTL;
	}

	public synchronized void shutdown() {
		if (!isRunning())
			return;

		// Cleared first, so a makeNewConnection in flight closes its connection, returnConnection
		// stops re-queuing, and getTRSConnection throws.
		m_bIsRunning = false;

		// All three are told to stop before any join, and each join waits at most 100 ms.
		m_threadCheckExpire.terminate();
		m_threadCheckSpare.terminate();
		m_threadCheckValid.terminate();

		try {
			m_threadCheckExpire.join(100);
		} catch (Throwable ie) {
		}
		
		try {
			m_threadCheckSpare.join(100);
		} catch (Throwable ie) {
		}
		
		try {
			m_threadCheckValid.join(100);
		} catch (Throwable ie) {
		}

		TRSConnection tpc = null;
		// Free connections go first, then in-use ones, including those still held by callers; each
		// release lowers the total.
		while ((tpc = m_queueInFree.get()) != null) {
			releaseConnection(tpc);
		}
		
		while ((tpc = m_queueInUse.get()) != null) {
			releaseConnection(tpc);
		}
		
		m_queueInFree = null;
		m_queueInUse = null;
		m_iTotalConnectionsCount.set(0);
	}

	public synchronized void startup() {
		if (isRunning()) {
			return;
		}

		// Queues are built before the monitors, which use them; the running flag comes last, after
		// the spare monitor is woken.
		m_iTotalConnectionsCount.set(0);

		m_queueInFree = new Queue();
		m_queueInUse = new Queue();

		m_threadCheckExpire = new CheckExpireMonitorThread(this);
		m_threadCheckValid = new CheckValidMonitorThread(this);
		m_threadCheckSpare = new CheckSpareMonitorThread(this);

		// Asks for a first connection at once instead of after the first second.
		m_threadCheckSpare.runNow();

		m_lStartupTimeStamp = System.currentTimeMillis();
		m_bIsRunning = true;
	}

	public String toString() {
		// Both counts read 0 while the pool is stopped.
		return new StringBuffer().append("PoolName:").append(m_strPoolName).append(",").append("Free:").append(
				getFreeConnectionsCount()).append(",").append("InUse:").append(getInUseConnectionsCount()).toString();
	}

	/**
	 * Singly linked FIFO chained through each connection's m_next, with a node count. put, get and
	 * cut lock the queue, but the peek cursor doesn't, so a walker must hold the queue's lock.
	 */
	private class Queue {
		// link-list as queue, forthand tail mean head and tail of queue
		private TRSConnection m_head = null;
		private TRSConnection m_tail = null;
		private TRSConnection m_peek = null;

		private int m_iNodeCount = 0;

		public Queue() {
		}

		public void peekFirst() {
			m_peek = m_head;
		}

		public int size() {
			return m_iNodeCount;
		}

		/**
		 * Linear search by equals. Example: cutting C from [A,B,C] links B to nothing and makes B
		 * the tail.
		 */
		public synchronized boolean cut(TRSConnection conn) {
			TRSConnection previous = null;
			TRSConnection peek = m_head;

			while (peek != null) {
				if (peek.equals(conn)) {
					break;
				} else {
					previous = peek;
					peek = peek.m_next;
				}
			}

			if (peek != null) {
				//object found, cut it out
				if (previous == null) {
					m_head = peek.m_next;
					// previous becomes the new head so the tail check below still works: cutting A
					// from [A,B] leaves head B with no next, so B becomes the tail.
					previous = m_head;
				} else {
					previous.m_next = peek.m_next;
				}

				if (m_head == null) {
					m_tail = null;
				} else {
					if (previous.m_next == null) {
						m_tail = previous;
					}
				}

				m_iNodeCount--;

				// Clears the link so a cut node put into another queue brings no old followers
				// with it.
				conn.m_next = null;
				return true;
			}
			return false;
		}

		// get a new connection from beginning position, if not returns null;
		public synchronized TRSConnection get() {
			// An empty queue gives null, which callers treat as no free connection.
			if (m_head == null) {
				return null;
			}

			TRSConnection conn = m_head;
			m_head = m_head.m_next;
			if (m_head == null) {
				m_tail = null;
			}
			m_iNodeCount--;
			conn.m_next = null;
			return conn;
		}

		/**
		 * Returns the node under the cursor and moves the cursor on; null marks the end of the
		 * walk.
		 */
		public TRSConnection peekNext() {
			TRSConnection obj = m_peek;
			if (m_peek != null) {
				m_peek = m_peek.m_next;
			}
			return obj;
		}

		public synchronized void put(TRSConnection conn) {
			if (m_tail == null) {
				m_head = conn;
				m_tail = conn;
			} else {
				m_tail.m_next = conn;
				m_tail = m_tail.m_next;
			}
			m_iNodeCount++;
			// Cleared after linking so a stale link left from another queue doesn't chain other
			// nodes in.
			conn.m_next = null;
		}
	}

	/////////////////////////////////////////////////////////
	// interface methods
	public synchronized void free(TRSConnection conn) {
		// Runs under the pool's lock, the same lock checkOrphanTimeOut holds while it closes
		// connections.
		returnConnection(conn);
	}

	public String getName() {
		return m_strPoolName;
	}

	/**
	 * Always waits when busy, and returns null on any failure instead of throwing.
	 */
	public TRSConnection getTRSConnection() {
		try {
			TRSConnection trscon = this.getTRSConnection(true);

			// A false JudgeConnection here is on a connection already counted as checked out.
			if (!trscon.JudgeConnection()) {
				// A stale connection is taken out of the in-use queue and released.
				m_queueInUse.cut(trscon);
				releaseConnection(trscon);
				throw new TRSPoolException("连接缓冲池中该连接无效!");
			}

			return trscon;
		} catch (Exception ex) {
			if (TRSPoolManager.isDebug()) {
				TRSPoolManager.traceLog("取连接失败");
				ex.printStackTrace();
			}
		}

		return null;
	}

	public TRSConnection getTRSConnection(boolean waitOnBusy) throws TRSPoolException {
		if (!isRunning()) {
			throw new TRSPoolException("连接缓冲池已经停止运行");
		}

		// get is locked by the queue, so two callers never receive the same connection.
		TRSConnection conn = m_queueInFree.get();

		// A stale free connection is not put back here: it is released, which lowers the total,
		// and the call fails with an exception.
		if (conn != null && !conn.JudgeConnection()) {
			releaseConnection(conn);
			throw new TRSPoolException("连接缓冲池中该连接无效!");
		}
		if (conn != null) {
			return checkoutConnection(conn);
		} else {
			while (true) {
				// At the maximum, waitOnBusy spins with yield until some connection is returned;
				// without it the call fails at once.
				if (getTotalConnectionsCount() >= m_iMaxConnectionCount) {
					if (waitOnBusy) {
						while (true) {
							if ((conn = m_queueInFree.get()) != null) {
								return checkoutConnection(conn);
							} else {
								Thread.yield();
							}
						}
					} else {
						throw new TRSPoolException("连接缓冲池忙，无可用连接");
					}
				} else {
					try {
						// Under the maximum, the spare monitor is woken and the free queue
						// retried; the loop repeats until a connection appears or the maximum is
						// reached.
						m_threadCheckSpare.runNow();
						Thread.yield();

						if ((conn = m_queueInFree.get()) != null) {
							return checkoutConnection(conn);
						}
					} catch (Throwable ie) {
						throw new TRSPoolException(ie.toString());
					}
				}
			}
		}
	}

    

	private void init(Hashtable prop) throws TRSPoolException {
		// The four strings are required and are checked before any defaults are applied.
		m_strServerAddres = (String) prop.get("ServerAddres");
		if (null == m_strServerAddres) {
			throw new TRSPoolException("没有有效的服务器地址");
		}

		m_strServerPort = (String) prop.get("ServerPort");
		if (null == m_strServerPort) {
			throw new TRSPoolException("没有有效的服务器端口");
		}

		m_strUserName = (String) prop.get("LonginUserName");
		if (m_strUserName == null) {
			throw new TRSPoolException("没有指定的数据库登录用户名");
		}

		m_strPassword = (String) prop.get("LonginPassword");
		if (m_strPassword == null) {
			throw new TRSPoolException("没有为用户指定密码");
		}

		try {
			// Integer.parseInt throws on a missing or non-numeric value, so either falls back to
			// 100.
			m_iMaxConnectionCount = Integer.parseInt((String) prop.get("MaxConnectionCount"));
		} catch (Throwable ex) {
			m_iMaxConnectionCount = DEFAULT_MaxConnectionCount;
		}

		if (m_iMaxConnectionCount <= 0) {
			m_iMaxConnectionCount = DEFAULT_MaxConnectionCount;
		}

		try {
			m_iMinFreeConnectionCount = Integer.parseInt((String) prop.get("MinFreeConnectionCount"));
		} catch (Throwable ex) {
			m_iMinFreeConnectionCount = DEFAULT_MinFreeConnectionCount;
		}

		if (m_iMinFreeConnectionCount <= 0) {
			m_iMinFreeConnectionCount = DEFAULT_MinFreeConnectionCount;
		}

		// Example: MaxConnectionCount 3 with the default minimum 5 throws here.
		if (m_iMinFreeConnectionCount > m_iMaxConnectionCount) {
			throw new TRSPoolException("'最小空闲连接数'大于'最大连接数'");
		}

		try {
			// Float.parseFloat throws on a missing value too, caught like a bad number.
			m_fMinMinuteUseRatio = Float.parseFloat((String) prop.get("MinMinuteUseRatio"));
		} catch (Throwable ex) {
			m_fMinMinuteUseRatio = DEFAULT_MinMinuteUseRatio;
		}

		if (m_fMinMinuteUseRatio > 1.0f) {
			m_fMinMinuteUseRatio = DEFAULT_MinMinuteUseRatio;
		}

		try {
			m_iUseCountToLife = Integer.parseInt((String) prop.get("UseCountToLife"));
		} catch (Throwable ex) {
			m_iUseCountToLife = DEFAULT_UseCountToLife;
		}
		if (m_iUseCountToLife <= 0) {
			m_iUseCountToLife = -1;
		}

		try {
			m_iTimeToLife = Integer.parseInt((String) prop.get("TimeToLife"));
		} catch (Throwable ex) {
			m_iTimeToLife = DEFAULT_TimeToLife;
		}
		if (m_iTimeToLife <= 0) {
			m_iTimeToLife = -1;
		}
		// Hours to milliseconds: the default 24 gives 86,400,000; -1 gives a negative value that
		// the check treats as off.
		m_iTimeToLife = m_iTimeToLife * 60 * 60 * 1000;

		try {
			m_iOrphanTime = Integer.parseInt((String) prop.get("OrphanTime"));
		} catch (Throwable ex) {
			m_iOrphanTime = DEFAULT_OrphanTime;
		}
		if (m_iOrphanTime <= 0) {
			m_iOrphanTime = -1;
		}
		// Minutes become milliseconds, so the default of 1 gives 60,000. A disabled value of -1
		// gives -60,000, which the "> 0" guard in checkOrphanTimeOut treats as off.
		m_iOrphanTime = m_iOrphanTime * 60 * 1000;

		try {
			m_iPingInterval = Integer.parseInt((String) prop.get("PingInterval"));
		} catch (Throwable ex) {
			m_iPingInterval = DEFAULT_PingInterval;
		}
		if (m_iPingInterval <= 0) {
			m_iPingInterval = -1;
		}
		// PingInterval is read here as minutes (default 10 gives 600,000 ms), as setPingInterval
		// reads its argument.
		m_iPingInterval = m_iPingInterval * 60 * 1000;

		m_lCreateTimeStamp = System.currentTimeMillis();
		// The ID is drawn only after all settings are read, so an init that throws draws none.
		SEQUENCE_ID = nextID();

		m_strPoolName = (String) prop.get("PoolName");
		if ((m_strPoolName == null) || (m_strPoolName.trim().length() == 0)) {
			// Example: with no name and ID 3, the pool is named TRS_JDBC_Pool_3.
			m_strPoolName = new StringBuffer().append("TRS_JDBC_Pool_").append(SEQUENCE_ID).toString();
		}

		m_strPoolName = m_strPoolName.trim();
	}

	private void releaseConnection(TRSConnection conn) {
		// Removes nothing from the queues: callers must have taken the connection out with get or
		// cut first.
		conn.closeAllResources();
		conn.closePhysicalConnection();
		m_iTotalConnectionsCount.decrementAndGet();
	}

	protected void returnConnection(TRSConnection conn) {
		// Returns on a stopped pool are ignored.
		if (!isRunning())
			return;

		// The connection goes to the free queue whether or not cut found it in the in-use queue.
		m_queueInUse.cut(conn);
		m_queueInFree.put(conn);

		if (TRSPoolManager.isDebug()) {
			TRSPoolManager.traceLog("连接已经被还回");
		}
	}

	public int size() {
		// Returns the total of free and in-use connections, not the free count.
		return getTotalConnectionsCount();
	}
}
