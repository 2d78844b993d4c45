package tech.pelnevan.jrdfox.impl;

import tech.pelnevan.jrdfox.client.Cursor;
import tech.pelnevan.jrdfox.client.CursorType;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.client.TransactionState;
import tech.pelnevan.jrdfox.client.TransactionType;
import tech.pelnevan.jrdfox.exceptions.InvalidCursorStateException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * Reference implementation of the {@link Cursor} interface.
 */
public class JRDFoxCursor implements Cursor {

	/**
	 * The {@link DataStoreConnection} instance that this cursor belongs to.
	 */
	protected final JRDFoxDataStoreConnection m_dataStoreConnection;

	/**
	 * The native JRDFox cursor.
	 */
	protected long m_cursorPtr;

	/**
	 * The native resource value cache associated with {@link #m_cursorPtr}.
	 */
	protected long m_resourceValueCachePtr;

	/**
	 * The cursor type.
	 */
	protected final CursorType m_cursorType;

	/**
	 * The arity of the answers.
	 */
	protected final int m_arity;

	/**
	 * The names of the answer variables, in the ascending order of answer
	 * variable indices.
	 */
	protected final String[] m_answerVariableNames;

	/**
	 * A native buffer for use by the JRDFox server.
	 */
	protected final long m_helperBufferPtr;

	/**
	 * The pointer one byte past the end of the helper buffer.
	 */
	protected final long m_multiplicitiesEndPtr;

	/**
	 * An array of size {@link #m_fetchWindowSize} into which multiplicities of
	 * answers are put.
	 */
	protected final long[] m_multiplicities;

	/**
	 * The fetch window size.
	 */
	protected final int m_fetchWindowSize;

	/**
	 * An array of size {@link #m_fetchWindowSize}*{@link #m_arity} into which
	 * resource IDs of answer variable values are put. The values for the k-th
	 * answer (starting at index 0) are stored in indices ranging from
	 * k*{@link #m_arity} to (k+1)*{@link #m_arity}-1, both inclusive.
	 */
	protected final long[] m_resourceIDs;

	/**
	 * An array of size {@link #m_fetchWindowSize}*{@link #m_arity} into which
	 * values of answer variables are put. The values for the k-th answer
	 * (starting at index 0) are stored in indices ranging from k*{@link #m_arity}
	 * to (k+1)*{@link #m_arity}-1, both inclusive.
	 */
	protected final ResourceValue[] m_resourceValues;

	/**
	 * {@link #m_currentOffsetAndDictionaryVersion}[0] is the offset of the first
	 * answer in {@link #m_multiplicities}, {@link #m_resourceIDs}, and
	 * {@link #m_resourceValues} relative to the current data store instance.
	 * {@link #m_currentOffsetAndDictionaryVersion}[1] is the dictionary version of
	 * the data store.
	 */
	protected final long[] m_currentOffsetAndDictionaryVersion;

	/**
	 * The number of answers in the current fetch window.
	 */
	protected int m_numberOfAnswersInWindow;

	/**
	 * The index of the current answer in {@link #m_multiplicities}.
	 */
	protected int m_currentAnswerIndex;

	/**
	 * The index of the first element of the current answer in {@link #m_resourceIDs}
	 * and {@link #m_resourceValues}.
	 */
	protected int m_currentResourceIDsIndex;

	/**
	 * Close a native (opened) cursor.
	 * 
	 * @param cursorPtr     the pointer to the native cursor.
	 * @param helperBuffer  A native buffer for use by the JRDFox server.
	 */
	protected static native void nClose(long cursorPtr, long helperBuffer);

