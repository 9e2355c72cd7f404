/*
 * Keeps a process-wide registry of named connection pools in a static Hashtable. The first pool
 * added becomes the default until it is removed or all pools are shut down. Lookups use the name a
 * pool was registered under, and getTRSConnection delegates to the pool found. Configuration files
 * are parsed through SimpleParser into one table per pool, and createConfigDemo writes a sample in
 * that format. Methods that change the registry are synchronized on the class; lookups and
 * enumerations are not.
 */
package com.brarolin.trs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 管理多个连接缓冲池的统一管理器。
 */
public final class TRSPoolManager { // 禁止生成任何子类
    // 内部运行支持
    private static Hashtable m_pools = null;

    static {
        // Built in the static initializer, so the table is never null and the null check in size
        // always falls through.
        m_pools = new Hashtable();
    }

    // 设置一个缺省连接池
    private static TRSPool m_defaultPool = null;

    // Debug控制
    private static boolean m_bDebug = false;

    // 监控日志记录器
    private static PrintWriter m_logWriter = null;

    /**
     * 防此类被非法实例化
     */
    private TRSPoolManager() {
    }

    /**
     * 将指定的连接池加入管理器（线程安全）。
     * 连接池的名称使用此连接池对象的<code>getName()</code>方法返回的字符串。
     * 如果连接池为null，或者加入时出错（连接池已在管理器中、名称已被使用），
     * 则不做任何操作。
     * 如果管理器中还没有缺省连接池，该连接池将作为缺省连接池。
     * @param newPool 要加入的连接池对象
     * @see TRSPool
     */
    public synchronized static void addPool(TRSPool newPool) {
        try {
            if (newPool == null)
                return;
            // Only TRSPoolException is swallowed; a pool whose getName returns null still makes
            // the two-argument overload throw NullPointerException, which passes out of this
            // method.
            addPool(newPool.getName(), newPool);
        } catch (TRSPoolException e) {
        }
        return;
    }

    /**
     * 将指定的连接池以指定的名称加入管理器（线程安全）。
     * 如果管理器中还没有缺省连接池，该连接池将作为缺省连接池。
     * @param strPoolName 连接池的名称，不能为空，如果有一个同名的连接已经被占用
     * 将抛出异常
     * @param newPool 要加入的连接池对象
     * @exception NullPointerException 如果名称或连接池为空，抛出此异常
     * @exception TRSPoolException 如果该连接池已经在管理器中或名称已被使用，抛出此异常
     * @see TRSPool
     */
    public synchronized static void addPool(String strPoolName, TRSPool newPool)
        throws TRSPoolException {
        if (strPoolName == null)
            throw new NullPointerException("无效的名字:null");
        if (newPool == null)
            throw new NullPointerException("无效连接缓冲池:null");
        // Hashtable.contains searches values by equals, so the same pool under a second name is
        // rejected as well.
        if (m_pools.contains(newPool))
            throw new TRSPoolException("连接缓冲池:\"" + newPool.toString() +
                "\"已经在管理器中");
        if (m_pools.containsKey(strPoolName))
            throw new TRSPoolException("名称:\"" + newPool.getName() +
                "\"已经被使用");
        m_pools.put(strPoolName, newPool);
        // 如果没有默认连接池，设置一个
        if (m_defaultPool == null) {
            m_defaultPool = newPool;
            if (isDebug())
                System.out.println("连接缓冲池:\"" + newPool.toString() +
                    "\"被设置为缺省");
        }
    }

