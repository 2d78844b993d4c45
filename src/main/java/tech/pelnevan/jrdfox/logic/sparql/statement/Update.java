package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.formats.SPARQLParser;

public abstract class Update extends Statement {

	private static final long serialVersionUID = -3588940982536616068L;

	/**
	 * Get a parsed update for a given string.
	 * @param prefixes The prefixes to prepend to the update.
	 * @param update The update to parse.
	 * @return The parsed update.
	 * @throws JRDFoxException 
	 */
	public static Update parse(Prefixes prefixes, String update) throws JRDFoxException {
		// The update text is encoded as UTF-8 for the parser. A parser IOException becomes a
		// JRDFoxException carrying the update text.
		ByteArrayInputStream in = new ByteArrayInputStream(update.getBytes(StandardCharsets.UTF_8));
		try {
			return new SPARQLParser(prefixes, in).parseSingleUpdate();
		} catch (IOException e) {
			throw new JRDFoxException("Error parsing update: " + update, e); 
		}
	}

}
