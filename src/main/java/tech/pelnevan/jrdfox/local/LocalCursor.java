/*
 * Wraps a native query cursor, pulling answers from native code in batches into preallocated
 * arrays and serving them one at a time. open fills the first batch and advance steps through it,
 * fetching the next batch only once the current one is used up; both return the current answer's
 * multiplicity. The resource IDs for all answers in a batch sit flat in m_resourceIDs, m_arity IDs
 * per answer, and getResourceValue turns them into values lazily through the connection's
 * dictionary. close releases the native cursor and zeroes the pointer, after which every call
 * except the two getters and close fails in ensureValid.
 */
package tech.pelnevan.jrdfox.local;

import tech.pelnevan.jrdfox.client.Cursor;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.expression.Resource;

public class LocalCursor
  implements
  Cursor
{

  protected static native void nClose(
    long cursorPtr,
    long helperBufferPtr );

  protected static native int nOpen(
    long cursorPtr,
    long[] multiplicities,
    long[] resourceIDs,
    long helperBufferPtr,
    long multiplicitiesEndPtr )
    throws JRDFoxException;

  protected static native boolean nCanAdvance(
    long cursorPtr )
    throws JRDFoxException;

  protected static native int nAdvance(
    long cursorPtr,
    long[] multiplicities,
    long[] resourceIDs,
    long helperBufferPtr,
    long multiplicitiesEndPtr )
    throws JRDFoxException;

  protected static native void nStop(
    long cursorPtr )
    throws JRDFoxException;

  /**
   * A zero pointer marks a closed cursor, so calls made after close fail here instead of reaching
   * native code.
   */
  protected final void ensureValid()
    throws JRDFoxException
  {

    if ( m_cursorPtr == 0 )
      throw new JRDFoxException( "This cursor has been closed." );
  }

  protected final LocalDataStoreConnection m_dataStoreConnection;
  protected long m_cursorPtr;
  protected final int m_arity;
  protected final long m_helperBufferPtr;
  protected final long m_multiplicitiesEndPtr;
  protected final long[] m_multiplicities;
  protected final long[] m_resourceIDs;
  protected final ResourceValue[] m_resourceValues;
  /**
   * Number of answers in the current batch; m_numberOfResourceIDsInAnswer is that count times the
   * arity, which is the end index of the batch's IDs in m_resourceIDs.
   */
  protected int m_numberOfAnswers;
  protected int m_numberOfResourceIDsInAnswer;
  protected int m_currentAnswerIndex;
  /**
   * Start of the current answer's IDs in m_resourceIDs, kept equal to m_currentAnswerIndex *
   * m_arity by open and advance.
   */
  protected int m_currentResourceIDsIndex;
  /**
   * Set once the IDs from the current answer to the end of the batch have been turned into values,
   * so later answers of the same batch reuse them without another dictionary call.
   */
  protected boolean m_resourceValuesResolved;

  protected LocalCursor(
    LocalDataStoreConnection dataStoreConnection,
    long cursorPtr,
    int arity,
    long helperBufferPtr,
    long multiplicitiesEndPtr,
    int maximumNumberOfAnswersCount )
  {

    m_dataStoreConnection = dataStoreConnection;
    m_cursorPtr = cursorPtr;
    m_arity = arity;
    m_helperBufferPtr = helperBufferPtr;
    m_multiplicitiesEndPtr = multiplicitiesEndPtr;
    // Buffers are sized from maximumNumberOfAnswersCount; for example, a count of 100 with arity 3
    // gives 100 multiplicity slots and 300 ID and value slots.
    m_multiplicities = new long[maximumNumberOfAnswersCount];
    m_resourceIDs = new long[maximumNumberOfAnswersCount * m_arity];
    m_resourceValues = new ResourceValue[maximumNumberOfAnswersCount * m_arity];
    m_currentResourceIDsIndex = 0;
    m_currentAnswerIndex = 0;
    m_numberOfResourceIDsInAnswer = 0;
    m_numberOfAnswers = 0;
    m_resourceValuesResolved = false;
  }

  @Override
  public DataStoreConnection getDataStoreConnection()
  {

    return m_dataStoreConnection;
  }

  @Override
  public int getArity()
  {

    return m_arity;
  }

  @Override
  public long open()
    throws JRDFoxException
  {

    ensureValid();
    // Native code fills the multiplicities and IDs arrays and returns how many answers it wrote;
    // the position and the resolved flag are reset because the arrays now hold new data.
    m_numberOfAnswers = nOpen( m_cursorPtr, m_multiplicities, m_resourceIDs, m_helperBufferPtr, m_multiplicitiesEndPtr );
    m_numberOfResourceIDsInAnswer = m_numberOfAnswers * m_arity;
    m_currentResourceIDsIndex = 0;
    m_currentAnswerIndex = 0;
    m_resourceValuesResolved = false;
    return m_multiplicities[m_currentAnswerIndex];
  }

  @Override
  public boolean canAdvance()
    throws JRDFoxException
  {

    ensureValid();
    // True while answers remain in the buffered batch; native code is asked whether more exist
    // only once the batch is used up.
    return ( m_currentAnswerIndex < m_numberOfAnswers || nCanAdvance( m_cursorPtr ) );
  }

  @Override
  public long advance()
    throws JRDFoxException
  {

    ensureValid();
    // Stepping past the last buffered answer triggers a refill: with 4 answers, moving from index
    // 3 to 4 fetches a new batch and restarts at index 0. Otherwise the ID offset moves forward by
    // one answer's width.
    ++m_currentAnswerIndex;
    if ( m_currentAnswerIndex == m_numberOfAnswers ) {
      m_numberOfAnswers = nAdvance( m_cursorPtr, m_multiplicities, m_resourceIDs, m_helperBufferPtr, m_multiplicitiesEndPtr );
      m_numberOfResourceIDsInAnswer = m_numberOfAnswers * m_arity;
      m_currentResourceIDsIndex = 0;
      m_currentAnswerIndex = 0;
      m_resourceValuesResolved = false;
    }
    else
      m_currentResourceIDsIndex += m_arity;
    return m_multiplicities[m_currentAnswerIndex];
  }

  @Override
  public void stop()
    throws JRDFoxException
  {

    ensureValid();
    nStop( m_cursorPtr );
  }

  @Override
  public void close()
  {

    if ( m_cursorPtr != 0 ) {
      nClose( m_cursorPtr, m_helperBufferPtr );
      m_cursorPtr = 0;
    }
  }

  @Override
  public ResourceValue getResourceValue(
    int argumentIndex )
    throws JRDFoxException
  {

    ensureValid();
    if ( !m_resourceValuesResolved ) {
      // Resolves the IDs from the current answer through the end of the batch in one dictionary
      // call, writing m_resourceValues at the same indices as m_resourceIDs, which is why
      // argumentIndex is added to the current offset.
      m_dataStoreConnection.m_dictionary.doGetResourceValues( m_cursorPtr, m_resourceIDs, m_currentResourceIDsIndex,
        m_numberOfResourceIDsInAnswer, m_resourceValues );
      m_resourceValuesResolved = true;
    }
    return m_resourceValues[m_currentResourceIDsIndex + argumentIndex];
  }

  @Override
  public Resource getResource(
    int argumentIndex )
    throws JRDFoxException
  {

    return getResourceValue( argumentIndex ).toResource();
  }

}