	/**
	 * Open a native cursor.
	 * 
	 * @param cursorPtr                      the pointer to the native cursor.
	 * @param resourceValueCachePtr          the resource value cache to be used
	 *                                       during the query evaluation.
	 * @param offset                         the offset of the first answer to be
	 *                                       retrieved.
	 * @param offsetAndDictionaryVersion     will be filled with two values upon the
	 *                                       method being called: index 0 will
	 *                                       contain the offset of the first answer
	 *                                       (which may be different from the input
	 *                                       value) and index 1 will contain the
	 *                                       dictionary version.
	 * @param multiplicities                 the array of multiplicities of answers
	 *                                       to be retrieved; must be of size at
	 *                                       least <code>fetchWindowSize</code>.
	 * @param resourceIDs                    the concatenated array of resource IDs
	 *                                       of answer variable values; must be of
	 *                                       size at least
	 *                                       <code>fetchWindowSize</code>*<code>arity</code>.
	 * @param helperBuffer  A native buffer for use by the JRDFox server.
	 * @param helperBufferEnd The pointer one byte past the end of the helper buffer.
	 * @exception JRDFoxException thrown in case of the error to return the result.
	 * @return the number of answers filled into the arrays specified by
	 *         <code>multiplicities</code> and
	 *         <code>resourceIDs</code>; the returned
	 *         value may be smaller than <code>fetchWindowSize</code> if the cursor
	 *         has been exhausted. The multiplicity of the first element of
	 *         <code>multiplicities</code> is nonzero iff the cursor is positioned
	 *         on an answer.
	 */
	protected static native int nOpen(final long cursorPtr, long resourceValueCachePtr, final long offset,
			long[] offsetAndDictionaryVersion, final long[] multiplicities, final long[] resourceIDs, long helperBuffer, final long helperBufferEnd) throws JRDFoxException;

	/**
	 * Check whether an opened native cursor can advance to the next answer.
	 * 
	 * @param cursorPtr the pointer to the native cursor.
	 * @exception JRDFoxException thrown in case of the error to return the result.
	 * @return <code>true</code> if the cursor can advance to the next answer.
	 */
	protected static native boolean nCanAdvance(long cursorPtr) throws JRDFoxException;

	/**
	 * Advance an opened native cursor to the next window of answers.
	 * 
	 * @param cursorPtr                      the pointer to the native cursor.
	 * @param resourceValueCachePtr          the resource value cache to be used
	 *                                       during the query evaluation.
	 * @param offsetAndDictionaryVersion     two values must be put into this array
	 *                                       before the method is called: index 0
	 *                                       must contain the offset of the first
	 *                                       answer within the fetch window (the
	 *                                       largest offset of an answer in a fetch
	 *                                       window is <code>fetchWindowSize</code>-1,
	 *                                       i.e., values from
	 *                                       <code>currentOffset</code>-<code>fetchWindowSize</code>+1
	 *                                       to <code>currentOffset</code> for an
	 *                                       answer with offset
	 *                                       <code>currentOffset</code> are
	 *                                       acceptable), and index 1 must contain
	 *                                       the old dictionary version as returned
	 *                                       by the previous call to
	 *                                       <code>open()</code> or
	 *                                       <code>advance()</code>. After the call
	 *                                       is complete, index 0 will contain the
	 *                                       new offset (relative to the same
	 *                                       dictionary version as before the call).
	 *                                       The method does not modify index 1 of
	 *                                       this array.
	 * @param multiplicities                 the array of multiplicities of answers
	 *                                       to be retrieved; must be of size at
	 *                                       least <code>fetchWindowSize</code>.
	 * @param resourceIDs                    the concatenated array of resource IDs
	 *                                       of answer variable values; must be of
	 *                                       size at least
	 *                                       <code>fetchWindowSize</code>*<code>arity</code>.
	 * @param helperBuffer  A native buffer for use by the JRDFox server.
	 * @param helperBufferEnd The pointer one byte past the end of the helper buffer.
	 * @exception JRDFoxException thrown in case of the error to return the result.
	 * @return the number of answers filled into the arrays specified by
	 *         <code>multiplicities</code> and
	 *         <code>resourceIDs</code>;
	 *         the returned value may be smaller than <code>fetchWindowSize</code>
	 *         if the cursor has been exhausted.
	 */
	protected static native int nAdvance(final long cursorPtr, long resourceValueCachePtr, long[] offsetAndDictionaryVersion, final long[] multiplicities, final long[] resourceIDs, long helperBuffer, final long helperBufferEnd) throws JRDFoxException;

	/**
	 * Stop an open native cursor, freeing underlying system resources without
	 * closing the cursor.
	 * 
	 * @param cursorPtr the pointer to the native cursor.
	 * @exception JRDFoxException thrown in case of the error to return the result.
	 */
	protected static native void nStop(long cursorPtr) throws JRDFoxException;

