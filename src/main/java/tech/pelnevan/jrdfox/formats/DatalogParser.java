/*
 * Turns datalog text into atoms, facts and rules, reading tokens from a tokenizer inherited from
 * AbstractParser. One of the bind overloads must run first: it builds the tokenizer and loads the
 * first token, which every parse method expects to be current. parse then walks statements,
 * sending prefix mappings, facts and rules to an InputConsumer held only while parse runs, whereas
 * parseRule returns a single rule directly. Parsing descends from rule heads and body formulas to
 * negations, aggregates and atoms; each method consumes exactly the tokens of its construct and
 * leaves the following token current for its caller.
 */
package tech.pelnevan.jrdfox.formats;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.formats.internal.AbstractParser;
import tech.pelnevan.jrdfox.formats.internal.CommonTokenizer;
import tech.pelnevan.jrdfox.formats.internal.InputSource;
import tech.pelnevan.jrdfox.logic.datalog.Aggregate;
import tech.pelnevan.jrdfox.logic.datalog.Atom;
import tech.pelnevan.jrdfox.logic.datalog.BindAtom;
import tech.pelnevan.jrdfox.logic.datalog.BodyFormula;
import tech.pelnevan.jrdfox.logic.datalog.FilterAtom;
import tech.pelnevan.jrdfox.logic.datalog.Negation;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;

/**
 * Facilities for parsing a datalog program.
 */
public class DatalogParser extends AbstractParser {

	/**
	 * Set at the start of parse and cleared in its finally block; prefixMappingParsed forwards
	 * through it, so it is null outside a running parse.
	 */
	protected InputConsumer m_inputConsumer;

	/**
	 * Stores the prefixes in the inherited m_prefixes field; no tokenizer exists until one of the
	 * bind methods is called.
	 */
	public DatalogParser(final Prefixes prefixes) {
		super();

		m_prefixes = prefixes;
	}

	/**
	 * Hook invoked by the inherited prefix parsing; hands each mapping to the consumer of the
	 * running parse.
	 */
	@Override
	protected void prefixMappingParsed(
			final String prefixName,
			final String prefixIRI) {

		m_inputConsumer.consumePrefixMapping(prefixName, prefixIRI);
	}

	/**
	 * Rejects [NOT] EXISTS wherever the inherited expression parser would read its graph-pattern
	 * argument.
	 */
	@Override
	protected GroupGraphPattern parseExistenceExpressionArgument() throws ParsingException {
		throw new ParsingException("[NOT] EXISTS is not supported in Datalog.");
	}

	/**
	 * Called with '(' as the current token; reads comma-separated terms and builds an atom over
	 * the tuple table named by relationPredicate.
	 */
	protected TupleTableAtom parseTupleTableAtomRoundBrackets(
			final String relationPredicate) throws ParsingException, IOException {

		// Consume '(' :
		nextToken();
		// Parse terms in the term list :
		final List<Term> terms = new ArrayList<Term>();
		// An empty list is allowed: for "p()" this check sees ')' at once and the atom gets zero
		// terms.
		if (!m_tokenizer.isEOF() && !m_tokenizer.nonSymbolTokenEquals(')')) {
			terms.add(parseTerm());
			while (m_tokenizer.nonSymbolTokenEquals(',')) {
				nextToken();
				terms.add(parseTerm());
			}
		}
		// Consume ')' :
		if (m_tokenizer.nonSymbolTokenEquals(')')) {
			nextToken();
		} else {
			throw new ParsingException("Atom must be terminated by ')'.");
		}
		return TupleTableAtom.create(TupleTableName.create(relationPredicate), terms);
	}

	/**
	 * Called with '[' current; reads the abbreviated RDF forms. "C[?x]" becomes the triple (?x,
	 * rdf:type, C) and "p[?x, ?y]" becomes (?x, p, ?y); any other shape, such as three terms or a
	 * missing ']', falls through to the exception at the end.
	 */
	protected TupleTableAtom parseTupleTableAtomSquareBrackets(
			final String relationPredicate) throws ParsingException, IOException {

		// Consume '[' :
		nextToken();
		// Parse term :
		final Term subject = parseTerm();
		if (m_tokenizer.nonSymbolTokenEquals(']')) {
			// Consume ']' :
			nextToken();
			// Unary RDF atom of the form <relationPredicate>[<subject>] :
			return TupleTableAtom.rdf(subject, IRI.RDF_TYPE, IRI.create(relationPredicate));
		} else if (m_tokenizer.nonSymbolTokenEquals(',')) {
			// Consume ',' :
			nextToken();
			// Parse term :
			final Term object = parseTerm();
			if (m_tokenizer.nonSymbolTokenEquals(']')) {
				// Consume ']' :
				nextToken();
				// Binary RDF atom of the form <subject> <relationPredicate> <object> :
				return TupleTableAtom.rdf(subject, IRI.create(relationPredicate), object);
			}
		}
		throw new ParsingException("Abbreviated RDF atoms must be unary or binary.");
	}

