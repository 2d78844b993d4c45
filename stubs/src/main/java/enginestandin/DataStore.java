// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.EqualityAxiomatization;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A data store of a {@link Server}. It is kept in memory only, so it is never persistent, and its
 * readers may run concurrently.
 */
public class DataStore {

	/** The data store parameter that sets {@link #m_equalityAxiomatization}, by its name. */
	public static final String EQUALITY_PARAMETER = "equality";

	protected final String m_name;
	protected final int m_id;
	protected final String m_uniqueID;
	/** The parameters given at creation, as given. */
	protected final Map<String, String> m_parameters;
	protected final EqualityAxiomatization m_equalityAxiomatization;
	/** The version of the content (facts, rules and axioms); each change moves it on. */
	protected long m_dataStoreVersion;
	/** The version of the dictionary; it moves on whenever a resource ID changes its meaning. */
	protected long m_dictionaryVersion;
	/** The least resource ID that no resource has been given. */
	protected long m_endResourceID;
	/** The number of open connections to this data store. */
	protected int m_numberOfConnections;

	/**
	 * @param name the name of the data store.
	 * @param id its ID on the server.
	 * @param parameters its parameters.
	 * @throws JRDFoxException if a parameter has a value that is not allowed.
	 */
	public DataStore(String name, int id, Map<String, String> parameters) throws JRDFoxException {
		m_name = name;
		m_id = id;
		m_uniqueID = UUID.randomUUID().toString();
		m_parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
		m_equalityAxiomatization = parseEqualityAxiomatization(parameters.getOrDefault(EQUALITY_PARAMETER, EqualityAxiomatization.OFF.toString()));
		m_dataStoreVersion = 1;
		m_dictionaryVersion = 1;
		m_endResourceID = WellKnownResources.getFirstUserResourceID();
		m_numberOfConnections = 0;
	}

	protected static EqualityAxiomatization parseEqualityAxiomatization(String value) throws JRDFoxException {
		for (EqualityAxiomatization equalityAxiomatization : EqualityAxiomatization.values())
			if (equalityAxiomatization.toString().equals(value))
				return equalityAxiomatization;
		throw new JRDFoxException("The value '" + value + "' of the data store parameter '" + EQUALITY_PARAMETER + "' is none of off, noUNA, UNA and chase.");
	}

	/**
	 * @param detailed whether the figures that take work to compute are wanted too.
	 * @return the information about this data store.
	 */
	public ComponentInfo getComponentInfo(boolean detailed) {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("Name", m_name);
		properties.put("ID", (long) m_id);
		properties.put("Unique ID", m_uniqueID);
		properties.put("Data store version", m_dataStoreVersion);
		properties.put("Equality axiomatization", m_equalityAxiomatization.toString());
		if (detailed) {
			properties.put("Dictionary version", m_dictionaryVersion);
			properties.put("End resource ID", m_endResourceID);
			properties.put("Number of connections", (long) m_numberOfConnections);
		}
		return new ComponentInfo(m_name, properties, new ComponentInfo[0]);
	}

}
