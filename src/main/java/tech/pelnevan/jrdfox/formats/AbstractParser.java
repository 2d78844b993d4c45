/*
 * Turns tokens from a TurtleTokenizer into logic objects: terms, resources, atoms, FILTER and BIND
 * atoms, negations, aggregates and built-in expressions. Parsing is recursive descent over one
 * shared current token. Most parse methods start on the first token of their construct and return
 * on the token just after it, while the is-methods only peek. Prefixed names are expanded through
 * m_prefixes, which parsePrefixMapping extends, so a prefix must be declared before it is used.
 * Expressions descend a precedence chain from || down to primary expressions, and subclasses
 * supply the EXISTS argument and a hook for prefix declarations.
 */
package tech.pelnevan.jrdfox.formats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.Aggregate;
import tech.pelnevan.jrdfox.logic.AggregateBind;
import tech.pelnevan.jrdfox.logic.Atom;
import tech.pelnevan.jrdfox.logic.BindAtom;
import tech.pelnevan.jrdfox.logic.BlankNode;
import tech.pelnevan.jrdfox.logic.BodyFormula;
import tech.pelnevan.jrdfox.logic.BuiltinExpression;
import tech.pelnevan.jrdfox.logic.BuiltinFunctionCall;
import tech.pelnevan.jrdfox.logic.Conjunction;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.FilterAtom;
import tech.pelnevan.jrdfox.logic.Formula;
import tech.pelnevan.jrdfox.logic.IRI;
import tech.pelnevan.jrdfox.logic.Literal;
import tech.pelnevan.jrdfox.logic.Negation;
import tech.pelnevan.jrdfox.logic.Term;
import tech.pelnevan.jrdfox.logic.TupleTableName;
import tech.pelnevan.jrdfox.logic.Variable;

/**
 * Neither field is assigned in this class, so a subclass must set m_tokenizer and m_prefixes
 * before calling any parse method. The tokenizer's current token is the parser's only position
 * state.
 */
public abstract class AbstractParser {

    protected TurtleTokenizer m_tokenizer;
    /**
     * parseIRI reads it to expand prefixed names and parsePrefixMapping adds to it, so a
     * declaration affects every later parse through this parser.
     */
    protected Prefixes m_prefixes;

    /**
     * Advances and rejects an error token at once, so callers can assume the new current token is
     * valid.
     */
    protected void nextToken() throws ParsingException,IOException {
        m_tokenizer.nextToken();
        if (m_tokenizer.isErrorToken())
            throw new ParsingException("Invalid token.");
    }

    /**
     * Skips input after a parse error, up to and including the next non-symbol token equal to c1
     * or c2, or until the tokenizer is no longer good. If the token after that point is itself an
     * error token, the whole skip is repeated, so the method returns only once the current token
     * is not an error token. For example, with c1 set to '.', the rest of a broken statement is
     * dropped up to its terminating dot.
     */
    protected void recoverFromErrorBySkippingAfterNext(char c1,char c2) throws IOException {
        do { 
            // The raw m_tokenizer.nextToken is used here and in the inner loop, so tokens met
            // while skipping never raise a ParsingException.
            m_tokenizer.recover();
            while (m_tokenizer.isGood() && (!m_tokenizer.isNonSymbol() || (!m_tokenizer.tokenEqualsNoType(c1) && !m_tokenizer.tokenEqualsNoType(c2))))
                m_tokenizer.nextToken();
            // Consumes the delimiter itself, so parsing resumes on the token after it.
            m_tokenizer.nextToken();
        }
        while (m_tokenizer.isErrorToken());
    }

    /**
     * Expects a namespace-only prefixed name such as ex: followed by an <IRI>. The hook
     * prefixMappingParsed sees the raw pair before m_prefixes is updated. A declaration that
     * m_prefixes rejects therefore raises a ParsingException after the hook has already run.
     */
    protected void parsePrefixMapping() throws ParsingException,IOException {
        if (!m_tokenizer.is_PNAME_NS())
            throw new ParsingException("Prefix name expected.");
        String prefixName=m_tokenizer.getToken();
        nextToken();
        if (!m_tokenizer.isQuotedIRI())
            throw new ParsingException("Prefix IRI of the form <IRI> expected.");
        String prefixIRI=m_tokenizer.getToken();
        nextToken();
        prefixMappingParsed(prefixName,prefixIRI);
        if (!m_prefixes.declarePrefix(prefixName,prefixIRI))
            throw new ParsingException("Could not declare prefix '"+prefixName+"' as IRI '<"+prefixIRI+">'.");
    }

