package tech.pelnevan.jrdfox.client;

import java.util.Map;

/**
 * Information about an RDF dataset used in query answering.
 * 
 */
public class TupleTableInfo {

	protected final String m_name;
	protected final TupleTableType m_type;
	protected final int m_id;
	protected final long m_minArity;
	protected final long m_maxArity;
	protected final boolean m_isNamedGraph;
	protected final Map<String, String> m_parameters;

	public TupleTableInfo(String name, int type, int id, long minArity, long maxArity, boolean isNamedGraph, Map<String, String> parameters) {
		m_name = name;
		// The integer is an ordinal into TupleTableType, so that enum's constant order must match
		// the type codes that callers pass. A value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		m_type = TupleTableType.values()[type];
		m_id = id;
		m_minArity = minArity;
		m_maxArity = maxArity;
		m_isNamedGraph = isNamedGraph;
		// The map reference is stored as passed, so equality and hashCode follow its current
		// contents.
		m_parameters = parameters;
	}

	/**
	 * @return The name of the table.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return The table type.
	 */
	public TupleTableType getType() {
		return m_type;
	}

	/**
	 * @return The versioned ID of the table.
	 */
	public int getID() {
		return m_id;
	}

	/**
	 * @return The minimum arity of the table.
	 */
	public long getMinArity() {
		return m_minArity;
	}

	/**
	 * @return The maximum arity of the table.
	 */
	public long getMaxArity() {
		return m_maxArity;
	}

	/**
	 * @return Is this RDF dataset a named graph?
	 */
	public boolean isNamedGraph() {
		return m_isNamedGraph;
	}

	/**
	 * @return The parameter assignments that uniquely identify the table instance.
	 */
	public Map<String, String> getParameters() {
		return m_parameters;
	}

	@Override
	public int hashCode() {
		// The hash covers every field that equals compares, so equal objects hash equally. A null
		// name or parameter map throws NullPointerException.
		return (((((m_name.hashCode() * 31 + m_type.hashCode()) * 31 + Integer.hashCode(m_id)) * 31 + Long.hashCode(m_minArity)) * 31 + Long.hashCode(m_maxArity)) * 31 + Boolean.hashCode(m_isNamedGraph)) * 31 + m_parameters.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		else if (!(object instanceof TupleTableInfo))
			return false;
		else {
			TupleTableInfo other = (TupleTableInfo) object;
			return m_name.equals(other.m_name) && m_type.equals(other.m_type) && m_id == other.m_id && m_minArity == other.m_minArity && m_maxArity == other.m_maxArity && m_isNamedGraph == other.m_isNamedGraph && m_parameters.equals(other.m_parameters);
		}
	}

}