    /**
     * 创建一个样例配置文件
     * @param strFileName 要创建的配置文件的含路径的文件名
     */
    public static void createConfigDemo(String strFileName) throws Exception {

        // FileWriter overwrites any existing file at this path.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(strFileName)));
        // SimpleParser skips this declaration by its '?xml' rule and the comment lines by its
        // '!--' rule, so the file loads back as one table keyed by the child tag names below.
        out.println("<?xml version=\"1.0\" encoding=\"GBK\"?>");
        out.println();
        // The outer element is only checked for matching tags; its text is not stored.
        out.println("<TRSPoolConfig>");
        out.println("	<!--TRS连接缓冲池配置文件示例-->");
        out.println();
        out.println("	<TRSPool>");
        out.println("		<!--连接缓冲池的名字-->");
        out.print("		<PoolName>");
        out.print("PoolName");
        out.println("</PoolName>");
        out.println();
        out.println("		<!--TRS Server的地址-->");
        out.print("		<ServerAddres>");
        out.print("203.0.113.198");
        out.println("</ServerAddres>");
        out.println();
        out.println("		<!--TRS Server的端口-->");
        out.print("		<ServerPort>");
        out.print("8888");
        out.println("</ServerPort>");
        out.println();
        out.println("		<!--登录数据库的用户名-->");
        out.print("		<LonginUserName>");
        out.print("system");
        out.println("</LonginUserName>");
        out.println();
        out.println("		<!--与之相应的密码-->");
        out.print("		<LonginPassword>");
        out.print("manager");
        out.println("</LonginPassword>");
        out.println();
        out.println("		<!--最大连接数-->");
        out.println("		<!--当缓冲池中的连接数达到规定的数目时，根据连接请求，返回null或者抛出-->");
        out.println("		<!--错误或者等待其他连接的还回。缺省值是100，当下面的配置无效时自动取-->");
        out.println("		<!--缺省值。-->");
        out.print("		<MaxConnectionCount>");
        out.print("100");
        out.println("</MaxConnectionCount>");
        out.println();
        out.println("		<!--最小空闲连接数-->");
        out.println("		<!--在缓冲池中的连接数达到“最大连接数”之前，缓冲池确保在有足够的-->");
        out.println("		<!--连接处于空闲状态，随时可以被分配。缺省值是5，当下面的配置无效时-->");
        out.println("		<!--自动取缺省值。-->");
        out.print("		<MinFreeConnectionCount>");
        out.print("5");
        out.println("</MinFreeConnectionCount>");
        out.println();
        out.println("		<!--一分钟内最小使用率-->");
        out.println("		<!--在一分钟内，如果连接的使用率低于该设置，将自动关闭一些连接，直到，-->");
        out.println("		<!--空闲的连接数目等于规定的最小空闲连接数。缺省值是1.0，即意味着每个-->");
        out.println("		<!--连接在一分钟内至少要使用一次。大于1.0的值被认为是无效的，将自动取-->");
        out.println("		<!--缺省值。小于0的值意味着失效此项功能。该项设置的优先级别低于最小空-->");
        out.println("		<!--闲连接数。-->");
        out.print("		<MinMinuteUseRatio>");
        out.print("1.0");
        out.println("</MinMinuteUseRatio>");
        out.println();
        out.println("		<!--连接的使用次数寿命-->");
        out.println("		<!--一个到数据库的物理连接从建立起达到规定的使用次数时，将被关闭。-->");
        out.println("		<!--如果设置为-1，即没有使用次数限制。缺省值是10000次。当下面的配置-->");
        out.println("		<!--无效时自动取缺省值。-->");
        out.print("		<UseCountToLife>");
        out.print("10000");
        out.println("</UseCountToLife>");
        out.println();
        out.println("		<!--连接的时间寿命-->");
        out.println("		<!--一个到数据库的物理连接从建立起达到指定的时间时，将被关闭。如果设-->");
        out.println("		<!--置为负数，即没有使用时间限制。单位是小时，缺省值是24小时，即一天-->");
        out.println("		<!--时间。当下面的配置无效时自动取缺省值。-->");
        out.print("		<TimeToLife>");
        out.print("24");
        out.println("</TimeToLife>");
        out.println();
        out.println("		<!--上面的两项设置（UseCountToLife，TimeToLife）之间没有从属或者依-->");
        out.println("		<!--赖关系\u2014\u2014满足其中任意一项都会产生动作，而与另外一项的配置无关。-->");
        out.println("		<!--可以任意组合使用，其优先级别是：-->");
        out.println("		<!--UseCountToLife  TimeToLife-->");
        out.println();
        out.println("		<!--连接被占用的最长时间-->");
        out.println("		<!--连接分配给某个线程后，当达到规定的时间尚未还回时将被主动收回。如果设-->");
        out.println("		<!--置为负数，则失效此项功能。单位是秒，缺省值是60秒。当下面的配置无效时-->");
        out.println("		<!--自动取缺省值。-->");
        out.print("		<OrphanTime>");
        out.print("60");
        out.println("</OrphanTime>");
        out.println();
        out.println("		<!--防止超时时间间隔-->");
        out.println("		<!--是为了防止因长时间空闲而被数据库服务器断开连接而进行的操作。同时也是-->");
        out.println("		<!--检查到数据库服务器的物理连接是否有效的时间间隔。如果设置为负数，则意-->");
        out.println("		<!--味着失效此项功能。单位是分钟，缺省值是10分钟。当下面的配置无效时自动-->");
        out.println("		<!--取缺省值。-->");
        out.print("		<PingInterval>");
        out.print("10");
        out.println("</PingInterval>");

        out.println("	</TRSPool>");
        out.print("</TRSPoolConfig>");

        out.flush();
        out.close();
    }

    /**
     * 获得连接池的名字
     * @return 连接池名字列表，内部存放都是字符串
     */
    public static Enumeration getAllPoolNames() {
        return m_pools.keys();
    }