    /**
     * The name is read with getToken(1) before advancing, because after nextToken the tokenizer
     * describes the following token.
     */
    protected Variable parseVariable() throws ParsingException,IOException {
        if (!m_tokenizer.isVariable())
            throw new ParsingException("Variable expected.");
        String variableName=m_tokenizer.getToken(1);
        nextToken();
        return Variable.create(variableName);
    }

    /**
     * Peeks only. It returns true when the current token is a variable or a token on which
     * parseResource begins a resource.
     */
    protected boolean isTerm() {
        return m_tokenizer.isVariable() || isResource();
    }

    /**
     * Variables are handled directly. Any other token goes through parseResource, and the
     * resulting datatype selects the term class: IRI_REFERENCE gives an IRI, BLANK_NODE a
     * BlankNode, and every other datatype a Literal of that datatype. For example, 42 becomes
     * Literal("42", XSD_INTEGER).
     */
    protected Term parseTerm() throws ParsingException,IOException {
        if (m_tokenizer.isVariable())
            return parseVariable();
        else {
            ResourceValue resourceValue=parseResource();
            switch (resourceValue.m_datatype) {
                case IRI_REFERENCE:
                    return IRI.create(resourceValue.m_lexicalForm);
                case BLANK_NODE:
                    return BlankNode.create(resourceValue.m_lexicalForm);
                default:
                    return Literal.create(resourceValue.m_lexicalForm,resourceValue.m_datatype);
            }
        }
    }

    /**
     * Returns the text of a quoted <IRI> as the tokenizer gives it, or expands a prefixed name
     * through m_prefixes. For any other token it returns null without consuming anything, which
     * callers use to try other alternatives or to report a missing IRI. A prefixed name is
     * consumed before it is decoded, so a decode failure throws with the tokenizer already past
     * the name.
     */
    protected String parseIRI() throws ParsingException,IOException {
        if (m_tokenizer.isQuotedIRI()) {
            String token=m_tokenizer.getToken();
            nextToken();
            return token;
        }
        else if ((m_tokenizer.is_PNAME_LN() || m_tokenizer.is_PNAME_NS())) {
            String localIRI=m_tokenizer.getToken();
            nextToken();
            StringBuilder iri=new StringBuilder();
            // decodeIRI writes the expansion into iri and reports through its result whether the
            // token had a prefix and whether that prefix is bound. Only a result other than those
            // two failures yields the IRI.
            Prefixes.DecodeResult decodeResult=m_prefixes.decodeIRI(localIRI,iri);
            if (decodeResult==Prefixes.DecodeResult.NO_PREFIX_NAME)
                throw new ParsingException("Token '"+localIRI+"' does not contain a prefix name.");
            else if (decodeResult==Prefixes.DecodeResult.PREFIX_NAME_NOT_BOUND)
                throw new ParsingException("The prefix name in the local IRI '"+localIRI+"' has not been bound.");
            else
                return iri.toString();
        }
        else
            return null;
    }

