package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.local.LocalResourceValue;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;

/**
 * This class declares methods to parse the basic syntactic elements of the
 * RDF format and the common elements of SPARQL and Datalog.
 * 
 */
public abstract class AbstractParser {

	/**
	 * The tokenizer of this parser.
	 */
	protected CommonTokenizer m_tokenizer;

	/**
	 * The prefixes defined in this parser.
	 */
	protected Prefixes m_prefixes;

	/**
	 * The base IRI for resolving relative references.
	 */
	protected URI m_baseIRI;

	/**
	 * Moves to the next token in the input stream.
	 * 
	 * @throws ParsingException if tokenization error occurred
	 * @throws IOException in case of underlying I/O error
	 */
	protected void nextToken() throws ParsingException, IOException {
		// Every token advance that must reject malformed input goes through here, so an error
		// token never reaches the grammar methods.
		m_tokenizer.nextToken();
		if (m_tokenizer.isErrorToken()) {
			throw new ParsingException("Invalid token.");
		}
	}

	/**
	 * Returns a parsing error whose message starts with the position of the current token.
	 *
	 * @param error the error
	 * @return the error with its position
	 */
	protected ParsingException atCurrentPosition(ParsingException error) {
		return new ParsingException("Line " + m_tokenizer.getCurrentCodePointLine() + ", column " + m_tokenizer.getCurrentCodePointColumn() + ": " + error.getMessage(), error);
	}

	/**
	 * Recovers from parsing error by skipping all tokens up to and including the next
	 * non-symbol token that is equal to {@code symbol1} or {@code symbol2}.
	 * 
	 * @param symbol1 first possible symbol to recover to
	 * @param symbol2 second possible symbol to recover to
	 * @throws IOException
	 */
	protected void recoverFromErrorBySkippingAfterNext(char symbol1, char symbol2) throws IOException {
		// Recovery repeats whenever the token right after the recovery symbol is itself an error
		// token. This leaves the tokenizer on a valid token, or on the end of input once isGood()
		// fails.
		do {
			m_tokenizer.recover();
			// The symbol must be a non-symbol token, so a name spelled like the recovery character
			// does not stop the skipping.
			while (m_tokenizer.isGood() && (!(m_tokenizer.isNonSymbol() && (m_tokenizer.tokenEqualsNoType(symbol1) || m_tokenizer.tokenEqualsNoType(symbol2)))))
				m_tokenizer.nextToken();
			// Steps past the matched symbol, so parsing resumes after it rather than on it.
			m_tokenizer.nextToken();
		}
		while (m_tokenizer.isErrorToken());
	}
	
	/**
	 * Parses prefix mapping.
	 * 
	 * @throws ParsingException if a parsing error is done
	 * @throws IOException if a underlying I/O error is done
	 */
	protected void parsePrefixMapping() throws ParsingException, IOException {
		// On entry the current token is the keyword that introduced the mapping, so it is skipped
		// first.
		nextToken();
		if (!m_tokenizer.is_PNAME_NS()) {
			throw new ParsingException("Prefix name expected.");
		}
		String prefixName = m_tokenizer.getToken();
		nextToken();
		if (!m_tokenizer.isQuotedIRI()) {
			throw new ParsingException("Prefix IRI of the form <IRI> expected.");
		}
		String prefixIRI = m_tokenizer.getToken(); 
		// The parser advances before the callback and the declaration, so a failure below still
		// leaves the tokenizer past the whole mapping.
		nextToken();
		// The callback runs before the declaration is checked, so it also sees mappings that are
		// then rejected with INVALID_PREFIX_NAME.
		prefixMappingParsed(prefixName, prefixIRI);
		// Only INVALID_PREFIX_NAME is an error; any other result, such as redeclaring a name, is
		// accepted.
		if (m_prefixes.declarePrefix(prefixName, prefixIRI) == Prefixes.DeclareResult.INVALID_PREFIX_NAME)
			throw new ParsingException("Could not declare prefix '" + prefixName + "' as IRI '<" + prefixIRI + ">'.");
	}

