package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.impl.JRDFoxResourceValue;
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
 * A generic abstract parser that can parse prefix declarations and logic expressions including
 * filters. Subclasses can intercept prefixes, and handle nested existence expressions as
 * appropriate.
 *  
 */
public abstract class AbstractParser {

    /**
     * The tokenizer to be used for parsing.
     * 
     */
    protected CommonTokenizer m_tokenizer;

    /** 
     * The prefixes that are declared and used.
     * 
     */
    protected Prefixes m_prefixes;

    /**
     * The base IRI to resolve relative IRIs.
     * 
     */
    protected URI m_baseIRI;

    /**
     * Moves to the next token while checking for validity.
     * 
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected void nextToken() throws ParsingException, IOException {
        m_tokenizer.nextToken();
        // Every token advance made through this method rejects error tokens immediately. Code that
        // advances the tokenizer directly bypasses this check.
        if (m_tokenizer.isErrorToken())
            throw new ParsingException("Invalid token.");
    }

    /**
     * Recovers from an error while parsing by ending up at expected non-symbol tokens.
     * 
     * @param tokenOne
     *            the first choice expected non-symbol token.
     * @param tokenTwo
     *            the second choice expected non-symbol token.
     * @throws IOException
     *             if an I/O error occurs while recovering from the error.
     */
    protected void recoverFromErrorBySkippingAfterNext(char tokenOne, char tokenTwo) throws IOException {
        // Each pass skips to the first non-symbol token equal to tokenOne or tokenTwo, or stops
        // once the tokenizer is no longer good. It then steps one token past that point. The loop
        // repeats while that step lands on an error token, so parsing resumes on a valid token.
        do {
            m_tokenizer.recover();
            while (m_tokenizer.isGood() && (!m_tokenizer.isNonSymbol() || (!m_tokenizer.tokenEqualsNoType(tokenOne) && !m_tokenizer.tokenEqualsNoType(tokenTwo))))
                m_tokenizer.nextToken();
            // This uses the tokenizer directly rather than nextToken(), so an error token here
            // leads to another recovery pass instead of an exception.
            m_tokenizer.nextToken();
        }
        while (m_tokenizer.isErrorToken());
    }

    /**
     * Parses a prefix mapping.
     * 
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected void parsePrefixMapping() throws ParsingException, IOException {
        nextToken();
        if (!m_tokenizer.is_PNAME_NS())
            throw new ParsingException("Prefix name expected.");
        String prefixName = m_tokenizer.getToken();
        nextToken();
        if (!m_tokenizer.isQuotedIRI())
            throw new ParsingException("Prefix IRI of the form <IRI> expected.");
        String prefixIRI = m_tokenizer.getToken();
        nextToken();
        // The subclass hook runs before the prefix is declared, so it still sees mappings that
        // declarePrefix then rejects. Only INVALID_PREFIX_NAME is treated as an error; every other
        // declaration result is accepted.
        prefixMappingParsed(prefixName, prefixIRI);
        if (m_prefixes.declarePrefix(prefixName, prefixIRI) == Prefixes.DeclareResult.INVALID_PREFIX_NAME)
            throw new ParsingException("Could not declare prefix '" + prefixName + "' as IRI '<" + prefixIRI + ">'.");
    }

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
        }
        return false;
    }

    /**
     * Parses a variable.
     * 
     * @return
     *         a {@link Variable} representing the parsed variable.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Variable parseVariable() throws ParsingException, IOException {
        if (!m_tokenizer.isVariable())
            throw new ParsingException("Variable expected.");
        String variableName = m_tokenizer.getToken(1);
        nextToken();
        return Variable.create(variableName);
    }

    /**
     * @return
     *         <code>true</code> if a new term can be parsed.
     */
    protected boolean isTerm() {
        return m_tokenizer.isVariable() || isResource();
    }