    /**
     * 获得所有连接池对象
     * @return 连接池列表，内部的对象都是连接池对象
     */
    public static Enumeration getAllPools() {
        return m_pools.elements();
    }

    /**
     * 获得缺省连接池
     * @return
     */
    public static TRSPool getDefaultPool() throws TRSPoolException {
        // Throws instead of returning null, unlike getPool.
        if (m_defaultPool == null)
            throw new TRSPoolException("没有设定缺省连接缓冲池");
        return m_defaultPool;
    }

    /**
     * 从文件中读入配置文件表
     * @param strFileName 含路径的文件名
     * @return 配置表（Hashtable）数组
     */
    public static Hashtable[] loadConfigFile(String strFileName)
        throws Exception {
        // The exception is held so the reader is closed before it is rethrown; if close itself
        // throws, that IOException replaces the parse error.
        Exception exception = null;
        Reader in = null;
        Hashtable[] props = null;
        try {
            SimpleParser sp = new SimpleParser();
            in = new BufferedReader(new FileReader(strFileName));
            props = sp.parse(in);
        } catch (Exception ex) {
            exception = ex;
        } finally {
            if (in != null)
                in.close();
            if (exception != null)
                throw exception;
        }
        return props;
    }

    /**
     * 获得连接池中的一个可用连接（线程安全）。
     * @param strPoolName 连接池的名字
     * @return 一个TRS连接，如果没有该连接池，则返回null
     */
    public synchronized static TRSConnection getTRSConnection(String strPoolName) {
        // Runs under the class lock, so callers wait for each other's pool call even when they use
        // different pools.
        TRSPool tempPool = getPool(strPoolName);
        if (tempPool == null)
            return null;
        return tempPool.getTRSConnection();
    }

    /**
     * 获得一个连接池。
     * @param strPoolName 连接池的名字
     * @return 找到的连接池；如果名字为null或没有找到，则返回null。
     * @see TRSPool
     */
    public static TRSPool getPool(String strPoolName) {
        // Hashtable.get throws NullPointerException on a null key, so null is answered here with
        // null.
        if (strPoolName == null)
            return null;
        return (TRSPool)m_pools.get(strPoolName);
    }

    /**
     * 返回是否处于调试模式
     * @return
     */
    public static boolean isDebug() {
        return m_bDebug;
    }

    /**
     * 将指定的连接池从管理器中删除。
     * 如果它是缺省连接池，则同时取消缺省连接池的设置。
     * @param strName 要删除的连接池名字
     */
    public synchronized static void removePool(String strName) {
        // A null name makes Hashtable.containsKey throw NullPointerException.
        if (m_pools.containsKey(strName)) {
            // 如果这个连接池是默认连接池
            if (m_defaultPool != null) {
                TRSPool pool = (TRSPool)m_pools.get(strName);
                // Matched by equals against the registered pool; removal does not call shutdown on
                // it.
                if (m_defaultPool.equals(pool))
                    m_defaultPool = null;
            }
            m_pools.remove(strName);
        }
    }

    /**
     * 设置是否以Debug模式运行，如果以Debug模式运行，将在控制台输出日志信息
     * @param bDebug
     */
    public static void setDebug(boolean bDebug) {
        // Most callers check the flag with isDebug() before they trace; traceLog itself prints
        // regardless of it.
        m_bDebug = bDebug;
    }

    /**
     * 将连接池管理器中的所有连接池关闭、清空。
     */
    public synchronized static void shutdownAllPool() {
        // Walks the names the pools were added under, which can differ from their getName().
        Enumeration enu = m_pools.keys();
        while (enu.hasMoreElements()) {
            Object name = enu.nextElement();
            TRSPool pool = (TRSPool)m_pools.get(name);
            // If a pool's shutdown throws, the loop stops, the remaining pools stay registered and
            // the default is kept.
            pool.shutdown();
            m_pools.remove(name);
            pool = null;
        }
        // The manager is empty now, so it has no default pool either; the next pool added becomes it.
        m_defaultPool = null;
        // Only a hint to the JVM to collect the released pools.
        System.gc();
    }

    /**
     * 获得连接池的个数
     * @return 连接池的个数，如果没有连接池，则返回0。
     */
    public static int size() {
        if (m_pools == null)
            return 0;
        return m_pools.size();
    }

    /**
     * Trace Log
     */
    protected static void traceLog(String strMsg) {
        // Falls back to standard output when no writer has been set or after setLogWriter(null).
        if (m_logWriter != null)
            m_logWriter.println(strMsg);
        else
            System.out.println(strMsg);
    }

    /**
     * Set the writer to which all log and trace messages are written.
     * @param out
     */
    public synchronized static void setLogWriter(PrintWriter out) {
        m_logWriter = out;
    }
}
