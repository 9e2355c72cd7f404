/*
 * Collects TRS search targets, each either a named connection pool or a direct server login, and
 * turns them into MultiSearchConnection objects. Targets come from indexed Properties keys through
 * the constructor, or from direct addItem calls. Each target is stored in m_vList as an Object
 * array whose first element says which kind it is. getConnections then reads the list in order and
 * opens one connection per target. A static debug flag, shared by all instances, switches console
 * tracing on and off.
 */
package com.brarolin.trs.app;

import com.brarolin.trs.TRSConnection;
import com.brarolin.trs.TRSException;
import com.brarolin.trs.TRSPoolManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class MultiSearchManager {
	/**
	 * item[0]  Boolean,代表是否使用连接池[真，使用，假，不使用]。
	 * item[1]  String， 代表使用连接池的名字，或者TRS服务器的地址（不是连接池方式）。
	 * item[2]  String， 代表检索数据库（连接池方式），或者服务器端口（不是连接池方式）。
	 * item[3]  String， 代表服务器的用户名	不是连接池方式。
	 * item[4]  String， 代表服务器的用户密码	不是连接池方式。
	 * item[5]  String， 代表检索数据库	不是连接池方式。
	 * */
	private Vector m_vList;	

	/** 默认的构造函数
	 * 
	 */
	private MultiSearchManager( )	{
		// The list starts empty, so getConnections returns an empty array until addItem has been
		// called.
		m_vList = new Vector();
	}
	/** 
	 * 
	 * @param props 配置文件
	 * @throws MultiSearchException
	 */
	private MultiSearchManager( Properties props ) throws MultiSearchException	{
		m_vList = new Vector();
		String strUserPool = null;
		// Indices are read from 0 upward and the scan stops at the first missing UserPool key, so
		// with keys 0, 1 and 3 only entries 0 and 1 are loaded.
		for (int iCount=0; 
			(strUserPool = props.getProperty("UserPool." + iCount , null)) != null; 
			iCount++ 
		){
			// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
			// or "1" selects the direct-server branch.
			Boolean bUserPool = Boolean.valueOf(strUserPool);
			if ( bUserPool.booleanValue() ) {
				String strPoolName = props.getProperty("PoolName." + iCount , null);
				String strDataBase = props.getProperty("DataBase." + iCount , null);				
				// addItem throws on a blank pool name or database, so a single bad entry aborts
				// the whole constructor and no instance is returned.
				addItem(strPoolName,strDataBase);
			} else {
				String strServerAddress = props.getProperty("ServerAddress." + iCount , null);
				String strServerPort    = props.getProperty("ServerPort." + iCount , null);
				String strUserName = props.getProperty("UserName." + iCount , null);
				String strUserPass = props.getProperty("UserPass." + iCount , null);				
				String strDataBase = props.getProperty("DataBase." + iCount , null);				
				addItem(strServerAddress,strServerPort,strUserName,strUserPass,strDataBase);
			}
		}
		// Reached with an empty list only when UserPool.0 is absent, because every entry that is
		// present either adds an item or throws.
		if ( m_vList.size() == 0 )
			throw new MultiSearchException("没有有效的配置项");
	}
	
	/** 增加一个数据库连接的配置
	 *  
	 * @param strPoolName 连接池名称
	 * @param strDataBase 连接的数据库
	 * @return 成功返回 true
	 * @throws MultiSearchException
	 */
	public boolean addItem( String strPoolName, String strDataBase )	throws MultiSearchException	{
		// A pool entry has three slots: the flag, the trimmed pool name and the trimmed database;
		// getConnections reads indices 1 and 2.
		Object[] entry = new Object[3];
		entry[0] = Boolean.TRUE;	// 是连接池
		if ( strPoolName != null && strPoolName.trim().length() != 0 )	{
			entry[1] = strPoolName.trim();
		} else {
			throw new MultiSearchException("无效的连接缓冲池");
		}
		if ( strDataBase != null && strDataBase.trim().length() != 0 )	{
			entry[2] = strDataBase.trim();	
		} else {
			throw new MultiSearchException("没有指定要检索的数据库");			
		}
		
		m_vList.addElement(entry);
		if ( isDebug() )
			System.out.println("MultiSearchManager: add\"" + strPoolName + "," + strDataBase + "\" whith pool");
		
		return true;			
	}
	/** 增加一个数据库连接的配置
	 * 
	 * @param strServerAddress	服务器地址
	 * @param strServerPort	服务器端口
	 * @param strUserName	用户名
	 * @param strUserPass	用户密码
	 * @param strDataBase	要检索的数据库
	 * @return 成功返回 true
	 * @throws MultiSearchException
	 */
	public boolean addItem( String strServerAddress, String strServerPort, String strUserName, String strUserPass, String strDataBase )	throws MultiSearchException	{
		// A direct entry has six slots: the flag, address, port, user, password and database, in
		// that order; getConnections relies on these positions.
		Object[] entry = new Object[6];
		entry[0] = Boolean.FALSE;	// 不是连接池
		if ( strServerAddress != null && strServerAddress.trim().length() != 0 )	{
			entry[1] = strServerAddress.trim();
		} else {
			throw new MultiSearchException("没有有效的配置项");
		}
		if ( strServerPort != null && strServerPort.trim().length() != 0 )	{
			entry[2] = strServerPort.trim();
		} else {
			throw new MultiSearchException("没有有效的配置项");
		}	
		if ( strUserName != null && strUserName.trim().length() != 0 )	{
			entry[3] = strUserName.trim();
		} else {
			throw new MultiSearchException("没有有效的配置项");
		}
		if ( strUserPass != null && strUserPass.trim().length() != 0 )	{
			entry[4] = strUserPass.trim();
		} else {
			throw new MultiSearchException("没有有效的配置项");
		}
		if ( strDataBase != null && strDataBase.trim().length() != 0 )	{
			entry[5] = strDataBase.trim();
		} else {
			throw new MultiSearchException("没有指定要检索的数据库");			
		}
		
		m_vList.addElement(entry);
		if ( isDebug() )
			System.out.println("MultiSearchManager: add\"" + strServerAddress + "," + strDataBase + "\" whithout pool");
		
		return true;	
	}
	/**
	 * 创建一些TRS连接对象 
	 * @return	如果返回空，表明购建连接失败
	 */		 
	public MultiSearchConnection[] getConnections() {
		// Entries are processed in insertion order, so the returned connections keep the
		// configuration order.
		Vector vTemp = new Vector(m_vList.size());
		for (int i=0; i<m_vList.size(); i++)	{
			Object[] entry = (Object[]) m_vList.elementAt(i);
			if ( ((Boolean) entry[0]).booleanValue() )	{
				// The pool lookup result is wrapped as returned, with no exception handling on
				// this branch.
				TRSConnection conn = TRSPoolManager.getTRSConnection((String) entry[1]);
				MultiSearchConnection  msconn = new MultiSearchConnection(conn,(String) entry[2]);
				vTemp.addElement(msconn);
				if ( isDebug() )			
					System.out.println("MultiSearchManager: connected \"" + entry[1] + "," + entry[2] + "\" with pool");					
			} else {
				try	{
					TRSConnection conn = new TRSConnection();
					conn.connect( (String) entry[1], (String) entry[2], 
										(String) entry[3], (String) entry[4] );
					MultiSearchConnection  msconn = new MultiSearchConnection(conn,(String) entry[5]);
					vTemp.addElement(msconn);
					if ( isDebug() )						
						System.out.println("MultiSearchManager: connected \"" + entry[1] + "," + entry[5] + "\" whithout pool");
				} catch (TRSException ex)	{
					if ( isDebug() )	{
						System.out.println("MultiSearchManager: connecting \"" + entry[1] + "\" whithout pool");
						System.out.println(ex.toString());
					}
				}
			}
		}
		// The array is sized to the successful connections only; when none succeed it is empty,
		// not null.
		MultiSearchConnection[] msconns = new MultiSearchConnection[vTemp.size()];
		vTemp.copyInto(msconns);
		return msconns;
	}
	
	/**获取默认实例
	 * 
	 * @return
	 */
	public static MultiSearchManager getInstance( )	{
		return new MultiSearchManager();
	}
	
	/**
	 * 获取指定配置文件的实例对象
	 * @param strFileName	配置文件名
	 * @return 返回配置好的一个实例
	 */		
	public static MultiSearchManager getInstance( String strFileName )	
		throws FileNotFoundException, MultiSearchException
	{
		Properties props = null;
		try	{
			props = new Properties();
			// The file name is used as given, so a relative path resolves against the working
			// directory.
			File fileConf = new File(strFileName);
			// The stream is closed whether or not load succeeds.
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(fileConf));			
			try	{
				props.load(is);
			}	finally	{
				is.close();
			}
		}	catch (FileNotFoundException ex)	{
			// A missing file is rethrown unchanged so callers can tell it apart, while other read
			// errors are wrapped in MultiSearchException using the exception's text.
			throw ex;
		}	catch (IOException ex)	{
			throw new MultiSearchException(ex.toString());
		}
		// Validation happens here and can still throw MultiSearchException after the file has
		// loaded.
		return new MultiSearchManager(props);
	}
	
	/**
	 * 获取指定配置文件的实例对象
	 * @param props	配置文件的实例对象
	 * @return 返回配置好的一个实例
	 */	
	public static MultiSearchManager getInstance( Properties props ) throws MultiSearchException	{
		return new MultiSearchManager(props);
	}		
	
	/**
	 * 是否处于调试状态
	 * 
	 * @return
	 */
	static public boolean isDebug()	{
		return m_bDebug;
	}
	
	/**
	 * 调试代码
	 */
	static private boolean	m_bDebug	= false;
	
	/**
	 * 打开/关闭调试状态
	 */
	static public void setDebug( boolean bDebug )	{
		m_bDebug = bDebug;
		// A status line is printed on every call, whether debugging is being turned on or off.
		if ( isDebug() )
			System.out.println("MultiSearchManager : open debug");
		else
			System.out.println("MultiSearchManager : close debug");				
	}	
	
	/** 
	 * 单元测试入口
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Debug is enabled first so that configuration loading and connecting are traced.
			MultiSearchManager.setDebug(true);
			MultiSearchManager msm= MultiSearchManager.getInstance("E:\\multisearch\\smaple.multisearch.conf");
			MultiSearchConnection[] msc = msm.getConnections();
			// The connections are handed to MultiSearch.init before any search, and close is
			// called before shutdown at the end.
			MultiSearch ms = new MultiSearch();
			ms.init(msc);
			ms.goSearch("中国人民");
			for (int i=0;i<10;i++)	{
				ms.moveNext();				
			}
			ms.close();
			ms.shutdown();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