    /**
     * Parses a term.
     * 
     * @return
     *         a {@link Term} representing the parsed term.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Term parseTerm() throws ParsingException, IOException {
        // A variable becomes a Variable. Otherwise the resource's datatype selects the term kind,
        // and literals keep the datatype parsed for them.
        if (m_tokenizer.isVariable())
            return parseVariable();
        else {
            ResourceValue resourceValue = parseResource();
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
     * Takes an IRI that could be a relative IRI, and produces an absolute IRI as required.
     * 
     * @param iri
     *            the IRI to resolve.
     * @return
     *         the resolved IRI
     * @throws ParsingException
     *             if the <code>iri</code> is invalid or cannot be resolved.
     */
    protected String resolveIRI(String iri) throws ParsingException {
        // The scan below looks for a scheme made of a letter followed by letters, digits, '+', '-'
        // or '.'. The loop ends at the first other character or at the first colon.
        int iriLength = iri.length();
        boolean isAbsoluteIRI = false;
        if (iri.length() > 1 && Character.isLetter(iri.charAt(0)))
            for (int i = 1; i < iri.length(); ++i) {
                char c = iri.charAt(i);
                if (c == ':') {
                    // The IRI is returned unchanged only if the scheme colon ends it or is followed by '?' or '#'.
                    isAbsoluteIRI = i == iriLength - 1 || iri.charAt(i + 1) == '?' || iri.charAt(i + 1) == '#';
                    break;
                }
                else if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
                    break;
            }
        if (isAbsoluteIRI)
            return iri;
        else
            return m_baseIRI.resolve(iri).toString();
    }

