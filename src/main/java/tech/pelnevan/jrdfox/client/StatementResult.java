package tech.pelnevan.jrdfox.client;

/**
 * Describes the result of updating a data store using a SPARQL query.
 * 
 */
public class StatementResult {

	protected final long m_numberOfTuples;
	protected final long m_totalNumberOfTuples;

	/**
	 * The two counts are stored as given. The first is the change made by one update and the
	 * second is the store size afterwards, so the first is not a part of the second.
	 */
	public StatementResult(long numberOfTuples, long totalNumberOfTuples) {
		m_numberOfTuples = numberOfTuples;
		m_totalNumberOfTuples = totalNumberOfTuples;
	}

	/**
	 * @return The number of tuples affected by the update operation.
	 */
	public long getNumberOfTuples() {
		return m_numberOfTuples;
	}

	/**
	 * @return The total number of tuples in the data store after the update.
	 */
	public long getTotalNumberOfTuples() {
		return m_totalNumberOfTuples;
	}

}