	/**
	 * Called whenever a prefix mapping has been parsed.
	 * 
	 * @param prefixName the prefix name
	 * @param prefixIRI the IRI corresponding to {@code prefixName}
	 * @throws ParsingException if a parsing error is done
	 * @throws IOException if a underlying I/O error is done
	 */
	protected abstract void prefixMappingParsed(String prefixName, String prefixIRI) throws ParsingException, IOException;
	
	/**
	 * @return
	 *         <code>true</code> if a new IRI can be parsed.
	 */
	protected boolean isIRI() {
		switch (m_tokenizer.getTokenType()) {
			case QUOTED_IRI:
			case PNAME_LN:
			case PNAME_NS:
				return true;
			case SYMBOL:
				// The symbol "a" counts as an IRI because it abbreviates rdf:type.
				return m_tokenizer.tokenEqualsNoType('a');
			default:
				return false;
		}
	}

	/**
	 * Parses (the name of) a variable.
	 *
	 * @return the variable
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Variable parseVariable() throws ParsingException, IOException {
		if (!m_tokenizer.isVariable())
			throw new ParsingException("Variable expected.");
		// Skips the first character of the token, the variable sigil, so "?x" yields the name "x".
		String variableName = m_tokenizer.getToken(1);
		nextToken();
		return Variable.create(variableName);
	}

	/**
	 * Returns whether the current position in the input can start a term,
	 * that is, a variable or a resource.
	 * 
	 * @return {@code true} if the current position in the input can be a term
	 */
	protected boolean isTerm() {
		// Must accept exactly the tokens parseTerm can consume; a token added to parseResource
		// needs adding to isResource too.
		return m_tokenizer.isVariable() ||
		       isResource();
	}

	/**
	 * Parses a term.
	 *
	 * @return the parsed term
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Term parseTerm() throws ParsingException, IOException {
		if (m_tokenizer.isVariable())
			return parseVariable();
		else { // parsed as resource
			ResourceValue resourceValue = parseResource();
			// Maps the resource's datatype to a term class; every datatype other than IRI and
			// blank node becomes a literal.
			switch (resourceValue.getDatatype()) {
			case IRI_REFERENCE:
				return IRI.create(resourceValue.getLexicalForm());
			case BLANK_NODE:
				return BlankNode.create(resourceValue.getLexicalForm());
			default:
				return Literal.create(resourceValue.getLexicalForm(), resourceValue.getDatatype());
			}
		}
	}

	/**
	 * Parses a single IRI in the current position in the input. If the current
	 * position does not correspond to an IRI, the method returns {@code null}.
	 * 
	 * @return the parsed IRI or {@code null} if an IRI was not found in the
	 *         current position in the input
	 * @throws ParsingException if the current position in the input contains an
	 *             invalid IRI
	 * @throws IOException
	 */
	protected String parseIRI() throws ParsingException, IOException {
		if (m_tokenizer.isQuotedIRI()) {
			String uri = m_tokenizer.getToken();
			nextToken();
			if (m_baseIRI == null)
				return uri;
			else
				return m_baseIRI.resolve(uri).toString();
		}
		else if (m_tokenizer.is_PNAME_LN() || m_tokenizer.is_PNAME_NS()) {
			String pname = m_tokenizer.getToken();
			nextToken();
			StringBuilder iri = new StringBuilder();
			// The expanded IRI is written into the builder, and the result reports whether the
			// prefix was missing or unbound.
			Prefixes.DecodeResult decodeResult = m_prefixes.decodeIRI(pname, iri);
			if (decodeResult == Prefixes.DecodeResult.NO_PREFIX_NAME)
				throw new ParsingException("Token '" + pname + "' does not contain a prefix name.");
			else if (decodeResult == Prefixes.DecodeResult.PREFIX_NAME_NOT_BOUND)
				throw new ParsingException("The prefix name in the local IRI '" + pname + "' has not been bound.");
			String uri = iri.toString();
			// Expanded prefixed names are also resolved against the base, so a prefix bound to a
			// relative IRI becomes absolute.
			if (m_baseIRI == null)
				return uri;
			else
				return m_baseIRI.resolve(uri).toString();
		}
		else
			return null;
	}
	
