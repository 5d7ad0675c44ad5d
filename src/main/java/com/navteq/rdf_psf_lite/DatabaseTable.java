/*
 * Plain holder for a table name and its column list, kept in column position order.
 */
package com.navteq.rdf_psf_lite;

import java.util.ArrayList;
import java.util.List;

public class DatabaseTable
{
	public String tableName;

	// in position order
	public List<DatabaseTableColumn> columns = new ArrayList<DatabaseTableColumn>();

	public DatabaseTable(String tableName)
	{
		this.tableName = tableName;
	}
}