	/**
	 * Mark this cursor as being used to ensure exclusive access and check whether
	 * this cursor is still valid.
	 * 
	 * @exception JRDFoxException When the cursor has been closed.
	 */
	protected final void markUsedEnsureValid() throws JRDFoxException {
		// The connection is marked as in use first. A closed cursor must therefore release that
		// mark before throwing, or the connection would stay locked.
		m_dataStoreConnection.markUsedEnsureValid();
		if (m_cursorPtr == 0) {
			m_dataStoreConnection.markUnused();
			throw new JRDFoxException("This cursor has been closed.");
		}
	}

	/**
	 * Mark this cursor as no longer used.
	 */
	protected final void markUnused() {
		m_dataStoreConnection.markUnused();
	}

	/**
	 * Construct a {@link JRDFoxCursor} instance.
	 * 
	 * @param dataStoreConnection            The {@link DataStoreConnection}
	 *                                       instance that this cursor belongs to.
	 * @param cursorPtr                      The native JRDFox cursor.
	 * @param resourceValueCachePtr          The handle of the native resource value
	 *                                       cache to be used.
	 * @param cursorType                     The cursor type.
	 * @param arity                          The arity of the answers.
	 * @param answerVariableNames            The names of the answer variables, in
	 *                                       the ascending order of answer variable
	 *                                       indices.
	 * @param helperBuffer                   A native buffer for use by the JRDFox
	 *                                       server.
	 * @param helperBufferEnd                The pointer one byte past the end of
	 *                                       the helper buffer.
	 * @param fetchWindowSize                The fetch window size.
	 */
	protected JRDFoxCursor(final JRDFoxDataStoreConnection dataStoreConnection, final long cursorPtr, final long resourceValueCachePtr, final CursorType cursorType, final int arity, final String[] answerVariableNames, long helperBuffer, final long helperBufferEnd, final int fetchWindowSize) {
		// At least one slot is required, because every state check reads m_multiplicities[0].
		if (fetchWindowSize <= 0)
			throw new IllegalArgumentException("The fetch window size must be greater than 0.");
		m_dataStoreConnection = dataStoreConnection;
		m_cursorPtr = cursorPtr;
		m_resourceValueCachePtr = resourceValueCachePtr;
		m_cursorType = cursorType;
		m_arity = arity;
		m_answerVariableNames = answerVariableNames;
		m_helperBufferPtr = helperBuffer;
		m_multiplicitiesEndPtr = helperBufferEnd;
		m_fetchWindowSize = fetchWindowSize;
		m_multiplicities = new long[m_fetchWindowSize];
		// Answers in the window are laid out row by row. With arity 3 and a window of 100, this
		// allocates 300 slots, and answer k starts at k*3.
		m_resourceIDs = new long[m_fetchWindowSize * m_arity];
		m_resourceValues = new ResourceValue[m_fetchWindowSize * m_arity];
		m_currentOffsetAndDictionaryVersion = new long[2];
		m_currentResourceIDsIndex = 0;
		m_currentAnswerIndex = 0;
		m_numberOfAnswersInWindow = 0;
		// This counter is updated under the connection's monitor, matching the decrement in
		// close().
		synchronized (m_dataStoreConnection) {
			m_dataStoreConnection.m_numberOfCursors++;
		}
	}

	/*
	 * Cursor methods
	 */

	@Override
	public void close() {
		// The returned witness is the previous flag value, so true means another operation already
		// holds the connection. close() skips the closed-cursor check so that it can be called
		// repeatedly.
		if (m_dataStoreConnection.m_inUse.compareAndExchangeAcquire(false, true))
			throw new IllegalStateException("The cursor could not be closed because an operation on the associated connection (most likely initiated from another thread) is already in progress. Using data store connections and cursors created from them on multiple threads simultaneously is not supported (other than as mentioned in the documentation), so this is a bug in the code using RDFox.");
		synchronized (m_dataStoreConnection) {
			// Zeroing the pointer makes a second close() do nothing and makes later operations
			// fail in markUsedEnsureValid().
			if (m_cursorPtr != 0) {
				nClose(m_cursorPtr, m_helperBufferPtr);
				m_cursorPtr = 0;
				m_dataStoreConnection.m_numberOfCursors--;
			}
		}
		// The flag is released only after the native cursor is gone and the count has been
		// updated.
		m_dataStoreConnection.m_inUse.setRelease(false);
	}

