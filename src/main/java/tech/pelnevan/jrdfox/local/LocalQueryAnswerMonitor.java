/*
 * Adapts answers that arrive as raw resource ID arrays to a client QueryAnswerMonitor, turning
 * each ID row into values through the dictionary before forwarding it. Start and finish
 * notifications pass straight through.
 */
package tech.pelnevan.jrdfox.local;

import tech.pelnevan.jrdfox.client.QueryAnswerMonitor;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;

public class LocalQueryAnswerMonitor
{

  protected static final ImmutableArrayList<ResourceValue> NO_ANSWERS;

  static {
    NO_ANSWERS = new ImmutableArrayList<ResourceValue>( new ResourceValue[] {} );
  }

  protected final LocalDictionary m_dictionary;
  protected final QueryAnswerMonitor m_queryAnswerMonitor;
  protected ImmutableArrayList<ResourceValue> m_answers;

  public LocalQueryAnswerMonitor(
    LocalDictionary dictionary,
    QueryAnswerMonitor queryAnswerMonitor )
  {

    m_dictionary = dictionary;
    m_queryAnswerMonitor = queryAnswerMonitor;
    m_answers = NO_ANSWERS;
  }

  public void queryAnswersStarted(
    String[] categories )
    throws JRDFoxException
  {

    m_queryAnswerMonitor.queryAnswersStarted( categories );
  }

  public void processQueryAnswer(
    long[] resourceIDs,
    long multiplicity )
    throws JRDFoxException
  {

    int arity = resourceIDs.length;
    // One list is reused across answers and rebuilt only when the arity changes, so the list given
    // to the client is overwritten by the next answer.
    if ( m_answers.m_elements.length != arity )
      m_answers = new ImmutableArrayList<ResourceValue>( new ResourceValue[arity] );
    // Any ID the dictionary cannot resolve aborts the answer with an exception, so null values are
    // never forwarded.
    if ( m_dictionary.getResourceValues( resourceIDs, 0, arity, m_answers.m_elements ) )
      m_queryAnswerMonitor.processQueryAnswer( m_answers, multiplicity );
    else
      throw new JRDFoxException( "Some resource IDs cannot be resolved." );
  }

  public void queryAnswersFinished()
    throws JRDFoxException
  {

    m_queryAnswerMonitor.queryAnswersFinished();
  }

}