    /**
     * Peeks without consuming and lists the same start tokens that parseResource accepts. A lone
     * '-' or '+' counts here, even though parseResource then requires a number after it.
     */
    protected boolean isResource() {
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
     * Tries the alternatives in a fixed order and returns the lexical form paired with a Datatype.
     * parseIRI runs first, so prefixed names and <IRI>s take precedence over the other cases. The
     * keyword a maps to the rdf:type IRI. true and false match in any letter case, keep the token
     * text as written, and are typed RDF_PLAIN_LITERAL. A token that fits no branch raises
     * "Resource expected." without being consumed.
     */
    protected ResourceValue parseResource() throws ParsingException,IOException {
        String lexicalForm=null;
        Datatype datatype=null;
        lexicalForm=parseIRI();
        if (lexicalForm!=null)
            datatype=Datatype.IRI_REFERENCE;
        else if (m_tokenizer.symbolTokenEquals("a")) {
            lexicalForm=IRI.RDF_TYPE.getIRI();
            datatype=Datatype.IRI_REFERENCE;
            nextToken();
        }
        else if (m_tokenizer.symbolLowerCaseTokenEquals("true") || m_tokenizer.symbolLowerCaseTokenEquals("false")) {
            lexicalForm=m_tokenizer.getToken();
            datatype=Datatype.RDF_PLAIN_LITERAL;
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals('-') || m_tokenizer.nonSymbolTokenEquals('+')) {
            // The sign is a separate token and is glued onto the following number token. For
            // example, - followed by 12 yields "-12" as XSD_INTEGER, and + followed by 1.5 yields
            // "+1.5" as XSD_DECIMAL.
            char c=m_tokenizer.getToken().charAt(0);
            // After this call the tokenizer describes the number, so the type checks below apply
            // to it and not to the sign.
            nextToken();
            if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent()) {
                lexicalForm=c+m_tokenizer.getToken();
                // Plain integers become XSD_INTEGER and plain decimals XSD_DECIMAL. Anything with
                // an exponent becomes XSD_DOUBLE, so 2.5 yields XSD_DECIMAL and 1e3 XSD_DOUBLE.
                if (m_tokenizer.isInteger())
                    datatype=Datatype.XSD_INTEGER;
                else if (m_tokenizer.isDecimal())
                    datatype=Datatype.XSD_DECIMAL;
                else
                    datatype=Datatype.XSD_DOUBLE;
                nextToken();
            }
            else
                throw new ParsingException("Number expected after - or +.");
        }
        else if (m_tokenizer.isInteger() || m_tokenizer.isIntegerWithExponent() || m_tokenizer.isDecimal() || m_tokenizer.isDecimalWithExponent()) {
            // Unsigned numbers use the same datatype mapping as signed ones. For example, 7 yields
            // "7" as XSD_INTEGER and 3.0e2 yields XSD_DOUBLE.
            lexicalForm=m_tokenizer.getToken();
            if (m_tokenizer.isInteger())
                datatype=Datatype.XSD_INTEGER;
            else if (m_tokenizer.isDecimal())
                datatype=Datatype.XSD_DECIMAL;
            else
                datatype=Datatype.XSD_DOUBLE;
            nextToken();
        }
        else if (m_tokenizer.isQuotedString()) {
            // A quoted string may be followed by a language tag, by ^^ and a datatype IRI, or by
            // nothing. A tag token is appended to the lexical form and gives RDF_PLAIN_LITERAL. A
            // ^^ IRI is mapped through Datatype.value. With neither, the literal is XSD_STRING.
            lexicalForm=m_tokenizer.getToken();
            nextToken();
            // This is checked only after nextToken, because the tag is a separate token that
            // follows the string.
            if (m_tokenizer.isLanguageTag()) {
                StringBuilder taggedLexicalForm=new StringBuilder(lexicalForm);
                m_tokenizer.appendToken(taggedLexicalForm);
                lexicalForm=taggedLexicalForm.toString();
                datatype=Datatype.RDF_PLAIN_LITERAL;
                nextToken();
            }
            else if (m_tokenizer.nonSymbolTokenEquals("^^")) {
                nextToken();
                String datatypeIRI=parseIRI();
                if (datatypeIRI==null)
                    throw new ParsingException("Datatype IRI of a literal is missing.");
                datatype=Datatype.value(datatypeIRI);
            }
            else
                datatype=Datatype.XSD_STRING;
        }
        else if (m_tokenizer.isBlankNode()) {
            // The blank-node label is read with getToken(2) before advancing past the token.
            lexicalForm=m_tokenizer.getToken(2);
            datatype=Datatype.BLANK_NODE;
            nextToken();
        }
        else
            throw new ParsingException("Resource expected.");
        return new ResourceValue(lexicalForm,datatype);
    }