    /**
     * Parse the next IRI.
     * 
     * @return
     *         the parsed IRI as a {@link String}, or <code>null</code> if no IRI is present at the current input position.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected String parseIRI() throws ParsingException, IOException {
        // When no IRI is present, null is returned and no token is consumed, so callers can go on
        // to test other token kinds.
        if (m_tokenizer.isQuotedIRI()) {
            String result = m_tokenizer.getToken();
            nextToken();
            return resolveIRI(result);
        }
        else if (m_tokenizer.is_PNAME_LN() || m_tokenizer.is_PNAME_NS()) {
            String token = m_tokenizer.getToken();
            nextToken();
            StringBuilder stringBuilder = new StringBuilder();
            Prefixes.DecodeResult decodeResult = m_prefixes.decodeIRI(token, stringBuilder);
            if (decodeResult == Prefixes.DecodeResult.NO_PREFIX_NAME)
                throw new ParsingException("Token '" + token + "' does not contain a prefix name.");
            if (decodeResult == Prefixes.DecodeResult.PREFIX_NAME_NOT_BOUND)
                throw new ParsingException("The prefix name in the local IRI '" + token + "' has not been bound.");
            if (decodeResult == Prefixes.DecodeResult.INVALID_ESCAPE)
                throw new ParsingException("The local IRI '" + token + "' contains an invalid encoding.");
            // The prefixed name is expanded first and then resolved. A prefix bound to a relative
            // IRI therefore becomes absolute against the base IRI.
            return resolveIRI(stringBuilder.toString());
        }
        return null;
    }

    /**
     * @return
     *         <code>true</code> if a new resource can be parsed.
     */
    protected boolean isResource() {
        // The '-' and '+' tokens are accepted because parseResource reads them as the sign of a
        // following number.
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
     * Parses a resource. This can be a literal or an IRI or a blank node.
     * 
     * @return
     *         a {@link ResourceValue} representing the parsed resource.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected ResourceValue parseResource() throws ParsingException, IOException {
        // The IRI forms are tried first, and the bare symbol "a" is then mapped to rdf:type.
        String lexicalForm = parseIRI();
        Datatype datatype;
        if (lexicalForm != null)
            datatype = Datatype.IRI_REFERENCE;
        else if (m_tokenizer.symbolTokenEquals("a")) {
            lexicalForm = IRI.RDF_TYPE.getIRI();
            datatype = Datatype.IRI_REFERENCE;
            nextToken();
        }
        else if (m_tokenizer.symbolLowerCaseTokenEquals("true") || m_tokenizer.symbolLowerCaseTokenEquals("false")) {
            // The boolean's lexical form keeps the case as written, for example "TRUE".
            // parsePrimaryExpression instead builds lower-case "true" or "false".
            lexicalForm = m_tokenizer.getToken();
            datatype = Datatype.XSD_BOOLEAN;
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals('-') || m_tokenizer.nonSymbolTokenEquals('+')) {
            // A separate sign token is joined to the number that follows. For example, '-' then
            // "1.5e3" gives "-1.5e3" typed as XSD_DOUBLE. Integer and decimal forms with an
            // exponent both become XSD_DOUBLE.
            char sign = m_tokenizer.getToken().charAt(0);
            nextToken();
            if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent()) {
                lexicalForm = sign + m_tokenizer.getToken();
                if (m_tokenizer.isInteger()) 
                    datatype = Datatype.XSD_INTEGER;
                else if (m_tokenizer.isDecimal()) 
                    datatype = Datatype.XSD_DECIMAL;
                else
                    datatype = Datatype.XSD_DOUBLE;
                nextToken();
            }
            else
                throw new ParsingException("Number expected after - or +.");
        }
        else if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent()) {
            lexicalForm = m_tokenizer.getToken();
            if (m_tokenizer.isInteger())
                datatype = Datatype.XSD_INTEGER; 
            else if (m_tokenizer.isDecimal()) 
                datatype = Datatype.XSD_DECIMAL;
            else
                datatype = Datatype.XSD_DOUBLE;
            nextToken();
        }
        else if (m_tokenizer.isQuotedString()) {
            lexicalForm = m_tokenizer.getToken();
            nextToken();
            // A language tag is appended to the lexical form and the literal becomes
            // RDF_PLAIN_LITERAL. A string with no tag and no "^^" defaults to XSD_STRING.
            if (m_tokenizer.isLanguageTag()) {
                StringBuilder lexicalFormBuilder = new StringBuilder(lexicalForm);
                m_tokenizer.appendToken(lexicalFormBuilder);
                lexicalForm = lexicalFormBuilder.toString();
                datatype = Datatype.RDF_PLAIN_LITERAL;
                nextToken();
            }
            else if (m_tokenizer.nonSymbolTokenEquals("^^")) {
                nextToken();
                // The datatype may be a quoted IRI or a prefixed name. Either way it goes through
                // resolveIRI before Datatype.value maps it.
                String datatypeIRI = parseIRI();
                if (datatypeIRI == null)
                    throw new ParsingException("Datatype IRI of a literal is missing.");
                datatype = Datatype.value(datatypeIRI);
            }
            else
                datatype = Datatype.XSD_STRING;
        }
        else if (m_tokenizer.isBlankNode()) {
            lexicalForm = m_tokenizer.getToken(2);
            datatype = Datatype.BLANK_NODE;
            nextToken();
        }
        else
            throw new ParsingException("Resource expected.");
        return new JRDFoxResourceValue(lexicalForm, datatype);
    }

    /**
     * Parses the {@link BrackettedExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseConstraintExpression() throws ParsingException, IOException {
        // At this level only a parenthesised expression, NOT EXISTS, EXISTS or a function call is
        // accepted. A bare variable or literal goes to parseFunctionCallExpression and is rejected
        // there.
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            Expression result = parseConditionalOrExpression();
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Unbalanced parentheses in a built-in expression.");
            nextToken();
            return result;
        }
        else if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
            nextToken();
            return parseExistenceExpression(false);
        } 
        else if (m_tokenizer.symbolLowerCaseTokenEquals("exists"))
            return parseExistenceExpression(true);
        else
            return parseFunctionCallExpression();
    }

    /**
     * Parses the {@link ConditionalOrExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseConditionalOrExpression() throws ParsingException, IOException {
        Expression result = parseConditionalAndExpression();
        // Two or more operands joined by "||" become a single logicalOr call. A lone operand is
        // returned unwrapped, and "&&" is handled the same way one level lower.
        if (m_tokenizer.nonSymbolTokenEquals("||")) {
            List<Expression> arguments = new ArrayList<Expression>();
            arguments.add(result);
            do {
                nextToken();
                arguments.add(parseConditionalAndExpression());
            }
            while (m_tokenizer.nonSymbolTokenEquals("||"));
            result = FunctionCall.logicalOr(arguments);
        }
        return result;
    }

    /**
     * Parses the {@link ConditionalAndExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseConditionalAndExpression() throws ParsingException, IOException {
        Expression result = parseRelationalExpression();
        if (m_tokenizer.nonSymbolTokenEquals("&&")) {
            List<Expression> arguments = new ArrayList<Expression>();
            arguments.add(result);
            do {
                nextToken();
                arguments.add(parseRelationalExpression());
            }
            while (m_tokenizer.nonSymbolTokenEquals("&&"));
            result = FunctionCall.logicalAnd(arguments);
        }
        return result;
    }

    /**
     * Parses the {@link RelationalExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseRelationalExpression() throws ParsingException, IOException {
        // At most one comparison or IN/NOT IN operator is consumed, so a chain such as "a < b < c"
        // leaves the second operator for the caller.
        Expression result = parseAdditiveExpression();
        String functionName = null;
        if (m_tokenizer.symbolLowerCaseTokenEquals("in") || m_tokenizer.symbolLowerCaseTokenEquals("not")) {
            if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
                nextToken();
                if (!m_tokenizer.symbolLowerCaseTokenEquals("in"))
                    throw new ParsingException("Expected 'IN' after 'NOT'.");
                functionName = "internal:not-in";
            }
            else
                functionName = "internal:in";
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals('('))
                throw new ParsingException("Expected '('.");
            nextToken();
            List<Expression> arguments = new ArrayList<Expression>();
            arguments.add(result);
            // "x IN ()" is accepted and yields a call whose only argument is the tested
            // expression.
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
            return FunctionCall.create(functionName, arguments);
        }
        else if (m_tokenizer.nonSymbolTokenEquals('=')) {
            functionName = "internal:equal";
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals("!=")) {
            functionName = "internal:not-equal";
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals('<')) {
            functionName = "internal:less-than";
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals("<=")) {
            functionName = "internal:less-equal-than";
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals('>')) {
            functionName = "internal:greater-than";
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals(">=")) {
            functionName = "internal:greater-equal-than";
            nextToken();
        }
        // Each binary comparison always produces two arguments: the left additive expression and
        // one more additive expression.
        if (functionName != null) {
            List<Expression> arguments = new ArrayList<Expression>();
            arguments.add(result);
            arguments.add(parseAdditiveExpression());
            result = FunctionCall.create(functionName, arguments);
        }
        return result;
    }

    /**
     * Parses the {@link AdditiveExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseAdditiveExpression() throws ParsingException, IOException {
        // Operators are grouped left to right: "a + b + c" becomes one add over [a, b, c], "a + b
        // - c" becomes subtract(add([a, b]), c), and "a - b + c" becomes add([subtract(a, b), c]).
        // Before and after each run of '+' or '-', the list holds exactly one expression.
        List<Expression> sums = new ArrayList<Expression>();
        sums.add(parseMultiplicativeExpression());
        while (true) {
            if (m_tokenizer.nonSymbolTokenEquals('+')) {
                nextToken();
                sums.add(parseMultiplicativeExpression());
            } else {
                // A run of '+' operands is folded into a single add before any '-' is applied, so
                // the subtraction takes the whole sum as its left operand.
                if (sums.size() > 1) {
                    FunctionCall sum = FunctionCall.add(sums);
                    sums.clear();
                    sums.add(sum);
                }
                while (m_tokenizer.nonSymbolTokenEquals('-')) {
                    nextToken();
                    Expression next = parseMultiplicativeExpression();
                    assert (sums.size() == 1);
                    FunctionCall sum = FunctionCall.subtract(sums.get(0), next);
                    sums.clear();
                    sums.add(sum);
                }
                // A '+' after a run of '-' starts a new sum whose first operand is the subtraction
                // built so far.
                if (m_tokenizer.nonSymbolTokenEquals('+'))
                    continue;
                assert (sums.size() == 1);
                return sums.get(0);
            }
        }
    }

    /**
     * @return
     *         the name of the multiplicative function other than multiplication at the current token,
     *         or <code>null</code> if there is none.
     */
    protected String parseMultiplicativeExpressionFunction() {
        if (m_tokenizer.nonSymbolTokenEquals('/'))
            return "internal:divide";
        else if (m_tokenizer.symbolLowerCaseTokenEquals("idiv"))
            return "internal:idiv";
        else if (m_tokenizer.symbolLowerCaseTokenEquals("mod"))
            return "internal:mod";
        else
            return null;
    }

    /**
     * Parses the {@link MultiplicativeExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseMultiplicativeExpression() throws ParsingException, IOException {
        // Products use the same grouping as sums: "a * b / c" becomes divide(multiply([a, b]), c),
        // and "a / b * c" becomes multiply([divide(a, b), c]).
        List<Expression> products = new ArrayList<Expression>();
        products.add(parseUnaryExpression());
        while (true) {
            if (m_tokenizer.nonSymbolTokenEquals('*')) {
                nextToken();
                products.add(parseUnaryExpression());
            } else {
                if (products.size() > 1) {
                    FunctionCall product = FunctionCall.create("internal:multiply", products);
                    products.clear();
                    products.add(product);
                }
                String functionName;
                // Each '/', IDIV or MOD call takes exactly two arguments: the single expression
                // folded so far and the next unary operand.
                while ((functionName = parseMultiplicativeExpressionFunction()) != null) {
                    nextToken();
                    products.add(parseUnaryExpression());
                    FunctionCall product = FunctionCall.create(functionName, products);
                    products.clear();
                    products.add(product);
                }
                if (m_tokenizer.nonSymbolTokenEquals('*'))
                    continue;
                assert (products.size() == 1);
                return products.get(0);
            }
        }
    }

    /**
     * Parses the current number token as a negative literal of the given datatype.
     */
    protected Expression parseNegatedNumber(Datatype datatype) throws ParsingException, IOException {
        // The lexical form is the current number token with "-" in front, and the datatype is
        // taken from the caller rather than from the token.
        String lexicalForm = "-" + m_tokenizer.getToken();
        ResourceValue result = new JRDFoxResourceValue(lexicalForm, datatype);
        nextToken();
        return Literal.create(result.getLexicalForm(), result.getDatatype());
    }

    /**
     * Parses the {@link UnaryExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parseUnaryExpression() throws ParsingException, IOException {
        String functionName = null;
        if (m_tokenizer.nonSymbolTokenEquals('!')) {
            nextToken();
            functionName = "internal:logical-not";
        } else if (m_tokenizer.nonSymbolTokenEquals('+')) {
            // A sign directly before a number is folded into the literal: "+5" yields the literal
            // "5" and "-5" yields "-5". A sign before anything else becomes a unary function over
            // the primary expression, for example "-?x".
            nextToken();
            if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent())
                return parseTerm();
            functionName = "internal:numeric-unary-plus";
        } else if (m_tokenizer.nonSymbolTokenEquals('-')) {
            nextToken();
            switch (m_tokenizer.getTokenType()) {
                case INTEGER:
                    return parseNegatedNumber(Datatype.XSD_INTEGER);
                case DECIMAL:
                    return parseNegatedNumber(Datatype.XSD_DECIMAL);
                case INTEGER_WITH_EXPONENT:
                case DECIMAL_WITH_EXPONENT:
                    return parseNegatedNumber(Datatype.XSD_DOUBLE);
                default:
                    functionName = "internal:numeric-unary-minus";
                    break;
            }
        }
        Expression result = parsePrimaryExpression();
        if (functionName != null) {
            List<Expression> arguments = new ArrayList<Expression>();
            arguments.add(result);
            result = FunctionCall.create(functionName, arguments);
        }
        return result;
    }

    /**
     * Parses the {@link FunctionCall}.
     * 
     * @return
     *         the {@link FunctionCall} representing the parsed function call.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected FunctionCall parseFunctionCallExpression() throws ParsingException, IOException {
        String functionName;
        if (m_tokenizer.isSymbol()) {
            functionName = m_tokenizer.getToken();
            m_tokenizer.nextToken();
        } else {
            functionName = parseIRI();
            if (functionName == null)
                throw new ParsingException("Function name expected.");
        }
        return parseFunctionCallExpression(functionName);
    }

    /**
     * Parses the {@link FunctionCall}.
     * 
     * @return
     *         the {@link FunctionCall} representing the parsed function call.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected FunctionCall parseFunctionCallExpression(String functionName) throws ParsingException, IOException {
        List<Expression> arguments = new ArrayList<Expression>();
        if (!m_tokenizer.nonSymbolTokenEquals('('))
            throw new ParsingException("Expected '('.");
        nextToken();
        // DISTINCT is recognised only directly after '(' and is passed on as a flag, not as an
        // argument.
        boolean isDistinct = m_tokenizer.symbolLowerCaseTokenEquals("distinct");
        if (isDistinct)
            nextToken();
        if (m_tokenizer.nonSymbolTokenEquals('*')) {
            nextToken();
            // A '*' argument, as in COUNT(*), is represented by the marker IRI
            // "internal:argument-*" and allows no further arguments.
            arguments.add(IRI.create("internal:argument-*"));
        } else if (!m_tokenizer.nonSymbolTokenEquals(')') && !m_tokenizer.nonSymbolTokenEquals(';')) {
            arguments.add(parseConditionalOrExpression());
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                arguments.add(parseConditionalOrExpression());
            }
        }
        List<FunctionCall.ScalarValue> scalarValues = new ArrayList<FunctionCall.ScalarValue>();
        // Scalar values follow the arguments as "; name = \"value\"" pairs. Each name must be a
        // symbol and each value a quoted string.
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
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("Expression list should be terminated by ')'.");
        nextToken();
        // A one-argument IRI or URI call gets the base IRI appended as a second literal argument.
        // The name check is case-sensitive, so only these exact spellings trigger it.
        if (arguments.size() == 1 && (functionName.equals("IRI") || functionName.equals("URI"))) {
            ResourceValue baseIRIValue = new JRDFoxResourceValue(m_baseIRI.toString(), Datatype.IRI_REFERENCE);
            arguments.add(Literal.create(baseIRIValue.getLexicalForm(), baseIRIValue.getDatatype()));
        }
        return FunctionCall.create(functionName, isDistinct, scalarValues, arguments);
    }

    /**
     * Parses the {@link PrimaryExpression}.
     * 
     * @return
     *         an {@link Expression} representing the parsed expression.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected Expression parsePrimaryExpression() throws ParsingException, IOException {
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            Expression result = parseConditionalOrExpression();
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Unbalanced parentheses in a built-in expression.");
            nextToken();
            return result;
        }
        else if (m_tokenizer.isVariable())
            return parseVariable();
        else if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
            nextToken();
            return parseExistenceExpression(false);
        } 
        else if (m_tokenizer.symbolLowerCaseTokenEquals("exists"))
            return parseExistenceExpression(true);
        else if (m_tokenizer.isSymbol()) {
            // A symbol other than "a", TRUE or FALSE is taken as a function name and must be
            // followed by '('.
            if (m_tokenizer.tokenEqualsNoType('a')) {
                nextToken();
                return IRI.RDF_TYPE;
            }
            else if (m_tokenizer.symbolLowerCaseTokenEquals("true")) {
                nextToken();
                return Literal.create("true", Datatype.XSD_BOOLEAN);
            } 
            else if (m_tokenizer.symbolLowerCaseTokenEquals("false")) {
                nextToken();
                return Literal.create("false", Datatype.XSD_BOOLEAN);
            }
            else {
                String functionName = m_tokenizer.getToken();
                nextToken();
                return parseFunctionCallExpression(functionName);
            }
        }
        else {
            ResourceValue resourceValue = parseResource();
            switch (resourceValue.getDatatype()) {
                case IRI_REFERENCE:
                    // An IRI followed by '(' is a call to a function named by that IRI; without
                    // '(' it is an IRI constant.
                    if (m_tokenizer.nonSymbolTokenEquals('('))
                        return parseFunctionCallExpression(resourceValue.getLexicalForm());
                    else 
                        return IRI.create(resourceValue.getLexicalForm());
                case BLANK_NODE:
                    return BlankNode.create(resourceValue.getLexicalForm());
                default:
                    return Literal.create(resourceValue.getLexicalForm(), resourceValue.getDatatype());
            }
        }
    }

    /**
     * Parses the {@link ExistenceExpression}.
     * 
     * @param positive
     *            whether an <code>EXISTS</code> or <code>NOT EXISTS</code> was parsed.
     * @return
     *         an {@link ExistenceExpression} representing the parsed filter.
     * @throws ParsingException
     *             if an problem occurs while parsing.
     * @throws IOException
     *             if an problem occurs while reading from the input.
     */
    protected ExistenceExpression parseExistenceExpression(boolean positive) throws ParsingException, IOException {
        // Both callers leave the EXISTS keyword unconsumed so that it is checked and consumed
        // here.
        if (!m_tokenizer.symbolLowerCaseTokenEquals("exists"))
            throw new ParsingException("'EXISTS' expected.");
        nextToken();
        return ExistenceExpression.create(positive, parseExistenceExpressionArgument());
    }

    /**
     * Called after a prefix mapping has been parsed and before it is declared.
     */
    protected abstract void prefixMappingParsed(String prefixName, String prefixIRI) throws ParsingException, IOException;

    /**
     * Parses the group graph pattern following <code>EXISTS</code>.
     */
    protected abstract GroupGraphPattern parseExistenceExpressionArgument() throws ParsingException, IOException;

}
