// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.jena.graph.Node;
import org.apache.jena.sparql.core.Quad;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.StatisticsInfo;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Statistics of a {@link DataStore}, named, with the parameter {@link #TYPE}: <code>summary</code>
 * (the only type, and the default), which holds the number of facts that queries read and the
 * number of distinct resources in their subjects, predicates and objects, as they were when the
 * statistics were made or last updated. The data store's component information (when detailed)
 * shows them.
 */
public class Statistics {

	public static final String TYPE = "type";
	public static final String SUMMARY = "summary";

	protected final String m_name;
	/** The parameters, with the defaults of those not given. */
	protected final Map<String, String> m_parameters;
	protected long m_numberOfFacts;
	protected long m_numberOfResources;

	/**
	 * @param name the name of the statistics.
	 * @param parameters their parameters.
	 * @throws JRDFoxException if the name is empty, or a parameter is not known or not allowed.
	 */
	public Statistics(String name, Map<String, String> parameters) throws JRDFoxException {
		if (name == null || name.isEmpty())
			throw new JRDFoxException("A statistics name must not be empty.");
		m_name = name;
		Map<String, String> complete = new LinkedHashMap<>();
		complete.put(TYPE, SUMMARY);
		for (Map.Entry<String, String> parameter : parameters.entrySet())
			if (!complete.containsKey(parameter.getKey()))
				throw new JRDFoxException("The statistics parameter '" + parameter.getKey() + "' is not known; the parameters are " + complete.keySet() + ".");
			else if (!SUMMARY.equals(parameter.getValue()))
				throw new JRDFoxException("The statistics parameter '" + TYPE + "' must be '" + SUMMARY + "', not '" + parameter.getValue() + "'.");
		m_parameters = Collections.unmodifiableMap(complete);
	}

	public StatisticsInfo getInfo() {
		return new StatisticsInfo(m_name, m_parameters);
	}

	/**
	 * Computes the statistics again from the facts that queries read on the connection.
	 */
	public void update(DataStoreConnectionState connection) throws JRDFoxException {
		long[] figures = connection.read(content -> content.readQueryView(view -> {
			long numberOfFacts = 0;
			Set<Node> resources = new HashSet<>();
			for (Iterator<Quad> iterator = view.find(); iterator.hasNext(); numberOfFacts++) {
				Quad fact = iterator.next();
				resources.add(fact.getSubject());
				resources.add(fact.getPredicate());
				resources.add(fact.getObject());
			}
			return new long[] { numberOfFacts, resources.size() };
		}));
		synchronized (this) {
			m_numberOfFacts = figures[0];
			m_numberOfResources = figures[1];
		}
	}

	/**
	 * @return the information of the statistics, with the figures they hold.
	 */
	public synchronized ComponentInfo getComponentInfo() {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("Type", m_parameters.get(TYPE));
		properties.put("Number of facts", m_numberOfFacts);
		properties.put("Number of resources", m_numberOfResources);
		return new ComponentInfo(m_name, properties, new ComponentInfo[0]);
	}

}
