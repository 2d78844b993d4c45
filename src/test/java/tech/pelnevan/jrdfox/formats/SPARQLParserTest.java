/*
 * Tests SPARQL statements: each one is parsed, printed with its prefixes and without, and parsed
 * again to the identical object, so statement objects can be compared by identity. That identity
 * check also tests operator precedence, by comparing an expression with its explicitly
 * parenthesised form. Other checks cover how text is printed back, which statement class each form
 * parses to, reading several updates from one stream, and the exact messages and positions of
 * parse errors.
 */
package tech.pelnevan.jrdfox.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.GraphUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.LoadUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

public class SPARQLParserTest {

	/**
	 * Prepended to each statement. The repeated parses declare ex: again with the same IRI, which
	 * is accepted, unlike declaring an already bound prefix with a different IRI.
	 */
	protected static final String PREFIXES = "PREFIX ex: <http://ex.org/> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ";

	/**
	 * Parses a statement and checks that it prints back, with its prefixes and with none, to text
	 * that parses to the same object.
	 */
	protected static Statement roundTrip(Prefixes prefixes, String text) throws Exception {
		// Parsing with prefixes also stores the declarations in that text. The printed text
		// carries no PREFIX lines, so the second parse relies on them being stored.
		Statement statement = Statement.parse(prefixes, text);
		assertSame(statement, Statement.parse(prefixes, statement.toString(prefixes)), text);
		// Printing with no prefixes writes full IRIs, so a fresh Prefixes is enough to parse it
		// again. The source text is used as the failure message.
		assertSame(statement, Statement.parse(new Prefixes(), statement.toString(Prefixes.s_emptyPrefixes)), text);
		return statement;
	}

	protected static Statement filter(Prefixes prefixes, String expression) throws Exception {
		// Wraps the expression in an ASK with one triple pattern, so two expressions can be
		// compared as whole statements.
		return roundTrip(prefixes, PREFIXES + "ASK { ?a ex:p ?b FILTER(" + expression + ") }");
	}

	@Test
	public void statementsPrintBackToTheSameObject() throws Exception {
		Prefixes prefixes = new Prefixes();
		Statement select = roundTrip(prefixes, PREFIXES + "SELECT ?x WHERE { ?x ex:p ?y FILTER(?y > 2) }");
		// Printing adds WHERE and puts ' . ' before FILTER, and keeps the ex: short form.
		assertEquals("SELECT ?x WHERE { ?x ex:p ?y . FILTER(?y > 2) }", select.toString(prefixes));
		assertEquals("SELECT ?x WHERE { ?x <http://ex.org/p> ?y . FILTER(?y > 2) }", select.toString(Prefixes.s_emptyPrefixes));
		// Bare booleans and numbers get their datatypes as in FILTER; BASE resolves relative IRIs.
		assertEquals("ASK WHERE { ?p ex:member true . ?p ex:height \"-1.70\"^^xsd:decimal . ?p ex:weight \"7e1\"^^xsd:double . FILTER(?p != false) }", roundTrip(prefixes, PREFIXES + "ASK { ?p ex:member TRUE ; ex:height -1.70 ; ex:weight 7e1 FILTER(?p != false) }").toString(prefixes));
		// Not round-tripped: after BASE resolves them, <p> and <q> print as full IRIs.
		assertEquals("SELECT ?x WHERE { ?x <http://b/p> <http://b/q> }", Statement.parse(prefixes, "BASE <http://b/> SELECT ?x WHERE { ?x <p> <q> }").toString(Prefixes.s_emptyPrefixes));
		assertInstanceOf(SelectQuery.class, roundTrip(prefixes, PREFIXES + "SELECT DISTINCT ?x (COUNT(DISTINCT ?y) AS ?n) FROM <http://ex.org/g1> FROM NAMED ex:g2 WHERE { ?x ex:p ?y ; ex:q \"s\"@en , 'c'^^xsd:date . OPTIONAL { ?y ex:r ?z } { ?x a ex:C } UNION { ?x a ex:D } MINUS { ?x ex:s 1.5 } BIND(?y * 2 AS ?w) VALUES (?a ?b) { (1 UNDEF) (ex:v \"s\") } GRAPH ?g { ?x ex:p/ex:q* ?z } } GROUP BY ?x HAVING (COUNT(?y) > 1) ORDER BY DESC(?n) ?x LIMIT 10 OFFSET 5"));
		// Covers EXPLICIT and the TT pattern inside FILTER NOT EXISTS. An ASK parses to a
		// SelectQuery.
		assertInstanceOf(SelectQuery.class, roundTrip(prefixes, PREFIXES + "ASK { ?x ex:p ?y EXPLICIT ?e FILTER NOT EXISTS { TT ex { ?y ?x EXPLICIT ?e } } }"));
		assertInstanceOf(ConstructQuery.class, roundTrip(prefixes, PREFIXES + "CONSTRUCT { ?x ex:q ?y } WHERE { { SELECT ?x ?y WHERE { ?x ex:p ?y } } }"));
		// INSERT DATA, WITH ... USING, and DELETE WHERE all parse to the same update class.
		assertInstanceOf(DeleteInsertUpdate.class, roundTrip(prefixes, PREFIXES + "INSERT DATA { ex:a ex:p ex:b , -1 . GRAPH ex:g { ex:a ex:p \"x\" } }"));
		assertInstanceOf(DeleteInsertUpdate.class, roundTrip(prefixes, PREFIXES + "WITH ex:g DELETE { ?x ex:p ?y } INSERT { ?x ex:q ?y } USING ex:g1 USING NAMED ex:g2 WHERE { ?x ex:p ?y }"));
		assertInstanceOf(DeleteInsertUpdate.class, roundTrip(prefixes, PREFIXES + "DELETE WHERE { ?x ex:p ?y }"));
		assertInstanceOf(LoadUpdate.class, roundTrip(prefixes, PREFIXES + "LOAD SILENT <http://ex.org/data.ttl> INTO GRAPH ex:g"));
		assertInstanceOf(GraphUpdate.class, roundTrip(prefixes, PREFIXES + "COPY SILENT GRAPH ex:a TO DEFAULT"));
		// Update.parse and SPARQLParser read the same statements; a stream holds several.
		Update update = Update.parse(prefixes, "CLEAR GRAPH ex:g");
		assertSame(update, Update.parse(prefixes, update.toString(Prefixes.s_emptyPrefixes)));
		// Updates in one stream are separated by ';' and read one at a time.
		SPARQLParser parser = new SPARQLParser(prefixes, new StringReader("DROP SILENT ALL ; CREATE GRAPH ex:g ; MOVE ex:a TO GRAPH ex:b"));
		// Printing writes the omitted GRAPH keyword: MOVE ex:a becomes MOVE GRAPH ex:a.
		for (String text : new String[] { "DROP SILENT ALL", "CREATE GRAPH ex:g", "MOVE GRAPH ex:a TO GRAPH ex:b" })
			assertEquals(text, parser.parseNextStatement().toString(prefixes));
		assertFalse(parser.hasMoreStatements());
	}

