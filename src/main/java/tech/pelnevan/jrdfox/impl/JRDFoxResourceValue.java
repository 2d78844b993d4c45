/*
 * Holds one resource value as a lexical form plus a datatype, where a null datatype marks the
 * value invalid. It converts the value to a logic-level resource by choosing IRI, blank node or
 * literal from the datatype. Every text rendering goes through ResourceValue.toString, either into
 * a StringBuilder or to a caller's consumer.
 */
package tech.pelnevan.jrdfox.impl;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * Reference implementation of the {@link ResourceValue} interface. The fields of
 * this class are publicly accessible.
 */
public class JRDFoxResourceValue implements ResourceValue {

	/**
	 * Both fields are public and mutable, so callers can refill one instance in place.
	 */
	public String m_lexicalForm;
	public Datatype m_datatype;

	/**
	 * Create an invalid resource value.
	 */
	public JRDFoxResourceValue() {
		m_lexicalForm = null;
		m_datatype = null;
	}

	/**
	 * Create a valid resource value with the given properties.
	 * 
	 * @param lexicalForm the lexical form.
	 * @param datatype    the datatype.
	 */
	public JRDFoxResourceValue(final String lexicalForm, final Datatype datatype) {
		m_lexicalForm = lexicalForm;
		m_datatype = datatype;
	}

	@Override
	public boolean isValid() {
		// Validity is decided by the datatype alone; a lexical form left over with a null datatype
		// still counts as invalid.
		return m_datatype != null;
	}

	@Override
	public String getLexicalForm() {
		return m_lexicalForm;
	}

	@Override
	public Datatype getDatatype() {
		return m_datatype;
	}

	@Override
	public Resource toResource() {
		// An invalid value yields null rather than an exception.
		if (m_datatype == null)
			return null;
		switch (m_datatype) {
		case IRI_REFERENCE:
			return IRI.create(m_lexicalForm);
		case BLANK_NODE:
			return BlankNode.create(m_lexicalForm);
		// Any datatype other than the two resource kinds becomes a literal that keeps that
		// datatype.
		default:
			return Literal.create(m_lexicalForm, m_datatype);
		}
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		// Uses the default prefixes, so IRIs render against Prefixes.s_defaultPrefixes.
		ResourceValue.toString(Prefixes.s_defaultPrefixes, result::append, m_lexicalForm, m_datatype);
		return result.toString();
	}

	@Override
	public String toString(final Prefixes prefixes) {
		final StringBuilder result = new StringBuilder();
		ResourceValue.toString(prefixes, result::append, m_lexicalForm, m_datatype);
		return result.toString();
	}

	/**
	 * Passes the pieces straight to the consumer without building an intermediate string.
	 */
	public void toString(final Prefixes prefixes, final Consumer<String> consumer) {
		ResourceValue.toString(prefixes, consumer, m_lexicalForm, m_datatype);
	}

}
