/*
 * Runs the packaged comparison tool as a child process against PostgreSQL schemas built once
 * before the tests. Each test calls run, which stores the merged output and exit code in static
 * fields, and only then checks them, directly or through reports. Pairs of schemas hold tables
 * built to trigger one kind of difference each.
 */
package com.nokia.compare_databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts target/compare_databases.jar in a JVM of its own, as users do, since main calls System.exit.
// The PostgreSQL database is the setting test.jdbcurl, by default this machine's database test.
public class compare_databasesIT
{
	private static final String jdbcurl = System.getProperty("test.jdbcurl", "jdbc:postgresql://localhost/test");

	private static int exitCode;

	private static List<String> output;

	@BeforeClass
	public static void createSchemas() throws Exception
	{
		// No user or password is passed, so credentials must come from the URL or driver defaults.
		try (Connection connection = DriverManager.getConnection(jdbcurl); Statement statement = connection.createStatement())
		{
			// Dropping with cascade lets a rerun start from empty schemas.
			for (String schema : new String[] { "cmp_a", "cmp_b", "cmp_same1", "cmp_same2" })
				statement.execute("drop schema if exists " + schema + " cascade; create schema " + schema);
			// In cmp_a and cmp_b, only_a/only_b, cnt, nm and rec each trigger one kind of report,
			// and eq must trigger none. cmp_same1 and cmp_same2 hold the same rows, including a
			// null, in opposite insert order.
			statement.execute("create table cmp_a.only_a (id int); create table cmp_b.only_b (id int);"
					+ "create table cmp_a.cnt (x int, y int); create table cmp_b.cnt (x int);"
					+ "create table cmp_a.nm (x int); create table cmp_b.nm (z int);"
					+ "create table cmp_a.rec (id int, s text); insert into cmp_a.rec values (1, 'same'), (2, 'only1');"
					+ "create table cmp_b.rec (id int, s text); insert into cmp_b.rec values (1, 'same'), (3, 'only2');"
					+ "create table cmp_a.eq (id int); insert into cmp_a.eq values (1);"
					+ "create table cmp_b.eq (id int); insert into cmp_b.eq values (1);"
					+ "create table cmp_same1.t (id int, s text); insert into cmp_same1.t values (1, 'x'), (2, null);"
					+ "create table cmp_same2.t (id int, s text); insert into cmp_same2.t values (2, null), (1, 'x');");
		}
	}

	private static void run(String... args) throws Exception
	{
		// Uses the running JVM's own java binary. The jar path is relative to the working
		// directory, so the jar must be built first.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar",
				"target/compare_databases.jar"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets error lines land in the captured output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		output = new ArrayList<String>();
		// The output is read to the end before waitFor so the child does not block on a full pipe.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			for (String line; (line = reader.readLine()) != null;)
				output.add(line);
		}
		exitCode = process.waitFor();
	}

	private static String schema(String name)
	{
		return jdbcurl + (jdbcurl.contains("?") ? "&" : "?") + "currentSchema=" + name;
	}

	private static List<String> reports()
	{
		List<String> reports = new ArrayList<String>();
		for (String line : output)
			if (line.contains("ERROR: "))
				reports.add(line.substring(line.indexOf("ERROR: ") + 7));
		// Sorting makes the comparison independent of the order in which the tool reports.
		Collections.sort(reports);
		return reports;
	}

	@Test
	public void usage() throws Exception
	{
		// The first run has an unknown flag. The second lacks -jdbcurl2, which still gives usage
		// but no invalid-argument line.
		run("-jdbcurl1", "jdbc:x", "-x");
		assertTrue(output.contains("Invalid argument -x"));
		assertTrue(output.contains("Usage:"));
		assertEquals(255, exitCode);
		run("-jdbcurl1", "jdbc:x");
		assertFalse(output.toString().contains("Invalid argument"));
		assertTrue(output.contains("Usage:"));
		assertEquals(255, exitCode);
	}

	@Test
	public void reportsEachDifference() throws Exception
	{
		run("-jdbcurl1", schema("cmp_a"), "-jdbcurl2", schema("cmp_b"));
		// The expected list is in sorted order. Record text joins column values with a tab, and
		// the eq tables add nothing.
		assertEquals(Arrays.asList("Table cnt has 2 columns in db1 but 1 in db2", "Table nm column #0 named x in db1 but z in db2",
				"Table only_a missing in db2", "Table only_b missing in db1", "Table rec: Record 2\tonly1 missing in db2",
				"Table rec: Record 3\tonly2 missing in db1"), reports());
		assertEquals(255, exitCode);
	}

	@Test
	public void identical() throws Exception
	{
		run("-jdbcurl1", schema("cmp_same1"), "-jdbcurl2", schema("cmp_same2"));
		// The output is passed as the failure message so a wrong exit code shows what the tool
		// printed.
		assertEquals(output.toString(), 0, exitCode);
		assertTrue(reports().isEmpty());
	}

	@Test
	public void databaseCannotBeOpened() throws Exception
	{
		// No driver accepts the jdbc:nosuchdb scheme, so opening the first database fails before
		// any compare.
		run("-jdbcurl1", "jdbc:nosuchdb:x", "-jdbcurl2", schema("cmp_same2"));
		assertTrue(output.get(0).startsWith("Database compare failed:"));
		assertEquals(255, exitCode);
	}
}
