package tech.pelnevan.jrdfox.impl;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.QueryAnswerMonitor;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;

/**
 * Reference implementation of a class for monitoring query evaluation.
 */
public class JRDFoxQueryAnswerMonitor {

	/**
	 * This is a zero-length placeholder. The first answer of positive arity replaces it, while
	 * zero-arity answers keep using it.
	 */
	protected final static ImmutableArrayList<ResourceValue> NO_ANSWERS = new ImmutableArrayList<>(new ResourceValue[0]);

	protected final JRDFoxResourceValueCache m_resourceValueCache;
	protected final QueryAnswerMonitor m_queryAnswerMonitor;
	protected ImmutableArrayList<ResourceValue> m_answers;
	protected long m_resourceValueCachePtr;
	protected long m_dictionaryVersion;
	protected boolean m_inReadOnlyTransaction;

	/**
	 * Constructs a new {@link JRDFoxQueryAnswerMonitor} instance.
	 * 
	 * @param resourceValueCache The resource value cache.
	 * @param queryAnswerMonitor The query answer monitor.
	 */
	public JRDFoxQueryAnswerMonitor(final JRDFoxResourceValueCache resourceValueCache, final QueryAnswerMonitor queryAnswerMonitor) {
		m_resourceValueCache = resourceValueCache;
		m_queryAnswerMonitor = queryAnswerMonitor;
		m_answers = NO_ANSWERS;
		// These placeholders are overwritten by queryAnswersStarted(), which must run before any
		// answer is processed.
		m_resourceValueCachePtr = -1;
		m_dictionaryVersion = -1;
		m_inReadOnlyTransaction = false;
	}

	/**
	 * This method is called by the native code to notify the query answer monitor
	 * of query evaluation start.
	 * 
	 * @param prefixes              the prefixes in which the IRI references
	 *                              accompanying resource values are represented.
	 * @param resourceValueCachePtr A pointer to the native resource value cache.
	 * @param dictionaryVersion     The current dictionary version value of the data
	 *                              store.
	 * @param inReadOnlyTransaction <code>true</code> when the transaction in which
	 *                              the query is executed is read-only, and
	 *                              <code>false</code> when it is read-write.
	 * @param answerVariableNames   the names of answer variables, in the ascending
	 *                              order of variable indices.
	 * @exception JRDFoxException thrown in case of the error to return the result.
	 */
	public void queryAnswersStarted(final Prefixes prefixes, final long resourceValueCachePtr, final long dictionaryVersion, final boolean inReadOnlyTransaction, final String[] answerVariableNames) throws JRDFoxException  {
		// The cache pointer, version and transaction mode stored here govern how every later
		// answer is decoded.
		m_resourceValueCachePtr = resourceValueCachePtr;
		m_dictionaryVersion = dictionaryVersion;
		m_inReadOnlyTransaction = inReadOnlyTransaction;
		m_queryAnswerMonitor.queryAnswersStarted(prefixes, answerVariableNames);
	}

	/**
	 * This method is called by the native code to process a single query answer.
	 * 
	 * @param resourceIDs   An array with resource IDs in the answer.
	 * @param multiplicity  the multiplicity of this answer.
	 * @exception JRDFoxException Thrown in case of the error to return the result.
	 */
	public void processQueryAnswer(long[] resourceIDs, final long multiplicity) throws JRDFoxException  {
		final int arity = resourceIDs.length;
		// One list is reused and refilled in place for every answer of the same arity. A monitor
		// that keeps answers must copy the values before returning.
		if (m_answers.m_elements.length != arity)
			m_answers = new ImmutableArrayList<>(new ResourceValue[arity]);
		// The cache is consulted only in read-only transactions, keyed by the dictionary version
		// given at start.
		if (m_inReadOnlyTransaction)
			m_resourceValueCache.getResourceValuesUseCache(m_resourceValueCachePtr, resourceIDs, arity, m_answers.m_elements, m_dictionaryVersion);
		else
			m_resourceValueCache.getResourceValuesNoCache(m_resourceValueCachePtr, resourceIDs, arity, m_answers.m_elements);
		m_queryAnswerMonitor.processQueryAnswer(m_answers, multiplicity);
	}

	/**
	 * This method is called by the native code to notify the query answer monitor
	 * of query evaluation finish.
	 * 
	 * @exception JRDFoxException Thrown in case of the error to return the result.
	 */
	public void queryAnswersFinished() throws JRDFoxException  {
		m_queryAnswerMonitor.queryAnswersFinished();
	}

}
