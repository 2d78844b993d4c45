package tech.pelnevan.jrdfox.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information about a reasoning statistics
 * 
 */
public class StatisticsInfo {

	protected final String m_name;
	protected final Map<String, String> m_parameters;

	public StatisticsInfo(String name, Map<String, String> parameters) {
		m_name = name;
		// The map is copied, so later changes to the caller's map do not show here. LinkedHashMap
		// keeps the caller's iteration order, and the copy is read-only. A null map throws
		// NullPointerException.
		m_parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
	}

	/**
	 * @return The name of the statistics.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return The assignments of the statistics parameter names to values identifying this statistics.
	 */
	public Map<String, String> getParameters() {
		return m_parameters;
	}

	@Override
	public int hashCode() {
		// Map equality and hashing do not depend on order, so two infos with the same entries are
		// equal even if they were inserted in a different order.
		return m_name.hashCode() * 31 + m_parameters.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		else if (!(object instanceof StatisticsInfo))
			return false;
		else {
			StatisticsInfo other = (StatisticsInfo) object;
			return m_name.equals(other.m_name) && m_parameters.equals(other.m_parameters);
		}
	}

}