	@Test
	public void expressionsFollowPrecedence() throws Exception {
		Prefixes prefixes = new Prefixes();
		// Minus groups from the left, so only the left-nested form gives the same object.
		assertSame(filter(prefixes, "(?a - ?b) - ?c"), filter(prefixes, "?a - ?b - ?c"));
		assertNotSame(filter(prefixes, "?a - (?b - ?c)"), filter(prefixes, "?a - ?b - ?c"));
		// '*' binds tighter than '+', and unary minus tighter still.
		assertSame(filter(prefixes, "?a + (?b * -?c)"), filter(prefixes, "?a + ?b * -?c"));
		assertSame(filter(prefixes, "?a || (?b && ?c)"), filter(prefixes, "?a || ?b && ?c"));
		// '!' applies to ?a alone, before '=' is applied.
		assertSame(filter(prefixes, "(!?a) = ?b"), filter(prefixes, "!?a = ?b"));
		// IN and NOT IN bind more loosely than '+' and more tightly than '&&'. An empty list is
		// allowed.
		assertSame(filter(prefixes, "(?a + 1) IN (?b, 2) && (?a NOT IN ())"), filter(prefixes, "?a + 1 IN (?b, 2) && ?a NOT IN ()"));
		// Without spaces, '<' is still read as less-than, not as the start of an IRI.
		assertSame(filter(prefixes, "?a < 3 && ?b < ex:c"), filter(prefixes, "?a<3 && ?b<ex:c"));
		// Single- and double-quoted strings with the same escapes give the same literal, and a
		// prefixed function name equals its full IRI.
		assertSame(filter(prefixes, "regex(?a, \"x\\\"y\\n\", 'i') && xsd:integer(?b) >= 1"), filter(prefixes, "regex(?a, 'x\"y\\n', \"i\") && <http://www.w3.org/2001/XMLSchema#integer>(?b) >= 1"));
	}

	@Test
	public void badInputRaisesParsingException() throws Exception {
		Prefixes prefixes = new Prefixes();
		prefixes.declarePrefix("ex:", "http://ex.org/");
		// Column 29 is just past other:p, at ?y.
		assertEquals("Line 1, column 29: The prefix name in the local IRI 'other:p' has not been bound.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "SELECT * WHERE { ?x other:p ?y }")).getMessage());
		// The input ends at column 28, so the error is reported at column 29, past the end.
		assertEquals("Line 1, column 29: '}' expected at the end of a basic graph pattern.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "SELECT * WHERE { ?x ex:p ?y ")).getMessage());
		// Column 18 is where the second triple starts, with no '.' before it.
		assertEquals("Line 1, column 18: A triple pattern must be terminated by '.' before another triple pattern can be started.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "ASK { ?x ex:p ?y ?y ex:p ?x }")).getMessage());
		assertEquals("Line 1, column 32: Prefix 'ex:' has already been declared.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "PREFIX ex: <http://other.org/> ASK { }")).getMessage());
		assertEquals("Line 1, column 28: The number of values in a tuple differs from the number of variables.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "ASK { VALUES (?x ?y) { (1) } }")).getMessage());
		assertEquals("Line 1, column 26: Only triple, quad, and tuple table patterns without variables are allowed to occur in an 'INSERT DATA' update.", assertThrows(ParsingException.class, () -> Update.parse(prefixes, "INSERT DATA { ?x ex:p 1 }")).getMessage());
		assertEquals("Line 1, column 41: The template of a 'CONSTRUCT' query can contain only triple and quad patterns.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "CONSTRUCT { ?x ex:p ?y FILTER(?y > 1) } WHERE { ?x ex:p ?y }")).getMessage());
		// This error has no position: the whole text parsed as a query, and only then was the kind
		// checked.
		assertEquals("An update (rather than a query) was expected.", assertThrows(ParsingException.class, () -> Update.parse(prefixes, "ASK { }")).getMessage());
		// Column 9 is where the second ASK starts.
		assertEquals("Line 1, column 9: Unexpected characters after the end of a query or an update.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "ASK { } ASK { }")).getMessage());
		// Column 15 is where the unclosed string starts.
		assertEquals("Line 1, column 15: Invalid token.", assertThrows(ParsingException.class, () -> Statement.parse(prefixes, "ASK { ?x ex:p \"open }")).getMessage());
	}

}
