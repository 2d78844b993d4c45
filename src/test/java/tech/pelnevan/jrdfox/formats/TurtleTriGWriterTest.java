/*
 * Writes triples and quads with TurtleTriGWriter and compares the text, with line ends normalised,
 * against the expected Turtle/TriG. The expected output shows a header of prefix declarations.
 * Consecutive statements share a subject with ';' or a predicate with ','. Quads are grouped in
 * one GRAPH block per graph, and a new graph or a later triple closes the current block.
 */
package tech.pelnevan.jrdfox.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;

public class TurtleTriGWriterTest {

	@Test
	public void triplesAndQuadsAreWrittenWithThePrefixes() throws Exception {
		Prefixes prefixes = new Prefixes();
		prefixes.declarePrefix("ex:", "http://ex.org/");
		prefixes.declarePrefix("xsd:", "http://www.w3.org/2001/XMLSchema#");
		IRI s = IRI.create("http://ex.org/s");
		IRI p = IRI.create("http://ex.org/p");
		IRI q = IRI.create("http://ex.org/q");
		IRI g = IRI.create("http://ex.org/g");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		TurtleTriGWriter writer = new TurtleTriGWriter(prefixes, output);
		writer.writeTriple(s, p, Literal.create("1", Datatype.XSD_INTEGER));
		writer.writeTriple(s, p, Literal.create("a\"b", Datatype.XSD_STRING));
		// A plain literal whose lexical form ends in @en is written as a language-tagged string,
		// "hi"@en.
		writer.writeTriple(s, q, Literal.create("hi@en", Datatype.RDF_PLAIN_LITERAL));
		writer.writeTriple(IRI.create("http://other.org/o"), q, BlankNode.create("b1"));
		writer.writeQuad(s, p, Literal.create("2020-01-01", Datatype.XSD_DATE), g);
		writer.writeQuad(s, q, s, g);
		writer.writeQuad(q, q, s, g);
		writer.writeQuad(s, q, s, IRI.create("http://ex.org/h"));
		writer.writeTriple(s, q, s);
		// Closing writes the end of the open output, so the stream is read only afterwards.
		writer.close();
		// Integers are written bare, strings without a datatype, and dates with ^^xsd:date. Within
		// a graph block the last statement has no final '.'.
		assertEquals(
			"@prefix ex: <http://ex.org/> .\n" +
			"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n" +
			"\n" +
			"ex:s ex:p 1 , \"a\\\"b\" ;\n" +
			"  ex:q \"hi\"@en .\n" +
			"<http://other.org/o> ex:q _:b1 .\n" +
			"GRAPH ex:g {\n" +
			"\n" +
			"ex:s ex:p \"2020-01-01\"^^xsd:date ;\n" +
			"  ex:q ex:s .\n" +
			"ex:q ex:q ex:s\n" +
			"\n" +
			"}\n" +
			"GRAPH ex:h {\n" +
			"\n" +
			"ex:s ex:q ex:s\n" +
			"\n" +
			"}\n" +
			"ex:s ex:q ex:s .\n", output.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
	}

}
