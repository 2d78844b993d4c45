/*
 * An immutable description of a data source by its name, its parameters and its table count, with
 * equality and hashing over all three fields.
 */
package tech.pelnevan.jrdfox.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information about a data source.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class DataSourceInfo {

	protected final String m_name;
	protected final Map<String,String> m_parameters;
	protected final int m_numberOfTables;
	
	public DataSourceInfo(final String name,final Map<String,String> parameters,final int numberOfTables) {
		m_name=name;
		// Copies the parameters into a LinkedHashMap, so later changes to the caller's map do not
		// show here and iteration keeps the given order.
		m_parameters=Collections.unmodifiableMap(new LinkedHashMap<String,String>(parameters));
		m_numberOfTables=numberOfTables;
	}
	
	public String getName() {
		return m_name;
	}
	
	public Map<String,String> getParameters() {
		return m_parameters;
	}
	
	public int getNumberOfTables() {
		return m_numberOfTables;
	}
	
	@Override
	public int hashCode() {
		// Combines the fields as (name*31+params)*31+tables; for example, hashes of 1 and 2 with 3
		// tables give (31+2)*31+3=1026.
		return (m_name.hashCode()*31+m_parameters.hashCode())*31+Integer.hashCode(m_numberOfTables);
	}
	
	@Override
	public boolean equals(final Object object) {
		if (this==object)
			return true;
		else if (!(object instanceof DataSourceInfo))
			return false;
		else {
			final DataSourceInfo _other=(DataSourceInfo)object;
			// Map equality ignores entry order, so the same pairs added in a different order still
			// compare equal.
			return m_name.equals(_other.m_name) && m_parameters.equals(_other.m_parameters) && m_numberOfTables==_other.m_numberOfTables;
		}
	}
	
}
