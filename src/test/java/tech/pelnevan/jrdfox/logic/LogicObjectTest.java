/*
 * Checks that logic objects built by the create methods are interned, so equal arguments yield the
 * very same instance. It also checks that toString writes them with IRIs shortened by the given
 * prefixes, and with operators bracketed only where precedence or nesting calls for it.
 */
package tech.pelnevan.jrdfox.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.datalog.FilterAtom;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;

public class LogicObjectTest {

	/**
	 * These are shared terms; because creation interns, the tests compare them by identity with
	 * terms that are created again later.
	 */
	protected static final Variable X = Variable.create("x");
	protected static final Variable Y = Variable.create("y");
	protected static final Variable Z = Variable.create("z");
	protected static final Literal ONE = Literal.create("1", Datatype.XSD_INTEGER);

	protected static Prefixes exPrefixes() {
		Prefixes prefixes = new Prefixes();
		prefixes.declarePrefix("ex:", "http://ex.org/");
		prefixes.declarePrefix("xsd:", "http://www.w3.org/2001/XMLSchema#");
		return prefixes;
	}

	/**
	 * Builds a call by function name, with the arguments in the order given.
	 */
	protected static FunctionCall call(String functionName, Expression... arguments) {
		return FunctionCall.create(functionName, Arrays.asList(arguments));
	}

	@Test
	public void createdObjectsAreInternedAndPrinted() {
		Prefixes prefixes = exPrefixes();
		IRI p = IRI.create("http://ex.org/p");
		assertSame(p, IRI.create("http://ex.org/p"));
		assertNotSame(p, IRI.create("http://ex.org/q"));
		assertSame(X, Variable.create("x"));
		assertSame(BlankNode.create("b"), BlankNode.create("b"));
		assertSame(ONE, Literal.create("1", Datatype.XSD_INTEGER));
		// The same lexical form with another datatype is a different object.
		assertNotSame(ONE, Literal.create("1", Datatype.XSD_STRING));
		FunctionCall greater = call("internal:greater-than", Y, ONE);
		// Identity also holds for calls and atoms whose arguments were created separately, since
		// those arguments are interned first.
		assertSame(greater, call("internal:greater-than", Y, Literal.create("1", Datatype.XSD_INTEGER)));
		TupleTableAtom atom = TupleTableAtom.rdf(X, p, Y);
		assertSame(atom, TupleTableAtom.rdf(Variable.create("x"), IRI.create("http://ex.org/p"), Variable.create("y")));
		Rule rule = Rule.create(TupleTableAtom.rdf(X, IRI.create("http://ex.org/q"), Y), atom, FilterAtom.create(greater));
		assertSame(rule, Rule.create(TupleTableAtom.rdf(X, IRI.create("http://ex.org/q"), Y), atom, FilterAtom.create(greater)));
		TriplePattern pattern = TriplePattern.create(BlankNode.create("b"), IRI.RDF_TYPE, Literal.create("v@en", Datatype.RDF_PLAIN_LITERAL));
		assertSame(pattern, TriplePattern.create(BlankNode.create("b"), IRI.RDF_TYPE, Literal.create("v@en", Datatype.RDF_PLAIN_LITERAL)));

		assertEquals("ex:q[?x,?y] :- ex:p[?x,?y], FILTER(?y > 1).", rule.toString(prefixes));
		assertEquals("<http://ex.org/q>[?x,?y] :- <http://ex.org/p>[?x,?y], FILTER(?y > 1).", rule.toString(Prefixes.s_emptyPrefixes));
		// An rdf:type atom is written as class[subject].
		assertEquals("ex:C[ex:a]", TupleTableAtom.rdf(IRI.create("http://ex.org/a"), IRI.RDF_TYPE, IRI.create("http://ex.org/C")).toString(prefixes));
		// With a variable predicate, the atom is written as its bare argument list.
		assertEquals("[?x,?y,_:b]", TupleTableAtom.rdf(X, Y, BlankNode.create("b")).toString(prefixes));
		// These prefixes lack rdf:, so rdf:type stays a full IRI here, while toString() with no
		// argument shortens it; the plain literal splits off its language tag.
		assertEquals("_:b <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> \"v\"@en", pattern.toString(prefixes));
		assertEquals("_:b rdf:type \"v\"@en", pattern.toString());
		// An integer prints bare, a string has its quote and line end escaped, a double keeps its
		// datatype, and UNDEF prints as the keyword.
		assertEquals("1 \"a\\\"b\\n\" \"2.5\"^^xsd:double UNDEF", ONE.toString(prefixes) + " " + Literal.create("a\"b\n", Datatype.XSD_STRING).toString(prefixes) + " " + Literal.create("2.5", Datatype.XSD_DOUBLE).toString(prefixes) + " " + Literal.UNDEF.toString(prefixes));
	}

