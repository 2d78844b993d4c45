/*
 * Describes one data source table as a name plus parallel arrays of column names and datatypes
 * that share a column index. Equality and hashing cover the name and every column in order.
 */
package tech.pelnevan.jrdfox.client;

import java.util.Arrays;

import tech.pelnevan.jrdfox.logic.Datatype;

/**
 * Information about a data source table.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class DataSourceTableInfo {

	protected final String m_name;
	protected final String[] m_columnNames;
	protected final Datatype[] m_columnDatatypes;
	
	public DataSourceTableInfo(final String name,final String[] columnNames,final Datatype[] columnDatatypes) {
		m_name=name;
		m_columnNames=columnNames;
		// The arrays are stored as given; both must have the same length, because the getters and
		// the hash loop index them with the same column position.
		m_columnDatatypes=columnDatatypes;
	}
	
	public String getName() {
		return m_name;
	}
	
	public int getNumberOfColumns() {
		return m_columnNames.length;
	}
	
	public String getColumnName(final int columnIndex) {
		return m_columnNames[columnIndex];
	}
	
	public Datatype getColumnDatatype(final int columnIndex) {
		return m_columnDatatypes[columnIndex];
	}
	
	@Override
	public int hashCode() {
		int result=m_name.hashCode();
		// Folds each column's name and then its datatype into the result, so reordering columns
		// changes the hash; for example, seed 5 with one column hashing to 2 and 3 gives
		// (5*31+2)*31+3=4870.
		for (int i=0,n=m_columnNames.length;i<n;i++)
			result=(result*31+m_columnNames[i].hashCode())*31+m_columnDatatypes[i].hashCode();
		return result;
	}
	
	@Override
	public boolean equals(final Object object) {
		if (this==object)
			return true;
		else if (!(object instanceof DataSourceTableInfo))
			return false;
		else {
			final DataSourceTableInfo _other=(DataSourceTableInfo)object;
			// Arrays.equals compares element by element, so column order matters and arrays of
			// different lengths are unequal.
			return m_name.equals(_other.m_name) && Arrays.equals(m_columnNames,_other.m_columnNames) && Arrays.equals(m_columnDatatypes,_other.m_columnDatatypes);
		}
	}
	
}