	/**
	 * Everything after FILTER is handed to the inherited constraint-expression parser, which
	 * decides how much input the condition takes.
	 */
	protected FilterAtom parseFilterAtom() throws ParsingException, IOException {

		// Consume 'filter' :
		nextToken();
		return FilterAtom.create(parseConstraintExpression());
	}

	/**
	 * Reads BIND(expression AS ?variable); for "BIND(?x + 1 AS ?y)" the expression ?x + 1 is bound
	 * to ?y. Each missing piece raises its own error message.
	 */
	protected BindAtom parseBindAtom() throws ParsingException, IOException {

		// Consume 'bind' :
		nextToken();
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			// Consume '(' :
			nextToken();
			// Parse expression :
			final Expression bindExpression = parseConditionalOrExpression();
			if (m_tokenizer.symbolLowerCaseTokenEquals("as")) {
				// Consume 'as' :
				nextToken();
				// Parse variable :
				final Variable variable = parseVariable();
				// Consume ')' :
				if (m_tokenizer.nonSymbolTokenEquals(')')) {
					nextToken();
				} else {
					throw new ParsingException("Expected ')' at the end of 'BIND'.");
				}
				return BindAtom.create(bindExpression, variable);
			} else {
				throw new ParsingException("Expected 'AS' after a bind expression.");
			}
		} else {
			throw new ParsingException("Expected '(' after 'BIND'.");
		}
	}

	/**
	 * Chooses the atom kind by its leading keyword, reading anything that is neither FILTER nor
	 * BIND as a tuple table atom. Negation and aggregate bodies call this, so they cannot contain
	 * NOT or AGGREGATE.
	 */
	protected Atom parseAtom() throws ParsingException, IOException {

		if (m_tokenizer.symbolLowerCaseTokenEquals("filter")) {
			return parseFilterAtom();
		} else if (m_tokenizer.symbolLowerCaseTokenEquals("bind")) {
			return parseBindAtom();
		} else {
			return parseTupleTableAtom();
		}
	}

	/**
	 * Parses NOT, an optional EXIST[S] variable list closed by IN, then one atom or a
	 * parenthesised comma-separated conjunction. "NOT EXISTS ?y IN (A(?x, ?y), B(?y))" gives
	 * variables [?y] and two atoms; "NOT A(?x)" gives no variables and one atom.
	 */
	protected Negation parseNegation() throws ParsingException, IOException {

		// Consume 'not' :
		nextToken();
		final List<Variable> existentialVariables = new ArrayList<Variable>();
		// Both spellings EXIST and EXISTS introduce the variable list; without either the list
		// stays empty.
		if (m_tokenizer.symbolLowerCaseTokenEquals("exist") || m_tokenizer.symbolLowerCaseTokenEquals("exists")) {
			// Consume 'exist' or 'exists' :
			nextToken();
			// Parse the list of existential variables :
			existentialVariables.add(parseVariable());
			while (m_tokenizer.nonSymbolTokenEquals(',')) {
				nextToken();
				existentialVariables.add(parseVariable());
			}
			// Consume 'in' :
			if (m_tokenizer.symbolLowerCaseTokenEquals("in")) {
				nextToken();
			} else {
				throw new ParsingException("Expected 'IN' after the existential variables in a 'NOT' atom.");
			}
		}
		final List<Atom> atoms = new ArrayList<Atom>();
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			// Consume '(' :
			nextToken();
			// Parse the list of conjuncts :
			atoms.add(parseAtom());
			while (m_tokenizer.nonSymbolTokenEquals(',')) {
				nextToken();
				atoms.add(parseAtom());
			}
			// Consume ')' :
			if (m_tokenizer.nonSymbolTokenEquals(')')) {
				nextToken();
			} else {
				throw new ParsingException("Expected ')' after the conjunction of a 'NOT' atom.");
			}
		} else {
			atoms.add(parseAtom());
		}
		return Negation.create(existentialVariables, atoms);
	}

	/**
	 * Parses AGGREGATE(body ON group variables BIND clauses). For "AGGREGATE(A(?x, ?y) ON ?x BIND
	 * COUNT(?y) AS ?n)" the body is [A(?x, ?y)], the group-by list is [?x] and one operation binds
	 * COUNT(?y) to ?n. Body atoms may be separated by ',' or '&'.
	 */
	protected Aggregate parseAggregate() throws ParsingException, IOException {

		// Consume 'aggregate' :
		nextToken();
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			// Consume '(' :
			nextToken();
			// Parse body atoms :
			final List<Atom> bodyAtoms = new ArrayList<Atom>();
			bodyAtoms.add(parseAtom());
			while (m_tokenizer.nonSymbolTokenEquals(',') || m_tokenizer.nonSymbolTokenEquals('&')) {
				nextToken();
				bodyAtoms.add(parseAtom());
			}
			// Consume 'on' :
			if (m_tokenizer.symbolLowerCaseTokenEquals("on")) {
				nextToken();
			} else {
				throw new ParsingException("Expected 'ON' after aggregate atom(s).");
			}
			// Parse group by :
			final List<Variable> groupByVariables = new ArrayList<Variable>();
			// Group-by variables are read until BIND, ')' or the end of good input, so the list
			// may be empty, as in "ON BIND ...".
			while (m_tokenizer.isGood() && !m_tokenizer.symbolLowerCaseTokenEquals("bind") && !m_tokenizer.nonSymbolTokenEquals(')')) {
				groupByVariables.add(parseVariable());
			}
			// Parse aggregation operations :
			final List<Aggregate.Bind> aggregationOperations = new ArrayList<Aggregate.Bind>();
			// Zero or more BIND clauses follow; each must be a function call, then AS and a
			// variable.
			while (m_tokenizer.symbolLowerCaseTokenEquals("bind")) {
				nextToken();
				final FunctionCall aggregateExpression = parseFunctionCallExpression();
				if (m_tokenizer.symbolLowerCaseTokenEquals("as")) {
					nextToken();
					final Variable aggregateVariable = parseVariable();
					aggregationOperations.add(new Aggregate.Bind(aggregateExpression, aggregateVariable));
				} else {
					throw new ParsingException("Expected 'AS' after the aggregated expression.");
				}
			}
			// Consume ')' :
			if (m_tokenizer.nonSymbolTokenEquals(')')) {
				nextToken();
			} else {
				throw new ParsingException("Expected ')' as termination of 'AGGREGATE'.");
			}
			return Aggregate.create(bodyAtoms, groupByVariables, aggregationOperations);
		} else {
			throw new ParsingException("Expected '(' after 'AGGREGATE'.");
		}
	}

	/**
	 * NOT and AGGREGATE are recognised only at this level, above plain atoms.
	 */
	protected BodyFormula parseBodyFormula() throws ParsingException, IOException {

		if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
			return parseNegation();
		} else if (m_tokenizer.symbolLowerCaseTokenEquals("aggregate")) {
			return parseAggregate();
		} else {
			return parseAtom();
		}
	}

	/**
	 * Reads one statement whose first atom is current; the line and column are those of the
	 * statement's first token and go to the consumer with the result.
	 */
	protected void parseFactOrRule(
			final int lineNumber,
			final int columnNumber) throws ParsingException, IOException {

		// Parse the first atom :
		final TupleTableAtom atom = parseTupleTableAtom();
		// A single atom followed by '.' is a fact; anything else must continue as a rule head
		// separated by ',' or '&' up to ':-'.
		if (m_tokenizer.nonSymbolTokenEquals('.')) {
			// We have a fact :
			nextToken();
			m_inputConsumer.consumeFact(lineNumber, columnNumber, atom);
		} else {
			// Create a list of head atoms with a first element :
			final List<TupleTableAtom> headAtoms = new ArrayList<TupleTableAtom>();
			headAtoms.add(atom);
			// Parse all remaining atoms :
			while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals(":-")) {
				// Consume ',' or '&' :
				if (m_tokenizer.nonSymbolTokenEquals(',') || m_tokenizer.nonSymbolTokenEquals('&')) {
					nextToken();
				} else {
					throw new ParsingException("Atoms in a rule head should be separated by ',' or by '&'.");
				}
				headAtoms.add(parseTupleTableAtom());
			}
			// Consume ':-' :
			if (m_tokenizer.nonSymbolTokenEquals(":-")) {
				nextToken();
			} else {
				throw new ParsingException("Expected ':-' in the rule.");
			}
			// Parse body formulas :
			final List<BodyFormula> bodyFormulas = new ArrayList<BodyFormula>();
			// A body may be empty: "A(?x) :- ." produces a rule with no body formulas.
			if (!m_tokenizer.nonSymbolTokenEquals('.')) {
				// Parse all body atoms :
				bodyFormulas.add(parseBodyFormula());
				while (!m_tokenizer.nonSymbolTokenEquals('.')) {
					// Consume ',' or '&' :
					if (m_tokenizer.nonSymbolTokenEquals(',') || m_tokenizer.nonSymbolTokenEquals('&')) {
						nextToken();
					} else {
						throw new ParsingException("Literals in a rule body should be separated by ',' or by '&'.");
					}
					bodyFormulas.add(parseBodyFormula());
				}
			}
			// Both paths reach here with the closing '.' current, so this consumes it.
			nextToken();
			// We have a rule :
			final Rule theRule = Rule.create(headAtoms, bodyFormulas);
			m_inputConsumer.consumeRule(lineNumber, columnNumber, theRule);
		}
	}

	/**
	 * Requires a token recognised as a quoted IRI. URI.create throws IllegalArgumentException on
	 * malformed text, which is not a ParsingException and so bypasses the error report in parse.
	 */
	protected void parseBase() throws ParsingException, IOException {

		if (m_tokenizer.isQuotedIRI()) {
			m_baseIRI = URI.create(m_tokenizer.getToken());
			nextToken();
		} else {
			throw new ParsingException("Base IRI of the form <IRI> expected.");
		}
	}

	/**
	 * Each bind overload replaces the tokenizer and advances to the first token, so later parsing
	 * reads only from the new source.
	 */
	public void bind(final InputSource inputSource) throws ParsingException, IOException {

		m_tokenizer = new CommonTokenizer(inputSource);
		nextToken();
	}

	public void bind(final InputStream inputStream) throws ParsingException, IOException {

		m_tokenizer = new CommonTokenizer(inputStream);
		nextToken();
	}

	public void bind(final Reader inputReader) throws ParsingException, IOException {

		m_tokenizer = new CommonTokenizer(inputReader);
		nextToken();
	}

	/**
	 * Loops over statements while the tokenizer reports good input, dispatching on the leading
	 * token.
	 */
	public void parse(final InputConsumer inputConsumer) throws ParsingException, IOException {

		// The consumer receives start(), then callbacks in source order, then finish(). finish()
		// is skipped if parsing throws; a parsing error is reported to the consumer first.
		m_inputConsumer = inputConsumer;
		try {
			m_inputConsumer.start();
			while (m_tokenizer.isGood()) {
				if (m_tokenizer.lowerCaseTokenEquals(CommonTokenizer.TokenType.LANGUAGE_TAG, "@prefix")) {
					parsePrefixMapping();
					// The @prefix and @base forms need a closing '.', while the PREFIX and BASE
					// forms below are accepted without one.
					if (m_tokenizer.nonSymbolTokenEquals('.')) {
						nextToken();
					} else {
						throw new ParsingException("The prefix definition introduced by '@prefix' should be terminated by '.'.");
					}
				} else if (m_tokenizer.tokenEquals(CommonTokenizer.TokenType.LANGUAGE_TAG, "@base")) {
					nextToken();
					parseBase();
					if (m_tokenizer.nonSymbolTokenEquals('.')) {
						nextToken();
					} else {
						throw new ParsingException("The base declaration introduced by '@base' should be terminated by '.'.");
					}
				} else if (m_tokenizer.symbolLowerCaseTokenEquals("prefix")) {
					parsePrefixMapping();
				} else if (m_tokenizer.symbolLowerCaseTokenEquals("base")) {
					nextToken();
					parseBase();
				} else {
					// The position is read before the statement is parsed, so the consumer learns
					// where the fact or rule begins rather than where it ends.
					parseFactOrRule(m_tokenizer.getCurrentCodePointLine(), m_tokenizer.getCurrentCodePointColumn());
				}
			}
			m_inputConsumer.finish();
		} catch (ParsingException error) {
			// The reported position is where the tokenizer stopped on failure. Only
			// ParsingException is caught; an IOException propagates without reaching the consumer.
			m_inputConsumer.reportError(m_tokenizer.getCurrentCodePointLine(), m_tokenizer.getCurrentCodePointColumn(), error.getMessage());
			throw atCurrentPosition(error);
		} finally {
			// Cleared on every exit so the consumer is not held once parse returns or throws.
			m_inputConsumer = null;
		}
	}

	/**
	 * Package-visible view of whether the tokenizer has reached end of input.
	 */
	boolean isEOF() {
		return m_tokenizer.isEOF();
	}

	/**
	 * Accepts three shapes: a full triple "[?s, ?p, ?o]", a name followed by '(' or '[' handled by
	 * the helpers above, and a bare name giving an atom with no terms, so "p" alone yields the
	 * same atom as "p()".
	 */
	protected TupleTableAtom parseTupleTableAtom() throws ParsingException, IOException {

		if (m_tokenizer.nonSymbolTokenEquals('[')) {
			// Consume '[' :
			nextToken();
			// Parse subject :
			final Term subject = parseTerm();
			if (m_tokenizer.nonSymbolTokenEquals(',')) {
				nextToken();
			} else {
				throw new ParsingException("Terms in an RDF atom should be separated by ','.");
			}
			// Parse predicate :
			final Term predicate = parseTerm();
			if (m_tokenizer.nonSymbolTokenEquals(',')) {
				nextToken();
			} else {
				throw new ParsingException("Terms in an RDF atom should be separated by ','.");
			}
			// Parse object :
			final Term object = parseTerm();
			// Consume ']' :
			if (m_tokenizer.nonSymbolTokenEquals(']')) {
				nextToken();
			} else {
				throw new ParsingException("An RDF atom should be terminated with ']'.");
			}
			return TupleTableAtom.rdf(subject, predicate, object);
		}
		// The name is tried as an IRI first; only when that yields null is the current symbol or
		// quoted-string token taken verbatim and consumed.
		String relationPredicate = parseIRI();
		// A tuple table name may also be a symbol or a quoted string, as TupleTableName prints it.
		if (relationPredicate == null && (m_tokenizer.isSymbol() || m_tokenizer.isQuotedString())) {
			relationPredicate = m_tokenizer.getToken();
			nextToken();
		}
		if (relationPredicate == null) {
			throw new ParsingException("The tuple table name of an atom is missing.");
		}
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			return parseTupleTableAtomRoundBrackets(relationPredicate);
		} else if (m_tokenizer.nonSymbolTokenEquals('[')) {
			return parseTupleTableAtomSquareBrackets(relationPredicate);
		} else {
			return TupleTableAtom.create(TupleTableName.create(relationPredicate), Collections.<Term>emptyList());
		}
	}

	/**
	 * Parses one rule from the bound tokenizer without any consumer and consumes its terminating
	 * '.'. Unlike parseFactOrRule it always needs ':-': for "A(?x)." the head loop meets '.' and
	 * throws the head separator error.
	 */
	public Rule parseRule() throws ParsingException, IOException {

		// Create a list of head atoms with a first element :
		final List<TupleTableAtom> headAtoms = new ArrayList<TupleTableAtom>();
		headAtoms.add(parseTupleTableAtom());
		// Parse all remaining atoms :
		while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals(":-")) {
			// Consume ',' or '&' :
			if (m_tokenizer.nonSymbolTokenEquals(',') || m_tokenizer.nonSymbolTokenEquals('&')) {
				nextToken();
			} else {
				throw new ParsingException("Atoms in a rule head should be separated by ',' or by '&'.");
			}
			headAtoms.add(parseTupleTableAtom());
		}
		// Consume ':-' :
		if (m_tokenizer.nonSymbolTokenEquals(":-")) {
			nextToken();
		} else {
			throw new ParsingException("Expected ':-' in the rule.");
		}
		// Parse body formulas :
		final List<BodyFormula> bodyFormulas = new ArrayList<BodyFormula>();
		if (!m_tokenizer.nonSymbolTokenEquals('.')) {
			// Parse all body atoms :
			bodyFormulas.add(parseBodyFormula());
			while (!m_tokenizer.nonSymbolTokenEquals('.')) {
				// Consume ',' or '&' :
				if (m_tokenizer.nonSymbolTokenEquals(',') || m_tokenizer.nonSymbolTokenEquals('&')) {
					nextToken();
				} else {
					throw new ParsingException("Literals in a rule body should be separated by ',' or by '&'.");
				}
				bodyFormulas.add(parseBodyFormula());
			}
		}
		nextToken();
		// We have a rule :
		return Rule.create(headAtoms, bodyFormulas);
	}
}
