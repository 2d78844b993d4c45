/*
 * Plain mutable holder of a lexical form and a Datatype that implements ResourceValue. toResource
 * maps the pair to an IRI, to a blank node or, for every other datatype, to a literal, building a
 * new object on each call. The toString variants hand the pair to the shared
 * ResourceValue.toString formatter and use the default prefixes when none are given.
 */
package tech.pelnevan.jrdfox.local;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Resource;

public class LocalResourceValue
  implements
  ResourceValue
{

  /**
   * Written directly by LocalDictionary once native resolution completes; for cached entries both
   * fields stay null until then.
   */
  public String m_lexicalForm;
  public Datatype m_datatype;

  public LocalResourceValue()
  {

    m_lexicalForm = null;
    m_datatype = null;
  }

  public LocalResourceValue(
    String lexicalForm,
    Datatype datatype )
  {

    m_lexicalForm = lexicalForm;
    m_datatype = datatype;
  }

  @Override
  public String getLexicalForm()
  {

    return m_lexicalForm;
  }

  @Override
  public Datatype getDatatype()
  {

    return m_datatype;
  }

  @Override
  public Resource toResource()
  {

    switch ( m_datatype ) {
      case IRI_REFERENCE:
        return IRI.create( m_lexicalForm );
      case BLANK_NODE:
        return BlankNode.create( m_lexicalForm );
    }
    return Literal.create( m_lexicalForm, m_datatype );
  }

  @Override
  public String toString()
  {

    StringBuilder builder = new StringBuilder();
    ResourceValue.toString( Prefixes.s_defaultPrefixes, builder::append, m_lexicalForm, m_datatype );
    return builder.toString();
  }

  @Override
  public String toString(
    Prefixes prefixes )
  {

    StringBuilder builder = new StringBuilder();
    ResourceValue.toString( prefixes, builder::append, m_lexicalForm, m_datatype );
    return builder.toString();
  }

  public void toString(
    Prefixes prefixes,
    Consumer<String> consumer )
  {

    ResourceValue.toString( prefixes, consumer, m_lexicalForm, m_datatype );
  }

}