	/**
	 * Returns whether the current position in the input is a resource.
	 * 
	 * @return {@code true} if the current position in the input is a resource
	 *          or {@code false} otherwise
	 */
	protected boolean isResource() {
		// The order of these tests follows parseResource, so a true result here means
		// parseResource will not fail with "Resource expected.".
		return 
			m_tokenizer.isQuotedIRI() ||
				m_tokenizer.is_PNAME_LN() ||
				m_tokenizer.is_PNAME_NS() ||
				m_tokenizer.symbolTokenEquals("a") ||
				m_tokenizer.symbolLowerCaseTokenEquals("true") ||
				m_tokenizer.symbolLowerCaseTokenEquals("false") ||
			m_tokenizer.nonSymbolTokenEquals('-') ||
				m_tokenizer.nonSymbolTokenEquals('+') ||
				m_tokenizer.isInteger() ||
				m_tokenizer.isIntegerWithExponent() ||
				m_tokenizer.isDecimal() ||
				m_tokenizer.isDecimalWithExponent() ||
			m_tokenizer.isQuotedString() ||
				m_tokenizer.isBlankNode();
	}

	/**
	 * Parses a single IRI, literal, or blank node in the current position in
	 * the input (but does not involve parsing a term or a variable, nor does
	 * an RDF triple is parsed). This method also considers all prefixes that
	 * are above the current position.
 	 * 
	 * @return the parsed resource value
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected ResourceValue parseResource() throws ParsingException, IOException {
		String lexicalForm;
		Datatype datatype;
		// IRIs are tried first; parseIRI consumes nothing when it returns null.
		lexicalForm = parseIRI();
		if (lexicalForm != null) {
			datatype = Datatype.IRI_REFERENCE;
		}
		else if (m_tokenizer.symbolTokenEquals("a")) { // 'a'
			lexicalForm = IRI.RDF_TYPE.getIRI();
			datatype = Datatype.IRI_REFERENCE;
			nextToken();
		}
		else if (m_tokenizer.symbolLowerCaseTokenEquals("true") || m_tokenizer.symbolLowerCaseTokenEquals("false")) {
			// The same xsd:boolean literal as in parsePrimaryExpression, so "TRUE" gives "true".
			lexicalForm = m_tokenizer.symbolLowerCaseTokenEquals("true") ? "true" : "false";
			datatype = Datatype.XSD_BOOLEAN;
			nextToken();
		}
		else if (m_tokenizer.nonSymbolTokenEquals('-') || m_tokenizer.nonSymbolTokenEquals('+')) {
			char ch = m_tokenizer.getToken().charAt(0);
			nextToken();
			if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent()) {
				lexicalForm = ch + m_tokenizer.getToken();
				if (m_tokenizer.isInteger())
					datatype = Datatype.XSD_INTEGER;
				else if (m_tokenizer.isDecimal())
					datatype = Datatype.XSD_DECIMAL;
				else // integer or decimal with exponent
					datatype = Datatype.XSD_DOUBLE;
				nextToken();
			}
			else {
				// A lone sign is not a resource, even though isResource reports true for it.
				throw new ParsingException("Number expected after - or +.");
			}
		}
		else if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent()) {
			lexicalForm = m_tokenizer.getToken();
			if (m_tokenizer.isInteger())
				datatype = Datatype.XSD_INTEGER;
			else if (m_tokenizer.isDecimal())
				datatype = Datatype.XSD_DECIMAL;
			else // integer or decimal with exponent
				datatype = Datatype.XSD_DOUBLE;
			nextToken();
		}
		else if (m_tokenizer.isQuotedString()) {
			lexicalForm = m_tokenizer.getToken();
			nextToken();
			// A language tag is appended to the lexical form as written, so "chat" followed by
			// "@fr" yields "chat@fr" as a plain literal.
			if (m_tokenizer.isLanguageTag()) {
				StringBuilder taggedLexicalForm = new StringBuilder(lexicalForm);
				m_tokenizer.appendToken(taggedLexicalForm);
				lexicalForm = taggedLexicalForm.toString();
				nextToken();
				datatype = Datatype.RDF_PLAIN_LITERAL;
			}
			else if (m_tokenizer.nonSymbolTokenEquals("^^")) {
				// After "^^" a datatype IRI is required, either quoted or prefixed.
				nextToken();
				String datatypeIRI = parseIRI();
				if (datatypeIRI == null)
					throw new ParsingException("Datatype IRI of a literal is missing.");
				datatype = Datatype.value(datatypeIRI);
			}
			else {
				// A string with neither a tag nor a datatype defaults to xsd:string.
				datatype = Datatype.XSD_STRING;
			}
		}
		else if (m_tokenizer.isBlankNode()) {
			// Drops the first two characters, the "_:" label prefix, so "_:b1" yields "b1".
			lexicalForm = m_tokenizer.getToken(2);
			datatype = Datatype.BLANK_NODE;
			nextToken();
		}
		else
			throw new ParsingException("Resource expected.");
		return new LocalResourceValue(lexicalForm, datatype);
	}
	
	/**
	 * Parses a constraint expression.
	 * 
	 * @return the parsed expression.
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseConstraintExpression() throws ParsingException, IOException {
		// A parenthesised constraint is a full OR expression, and the closing parenthesis must
		// follow it.
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			nextToken();
			Expression expression = parseConditionalOrExpression();
			if (!m_tokenizer.nonSymbolTokenEquals(')'))
				throw new ParsingException("Unbalanced parentheses in a built-in expression.");
			nextToken();
			return expression;
		}
		else if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
			nextToken();
			return parseExistenceExpression(false);
		}
		else if (m_tokenizer.symbolLowerCaseTokenEquals("exists")) {
			// "EXISTS" is left unconsumed because parseExistenceExpression reads it itself.
			return parseExistenceExpression(true);
		}
		else {
			return parseFunctionCallExpression();
		}
	}

	/**
	 * Parses an expression of the form <code>Expr1 || Expr2 || ... || Expr{N}</code>.
	 *
	 * @return expression representing the user input as nested
	 *		<code>FunctionCall</code>s
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseConditionalOrExpression() throws ParsingException, IOException {
		// OR binds looser than AND. Chains nest to the left, so a || b || c becomes or(or(a, b),
		// c).
		Expression conditionalOrExpression = parseConditionalAndExpression();
		while (m_tokenizer.nonSymbolTokenEquals("||")) {
			nextToken();
			List<Expression> arguments = new ArrayList<Expression>();
			arguments.add(conditionalOrExpression);
			arguments.add(parseConditionalAndExpression());
			conditionalOrExpression = FunctionCall.logicalOr(arguments);
		}
		return conditionalOrExpression;
	}

	/**
	 * Parses an expression of the form <code>Expr1 &amp;&amp; Expr2 &amp;&amp; ... &amp;&amp; Expr{N}</code>.
	 *
	 * @return expression representing the user input as nested
	 *		<code>FunctionCall</code>s
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseConditionalAndExpression() throws ParsingException, IOException {
		// AND binds tighter than OR and looser than relational operators, with the same left
		// nesting.
		Expression conditionalAndExpression = parseRelationalExpression();
		while (m_tokenizer.nonSymbolTokenEquals("&&")) {
			nextToken();
			List<Expression> arguments = new ArrayList<Expression>();
			arguments.add(conditionalAndExpression);
			arguments.add(parseRelationalExpression());
			conditionalAndExpression = FunctionCall.logicalAnd(arguments);
		}
		return conditionalAndExpression;
	}

	/**
	 * Parses and expression of the form E1 {@code <} E2, E1 {@code <=} E2,
	 * E1 {@code >} E2, E1 {@code >=} E2, E1 {@code =} E2, E1 != E2, E1 IN (...), 
	 * E1 NOT IN (...), or an additive expression.
	 *
	 * @return expression representing the user input as a
	 *		<code>FunctionCall</code> or the additive expression
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseRelationalExpression() throws ParsingException, IOException {
		// At most one relational operator is taken, so "a < b < c" leaves the second "<" for the
		// caller.
		Expression expression = parseAdditiveExpression();
		String functionIRI = null;
		List<Expression> arguments = new ArrayList<Expression>();
		if (m_tokenizer.symbolLowerCaseTokenEquals("in") ||
		    m_tokenizer.symbolLowerCaseTokenEquals("not")) {
			// "NOT" here can only start "NOT IN"; any other following token is an error.
			if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
				nextToken();
				if (m_tokenizer.symbolLowerCaseTokenEquals("in"))
					functionIRI = "internal:not-in";
				else
					throw new ParsingException("Expected 'IN' after 'NOT'.");
			}
			else {
				functionIRI = "internal:in";
			}
			nextToken();
			// The tested expression is the first argument, and the listed values follow it.
			arguments.add(expression);
			if (m_tokenizer.nonSymbolTokenEquals('('))
				nextToken();
			else
				throw new ParsingException("Expected '('.");
			// An empty list "()" is allowed and yields a call with only the tested expression.
			if (!m_tokenizer.nonSymbolTokenEquals(')')) {
				arguments.add(parseConditionalOrExpression());
				while (m_tokenizer.nonSymbolTokenEquals(',')) {
					nextToken();
					arguments.add(parseConditionalOrExpression());
				}
				if (!m_tokenizer.nonSymbolTokenEquals(')'))
					throw new ParsingException("Expression list should be terminated by ')'.");
			}
			nextToken();
		}
		else {
			// With no operator matched, functionIRI stays null and the additive expression is
			// returned unchanged.
			if (m_tokenizer.nonSymbolTokenEquals('=')) {
				functionIRI = "internal:equal";
			}
			else if (m_tokenizer.nonSymbolTokenEquals("!=")) {
				functionIRI = "internal:not-equal";
			}
			else if (m_tokenizer.nonSymbolTokenEquals('<')) {
				functionIRI = "internal:less-than";
			}
			else if (m_tokenizer.nonSymbolTokenEquals("<=")) {
				functionIRI = "internal:less-equal-than";
			}
			else if (m_tokenizer.nonSymbolTokenEquals('>')) {
				functionIRI = "internal:greater-than";
			}
			else if (m_tokenizer.nonSymbolTokenEquals(">=")) {
				functionIRI = "internal:greater-equal-than";
			}
			if (functionIRI != null) {
				nextToken();
				arguments.add(expression);
				arguments.add(parseAdditiveExpression());
			}
		}
		if (functionIRI != null)
			expression = FunctionCall.create(functionIRI, arguments);
		return expression;
	}

	/**
	 * Parses an expression of the form E1 + E2 or E1 - E2.
	 *
	 * @return expression representing the user input as nested
	 *		<code>FunctionCall</code>s
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseAdditiveExpression() throws ParsingException, IOException {
		// The loop stops at the first non-symbol token that is not + or -. Chains nest to the
		// left, so a - b - c becomes subtract(subtract(a, b), c).
		Expression expression = parseMultiplicativeExpression();
		while (m_tokenizer.isNonSymbol()) {
			String functionIRI;
			if (m_tokenizer.nonSymbolTokenEquals('+'))
				functionIRI = "internal:add";
			else if (m_tokenizer.nonSymbolTokenEquals('-'))
				functionIRI = "internal:subtract";
			else
				break;
			nextToken();
			List<Expression> arguments = new ArrayList<Expression>();
			arguments.add(expression);
			arguments.add(parseMultiplicativeExpression());
			expression = FunctionCall.create(functionIRI, arguments);
		}
		return expression;
	}

	/**
	 * Parses an expression of the form E1 * E2 or E1 / E2.
	 *
	 * @return expression representing the user input as nested
	*		<code>FunctionCall</code>s
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseMultiplicativeExpression() throws ParsingException, IOException {
		// Same left nesting as the additive level, so a / b / c becomes divide(divide(a, b), c).
		Expression expression = parseUnaryExpression();
		while (m_tokenizer.isNonSymbol()) {
			String functionIRI;
			if (m_tokenizer.nonSymbolTokenEquals('*'))
				functionIRI = "internal:multiply";
			else if (m_tokenizer.nonSymbolTokenEquals('/'))
				functionIRI = "internal:divide";
			else
				break;
			nextToken();
			List<Expression> arguments = new ArrayList<Expression>();
			arguments.add(expression);
			arguments.add(parseUnaryExpression());
			expression = FunctionCall.create(functionIRI, arguments);
		}
		return expression;
	}

	/**
	 * Parses an expression of the form ! E, +E, -E, or a primary expression.
	 *
	 * @return expression representing the user input as a
	 *		<code>FunctionCall</code> or the primary expression
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parseUnaryExpression() throws ParsingException, IOException {
		// Only one unary operator is taken. A second "-" after the first is parsed as part of the
		// primary expression, as a signed number.
		String functionIRI = null;
		if (m_tokenizer.nonSymbolTokenEquals('!'))
			functionIRI = "internal:logical-not";
		else if (m_tokenizer.nonSymbolTokenEquals('+'))
			functionIRI = "internal:numeric-unary-plus";
		else if (m_tokenizer.nonSymbolTokenEquals('-'))
			functionIRI = "internal:numeric-unary-minus";
		if (functionIRI != null)
			nextToken();
		Expression expression = parsePrimaryExpression();
		if (functionIRI != null) {
			List<Expression> arguments = new ArrayList<Expression>();
			arguments.add(expression);
			expression = FunctionCall.create(functionIRI, arguments);
		}
		return expression;
	}

	/**
	 * Parses an aggregate expression or a built-in function call.
	 *
	 * @return expression representing a function call
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected FunctionCall parseFunctionCallExpression() throws ParsingException, IOException {
		String functionIRI;
		// A bare name such as "regex" is used as the function name unchanged; otherwise the name
		// must be an IRI.
		if (m_tokenizer.isSymbol()) {
			functionIRI = m_tokenizer.getToken();
			m_tokenizer.nextToken();
		}
		else {
			functionIRI = parseIRI();
			if (functionIRI == null)
				throw new ParsingException("Function name expected.");
		}
		return parseFunctionCallExpression(functionIRI);
	}

	/**
	 * Parses and aggregate function call or a built-in function call. The name
	 * of the function is specified as an argument.
	 *
	 * @return expression representing a function call
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected FunctionCall parseFunctionCallExpression(String functionIRI) throws ParsingException, IOException {
		List<Expression> arguments = new ArrayList<Expression>();
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			nextToken();
		}
		else
			throw new ParsingException("Expected '('.");
		// DISTINCT is matched case-insensitively and must come right after "(".
		boolean isDistinct;
		if (m_tokenizer.symbolLowerCaseTokenEquals("distinct")) {
			isDistinct = true;
			m_tokenizer.nextToken();
		}
		else
			isDistinct = false;
		// "*" is accepted only as the sole argument, as in COUNT(*), and is represented by a
		// marker IRI argument.
		if (m_tokenizer.nonSymbolTokenEquals('*')) {
			nextToken();
			if (!m_tokenizer.nonSymbolTokenEquals(')'))
				throw new ParsingException("The '*' as an aggregate function argument should be followed by ')'.");
			arguments.add(IRI.create("internal:argument-*"));
		}
		else if (!m_tokenizer.nonSymbolTokenEquals(')') && !m_tokenizer.nonSymbolTokenEquals(';')) {
			arguments.add(parseConditionalOrExpression());
			while (m_tokenizer.nonSymbolTokenEquals(',')) {
				nextToken();
				arguments.add(parseConditionalOrExpression());
			}
		}
		List<FunctionCall.ScalarValue> scalarValues = new ArrayList<FunctionCall.ScalarValue>();
		// Each scalar value has the form ; name = "string"; repeated names are all kept in order.
		while (m_tokenizer.nonSymbolTokenEquals(';')) {
			nextToken();
			if (!m_tokenizer.isSymbol())
				throw new ParsingException("The name of the scalar value of aggregate function is incorrect.");
			String name = m_tokenizer.getToken();
			nextToken();
			if (!m_tokenizer.nonSymbolTokenEquals('='))
				throw new ParsingException("Scalar value name must be followed by '='.");
			nextToken();
			if (!m_tokenizer.isQuotedString())
				throw new ParsingException("Scalar value must be a string enclosed in quotes.");
			String value = m_tokenizer.getToken();
			scalarValues.add(new FunctionCall.ScalarValue(name, value));
			nextToken();
		}
		// Both paths above must end at ")"; the "*" path has already checked for it.
		if (!m_tokenizer.nonSymbolTokenEquals(')'))
			throw new ParsingException("Expression list should be terminated by ')'.");
		m_tokenizer.nextToken();
		return FunctionCall.create(functionIRI, isDistinct, scalarValues, arguments);
	}

	/**
	 * Parses a primary expression.
	 *
	 * @return expression representing a primary expression
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected Expression parsePrimaryExpression() throws ParsingException, IOException {
		Expression expression;
		if (m_tokenizer.nonSymbolTokenEquals('(')) {
			nextToken();
			expression = parseConditionalOrExpression();
			if (!m_tokenizer.nonSymbolTokenEquals(')'))
				throw new ParsingException("Unbalanced parentheses in a built-in expression.");
			nextToken();
		}
		else if (m_tokenizer.isVariable()) {
			expression = parseVariable();
		}
		else if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
			nextToken();
			expression = parseExistenceExpression(false);
		}
		else if (m_tokenizer.symbolLowerCaseTokenEquals("exists")) {
			expression = parseExistenceExpression(true);
		}
		else if (m_tokenizer.isSymbol()) {
			// The symbol "a" is matched exactly and the booleans ignore case.
			if (m_tokenizer.tokenEqualsNoType('a')) {
				nextToken();
				expression = IRI.RDF_TYPE;				
			}
			else if (m_tokenizer.symbolLowerCaseTokenEquals("true")) {
				nextToken();
				expression = Literal.create("true", Datatype.XSD_BOOLEAN);
			}
			else if (m_tokenizer.symbolLowerCaseTokenEquals("false")) {
				nextToken();
				expression = Literal.create("false", Datatype.XSD_BOOLEAN);
			}
			else {
				// Any other bare symbol must be a function name and must be followed by "(".
				String functionIRI = m_tokenizer.getToken();
				nextToken();
				expression = parseFunctionCallExpression(functionIRI);
			}
		}
		else {
			ResourceValue resourceValue = parseResource();
			switch (resourceValue.getDatatype()) {
			case IRI_REFERENCE:
				// An IRI followed by "(" is a call to a function named by that IRI; otherwise it
				// is a constant.
				if (m_tokenizer.nonSymbolTokenEquals('('))
					expression = parseFunctionCallExpression(resourceValue.getLexicalForm());
				else
					expression = IRI.create(resourceValue.getLexicalForm());
				break;
			case BLANK_NODE:
				expression = BlankNode.create(resourceValue.getLexicalForm());
				break;
			default:
				expression = Literal.create(resourceValue.getLexicalForm(), resourceValue.getDatatype());
			}
		}
		return expression;
	}

	/**
	 * Parses an existence expression.
	 *
	 * @return expression representing an existence expression
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected ExistenceExpression parseExistenceExpression(boolean isPositive) throws ParsingException, IOException {
		// Both EXISTS and NOT EXISTS end up here; for NOT, the caller has already consumed "NOT".
		if (m_tokenizer.symbolLowerCaseTokenEquals("exists"))
			nextToken();
		else
			throw new ParsingException("'EXISTS' expected.");
		return ExistenceExpression.create(isPositive, parseExistenceExpressionArgument());
	}

	/**
	 * Parses an argument of an existence expression.
	 *
	 * @return a group graph pattern that is the argument of the existence expression
	 * @throws ParsingException
	 * @throws IOException
	 */
	protected abstract GroupGraphPattern parseExistenceExpressionArgument() throws ParsingException, IOException;

}
