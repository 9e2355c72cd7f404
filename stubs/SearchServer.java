/*
 * SearchServer: a stand-in for the full-text search server that the client library in
 * src/main/java (com.brarolin.trs.TRSConnection) talks to. It is not that server: it serves
 * only what the client calls, computed from its data file and the request, and keeps every
 * change in memory for the run.
 *
 * Start: java stubs/SearchServer.java PORT DATAFILE
 * It listens on 127.0.0.1 only, one thread a client. PORT 0 takes a free port; the first line
 * printed names the port taken.
 *
 * Wire: one request line, one reply line, UTF-8. Fields are separated by TAB, with \ TAB LF CR
 * in a field written \\ \t \n \r. A reply is OK followed by its fields, or ERR, code, message.
 *
 * Data file (UTF-8; blank lines and lines starting with # are skipped):
 *   user NAME PASSWORD
 *   version PART TEXT                   getVersion(PART), PART such as FULL
 *   setting NAME = VALUE
 *   knowledge KIND NUMBER TEXT          KIND: SEGMENT, STOP, THESAURUS, SYNONYM, ANTONYM
 *   database OWNER.NAME TYPE TYPENAME   TYPE a number above 0
 *   column NAME TYPECODE MULTI [PROPERTY=VALUE ...]   MULTI: 1 single value, 2 multi-value
 *   record VALUE|VALUE|...              one value a column, in column order
 * column and record lines belong to the database line above them.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchServer
{
	static class Column
	{
		String strName;
		String strType;
		String strMulti;
		Map<String, String> properties = new LinkedHashMap<>();
	}

	static class DataBase
	{
		String strFullName;
		int iType;
		String strTypeName;
		List<Column> columns = new ArrayList<>();
		List<String[]> records = new ArrayList<>();
	}

	static class ResultSet
	{
		DataBase db;
		String strTerm;
		List<Integer> searched = new ArrayList<>();
		List<String[]> records = new ArrayList<>();
		int iCurrent = 0;
	}

	static class Statement
	{
		Map<String, String> params = new LinkedHashMap<>();
		long hResultSet = 0;
	}

	static class Failure extends Exception
	{
		final int iCode;

		Failure(int iCode, String strMessage)
		{
			super(strMessage);
			this.iCode = iCode;
		}
	}

	static final Pattern SET = Pattern.compile("\\s*([^=,\\s]+)\\s*=\\s*'([^']*)'\\s*(,|$)");
	static final Pattern PARAM = Pattern.compile(":([\\p{L}\\p{N}_]+)");
	static final Pattern SQL_SELECT = Pattern.compile("(?is)\\s*SELECT\\s+\\*\\s+FROM\\s+(\\S+)(?:\\s+WHERE\\s+(.*?))?\\s*");
	static final Pattern SQL_UPDATE = Pattern.compile("(?is)\\s*UPDATE\\s+(\\S+)\\s+SET\\s+(.*?)(?:\\s+WHERE\\s+(.*?))?\\s*");

	static Map<String, String> users = new HashMap<>();
	static Map<String, String> versions = new HashMap<>();
	static Map<String, String> settings = new LinkedHashMap<>();
	static Map<String, String> knowledge = new HashMap<>();
	static List<DataBase> databases = new ArrayList<>();
	static Map<String, String> licences = new HashMap<>();
	static long lLastHandle = 0;

	// this client's session
	String strUser = null;
	String strLicence = null;
	Map<Long, ResultSet> resultSets = new HashMap<>();
	Map<Long, Statement> statements = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		load(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("SearchServer listening on 127.0.0.1 port " + server.getLocalPort());
		while (true)
		{
			Socket socket = server.accept();
			new Thread(() -> new SearchServer().serve(socket)).start();
		}
	}

	static void load(String strFile) throws IOException
	{
		DataBase db = null;
		for (String strLine : Files.readAllLines(Paths.get(strFile), StandardCharsets.UTF_8))
		{
			strLine = strLine.trim();
			if (strLine.isEmpty() || strLine.startsWith("#"))
				continue;
			String[] words = strLine.split("\\s+", 4);
			switch (words[0])
			{
			case "user":
				users.put(words[1], words[2]);
				break;
			case "version":
				versions.put(words[1].toUpperCase(), strLine.split("\\s+", 3)[2]);
				break;
			case "setting":
				String strSetting = strLine.substring(words[0].length());
				settings.put(strSetting.substring(0, strSetting.indexOf('=')).trim(), strSetting.substring(strSetting.indexOf('=') + 1).trim());
				break;
			case "knowledge":
				knowledge.put(words[1].toUpperCase() + " " + words[2], words[3]);
				break;
			case "database":
				db = new DataBase();
				db.strFullName = words[1];
				db.iType = Integer.parseInt(words[2]);
				db.strTypeName = words[3];
				databases.add(db);
				break;
			case "column":
				Column column = new Column();
				String[] parts = strLine.split("\\s+");
				column.strName = parts[1];
				column.strType = parts[2];
				column.strMulti = parts[3];
				for (int i = 4; i < parts.length; i++)
					column.properties.put(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
				db.columns.add(column);
				break;
			case "record":
				String[] values = strLine.substring(6).trim().split("\\|", -1);
				if (values.length != db.columns.size())
					throw new IOException(db.strFullName + " has " + db.columns.size() + " columns: " + strLine);
				db.records.add(values);
				break;
			default:
				throw new IOException("unknown line in " + strFile + ": " + strLine);
			}
		}
	}

	void serve(Socket socket)
	{
		try (Socket s = socket;
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))
		{
			String strLine;
			while ((strLine = in.readLine()) != null)
			{
				String[] request = strLine.split("\t", -1);
				for (int i = 0; i < request.length; i++)
					request[i] = unescape(request[i]);
				StringBuilder reply = new StringBuilder();
				try
				{
					List<Object> result;
					synchronized (SearchServer.class)
					{
						result = handle(request);
					}
					reply.append("OK");
					for (Object value : result)
						reply.append('\t').append(escape(String.valueOf(value)));
				}
				catch (Failure ex)
				{
					reply.setLength(0);
					reply.append("ERR\t").append(ex.iCode).append('\t').append(escape(ex.getMessage()));
				}
				catch (RuntimeException ex)
				{
					reply.setLength(0);
					reply.append("ERR\t-1000\t").append(escape("bad request: " + ex));
				}
				out.write(reply.append('\n').toString());
				out.flush();
				if (request[0].equals("LOGOUT"))
					break;
			}
		}
		catch (IOException ex)
		{
			// the client went away
		}
	}

	static String escape(String strField)
	{
		return strField.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	static String unescape(String strField)
	{
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < strField.length(); i++)
		{
			char c = strField.charAt(i);
			if (c == '\\' && i + 1 < strField.length())
			{
				c = strField.charAt(++i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			buff.append(c);
		}
		return buff.toString();
	}

	List<Object> handle(String[] request) throws Failure
	{
		String strCommand = request[0];
		List<Object> result = new ArrayList<>();
		if (strCommand.equals("PING"))
			return result;
		if (strCommand.equals("LOGIN") || strCommand.equals("LOGINCODE"))
		{
			if (strCommand.equals("LOGIN"))
			{
				if (!arg(request, 2).equals(users.get(arg(request, 1))))
					throw new Failure(-1001, "wrong user name or password");
				strLicence = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				licences.put(strLicence, arg(request, 1));
			}
			else if (!licences.containsKey(arg(request, 1)))
				throw new Failure(-1002, "unknown licence code: " + arg(request, 1));
			else
				strLicence = arg(request, 1);
			strUser = licences.get(strLicence);
			result.add(++lLastHandle);
			return result;
		}
		if (strUser == null)
			throw new Failure(-1003, "not logged in");
		switch (strCommand)
		{
		case "LOGOUT":
			strUser = null;
			break;
		case "USER":
			result.add(strUser);
			break;
		case "LICENCE":
			result.add(strLicence);
			break;
		case "VERSION":
			result.add(found(versions.get(arg(request, 1).toUpperCase()), "no version part " + arg(request, 1)));
			break;
		case "CONFIG":
			for (Map.Entry<String, String> setting : settings.entrySet())
			{
				result.add(setting.getKey());
				result.add(setting.getValue());
			}
			break;
		case "KNOW":
			result.add(found(knowledge.get(arg(request, 1).toUpperCase() + " " + arg(request, 2)), "no knowledge base " + arg(request, 1) + " " + arg(request, 2)));
			break;
		case "DBS":
			List<DataBase> matched = match(arg(request, 1), Integer.parseInt(arg(request, 2)));
			result.add(matched.size());
			for (DataBase db : matched)
			{
				result.addAll(Arrays.asList(db.strFullName, db.strTypeName, db.columns.size()));
				for (Column column : db.columns)
				{
					result.addAll(Arrays.asList(column.strName, column.properties.size()));
					for (Map.Entry<String, String> property : column.properties.entrySet())
						result.addAll(Arrays.asList(property.getKey(), property.getValue()));
				}
			}
			break;
		case "ALTER":
			DataBase alteredDb = find(arg(request, 1));
			Column altered = alteredDb.columns.get(column(alteredDb, arg(request, 2)));
			for (int i = 3; i + 1 < request.length; i += 2)
				altered.properties.put(request[i], request[i + 1]);
			break;
		case "SELECT":
			long hSelect = Long.parseLong(arg(request, 1));
			ResultSet previous = resultSets.get(hSelect);
			ResultSet rs = select(find(arg(request, 2)), arg(request, 3), arg(request, 4), arg(request, 5),
					arg(request, 6).equals("1") && previous != null ? previous.records : null);
			hSelect = previous != null ? hSelect : ++lLastHandle;
			resultSets.put(hSelect, rs);
			result.add(hSelect);
			break;
		case "COUNT":
			ResultSet counted = resultSet(request);
			long lHits = 0;
			for (String[] record : counted.records)
				lHits += hits(counted, record);
			result.add(counted.records.size());
			result.add(lHits);
			break;
		case "MOVE":
			ResultSet moved = resultSet(request);
			long lPos = (arg(request, 2).equals("0") ? 0 : moved.iCurrent) + Long.parseLong(arg(request, 3));
			if (lPos < 0 || lPos >= moved.records.size())
				throw new Failure(-1005, "no record " + lPos + ": the result set holds " + moved.records.size());
			moved.iCurrent = (int) lPos;
			break;
		case "GET":
			ResultSet read = resultSet(request);
			String strValue = current(read)[column(read.db, arg(request, 2))];
			String strColor = arg(request, 3);
			if (!strColor.isEmpty() && !read.strTerm.isEmpty())
				strValue = strValue.replace(read.strTerm, "<font color=" + strColor + ">" + read.strTerm + "</font>");
			result.add(strValue);
			break;
		case "RELEVANCE":
			ResultSet ranked = resultSet(request);
			long lBest = 0;
			for (String[] record : ranked.records)
				lBest = Math.max(lBest, hits(ranked, record));
			result.add(lBest == 0 ? 0 : hits(ranked, current(ranked)) * 100 / lBest);
			break;
		case "COLINFO":
			ResultSet described = resultSet(request);
			int iColNo = Integer.parseInt(arg(request, 2));
			if (iColNo < 0 || iColNo >= described.db.columns.size())
				throw new Failure(-1006, "no column " + iColNo + ": " + described.db.strFullName + " has " + described.db.columns.size());
			Column info = described.db.columns.get(iColNo);
			result.addAll(Arrays.asList(info.strName, info.strType, info.strMulti));
			break;
		case "CLOSE":
			resultSet(request);
			resultSets.remove(Long.parseLong(arg(request, 1)));
			break;
		case "UPDATE":
			result.add(update(find(arg(request, 1)), arg(request, 2), arg(request, 3)));
			break;
		case "SQLNEW":
			statements.put(++lLastHandle, new Statement());
			result.add(lLastHandle);
			break;
		case "SQLFREE":
			statement(request);
			statements.remove(Long.parseLong(arg(request, 1)));
			break;
		case "SQLCLEAR":
			statement(request).params.clear();
			break;
		case "SQLSET":
			statement(request).params.put(arg(request, 2), arg(request, 3));
			break;
		case "SQLGET":
			String strParam = statement(request).params.get(arg(request, 2));
			if (strParam != null)
				result.add(strParam);
			break;
		case "SQLNAME":
			List<String> names = new ArrayList<>(statement(request).params.keySet());
			int iIndex = Integer.parseInt(arg(request, 2));
			if (iIndex < 0 || iIndex >= names.size())
				throw new Failure(-1007, "no parameter " + iIndex + ": the statement has " + names.size());
			result.add(names.get(iIndex));
			break;
		case "SQLCOUNT":
			result.add(statement(request).params.size());
			break;
		case "SQLEXEC":
			result.add(execute(statement(request), arg(request, 2)));
			break;
		case "SQLFILE":
			Statement script = statement(request);
			List<String> lines;
			try
			{
				lines = Files.readAllLines(Paths.get(arg(request, 2)), StandardCharsets.UTF_8);
			}
			catch (IOException ex)
			{
				throw new Failure(-1008, "cannot read " + arg(request, 2) + ": " + ex);
			}
			int iTotal = 0;
			for (String strLine : lines)
				if (!strLine.trim().isEmpty())
					iTotal += execute(script, strLine);
			result.add(iTotal);
			break;
		case "SQLRS":
			Statement executed = statement(request);
			if (executed.hResultSet == 0)
				throw new Failure(-1009, "the statement has run no SELECT");
			result.add(executed.hResultSet);
			break;
		default:
			throw new Failure(-1000, "unknown request " + strCommand);
		}
		return result;
	}

	static String arg(String[] request, int iIndex) throws Failure
	{
		if (iIndex >= request.length)
			throw new Failure(-1000, request[0] + " needs " + iIndex + " arguments");
		return request[iIndex];
	}

	static String found(String strValue, String strMessage) throws Failure
	{
		if (strValue == null)
			throw new Failure(-1004, strMessage);
		return strValue;
	}

	ResultSet resultSet(String[] request) throws Failure
	{
		ResultSet rs = resultSets.get(Long.parseLong(arg(request, 1)));
		if (rs == null)
			throw new Failure(-1005, "no result set " + arg(request, 1));
		return rs;
	}

	Statement statement(String[] request) throws Failure
	{
		Statement statement = statements.get(Long.parseLong(arg(request, 1)));
		if (statement == null)
			throw new Failure(-1007, "no statement " + arg(request, 1));
		return statement;
	}

	static String[] current(ResultSet rs) throws Failure
	{
		if (rs.iCurrent >= rs.records.size())
			throw new Failure(-1005, "the result set holds no record");
		return rs.records.get(rs.iCurrent);
	}

	// "*" matches any run of characters, a NAME alone matches any owner, case is ignored; type 0 is every type
	static List<DataBase> match(String strPattern, int iType)
	{
		StringBuilder regex = new StringBuilder();
		for (String strPart : (strPattern.contains(".") ? strPattern : "*." + strPattern).split("\\*", -1))
			regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(strPart));
		Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		List<DataBase> matched = new ArrayList<>();
		for (DataBase db : databases)
			if (pattern.matcher(db.strFullName).matches() && (iType == 0 || db.iType == iType))
				matched.add(db);
		return matched;
	}

	static DataBase find(String strName) throws Failure
	{
		List<DataBase> matched = match(strName.replace("*", ""), 0);
		if (matched.isEmpty())
			throw new Failure(-1004, "no database " + strName);
		return matched.get(0);
	}

	static int column(DataBase db, String strName) throws Failure
	{
		for (int i = 0; i < db.columns.size(); i++)
			if (db.columns.get(i).strName.equalsIgnoreCase(strName.trim()))
				return i;
		throw new Failure(-1006, "no column " + strName + " in " + db.strFullName);
	}

	static String unquote(String strTerm)
	{
		strTerm = strTerm.trim();
		return strTerm.length() > 1 && (strTerm.startsWith("'") && strTerm.endsWith("'") || strTerm.startsWith("\"") && strTerm.endsWith("\""))
				? strTerm.substring(1, strTerm.length() - 1) : strTerm;
	}

	// where: empty is every record, "term" the records whose default (else any) columns hold it, "column=term" those whose column does
	static ResultSet select(DataBase db, String strWhere, String strSort, String strDefaultCols, List<String[]> from) throws Failure
	{
		ResultSet rs = new ResultSet();
		rs.db = db;
		int iEquals = strWhere.indexOf('=');
		if (iEquals > 0)
		{
			rs.searched.add(column(db, strWhere.substring(0, iEquals)));
			rs.strTerm = unquote(strWhere.substring(iEquals + 1));
		}
		else
		{
			rs.strTerm = unquote(strWhere);
			for (String strColumn : strDefaultCols.split("[;,\\s]+"))
				if (!strColumn.isEmpty())
					rs.searched.add(column(db, strColumn));
			if (rs.searched.isEmpty())
				for (int i = 0; i < db.columns.size(); i++)
					rs.searched.add(i);
		}
		for (String[] record : from != null ? from : db.records)
			if (rs.strTerm.isEmpty() || hits(rs, record) > 0)
				rs.records.add(record);
		strSort = strSort.trim();
		if (strSort.equalsIgnoreCase("RELEVANCE"))
			rs.records.sort(Comparator.comparingLong((String[] record) -> hits(rs, record)).reversed());
		else if (!strSort.isEmpty())
		{
			int iColumn = column(db, strSort.replaceFirst("^[+-]", ""));
			Comparator<String[]> order = Comparator.comparing((String[] record) -> record[iColumn]);
			rs.records.sort(strSort.startsWith("-") ? order.reversed() : order);
		}
		return rs;
	}

	static long hits(ResultSet rs, String[] record)
	{
		long lHits = 0;
		for (int iColumn : rs.searched)
			for (int i = rs.strTerm.isEmpty() ? -1 : record[iColumn].indexOf(rs.strTerm); i >= 0; i = record[iColumn].indexOf(rs.strTerm, i + 1))
				lHits++;
		return lHits;
	}

	static int update(DataBase db, String strWhere, String strSet) throws Failure
	{
		Map<Integer, String> values = new LinkedHashMap<>();
		Matcher m = SET.matcher(strSet);
		int iEnd = 0;
		while (iEnd < strSet.length() && m.find(iEnd) && m.start() == iEnd)
		{
			values.put(column(db, m.group(1)), m.group(2));
			iEnd = m.end();
		}
		if (values.isEmpty() || iEnd < strSet.length())
			throw new Failure(-1010, "cannot read the assignments: " + strSet);
		ResultSet rs = select(db, strWhere, "", "", null);
		for (String[] record : rs.records)
			for (Map.Entry<Integer, String> value : values.entrySet())
				record[value.getKey()] = value.getValue();
		return rs.records.size();
	}

	int execute(Statement statement, String strSQL) throws Failure
	{
		Matcher param = PARAM.matcher(strSQL);
		StringBuffer sql = new StringBuffer();
		while (param.find())
			param.appendReplacement(sql, Matcher.quoteReplacement(found(statement.params.get(param.group(1)), "parameter " + param.group(1) + " is not set")));
		param.appendTail(sql);
		Matcher m = SQL_SELECT.matcher(sql);
		if (m.matches())
		{
			ResultSet rs = select(find(m.group(1)), m.group(2) == null ? "" : m.group(2), "", "", null);
			statement.hResultSet = ++lLastHandle;
			resultSets.put(lLastHandle, rs);
			return rs.records.size();
		}
		m = SQL_UPDATE.matcher(sql);
		if (m.matches())
			return update(find(m.group(1)), m.group(3) == null ? "" : m.group(3), m.group(2));
		throw new Failure(-1010, "cannot parse the SQL: " + strSQL);
	}
}
