/*
 * Holds the description of one tuple table in final fields (name, type, numeric ID, arity range
 * and parameter map), with field-by-field equality and a matching hash code.
 */
package tech.pelnevan.jrdfox.client;

import java.util.Map;

public class TupleTableInfo {

	protected final String m_name;
	protected final TupleTableType m_type;
	protected final int m_id;
	protected final long m_minArity;
	protected final long m_maxArity;
	protected final Map<String, String> m_parameters;

	public TupleTableInfo(String name, int typeIdx, int id, long minArity, long maxArity, Map<String, String> parameters) {
		m_name = name;
		// typeIdx is an ordinal into TupleTableType.values(); an index outside that range throws
		// ArrayIndexOutOfBoundsException.
		m_type = TupleTableType.values()[typeIdx];
		m_id = id;
		m_minArity = minArity;
		m_maxArity = maxArity;
		// The map is stored as given, not copied, so later changes by the caller show through
		// getParameters, equals and hashCode.
		m_parameters = parameters;
	}

	public String getName() {
		return m_name;
	}

	public TupleTableType getType() {
		return m_type;
	}

	public int getID() {
		return m_id;
	}

	public long getMinArity() {
		return m_minArity;
	}

	public long getMaxArity() {
		return m_maxArity;
	}

	public Map<String, String> getParameters() {
		return m_parameters;
	}

	@Override
	public int hashCode() {
		// A null name or parameters map throws NullPointerException here, as it also does in
		// equals.
		int result = m_name.hashCode();
		result = 31 * result + m_type.hashCode();
		result = 31 * result + Integer.hashCode(m_id);
		result = 31 * result + Long.hashCode(m_minArity);
		result = 31 * result + Long.hashCode(m_maxArity);
		result = 31 * result + m_parameters.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof TupleTableInfo))
			return false;
		TupleTableInfo other = (TupleTableInfo) object;
		return m_name.equals(other.m_name) && m_type.equals(other.m_type) && m_id == other.m_id && m_minArity == other.m_minArity && m_maxArity == other.m_maxArity && m_parameters.equals(other.m_parameters);
	}

}
