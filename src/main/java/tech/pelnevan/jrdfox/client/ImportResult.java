package tech.pelnevan.jrdfox.client;

/**
 * Describes the result of a data import operation executed at a data store.
 * 
 */
public class ImportResult {

	/**
	 * All fields are final and set once in the constructor, so an instance is an immutable
	 * snapshot of one import. The counters are plain values passed in by the caller; nothing here
	 * checks them for sign or consistency.
	 */
	protected final boolean m_importAborted;
	protected final long m_numberOfErrors;
	protected final long m_numberOfWarnings;
	protected final long m_numberOfProcessedFacts;
	protected final long m_numberOfChangedFacts;
	protected final long m_numberOfProcessedRules;
	protected final long m_numberOfChangedRules;
	protected final long m_numberOfProcessedAxioms;
	protected final long m_numberOfChangedAxioms;

	/**
	 * Creates an object that contains the result of a data import operations.
	 * 
	 * @param importAborted The import was aborted because of error limits were exceeded.
	 * @param numberOfErrors The number of errors reported.
	 * @param numberOfWarnings The number of warnings reported.
	 * @param numberOfProcessedFacts The number of facts processed.
	 * @param numberOfChangedFacts The number of facts changed.
	 * @param numberOfProcessedRules The number of rules processed.
	 * @param numberOfChangedRules The number of rules changed.
	 * @param numberOfProcessedAxioms The number of axioms processed.
	 * @param numberOfChangedAxioms The number of axioms changed.
	 */
	public ImportResult(boolean importAborted, long numberOfErrors, long numberOfWarnings, long numberOfProcessedFacts, long numberOfChangedFacts, long numberOfProcessedRules, long numberOfChangedRules, long numberOfProcessedAxioms, long numberOfChangedAxioms) {
		// Arguments are stored in the order of the parameter list. Callers pass nine positional
		// values, eight of them longs, so swapping two counts compiles without error.
		m_importAborted = importAborted;
		m_numberOfErrors = numberOfErrors;
		m_numberOfWarnings = numberOfWarnings;
		m_numberOfProcessedFacts = numberOfProcessedFacts;
		m_numberOfChangedFacts = numberOfChangedFacts;
		m_numberOfProcessedRules = numberOfProcessedRules;
		m_numberOfChangedRules = numberOfChangedRules;
		m_numberOfProcessedAxioms = numberOfProcessedAxioms;
		m_numberOfChangedAxioms = numberOfChangedAxioms;
	}

	/**
	 * @return Were the errors limits exceeded while loading the last data read.
	 */
	public boolean getImportAborted() {
		// When true, the error limits stopped the import early. The processed and changed counts
		// then describe only the part read before the stop.
		return m_importAborted;
	}

	/**
	 * @return The number of errors reported.
	 */
	public long getNumberOfErrors() {
		return m_numberOfErrors;
	}

	/**
	 * @return The number of warnings reported.
	 */
	public long getNumberOfWarnings() {
		return m_numberOfWarnings;
	}

	/**
	 * @return The number of facts processed by the last import.
	 */
	public long getNumberOfProcessedFacts() {
		return m_numberOfProcessedFacts;
	}

	/**
	 * @return The number of facts that changed as a result of the last import.
	 */
	public long getNumberOfChangedFacts() {
		return m_numberOfChangedFacts;
	}

	/**
	 * @return The number of rules processed by the last import.
	 */
	public long getNumberOfProcessedRules() {
		return m_numberOfProcessedRules;
	}

	/**
	 * @return The number of rules that changed as a result of the last import.
	 */
	public long getNumberOfChangedRules() {
		return m_numberOfChangedRules;
	}

	/**
	 * @return The number of axioms processed by the last import.
	 */
	public long getNumberOfProcessedAxioms() {
		return m_numberOfProcessedAxioms;
	}

	/**
	 * @return The number of axioms that changed as a result of the last import.
	 */
	public long getNumberOfChangedAxioms() {
		return m_numberOfChangedAxioms;
	}

}
