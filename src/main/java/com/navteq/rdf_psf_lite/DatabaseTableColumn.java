/*
 * Plain holder for one column's name within a table's list.
 */
package com.navteq.rdf_psf_lite;

public class DatabaseTableColumn
{
	public String name;

	public DatabaseTableColumn(String name)
	{
		this.name = name;
	}
}