	@Override
	public DataStoreConnection getDataStoreConnection() {
		return m_dataStoreConnection;
	}

	@Override
	public CursorType getCursorType() {
		return m_cursorType;
	}

	@Override
	public int getArity() {
		return m_arity;
	}

	/**
	 * This uses no in-use mark and no closed check, so it keeps working after close().
	 */
	@Override
	public String getAnswerVariableName(final int index) throws JRDFoxException {
		return m_answerVariableNames[index];
	}

	@Override
	public ResourceValue getResourceValue(final int index) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// A zero multiplicity in the current slot marks "not on an answer": before open(),
			// after exhaustion, after stop(), or after a failure.
			if (m_multiplicities[m_currentAnswerIndex] == 0)
				throw new InvalidCursorStateException("The cursor is not positioned on a valid answer.");
			return m_resourceValues[m_currentResourceIDsIndex + index];
		} finally {
			markUnused();
		}
	}

	@Override
	public Resource getResource(final int index) throws JRDFoxException {
		// This returns null when the value is invalid, because toResource() does so for a null
		// datatype.
		return getResourceValue(index).toResource();
	}

	@Override
	public long open() throws JRDFoxException {
		return open(0);
	}

	@Override
	public long open(final long offset) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Without a caller transaction, a read-only one is begun for this call only and rolled
			// back in the finally block. An existing transaction is reused as is.
			final int startingState = JRDFoxDataStoreConnection.nGetTransactionState(m_dataStoreConnection.m_dataStoreConnectionPtr);
			if (startingState == TransactionState.NONE.ordinal())
				JRDFoxDataStoreConnection.nBeginTransaction(m_dataStoreConnection.m_dataStoreConnectionPtr, TransactionType.READ_ONLY.ordinal());
			try {
				// The indices are reset before the native call, so the catch block clears slot 0
				// rather than a stale position.
				m_currentResourceIDsIndex = 0;
				m_currentAnswerIndex = 0;
				m_numberOfAnswersInWindow = nOpen(m_cursorPtr, m_resourceValueCachePtr, offset, m_currentOffsetAndDictionaryVersion, m_multiplicities, m_resourceIDs, m_helperBufferPtr, m_multiplicitiesEndPtr);
				// An empty result still needs slot 0 cleared, since nothing was written into it.
				if (m_numberOfAnswersInWindow == 0) 
					m_multiplicities[m_currentAnswerIndex] = 0;
				else if (startingState >= TransactionState.READ_ONLY.ordinal())
					m_dataStoreConnection.m_resourceValueCache.getResourceValuesUseCache(m_resourceValueCachePtr, m_resourceIDs, m_numberOfAnswersInWindow * m_arity, m_resourceValues, m_currentOffsetAndDictionaryVersion[1]);
				else
					m_dataStoreConnection.m_resourceValueCache.getResourceValuesNoCache(m_resourceValueCachePtr, m_resourceIDs, m_numberOfAnswersInWindow * m_arity, m_resourceValues);
				return m_multiplicities[m_currentAnswerIndex];
			} 
			catch (final JRDFoxException exception) {
				m_numberOfAnswersInWindow = 0;
				m_multiplicities[m_currentAnswerIndex] = 0;
				m_currentOffsetAndDictionaryVersion[0] = 0;
				nStop(m_cursorPtr);
				throw exception;
			}
			finally {
				// Only a transaction begun by this method is rolled back.
				if (startingState == TransactionState.NONE.ordinal()) 
					JRDFoxDataStoreConnection.nRollbackTransaction(m_dataStoreConnection.m_dataStoreConnectionPtr);
			}
		} finally {
			markUnused();
		}
	}

	@Override
	public boolean canAdvance() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Another answer is already buffered in the current window.
			if (m_currentAnswerIndex + 1 < m_numberOfAnswersInWindow)
				return true;
			else if (m_numberOfAnswersInWindow == m_fetchWindowSize)
				return nCanAdvance(m_cursorPtr);
			else
				return m_currentAnswerIndex < m_numberOfAnswersInWindow;
		} finally {
			markUnused();
		}
	}

	@Override
	public long advance() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The offset counts answers weighted by multiplicity. For example, offset 10 on an
			// answer with multiplicity 3 becomes 13. In the "after last" state the multiplicity is
			// 0, so the offset stays put.
			m_currentOffsetAndDictionaryVersion[0] += m_multiplicities[m_currentAnswerIndex];
			final int nextAnswerIndex = m_currentAnswerIndex + 1;
			if (nextAnswerIndex < m_numberOfAnswersInWindow) {
				m_currentAnswerIndex = nextAnswerIndex;
				m_currentResourceIDsIndex += m_arity;
			}
			else if (m_numberOfAnswersInWindow == m_fetchWindowSize) {
				final int startingState = JRDFoxDataStoreConnection.nGetTransactionState(m_dataStoreConnection.m_dataStoreConnectionPtr);
				if (startingState == TransactionState.NONE.ordinal()) 
					JRDFoxDataStoreConnection.nBeginTransaction(m_dataStoreConnection.m_dataStoreConnectionPtr, TransactionType.READ_ONLY.ordinal());
				try {
					m_currentResourceIDsIndex = 0;
					m_currentAnswerIndex = 0;
					m_numberOfAnswersInWindow = nAdvance(m_cursorPtr, m_resourceValueCachePtr, m_currentOffsetAndDictionaryVersion, m_multiplicities, m_resourceIDs, m_helperBufferPtr, m_multiplicitiesEndPtr);
					if (m_numberOfAnswersInWindow == 0) 
						m_multiplicities[m_currentAnswerIndex] = 0;
					else if (startingState >= TransactionState.READ_ONLY.ordinal()) 
						m_dataStoreConnection.m_resourceValueCache.getResourceValuesUseCache(m_resourceValueCachePtr, m_resourceIDs, m_numberOfAnswersInWindow * m_arity, m_resourceValues, m_currentOffsetAndDictionaryVersion[1]);
					else 
						m_dataStoreConnection.m_resourceValueCache.getResourceValuesNoCache(m_resourceValueCachePtr, m_resourceIDs, m_numberOfAnswersInWindow * m_arity, m_resourceValues);
				} 
				catch (final JRDFoxException exception) {
					m_numberOfAnswersInWindow = 0;
					m_multiplicities[m_currentAnswerIndex] = 0;
					m_currentOffsetAndDictionaryVersion[0] = 0;
					nStop(m_cursorPtr);
					throw exception;
				}
				finally {
					if (startingState == TransactionState.NONE.ordinal()) 
						JRDFoxDataStoreConnection.nRollbackTransaction(m_dataStoreConnection.m_dataStoreConnectionPtr);
				}
			}
			else if (m_currentAnswerIndex >= m_numberOfAnswersInWindow)
				throw new InvalidCursorStateException("This cursor is currently positioned after the last answer.");
			else {
				// Stepping past the last answer of a partial window empties it. The zero
				// multiplicity marks the "after last" state, and the next advance throws.
				m_currentResourceIDsIndex = 0;
				m_currentAnswerIndex = 0;
				m_numberOfAnswersInWindow = 0;
				m_multiplicities[m_currentAnswerIndex] = 0;
			}
			return m_multiplicities[m_currentAnswerIndex];
		}
		finally {
			markUnused();
		}
	}

	@Override
	public long getCurrentOffset() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return m_currentOffsetAndDictionaryVersion[0];
		} finally {
			markUnused();
		}
	}

	@Override
	public long getCurrentMultiplicity() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return m_multiplicities[m_currentAnswerIndex];
		} finally {
			markUnused();
		}
	}

	@Override
	public int getNumberOfAnswersInWindow() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return m_numberOfAnswersInWindow;
		} finally {
			markUnused();
		}
	}

	@Override
	public int getIndexOfCurrentAnswerInWindow() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return m_currentAnswerIndex;
		} finally {
			markUnused();
		}
	}

	@Override
	public void stop() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// After stop() the cursor reports no answer and offset 0 until open() is called again.
			nStop(m_cursorPtr);
			m_currentResourceIDsIndex = 0;
			m_currentAnswerIndex = 0;
			m_numberOfAnswersInWindow = 0;
			m_multiplicities[m_currentAnswerIndex] = 0;
			m_currentOffsetAndDictionaryVersion[0] = 0;
		} finally {
			markUnused();
		}
	}

}
