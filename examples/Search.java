/*
 * Example: searches a database of the search server for a term and prints the record count
 * and, for each record, the values of the columns named and its relevance.
 *
 * java -cp target/classes examples/Search.java HOST PORT DATABASE TERM COLUMN...
 */
import com.brarolin.trs.TRSConnection;
import com.brarolin.trs.TRSException;
import com.brarolin.trs.TRSResultSet;

public class Search
{
	public static void main(String[] args) throws TRSException
	{
		TRSConnection conn = new TRSConnection();
		conn.connect(args[0], args[1], "system", "PASSWORD");
		// Sorts by relevance. The two empty strings leave the statistics and default columns
		// unset, and false starts a new search.
		TRSResultSet rs = conn.executeSelect(args[2], args[3], "RELEVANCE", "", "", 0, 0, false);
		long lCount = rs.getRecordCount();
		System.out.println("RecordCount= " + lCount);
		for(long i = 0; i < lCount; i++)
		{
			// Moves from record 0 each time, so the pass reads record i whatever the previous
			// position was.
			rs.moveTo(0, i);
			StringBuffer line = new StringBuffer();
			for(int j = 4; j < args.length; j++)
			{
				line.append(j == 4 ? "" : " | ").append(rs.getString(args[j], null));
			}
			System.out.println(line + "  (relevance " + rs.getRelevance() + ")");
		}
		rs.close();
		conn.close();
	}
}
