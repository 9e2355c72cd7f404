package com.brarolin.trs;

import java.util.Hashtable;

class Test
{
	/**
	 * Only processArgs sets these flags; main calls it first.
	 */
	private static boolean isCreateFile		= false;
	private static boolean isTestFile		= false;
	private static boolean isPrintUsage		= false;
	private static String strFileName	= null;

	private static void TestConnect()
	{
		// Closing the connection also closes a result set still open when a call throws.
		TRSConnection tc = new TRSConnection();
		try
		{
			String trsserver = "203.0.113.174";
			String trsport = "8888";
			String trsuser = "system";
			String trspasswd = "PASSWORD";
			tc.connect(trsserver, trsport, trsuser, trspasswd);
			TRSResultSet trsrs = tc.executeSelect("SYSTEM.Demo2", "中国", true);
			System.out.println("RecordCount= " + trsrs.getRecordCount());

			String licenceCode = tc.getLicenceCode();
			System.out.println("LicenceCode= " + licenceCode);
			System.out.println("Version= " + tc.getVersion("Full"));
			trsrs.close();
			// The licence code is read before clean() so that reconnect can log in with it in
			// place of the user and password.
			tc.clean();
			tc.reconnect(trsserver, trsport, licenceCode);

			trsrs = tc.executeSelect("SYSTEM.Demo2", "美国", true);
			System.out.println("RecordCount= " + trsrs.getRecordCount());
			trsrs.moveFirst();
			trsrs.close();
		}
		catch(TRSException e)
		{
			System.out.println(e.getErrorString());
		}
		finally
		{
			tc.close();
		}
	}

	private static void testre() throws Exception
	{
		TRSConnection conn = new TRSConnection();
		try
		{
			conn.connect("203.0.113.243", "8888", "system", "PASSWORD");
			TRSDataBase[] trsdatabase1=conn.getDataBases("testbase");
			// Assumes the pattern matches at least one database with at least one column; otherwise
			// the array access throws.
			TRSDataBaseColumn[] trsDataBaseColumn = trsdatabase1[0].getColumns();
			System.out.println("relevance:"+trsDataBaseColumn[0].getProperty("RELEVANCE"));
			trsDataBaseColumn[0].setProperty("RELEVANCE","1");
			trsdatabase1[0].alterColumn(trsDataBaseColumn);
			// alterColumn only stages the change, and updateAlter applies it.
			trsdatabase1[0].updateAlter();
			// The database is fetched again so that the printed value comes from the server rather
			// than from the edited local object.
			TRSDataBase[] trsdatabase2 = conn.getDataBases("testbase");
			TRSDataBaseColumn[] trsDataBaseColumn1 = trsdatabase2[0].getColumns();
			System.out.println("NOW relevance:"+trsDataBaseColumn1[0].getProperty("RELEVANCE"));
		}
		finally
		{
			conn.close();
		}
	}
	private static void testctr() throws Exception
	{
          TRSConnection conn=new TRSConnection();
          String strSQL = "日期=28/2/3";

          // The server address is the trs.server setting, the written address its default.
          conn.connect(System.getProperty("trs.server", "203.0.113.16"), "8888", "system", "PASSWORD");
          try
          {
            conn.setControlFile("c:/test.ctr");
            conn.executeUpdate("trybase", "system",strSQL, "日期='1928/2/3'");
          }
          finally
          {
            conn.close();
          }
	}

	public static void main(String[] args) throws Exception
	{
		// -demo FILE writes a sample pool config, -test FILE tries one; with no arguments only
		// testctr runs.
		processArgs(args);
		if(isPrintUsage)
			printUsage();
		else if(isCreateFile)
			TRSPoolManager.createConfigDemo(strFileName);
		else if(isTestFile)
			testConfigFile(strFileName);
		else if(args.length == 0)
			Test.testctr();
	}

	/**
	 * Builds and starts a pool for each TRSPool of the file, takes a connection from it, prints
	 * the pool and returns the connection; at the end every pool is shut down.
	 */
	private static void testConfigFile(String strFileName) throws Exception
	{
		Hashtable[] props = TRSPoolManager.loadConfigFile(strFileName);
		for(int i = 0; i < props.length; i++)
		{
			TRSPool pool = new TRSPool(props[i]);
			pool.startup();
			TRSPoolManager.addPool(pool);
			TRSConnection conn = pool.getTRSConnection();
			System.out.println(pool);
			conn.close();
		}
		TRSPoolManager.shutdownAllPool();
	}

	private static void printUsage()
	{
		System.out.println("Usage: java com.brarolin.trs.Test {options}");
		System.out.println("Options are:");
		System.out.println("\t-demo file (or -d file)\tCreate demo config file");
		System.out.println("\t-test file (or -t file)\tTest this config file");
	}

	/**
	 * Exactly two arguments are expected. With two arguments and an unknown option, the file name
	 * is stored but neither flag is set.
	 */
	private static void processArgs(String[] args)
	{
		// check # of arguments. if zero, there is nothing to do
		if(args.length == 0)
			return;

		// there was some arguments. starting processing
		if(args.length == 2)
		{
			// this will be filename
			strFileName = args[1];

			// check if we were told to create a config file
			if(args[0].equals("-demo") || args[0].equals("-d"))
	            isCreateFile = true;

			// check if we were told to test this config file
			if(args[0].equals("-test") || args[0].equals("-t"))
	            isTestFile = true;

		}
		else
			// if something is wrong, show the usage
			isPrintUsage = true;

		return;
	}

	public static void showColumns(TRSConnection connect) throws TRSException
	{
		connect.setBufferPath("C:\\Temp");
	  // The buffer path is set before the select that may use it.
	  TRSResultSet select = connect.executeSelect("Demo2", "摄影", "+日期", "", "", 0, 0, false);

	  select.moveFirst();
	  select.close();

	}
	public static void showConfig(TRSConnection connect) throws TRSException
	{
		// getConfig is called first so that keys() and getStrConfig read the loaded settings. Its
		// return value is discarded.
		connect.getConfig();
		String[] config=connect.keys();
		for(int i = 0;i<config.length;i++)
		{
			System.out.println(config[i]+ "= " + connect.getStrConfig(config[i]));
		}
		System.out.println("\tSEGMENT: "+connect.getKnowAss(0,"SEGMENT"));
		System.out.println("\tSTOP: "+connect.getKnowAss(0,"STOP"));
		System.out.println("\tTHESAURUS: "+connect.getKnowAss(0,"THESAURUS"));
		System.out.println("\tSYNONYM: "+connect.getKnowAss(0,"SYNONYM"));
		System.out.println("\tANTONYM: "+connect.getKnowAss(0,"ANTONYM"));
	}
	public static void showInfo(TRSConnection connect) throws TRSException
	{
		System.out.println("Current User:"+ connect.getCurrUser());
		System.out.println("Licence Code:"+ connect.getLicenceCode());
		System.out.println(connect.getVersion("FULL"));
	}
  public static void showObjects(TRSConnection connect) throws TRSException
  {
  	TRSDataBase[] Objects = connect.getDataBases("*.*",1);
  	TRSDataBase Database;
  	for(int i=0;i<Objects.length;i++)
  	{
  	  Database = Objects[i];
  		System.out.println(Database.getFullName()+"("+Database.getTypeName()+")");
    }

  }
  public static void showRecords(TRSConnection connect) throws TRSException
  {
  	connect.executeSelect("Demo2", "版名=摄影", "+日期", "", "", 0, 0, false).close();


  }

}