	@Test
	public void operatorsArePrintedWithTheBracketsTheyNeed() {
		Prefixes prefixes = exPrefixes();
		FunctionCall difference = call("internal:subtract", X, Y);
		// A subtraction nested on either side of another subtraction is bracketed.
		assertEquals("?x - (?x - ?y)", call("internal:subtract", X, difference).toString(prefixes));
		assertEquals("(?x - ?y) - ?z", call("internal:subtract", difference, Z).toString(prefixes));
		assertEquals("(?x - ?y) * ?z", call("internal:multiply", difference, Z).toString(prefixes));
		// Multiplication under addition and && under || need no brackets, but the reverse nesting
		// does.
		assertEquals("?z + ?x * ?y", call("internal:add", Z, call("internal:multiply", X, Y)).toString(prefixes));
		assertEquals("?x || ?y && ?z", FunctionCall.logicalOr(Arrays.asList(X, FunctionCall.logicalAnd(Arrays.asList(Y, Z)))).toString(prefixes));
		assertEquals("(?x || ?y) && ?z", FunctionCall.logicalAnd(Arrays.asList(FunctionCall.logicalOr(Arrays.asList(X, Y)), Z)).toString(prefixes));
		// A nested equality is bracketed like a nested subtraction.
		assertEquals("(?x = ?y) = ?z", call("internal:equal", call("internal:equal", X, Y), Z).toString(prefixes));
		assertEquals("!(?x && ?y)", call("internal:logical-not", FunctionCall.logicalAnd(Arrays.asList(X, Y))).toString(prefixes));
		// A unary minus over another unary minus is bracketed; one that is the right operand of a
		// subtraction is not.
		assertEquals("-(-?x) - -?y", call("internal:subtract", call("internal:numeric-unary-minus", call("internal:numeric-unary-minus", X)), call("internal:numeric-unary-minus", Y)).toString(prefixes));
		// The first argument of internal:in is the tested value and the rest form the list, so
		// with no further arguments the list is empty.
		assertEquals("?x - ?y IN (?z, ?x - ?y)", call("internal:in", difference, Z, difference).toString(prefixes));
		assertEquals("(?x IN ()) NOT IN (1)", call("internal:not-in", call("internal:in", X), ONE).toString(prefixes));
		assertEquals("ex:f(?x, BOUND(?y))", call("http://ex.org/f", X, call("BOUND", Y)).toString(prefixes));
		assertEquals("<http://ex.org/f>()", call("http://ex.org/f").toString(Prefixes.s_emptyPrefixes));
		// The separator is a named scalar value, written after a semicolon with its quote escaped.
		assertEquals("GROUP_CONCAT(DISTINCT ?x; separator=\", \\\"\")", FunctionCall.create("GROUP_CONCAT", true, Collections.singletonList(new FunctionCall.ScalarValue("separator", ", \"")), Collections.singletonList(X)).toString(prefixes));
		// The IRI internal:argument-* stands for the star argument.
		assertEquals("COUNT(*)", call("COUNT", IRI.create("internal:argument-*")).toString(prefixes));
	}

}
