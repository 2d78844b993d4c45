package tech.pelnevan.jrdfox.client;

/**
 * The type of update applied to an instance of a data store.
 * 
 */
public enum UpdateType {

	/**
	 * These numbers are the server's codes as returned by getValue, not the ordinals. Changing
	 * them changes what the server receives.
	 */
	ADDITION(0), DELETION(11);

	protected final int m_value;

	private UpdateType(int value) {
		m_value = value;
	}

	/**
	 * @return Value of this update type as understood by the server.
	 */
	public int getValue() {
		return m_value;
	}

}
