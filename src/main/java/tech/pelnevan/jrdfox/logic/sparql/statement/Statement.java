package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.formats.SPARQLParser;
import tech.pelnevan.jrdfox.logic.LogicObject;

/**
 * This is the superclass of all statements supported by JRDFox. A statement can be: a <em>Query</em>, which is the evaluation of an expression that
 * outputs any number of tuples; an <em>Update</em>, which is either a data operation or a directive that operates on rules and prefixes.
 */
public abstract class Statement extends LogicObject {

	private static final long serialVersionUID = 7943580253370446742L;

	/**
	 * Get a parsed statement for a given string.
	 * @param prefixes The prefixes to prepend to the statement.
	 * @param statement The statement to parse.
	 * @return The parsed statement.
	 * @throws JRDFoxException 
	 */
	public static Statement parse(Prefixes prefixes, String statement) throws JRDFoxException {
		// The statement text is encoded as UTF-8 bytes for the parser's byte stream. A parser
		// IOException is rethrown as JRDFoxException together with the text.
		ByteArrayInputStream in = new ByteArrayInputStream(statement.getBytes(StandardCharsets.UTF_8));
		try {
			return new SPARQLParser(prefixes, in).parseSingleStatement();
		} catch (IOException e) {
			throw new JRDFoxException("Error parsing statement: " + statement, e); 
		}
	}

}
