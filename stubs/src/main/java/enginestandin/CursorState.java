// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.List;

import org.apache.jena.graph.Node;
import org.apache.jena.query.Query;

import tech.pelnevan.jrdfox.exceptions.InvalidCursorStateException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A cursor: a query of a connection, and while it is open the answers that opening it found (over
 * the facts of the connection's transaction then), which it hands out one fetch window at a time.
 */
public class CursorState {

	protected final DataStoreConnectionState m_connection;
	protected final Query m_query;
	protected final int m_arity;
	/** The facts the query reads (see {@link QueryNatives#getFacts}). */
	protected final String m_facts;
	/** The answers, or <code>null</code> when the cursor is not open. */
	protected List<Node[]> m_answers;
	/** The index of the first answer not handed out yet. */
	protected int m_nextAnswer;

	public CursorState(DataStoreConnectionState connection, Query query, int arity, String facts) {
		m_connection = connection;
		m_query = query;
		m_arity = arity;
		m_facts = facts;
		m_answers = null;
		m_nextAnswer = 0;
	}

	/**
	 * Evaluates the query, from its first answer.
	 */
	public void open() throws JRDFoxException {
		m_answers = m_connection.read(content -> QueryNatives.readFacts(content, m_facts, view -> QueryNatives.evaluate(m_query, view)));
		m_nextAnswer = 0;
	}

	/**
	 * Hands out the next window of answers: as many as <code>multiplicities</code> has room for, with
	 * the resource IDs of each answer end to end in <code>resourceIDs</code>. When there are none,
	 * <code>multiplicities[0]</code> is 0, since the library reads it as the first answer's.
	 * 
	 * @return the number of answers handed out.
	 * @throws JRDFoxException an {@link InvalidCursorStateException} if the cursor is not open.
	 */
	public int fetch(long[] multiplicities, long[] resourceIDs) throws JRDFoxException {
		if (m_answers == null)
			throw new InvalidCursorStateException("The cursor is not open.");
		Dictionary dictionary = m_connection.getDataStore().m_dictionary;
		int count = Math.min(multiplicities.length, m_answers.size() - m_nextAnswer);
		for (int index = 0; index < count; index++) {
			dictionary.getResourceIDs(m_answers.get(m_nextAnswer + index), resourceIDs, index * m_arity);
			multiplicities[index] = 1;
		}
		if (count == 0 && multiplicities.length != 0)
			multiplicities[0] = 0;
		m_nextAnswer += count;
		return count;
	}

	/**
	 * @return whether the cursor is open and has answers not handed out yet.
	 */
	public boolean hasMoreAnswers() {
		return m_answers != null && m_nextAnswer < m_answers.size();
	}

	/**
	 * Drops the answers; the cursor can be opened again.
	 */
	public void stop() {
		m_answers = null;
	}

}
