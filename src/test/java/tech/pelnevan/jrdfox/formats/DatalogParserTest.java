/*
 * Tests the Datalog parser: parsing a program drives the consumer callbacks in order, and the
 * recorded events and rules are then checked. Each parsed rule printed back, with the declared
 * prefixes or with none, parses to the same object, and a rule built by hand is that object too.
 * Bad input raises a ParsingException whose message carries the position, and the consumer
 * receives the error but no finish. The same Prefixes object is passed to the parser and the
 * consumer, so prefixes declared in the input are used when printing.
 */
package tech.pelnevan.jrdfox.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.datalog.BindAtom;
import tech.pelnevan.jrdfox.logic.datalog.FilterAtom;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Variable;

public class DatalogParserTest {

	/**
	 * Records the callbacks of a parse as text, and the rules.
	 */
	protected static class RecordingConsumer implements InputConsumer {

		protected final Prefixes m_prefixes;
		/**
		 * Holds the callbacks as text, in the order the parser made them.
		 */
		protected final List<String> m_events = new ArrayList<>();
		/**
		 * Holds the parsed rules in order, so each one can later be printed and parsed again.
		 */
		protected final List<Rule> m_rules = new ArrayList<>();

		public RecordingConsumer(Prefixes prefixes) {
			m_prefixes = prefixes;
		}

		@Override
		public void start() {
			m_events.add("start");
		}

		@Override
		public void reportError(int line, int column, String errorMessage) {
			m_events.add("error " + line + ":" + column + " " + errorMessage);
		}

		@Override
		public void consumePrefixMapping(String prefixName, String prefixIRI) {
			m_events.add("prefix " + prefixName + " " + prefixIRI);
		}

		@Override
		public void consumeFact(int line, int column, TupleTableAtom fact) {
			// The line and column are where the fact starts in the input.
			m_events.add("fact " + line + ":" + column + " " + fact.toString(m_prefixes));
		}

		@Override
		public void consumeRule(int line, int column, Rule rule) {
			m_events.add("rule " + line + ":" + column + " " + rule.toString(m_prefixes));
			m_rules.add(rule);
		}

		@Override
		public void finish() {
			m_events.add("finish");
		}

	}

	/**
	 * The reader must be bound before parse. A ParsingException is passed on, leaving the
	 * consumer's events up to the error unreturned.
	 */
	protected static RecordingConsumer parse(Prefixes prefixes, String text) throws ParsingException, IOException {
		RecordingConsumer consumer = new RecordingConsumer(prefixes);
		DatalogParser parser = new DatalogParser(prefixes);
		parser.bind(new StringReader(text));
		parser.parse(consumer);
		return consumer;
	}

	/**
	 * Reads a single rule from the text and returns it, without any consumer.
	 */
	protected static Rule parseRule(Prefixes prefixes, String text) throws ParsingException, IOException {
		DatalogParser parser = new DatalogParser(prefixes);
		parser.bind(new StringReader(text));
		return parser.parseRule();
	}

	/**
	 * Builds a function call the way the parser encodes operators, so hand-built rules can match
	 * parsed ones.
	 */
	protected static FunctionCall call(String functionName, Expression... arguments) {
		return FunctionCall.create(functionName, Arrays.asList(arguments));
	}

