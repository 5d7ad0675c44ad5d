/*
 * Opens one JDBC connection in the constructor and uses its metadata to build a list of the tables
 * in the connected catalog and schema, each with its column names. readTablesAndForeignKeys must
 * run before the lookup methods, or they find nothing. prepareForAnyDB hands out statements on the
 * same connection.
 */
package com.navteq.rdf_psf_lite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Map
{
	private Connection connection;

	private List<DatabaseTable> databaseTables = new ArrayList<DatabaseTable>();

	// The two flags are taken but switch nothing.
	public Map(String jdbcUrl, String user, String password, boolean flag1, boolean flag2) throws SQLException
	{
		connection = DriverManager.getConnection(jdbcUrl, user, password);
	}

	public void readTablesAndForeignKeys() throws SQLException
	{
		// tables of the database (catalog) or schema that the URL connects to; foreign keys are not kept
		DatabaseMetaData metaData = connection.getMetaData();
		String catalog = connection.getCatalog(), schema = connection.getSchema();
		// Tables are collected first because each column row is attached by looking up its table
		// in this list.
		try (ResultSet tables = metaData.getTables(catalog, schema, "%", new String[] { "TABLE" }))
		{
			while (tables.next())
				databaseTables.add(new DatabaseTable(tables.getString("TABLE_NAME")));
		}
		// columns come ordered by table and position
		try (ResultSet columns = metaData.getColumns(catalog, schema, "%", "%"))
		{
			while (columns.next())
			{
				DatabaseTable table = getDatabaseTable(columns.getString("TABLE_NAME"));
				// Column rows whose table was not listed as TABLE, such as those of views, find no
				// match and are skipped.
				if (table != null)
					table.columns.add(new DatabaseTableColumn(columns.getString("COLUMN_NAME")));
			}
		}
	}

	public List<DatabaseTable> getDatabaseTables()
	{
		// Returns the field itself, so callers see and can change the live list.
		return databaseTables;
	}

	public DatabaseTable getDatabaseTable(String tableName)
	{
		for (DatabaseTable table : databaseTables)
			if (table.tableName.equals(tableName))
				return table;
		return null;
	}

	public boolean tableExists(String tableName)
	{
		return getDatabaseTable(tableName) != null;
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException
	{
		return connection.prepareStatement(sql);
	}
}
