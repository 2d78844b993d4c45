package tech.pelnevan.jrdfox.client;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * A cursor for evaluating queries and retrieving results.
 * 
 * 
 */
public interface Cursor extends AutoCloseable {

	/**
	 * Returns the connection this cursor was created from.
	 */
	public DataStoreConnection getDataStoreConnection() throws JRDFoxException;
	
	/**
	 * @return the cursor's arity (i.e., the cursor's number of columns)
	 * @throws JRDFoxException
	 */
	public int getArity() throws JRDFoxException;
	
	/**
	 * Opens the cursor.
	 * 
	 * @return the cursor's multiplicity, or <code>-1</code> if this cursor's multiplicity is unknown
	 * @throws JRDFoxException
	 */
	public long open() throws JRDFoxException;

	/**
	 * @return <code>true</code> if the cursor can move to the next row
	 * @throws JRDFoxException
	 */
	public boolean canAdvance() throws JRDFoxException;

	/**
	 * Attempts to advance the cursor to the next row.
	 * 
	 * @return the cursor's multiplicity, or <code>-1</code> if this cursor's multiplicity is unknown
	 * @throws JRDFoxException
	 */
	public long advance() throws JRDFoxException;
	
	/**
	 * Stops the cursor, and frees all associated resources. No further calls on this cursor instance are allowed after this method is called.
	 * 
	 * @throws JRDFoxException
	 */
	public void stop() throws JRDFoxException;

	/**
	 * Closes the cursor.
	 */
	@Override
	public void close();

	/**
	 * Obtains the value of the selected column in the current row.
	 * 
	 * @param columnIndex
	 *            the column index; columns are numbered starting from <code>0</code>
	 * @return the resource value
	 * @throws JRDFoxException
	 *             if a communication problem occurs
	 */
	public ResourceValue getResourceValue(int columnIndex) throws JRDFoxException;
	
	/**
	 * Obtains the value of the selected column in the current row.
	 * 
	 * @param columnIndex
	 *            the column index; columns are numbered starting from <code>0</code>
	 * @return the resource
	 * @throws JRDFoxException
	 *             if a communication problem occurs
	 */
	public Resource getResource(int columnIndex) throws JRDFoxException;

}