    /**
     * Accepts three forms. [s, p, o] builds an RDF triple atom from exactly three comma-separated
     * terms. Otherwise an IRI names a tuple table, and the next token chooses the shape: '(' gives
     * a positional atom, '[' an abbreviated RDF atom, and anything else a zero-argument atom over
     * that table, with that token left unconsumed.
     */
    protected Atom parseAtom() throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('[')) {
            nextToken();
            Term s=parseTerm();
            if (!m_tokenizer.nonSymbolTokenEquals(','))
                throw new ParsingException("Terms in an RDF atom should be separated by ','.");
            nextToken();
            Term p=parseTerm();
            if (!m_tokenizer.nonSymbolTokenEquals(','))
                throw new ParsingException("Terms in an RDF atom should be separated by ','.");
            nextToken();
            Term o=parseTerm();
            if (!m_tokenizer.nonSymbolTokenEquals(']'))
                throw new ParsingException("An RDF atom should be terminated with ']'.");
            nextToken();
            return Atom.rdf(s,p,o);
        }
        else {
            String tableNameString=parseIRI();
            if (tableNameString==null)
                throw new ParsingException("The tuple table name of an atom is missing.");
            if (m_tokenizer.nonSymbolTokenEquals('('))
                return parseAtomRoundBrackets(tableNameString);
            else if (m_tokenizer.nonSymbolTokenEquals('['))
                return parseAtomSquareBrackets(tableNameString);
            else
                return Atom.create(TupleTableName.create(tableNameString),Collections.emptyList());
        }
    }

    /**
     * Called with '(' as the current token. The comma-separated term list may be empty, so T()
     * gives an atom with no arguments. The EOF check keeps parseTerm from running at end of input,
     * where the missing ')' is reported instead.
     */
    protected Atom parseAtomRoundBrackets(String tableNameString) throws ParsingException,IOException {
        nextToken();
        List<Term> arguments=new ArrayList<Term>();
        if (!m_tokenizer.isEOF() && !m_tokenizer.nonSymbolTokenEquals(')')) { 
            arguments.add(parseTerm());
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                arguments.add(parseTerm());
            }
        }
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("Atom must be terminated by ')'.");
        nextToken();
        return Atom.create(TupleTableName.create(tableNameString),arguments);
    }

    /**
     * Called with '[' as the current token. T[?x] yields the triple ?x rdf:type T, and T[?x, ?y]
     * yields ?x T ?y, so the table IRI serves as the class or as the predicate. A third term or a
     * missing ']' falls through to the final exception.
     */
    protected Atom parseAtomSquareBrackets(String tableNameString) throws ParsingException,IOException {
        nextToken();
        Term s=parseTerm();
        if (m_tokenizer.nonSymbolTokenEquals(']')) {
            nextToken();
            return Atom.rdf(s,IRI.RDF_TYPE,IRI.create(tableNameString));
        }
        else if (m_tokenizer.nonSymbolTokenEquals(',')) {
            nextToken();
            Term o=parseTerm();
            if (m_tokenizer.nonSymbolTokenEquals(']')) {
                nextToken();
                return Atom.rdf(s,IRI.create(tableNameString),o);
            }
        }
        throw new ParsingException("Abbreviated RDF atoms must be unary or binary.");
    }

    /**
     * The current token is the FILTER keyword, which is skipped. The condition then goes through
     * parseConstraintExpression, so it must be parenthesised, an EXISTS or NOT EXISTS test, or a
     * function call.
     */
    protected FilterAtom parseFilterAtom() throws ParsingException,IOException {
        nextToken();
        BuiltinExpression filterExpression=parseConstraintExpression();
        return FilterAtom.create(filterExpression);
    }

    /**
     * Parses BIND(expression AS ?v) after skipping the BIND keyword, with AS matched in any letter
     * case. For example, BIND(?x + 1 AS ?y) yields a BindAtom of internal$add(?x, 1) into ?y.
     */
    protected BindAtom parseBindAtom() throws ParsingException,IOException {
        nextToken();
        if (!m_tokenizer.nonSymbolTokenEquals('('))
            throw new ParsingException("Expected '(' after 'BIND'.");
        nextToken();
        BuiltinExpression bindExpression=parseConditionalOrExpression();
        if (!m_tokenizer.symbolLowerCaseTokenEquals("as"))
            throw new ParsingException("Expected 'AS' after a bind expression.");
        nextToken();
        Variable bindVariable=parseVariable();
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("Expected ')' at the end of 'BIND'.");
        nextToken();
        return BindAtom.create(bindExpression,bindVariable);
    }

    /**
     * Dispatches on the keywords filter and bind in any letter case. Any other token is parsed as
     * an atom.
     */
    protected BodyFormula parseAtomBindFilter() throws ParsingException,IOException {
        if (m_tokenizer.symbolLowerCaseTokenEquals("filter"))
            return parseFilterAtom();
        else if (m_tokenizer.symbolLowerCaseTokenEquals("bind"))
            return parseBindAtom();
        else
            return parseAtom();
    }

    /**
     * The current token is the NOT keyword, which is skipped. An optional EXIST or EXISTS clause
     * lists comma-separated variables and ends with IN. After it comes either a parenthesised,
     * comma-separated list of atoms, binds and filters, or a single one. For example, NOT EXISTS
     * ?y IN (A(?x, ?y), B(?y)) gives a Negation over [?y] and the conjunction of both atoms, while
     * NOT A(?x) gives an empty variable list and the atom alone.
     */
    protected Negation parseNegation() throws ParsingException,IOException {
        nextToken();
        List<Variable> existentialVariables=new ArrayList<Variable>();
        List<BodyFormula> argumentList=new ArrayList<BodyFormula>();
        if (m_tokenizer.symbolLowerCaseTokenEquals("exist") || m_tokenizer.symbolLowerCaseTokenEquals("exists")) {
            nextToken();
            existentialVariables.add(parseVariable());
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                existentialVariables.add(parseVariable());
            }
            if (!m_tokenizer.symbolLowerCaseTokenEquals("in"))
                throw new ParsingException("Expected 'IN' after the existential variables in a 'NOT' atom.");
            nextToken();
        }
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            argumentList.add(parseAtomBindFilter());
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                argumentList.add(parseAtomBindFilter());
            }
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Expected ')' after the conjunction of a 'NOT' atom.");
            nextToken();
        }
        else
            argumentList.add(parseAtomBindFilter());
        // A single formula is used as it is rather than wrapped in a one-element Conjunction.
        // parseAggregate follows the same rule.
        Formula negatedFormula=(argumentList.size()==1 ? (Formula)argumentList.get(0) : Conjunction.create(argumentList));
        return Negation.create(existentialVariables,negatedFormula);
    }

    protected Aggregate parseAggregate() throws ParsingException,IOException {
        // AGGREGATE(Atoms ON Variable* BIND AggregateFunction(Expressions) AS Variable BIND AggregateFunction(Expressions) AS Variable)
        nextToken();
        if (!m_tokenizer.nonSymbolTokenEquals('('))
            throw new ParsingException("Expected '(' after 'AGGREGATE'.");
        nextToken();
        List<BodyFormula> argumentList=new ArrayList<BodyFormula>();
        argumentList.add(parseAtomBindFilter());
        // Body formulas here may be separated by either ',' or '&'.
        while (m_tokenizer.nonSymbolTokenEquals(',') || m_tokenizer.nonSymbolTokenEquals('&')) {
            nextToken();
            argumentList.add(parseAtomBindFilter());
        }
        Formula formula=(argumentList.size()==1 ? (Formula)argumentList.get(0) : Conjunction.create(argumentList));
        if (!m_tokenizer.symbolLowerCaseTokenEquals("on"))
            throw new ParsingException("Expected 'ON' after aggregate atom(s).");
        nextToken();
        List<Term> groupByTerms=new ArrayList<Term>();
        // Group-by variables run until BIND, the closing ')', or a tokenizer that is no longer
        // good, and there may be none. Any other non-variable token raises "Variable expected.".
        while (m_tokenizer.isGood() && !m_tokenizer.symbolLowerCaseTokenEquals("bind") && !m_tokenizer.nonSymbolTokenEquals(')'))
            groupByTerms.add(parseVariable());
        List<AggregateBind> aggregateVariableValues=new ArrayList<AggregateBind>();
        // Each BIND clause yields one AggregateBind, and an aggregate with no BIND gets an empty
        // list. For example, AGGREGATE(P(?x, ?y) ON ?x BIND count(DISTINCT ?y) AS ?n) groups on ?x
        // and binds ?n, with distinct true and the single argument ?y.
        while (m_tokenizer.symbolLowerCaseTokenEquals("bind")) {
            nextToken();
            String functionName;
            // The function name is either a bare symbol such as count, taken verbatim, or a
            // resource that must be an IRI. A literal in this position is rejected.
            if (m_tokenizer.isSymbol()) {
                functionName=m_tokenizer.getToken();
                nextToken();
            }
            else {
                ResourceValue resourceValue=parseResource();
                if (resourceValue.m_datatype!=Datatype.IRI_REFERENCE)
                    throw new ParsingException("An aggregate function name was expected.");
                functionName=resourceValue.m_lexicalForm;
            }
            if (!m_tokenizer.nonSymbolTokenEquals('('))
                throw new ParsingException("Expected '(' after the aggregate function name.");
            nextToken();
            boolean distinct=false;
            // Here DISTINCT sets a flag on the AggregateBind, whereas
            // parseBuiltinFunctionCallExpression records it by renaming the function.
            if (m_tokenizer.symbolLowerCaseTokenEquals("distinct")) {
                distinct=true;
                nextToken();
            }
            List<BuiltinExpression> functionArguments=new ArrayList<BuiltinExpression>();
            if (!m_tokenizer.nonSymbolTokenEquals(')')) { 
                functionArguments.add(parseConditionalOrExpression());
                while (m_tokenizer.nonSymbolTokenEquals(',')) {
                    nextToken();
                    functionArguments.add(parseConditionalOrExpression());
                }
            }
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Expected ')' as termination of the aggregate function arguments.");
            nextToken();
            if (!m_tokenizer.symbolLowerCaseTokenEquals("as"))
                throw new ParsingException("Expected 'AS' after the aggregated expression.");
            nextToken();
            Variable aggregateVariable=parseVariable();
            aggregateVariableValues.add(AggregateBind.create(functionName,distinct,functionArguments,aggregateVariable));
        }
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("Expected ')' as termination of 'AGGREGATE'.");
        nextToken();
        return Aggregate.create(formula,groupByTerms,aggregateVariableValues);
    }

    /**
     * Used for FILTER conditions. A '(' opens a full expression that must be closed by ')'. NOT is
     * skipped and must be followed by EXISTS, giving a negative existence test. EXISTS is left for
     * parseExistenceExpression to consume. Anything else must be a function call, so a bare
     * variable or literal is accepted only inside parentheses.
     */
    protected BuiltinExpression parseConstraintExpression() throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            BuiltinExpression expression=parseConditionalOrExpression();
            if (m_tokenizer.nonSymbolTokenEquals(')'))
                nextToken();
            else
                throw new ParsingException("Unbalanced parentheses in a built-in expression.");
            return expression;
        }
        else if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
            nextToken();
            return parseExistenceExpression(false);
        }
        else if (m_tokenizer.symbolLowerCaseTokenEquals("exists"))
            return parseExistenceExpression(true);
        else
            return parseBuiltinFunctionCallExpression();
    }

    /**
     * Top of the precedence chain: || binds loosest, then &&, then one comparison or IN test, then
     * + and -, then * and /, then a single prefix operator. Each loop folds to the left, so a || b
     * || c becomes or(or(a, b), c).
     */
    protected BuiltinExpression parseConditionalOrExpression() throws ParsingException,IOException {
        BuiltinExpression expression=parseConditionalAndExpression();
        while (m_tokenizer.nonSymbolTokenEquals("||")) {
            // expression || parseConditionalAndExpression()
            nextToken();
            List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
            arguments.add(expression);
            arguments.add(parseConditionalAndExpression());
            expression=BuiltinFunctionCall.logicalOr(arguments);
        }
        return expression;
    }

    /**
     * Same left fold one level down, with relational expressions as operands, so a || b && c
     * groups as a || (b && c).
     */
    protected BuiltinExpression parseConditionalAndExpression() throws ParsingException,IOException {
        BuiltinExpression expression=parseRelationalExpression();
        while (m_tokenizer.nonSymbolTokenEquals("&&")) {
            // expression && parseRelationalExpression()
            nextToken();
            List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
            arguments.add(expression);
            arguments.add(parseRelationalExpression());
            expression=BuiltinFunctionCall.logicalAnd(arguments);
        }
        return expression;
    }

    /**
     * Applies at most one comparison or IN test to the additive expression just parsed. With no
     * operator, the expression is returned unchanged. A second comparison is not consumed here, so
     * in a < b < c the second '<' is left for the caller.
     */
    protected BuiltinExpression parseRelationalExpression() throws ParsingException,IOException {
        BuiltinExpression expression=parseAdditiveExpression();
        List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
        String operationName=null;
        // IN and NOT IN build one call whose first argument is the tested expression and whose
        // remaining arguments are the list members. For example, ?x NOT IN (1, 2) becomes
        // internal$not-in(?x, 1, 2), and ?x IN () gives internal$in with ?x alone.
        if (m_tokenizer.symbolLowerCaseTokenEquals("in") || m_tokenizer.symbolLowerCaseTokenEquals("not")) {
            if (m_tokenizer.symbolLowerCaseTokenEquals("not")) {
                nextToken();
                if (!m_tokenizer.symbolLowerCaseTokenEquals("in"))
                    throw new ParsingException("Expected 'IN' after 'NOT'.");
                operationName="internal$not-in";
            }
            else
                operationName="internal$in";
            // Consumes IN, whether or not NOT came before it.
            nextToken();
            arguments.add(expression);
            if (!m_tokenizer.nonSymbolTokenEquals('('))
                throw new ParsingException("Expected '('.");
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals(')')) {
                arguments.add(parseConditionalOrExpression());
                while (m_tokenizer.nonSymbolTokenEquals(',')) {
                    nextToken();
                    arguments.add(parseConditionalOrExpression());
                }
                if (!m_tokenizer.nonSymbolTokenEquals(')'))
                    throw new ParsingException("Expression list should be terminated by ')'.");
            }
            // Consumes the closing ')', which both the empty-list path and the non-empty-list path
            // leave as the current token.
            nextToken();
        }
        else if (m_tokenizer.nonSymbolTokenEquals('=')) {
            operationName="internal$equal";
            nextToken();
            arguments.add(expression);
            arguments.add(parseAdditiveExpression());
        }
        else if (m_tokenizer.nonSymbolTokenEquals("!=")) {
            operationName="internal$not-equal";
            nextToken();
            arguments.add(expression);
            arguments.add(parseAdditiveExpression());
        }
        else if (m_tokenizer.nonSymbolTokenEquals('<')) {
            operationName="internal$less-than";
            nextToken();
            arguments.add(expression);
            arguments.add(parseAdditiveExpression());
        }
        else if (m_tokenizer.nonSymbolTokenEquals("<=")) {
            operationName="internal$less-equal-than";
            nextToken();
            arguments.add(expression);
            arguments.add(parseAdditiveExpression());
        }
        else if (m_tokenizer.nonSymbolTokenEquals('>')) {
            operationName="internal$greater-than";
            nextToken();
            arguments.add(expression);
            arguments.add(parseAdditiveExpression());
        }
        else if (m_tokenizer.nonSymbolTokenEquals(">=")) {
            operationName="internal$greater-equal-than";
            nextToken();
            arguments.add(expression);
            arguments.add(parseAdditiveExpression());
        }
        if (operationName!=null)
            expression=BuiltinFunctionCall.create(operationName,arguments);
        return expression;
    }

    /**
     * Loops only while the current token is a non-symbol. A symbol, or any non-symbol other than +
     * or -, ends the expression. For example, 1 - 2 - 3 yields
     * internal$subtract(internal$subtract(1, 2), 3).
     */
    protected BuiltinExpression parseAdditiveExpression() throws ParsingException,IOException {
        BuiltinExpression expression=parseMultiplicativeExpression();
        while (m_tokenizer.isNonSymbol()) {
            String operationName=null;
            if (m_tokenizer.nonSymbolTokenEquals('+'))
                operationName="internal$add";
            else if (m_tokenizer.nonSymbolTokenEquals('-'))
                operationName="internal$subtract";
            else
                return expression;
            nextToken();
            List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
            arguments.add(expression);
            arguments.add(parseMultiplicativeExpression());
            expression=BuiltinFunctionCall.create(operationName,arguments);
        }
        return expression;
    }

    /**
     * Same structure as the additive level, for * and /. So 8 / 2 * 3 becomes multiply(divide(8,
     * 2), 3), and 1 + 2 * 3 becomes add(1, multiply(2, 3)).
     */
    protected BuiltinExpression parseMultiplicativeExpression() throws ParsingException,IOException {
        BuiltinExpression expression=parseUnaryExpression();
        while (m_tokenizer.isNonSymbol()) {
            String operationName=null;
            if (m_tokenizer.nonSymbolTokenEquals('*'))
                operationName="internal$multiply";
            else if (m_tokenizer.nonSymbolTokenEquals('/'))
                operationName="internal$divide";
            else
                return expression;
            nextToken();
            List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
            arguments.add(expression);
            arguments.add(parseUnaryExpression());
            expression=BuiltinFunctionCall.create(operationName,arguments);
        }
        return expression;
    }

    /**
     * Accepts at most one prefix operator. The sign is consumed here, so in an expression -5
     * becomes internal$numeric-unary-minus applied to the literal 5, not the literal -5 that
     * parseResource would build. A second prefix, as in !!?x, reaches parsePrimaryExpression on
     * '!' and fails there with "Resource expected.".
     */
    protected BuiltinExpression parseUnaryExpression() throws ParsingException,IOException {
        String operationName=null;
        if (m_tokenizer.nonSymbolTokenEquals('!'))
            operationName="internal$logical-not";
        else if (m_tokenizer.nonSymbolTokenEquals('+'))
            operationName="internal$numeric-unary-plus";
        else if (m_tokenizer.nonSymbolTokenEquals('-'))
            operationName="internal$numeric-unary-minus";
        if (operationName!=null)
            nextToken();
        BuiltinExpression expression=parsePrimaryExpression();
        if (operationName!=null) {
            List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
            arguments.add(expression);
            expression=BuiltinFunctionCall.create(operationName,arguments);
        }
        return expression;
    }

    /**
     * The name is either a bare symbol taken verbatim or an IRI. The argument list is then parsed
     * by the overload below.
     */
    protected BuiltinExpression parseBuiltinFunctionCallExpression() throws ParsingException,IOException {
        String functionName;
        if (m_tokenizer.isSymbol()) {
            functionName=m_tokenizer.getToken();
            m_tokenizer.nextToken();
        }
        else {
            functionName=parseIRI();
            if (functionName==null)
                throw new ParsingException("Function name expected.");
        }
        return parseBuiltinFunctionCallExpression(functionName);
    }

    /**
     * Requires '(' as the current token. A leading DISTINCT appends $distinct to the name, and a
     * lone * becomes the single argument IRI internal$argument-*. Otherwise zero or more
     * comma-separated expressions follow. For example, count(DISTINCT *) yields count$distinct
     * with that one IRI argument, and concat(?a, ?b) yields concat with two arguments.
     */
    protected BuiltinExpression parseBuiltinFunctionCallExpression(String functionName) throws ParsingException,IOException {
        List<BuiltinExpression> arguments=new ArrayList<BuiltinExpression>();
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            boolean isDistinct=false;
            if (m_tokenizer.symbolLowerCaseTokenEquals("distinct")) {
                isDistinct=true;
                m_tokenizer.nextToken();
            }
            if (m_tokenizer.nonSymbolTokenEquals('*')) {
                nextToken();
                if (!m_tokenizer.nonSymbolTokenEquals(')'))
                    throw new ParsingException("The '*' as an aggregate function argument should be followed by ')'.");
                arguments.add(IRI.create("internal$argument-*"));
            }
            else {
                if (!m_tokenizer.nonSymbolTokenEquals(')')) { 
                    arguments.add(parseConditionalOrExpression());
                    while (m_tokenizer.nonSymbolTokenEquals(',')) {
                        nextToken();
                        arguments.add(parseConditionalOrExpression());
                    }
                    if (!m_tokenizer.nonSymbolTokenEquals(')'))
                        throw new ParsingException("Expression list should be terminated by ')'.");
                }
            }
            // Consumes the closing ')', which every path above leaves as the current token.
            m_tokenizer.nextToken();
            return BuiltinFunctionCall.create(functionName+(isDistinct ? "$distinct" : ""),arguments);
        }
        else
            throw new ParsingException("Expected '('.");
    }

    /**
     * Tries these cases in order: a parenthesised expression, a variable, NOT EXISTS or EXISTS,
     * symbol tokens, then resources. Among symbols, a is rdf:type, and true and false become
     * lower-case XSD_BOOLEAN literals. Any other symbol is a function name that must be followed
     * by '('. An IRI followed by '(' is a call to that IRI, otherwise an IRI constant, and other
     * resources become blank nodes or literals as in parseTerm.
     */
    protected BuiltinExpression parsePrimaryExpression() throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            BuiltinExpression expression=parseConditionalOrExpression();
            if (m_tokenizer.nonSymbolTokenEquals(')'))
                nextToken();
            else
                throw new ParsingException("Unbalanced parentheses in a built-in expression.");
            return expression;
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
            if (m_tokenizer.tokenEqualsNoType('a')) {
                nextToken();
                return IRI.RDF_TYPE;
            }
            else if (m_tokenizer.symbolLowerCaseTokenEquals("true")) {
                nextToken();
                return Literal.create("true",Datatype.XSD_BOOLEAN);
            }
            else if (m_tokenizer.symbolLowerCaseTokenEquals("false")) {
                nextToken();
                return Literal.create("false",Datatype.XSD_BOOLEAN);
            }
            else {
                String functionName=m_tokenizer.getToken();
                nextToken();
                return parseBuiltinFunctionCallExpression(functionName);
            }
        }
        else {
            ResourceValue resourceValue=parseResource();
            switch (resourceValue.m_datatype) {
                case IRI_REFERENCE:
                    if (m_tokenizer.nonSymbolTokenEquals('('))
                        return parseBuiltinFunctionCallExpression(resourceValue.m_lexicalForm);
                    else
                        return IRI.create(resourceValue.m_lexicalForm);
                case BLANK_NODE:
                    return BlankNode.create(resourceValue.m_lexicalForm);
                default:
                    return Literal.create(resourceValue.m_lexicalForm,resourceValue.m_datatype);
            }
        }
    }

    /**
     * positive is false when the caller has already consumed NOT. Either way the current token
     * must be EXISTS, which is consumed here before the subclass parses the argument.
     */
    protected BuiltinExpression parseExistenceExpression(boolean positive) throws ParsingException,IOException {
        if (m_tokenizer.symbolLowerCaseTokenEquals("exists")) {
            nextToken();
            return ExistenceExpression.create(positive,parseExistenceExpressionArgument());
        }
        else
            throw new ParsingException("'EXISTS' expected.");
    }

    /**
     * Supplies the formula that follows EXISTS. It is called with the tokenizer on the first token
     * after that keyword.
     */
    protected abstract Formula parseExistenceExpressionArgument() throws ParsingException,IOException;

    /**
     * Called by parsePrefixMapping with the raw prefix name and IRI text, after both tokens are
     * consumed and before m_prefixes is updated. An exception thrown here stops the declaration.
     */
    protected abstract void prefixMappingParsed(String prefixName,String prefixIRI) throws ParsingException,IOException;

}
