/*
 * Compares two databases opened from JDBC URLs and reports every difference it finds. It checks
 * that each table exists in both databases, that shared tables have the same column count and the
 * same column names in the same order, and then, for those tables only, that each row is present
 * in the other database. Each difference is logged at error level and clears a shared identical
 * flag. main parses the arguments, sets up console logging, opens both maps, runs the comparison
 * inside the constructor and exits with 0 if the flag is still set, otherwise -1.
 */
package com.nokia.compare_databases;

import com.navteq.rdf_psf_lite.DatabaseTable;
import com.navteq.rdf_psf_lite.DatabaseTableColumn;
import com.navteq.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class compare_databases
{
	/**
	 * Starts true and is cleared only by reportDiff; main turns it into the exit code.
	 */
	private boolean identical;

	private Logger log;

	/**
	 * The whole comparison runs here, in three passes: table presence in both directions, table
	 * format, then records.
	 */
	public compare_databases(Map map1, Map map2, Logger log) throws Throwable
	{
		this.log = log;
		this.identical = true;
		// compare 2 databases
		// check table presence, column names, presence of matching records, compared by attribute vectors
		for (DatabaseTable table2 : map2.getDatabaseTables())
			if (!map1.tableExists(table2.tableName))
				reportDiff("Table " + table2.tableName + " missing in db1");
		for (DatabaseTable table1 : map1.getDatabaseTables())
			if (!map2.tableExists(table1.tableName))
			{
				reportDiff("Table " + table1.tableName + " missing in db2");
			}

		// Holds only tables whose columns match in count and in name by position, because the
		// record query is built from table1's column names and run on both databases.
		List<DatabaseTable> tablesDB1_format_identical_to_DB2 = new ArrayList<DatabaseTable>();

		for (DatabaseTable table1 : map1.getDatabaseTables())
		{
			DatabaseTable table2 = map2.getDatabaseTable(table1.tableName);
			if (table2 == null)
				continue;
			// A count mismatch skips the name check, so table2.columns is never indexed past its
			// size.
			if (table1.columns.size() != table2.columns.size())
			{
				reportDiff("Table " + table1.tableName + " has " + table1.columns.size() + " columns in db1 but "
						+ table2.columns.size() + " in db2");
				continue;
			}
			boolean ok = true;
			// The loop does not stop at the first mismatch, so every differing column name is
			// reported.
			for (int c = 0; c < table1.columns.size(); c++)
			{
				if (!table1.columns.get(c).name.equals(table2.columns.get(c).name))
				{
					reportDiff("Table " + table1.tableName + " column #" + c + " named " + table1.columns.get(c).name
							+ " in db1 but " + table2.columns.get(c).name + " in db2");
					ok = false;
				}
			}
			if (ok)
				tablesDB1_format_identical_to_DB2.add(table1);
		}

		for (DatabaseTable table1 : tablesDB1_format_identical_to_DB2)
		{
			// The roles swap between these two calls. The first loads db1's rows into a set and
			// reports each db2 row not in it as missing in db1; the second does the reverse.
			compareDataRecords(map1, table1, map2, "db1");
			compareDataRecords(map2, table1, map1, "db2");
		}
	}

	private void compareDataRecords(Map map, DatabaseTable table1, Map map2, String dbname) throws SQLException
	{
		String select_records_query = "select ";
		for (DatabaseTableColumn column1 : table1.columns)
			select_records_query += (select_records_query.length() == 7 ? "" : ", ") + column1.name;
		select_records_query += " from " + table1.tableName;
		// A row that repeats any number of times counts as a single set entry.
		HashSet<String> records1 = new HashSet<String>();
		try (PreparedStatement statement1 = map.prepareForAnyDB(select_records_query))
		{
			try (ResultSet resultSet1 = statement1.executeQuery())
			{
				while (resultSet1.next())
				{
					StringBuffer atts1 = new StringBuffer();
					for (int a = 0; a < table1.columns.size(); a++)
						atts1.append((atts1.length() == 0 ? "" : "\t") + resultSet1.getString(a + 1));
					records1.add(atts1.toString());
				}
			}
		}
		try (PreparedStatement statement2 = map2.prepareForAnyDB(select_records_query))
		{
			try (ResultSet resultSet2 = statement2.executeQuery())
			{
				while (resultSet2.next())
				{
					StringBuffer atts2 = new StringBuffer();
					for (int a = 0; a < table1.columns.size(); a++)
						atts2.append((atts2.length() == 0 ? "" : "\t") + resultSet2.getString(a + 1));
					// Each row of the second database is probed separately, so every missing row
					// is reported on its own.
					if (!records1.contains(atts2.toString()))
						reportDiff("Table " + table1.tableName + ": Record " + atts2.toString() + " missing in "
								+ dbname);
				}
			}
		}
	}

	private void reportDiff(String diff)
	{
		log.error(diff);
		identical = false;
	}

	public static void main(String[] args)
	{
		try
		{
			// process command line parameters
			String jdbcurl1 = null, user1 = null, pass1 = null, jdbcurl2 = null, user2 = null, pass2 = null;
			// The ++i consumes the value after a flag. A flag given as the last argument throws an
			// index exception, which the outer catch turns into exit -1.
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equals("-jdbcurl1"))
					jdbcurl1 = args[++i];
				else
					if (args[i].equals("-user1"))
						user1 = args[++i];
					else
						if (args[i].equals("-pass1"))
							pass1 = args[++i];
						else
							if (args[i].equals("-jdbcurl2"))
								jdbcurl2 = args[++i];
							else
								if (args[i].equals("-user2"))
									user2 = args[++i];
								else
									if (args[i].equals("-pass2"))
										pass2 = args[++i];
									else
									{
										System.out.println("\nInvalid argument " + args[i]);
										printUsage();
										System.exit(-1);
									}
			}
			// The user and password may still be null here; they are passed to Map unchanged.
			if (jdbcurl1 == null || jdbcurl2 == null)
			{
				printUsage();
				System.exit(-1);
			}
			// create log appender
			Logger.getRootLogger().setLevel(Level.WARN);
			Logger.getRootLogger().setAdditivity(true);
			Logger.getLogger("com.navteq").setLevel(Level.DEBUG);
			Logger.getLogger("com.nokia").setLevel(Level.DEBUG);
			PatternLayout logLayout1 = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
			ConsoleAppender consoleAppender = new ConsoleAppender(logLayout1, "System.out");
			consoleAppender.setThreshold(Level.DEBUG);
			Logger.getLogger("com.navteq").addAppender(consoleAppender);
			Logger.getLogger("com.nokia").addAppender(consoleAppender);
			Logger log = Logger.getLogger(compare_databases.class);

			// open maps
			Map map1 = new Map(jdbcurl1, user1, pass1, false, false);
			map1.readTablesAndForeignKeys();
			Map map2 = new Map(jdbcurl2, user2, pass2, false, false);
			map2.readTablesAndForeignKeys();

			// do the compare
			compare_databases comp = new compare_databases(map1, map2, log);

			// exit: 0 = identical, -1 = different
			System.exit(comp.identical ? 0 : -1);
		}
		catch (Throwable e)
		{
			System.out.println("Database compare failed: " + e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private static void printUsage()
	{
		System.out.println("\nUsage:\n" +
				"-jdbcurl1 <JDBC URL>            mandatory\n" +
				"-user1    <database user name>  optional, default=empty\n" +
				"-pass1    <database password>   optional, default=empty\n" +
				"-jdbcurl2 <JDBC URL>            mandatory\n" +
				"-user2    <database user name>  optional, default=empty\n" +
				"-pass2    <database password>   optional, default=empty\n" + "\n");
	}

}