	@Test
	public void programIsParsedAndRulesPrintBack() throws Exception {
		Prefixes prefixes = new Prefixes();
		RecordingConsumer consumer = parse(prefixes,
			"@prefix ex: <http://ex.org/> .\n" +
			"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
			"[ex:a, ex:p, ex:b] . ex:C[ex:a] . ex:flag[ex:a, TRUE] .\n" +
			"[?x, ex:q, ?y] :- [?x, ex:p, ?y], NOT [?y, a, ex:C], BIND(?y + 1 AS ?z), FILTER(?z > 2) .\n" +
			"  [?x, ex:cnt, ?n] :- AGGREGATE([?x, ex:p, ?y] ON ?x BIND COUNT(?y) AS ?n) .\n" +
			"[?x, ex:r, ?s] :- [?x, ex:p, ?y] & NOT EXISTS ?z IN ([?y, ex:p, ?z], ex:C[?z]), FILTER(?y IN (1, \"a\\\"b\"@en, 2.5) || !BOUND(?y)), BIND(CONCAT(STR(?y), xsd:string(?x)) AS ?s) .\n" +
			"[?x, ex:all, ?l] :- AGGREGATE([?x, ex:p, ?y], ex:C[?y] ON ?x BIND GROUP_CONCAT(DISTINCT ?y ; separator=\", \") AS ?l BIND COUNT(*) AS ?c) .\n" +
			"ex:T(?x, ?y) :- \"filter\"(?x), SKOLEM(?x, ?y) .");
		// The expected output shows how rules are printed. A triple atom [s, p, o] prints as
		// p[s,o], and [?y, a, ex:C] prints as ex:C[?y]. TRUE becomes true, a bare 2.5 becomes a
		// typed decimal, and '&' prints as ','. The indented rule starts at column 3. The
		// parenthesised atom ex:T(...) prints with its IRI quoted.
		assertEquals(Arrays.asList(
			"start",
			"prefix ex: http://ex.org/",
			"prefix xsd: http://www.w3.org/2001/XMLSchema#",
			"fact 3:1 ex:p[ex:a,ex:b]",
			"fact 3:22 ex:C[ex:a]",
			"fact 3:35 ex:flag[ex:a,true]",
			"rule 4:1 ex:q[?x,?y] :- ex:p[?x,?y], NOT ex:C[?y], BIND(?y + 1 AS ?z), FILTER(?z > 2).",
			"rule 5:3 ex:cnt[?x,?n] :- AGGREGATE(ex:p[?x,?y] ON ?x BIND COUNT(?y) AS ?n).",
			"rule 6:1 ex:r[?x,?s] :- ex:p[?x,?y], NOT EXISTS ?z IN (ex:p[?y,?z], ex:C[?z]), FILTER(?y IN (1, \"a\\\"b\"@en, \"2.5\"^^xsd:decimal) || !BOUND(?y)), BIND(CONCAT(STR(?y), xsd:string(?x)) AS ?s).",
			"rule 7:1 ex:all[?x,?l] :- AGGREGATE(ex:p[?x,?y], ex:C[?y] ON ?x BIND GROUP_CONCAT(DISTINCT ?y; separator=\", \") AS ?l BIND COUNT(*) AS ?c).",
			"rule 8:1 \"http://ex.org/T\"(?x,?y) :- \"filter\"(?x), SKOLEM(?x,?y).",
			"finish"), consumer.m_events);

		Variable x = Variable.create("x");
		Variable y = Variable.create("y");
		Variable z = Variable.create("z");
		IRI p = IRI.create("http://ex.org/p");
		// The first rule built by hand: 'a' is rdf:type, '+' and '>' are the internal add and
		// greater-than functions, and bare 1 and 2 are integer literals.
		Rule expected = Rule.create(TupleTableAtom.rdf(x, IRI.create("http://ex.org/q"), y),
			TupleTableAtom.rdf(x, p, y),
			Negation.create(TupleTableAtom.rdf(y, IRI.RDF_TYPE, IRI.create("http://ex.org/C"))),
			BindAtom.create(call("internal:add", y, Literal.create("1", Datatype.XSD_INTEGER)), z),
			FilterAtom.create(call("internal:greater-than", z, Literal.create("2", Datatype.XSD_INTEGER))));
		// Identity, not just equality: building an equal rule gives back the very object the
		// parser produced.
		assertSame(expected, consumer.m_rules.get(0));
		// By now prefixes holds ex: and xsd:, taken from the program's declarations. Printing with
		// no prefixes writes full IRIs, so that text parses with no declarations.
		for (Rule rule : consumer.m_rules) {
			assertSame(rule, parseRule(prefixes, rule.toString(prefixes)));
			assertSame(rule, parseRule(Prefixes.s_emptyPrefixes, rule.toString(Prefixes.s_emptyPrefixes)));
		}
	}

	@Test
	public void badInputRaisesParsingException() throws Exception {
		Prefixes prefixes = new Prefixes();
		prefixes.declarePrefix("ex:", "http://ex.org/");
		// Position example: ex:p starts at column 7, right after ex:a with no comma between them.
		assertEquals("Line 1, column 7: Terms in an RDF atom should be separated by ','.", assertThrows(ParsingException.class, () -> parse(prefixes, "[ex:a ex:p ex:b] .")).getMessage());
		assertEquals("Line 1, column 9: The prefix name in the local IRI 'other:a' has not been bound.", assertThrows(ParsingException.class, () -> parse(prefixes, "[other:a, ex:p, ex:b] .")).getMessage());
		// Column 34 is where the second body atom starts, after a space instead of ',' or '&'.
		assertEquals("Line 1, column 34: Literals in a rule body should be separated by ',' or by '&'.", assertThrows(ParsingException.class, () -> parse(prefixes, "[?x, ex:q, ?y] :- [?x, ex:p, ?y] [?y, ex:p, ?x] .")).getMessage());
		// Column 16 is the comma that begins a third argument, which the abbreviated form does not
		// allow.
		assertEquals("Line 1, column 16: Abbreviated RDF atoms must be unary or binary.", assertThrows(ParsingException.class, () -> parse(prefixes, "ex:p[ex:a, ex:b, ex:c] .")).getMessage());
		// Column 32 is BIND, reached while 'ON' was still expected.
		assertEquals("Line 1, column 32: Expected 'ON' after aggregate atom(s).", assertThrows(ParsingException.class, () -> parse(prefixes, "ex:C[?x] :- AGGREGATE(ex:D[?x] BIND COUNT(?x) AS ?n) .")).getMessage());
		// The consumer has had the facts before the error, then the error with its position, and
		// no finish. A bad token right after a fact is an error too.
		RecordingConsumer consumer = new RecordingConsumer(prefixes);
		DatalogParser parser = new DatalogParser(prefixes);
		parser.bind(new StringReader("ex:C[ex:a] . ex:C[ex:b] .\n~"));
		assertEquals("Line 2, column 1: Invalid token.", assertThrows(ParsingException.class, () -> parser.parse(consumer)).getMessage());
		// The second fact, ex:C[ex:b], which comes just before the bad token, is not among the
		// events: the error is reported before that fact reaches the consumer.
		assertEquals(Arrays.asList("start", "fact 1:1 ex:C[ex:a]", "error 2:1 Invalid token."), consumer.m_events);
	}

}
