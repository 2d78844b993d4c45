/*
 * Recursive-descent parser that turns SPARQL text into statement objects: SELECT, ASK and
 * CONSTRUCT queries, DELETE/INSERT updates, graph management updates, and LOAD or UNLOAD. A
 * CommonTokenizer over a UTF-8 or UTF-16 input source supplies tokens. Each parse method expects
 * the tokenizer to sit on the first token of its construct and leaves it on the first token after
 * that construct. parseNextStatementInternal first reads PREFIX and BASE declarations and then
 * dispatches on the leading keyword. Group patterns, property lists, collections, nested blank
 * nodes and property paths are all flattened into lists of conjuncts. The prefixes and base IRI
 * carry over from one statement to the next, while the counter for anonymous blank nodes restarts
 * at zero for each statement.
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
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.formats.internal.AbstractParser;
import tech.pelnevan.jrdfox.formats.internal.CommonTokenizer;
import tech.pelnevan.jrdfox.formats.internal.InputSource;
import tech.pelnevan.jrdfox.formats.internal.UTF16InputSource;
import tech.pelnevan.jrdfox.formats.internal.UTF8InputSource;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.path.AlternativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.CountingPath;
import tech.pelnevan.jrdfox.logic.sparql.path.InversePath;
import tech.pelnevan.jrdfox.logic.sparql.path.NegativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.Path;
import tech.pelnevan.jrdfox.logic.sparql.path.ResourcePath;
import tech.pelnevan.jrdfox.logic.sparql.path.SequencePath;
import tech.pelnevan.jrdfox.logic.sparql.pattern.BindPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.DisjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.FilterPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.MinusPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.OptionalPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.PathPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.SubselectPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TupleTablePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.GraphUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.LoadUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

/**
 * Holds the tokenizer, prefixes and base IRI in inherited fields. A single instance can parse
 * several statements in sequence from one input.
 */
public class SPARQLParser extends AbstractParser {

    /**
     * The source the tokenizer reads from. It is set once by the constructor.
     */
    protected final InputSource m_inputSource;
    /**
     * Numbers the generated blank nodes. It is reset to zero at the start of every statement, so
     * labels such as anonymous0 can repeat across statements but never within one statement.
     */
    protected int m_nextAnonymousBNodeID;

    /**
     * Declares a prefix read from a PREFIX clause. If a BASE has been seen, the IRI is resolved
     * against it first. An invalid prefix name is rejected, and so is a REPLACED_EXISTING result,
     * so a second declaration of the same prefix raises an error.
     */
    @Override
    protected void prefixMappingParsed(String prefix, String iri) throws ParsingException {
        if (m_baseIRI != null)
            iri = m_baseIRI.resolve(iri).toString();
        Prefixes.DeclareResult declareResult = m_prefixes.declarePrefix(prefix, iri);
        if (declareResult == Prefixes.DeclareResult.INVALID_PREFIX_NAME)
            throw new ParsingException("Could not declare prefix '" + prefix + "' as IRI '<" + iri + ">'.");
        else if (declareResult == Prefixes.DeclareResult.REPLACED_EXISTING)
            throw new ParsingException("Prefix '" + prefix + "' has already been declared.");
    }

    /**
     * Consumes the BASE keyword and the IRI token, which must be in <...> form, and sets the
     * base IRI for everything parsed afterwards.
     */
    protected void parseBase() throws ParsingException, IOException {
        // Skips the BASE keyword so that the current token is the IRI.
        nextToken();
        if (!m_tokenizer.isQuotedIRI())
            throw new ParsingException("Base IRI of the form <IRI> expected.");
        // URI.create signals a malformed IRI with IllegalArgumentException, not ParsingException.
        m_baseIRI = URI.create(m_tokenizer.getToken());
        nextToken();
    }

    /**
     * The post-increment makes the first call in a statement yield anonymous0 and the next yield
     * anonymous1.
     */
    protected Term nextAnonymousBNode() {
        return BlankNode.create(String.format("anonymous%d", m_nextAnonymousBNodeID++));
    }

    /**
     * Returns false only when variables are forbidden and the term is a Variable. DATA updates
     * pass noVariables=true, while templates pass false.
     */
    protected boolean isValidFactPatternTerm(Term term, boolean noVariables) {
        return !noVariables || !(term instanceof Variable);
    }

    /**
     * Checks a template or data block. A GRAPH conjunct must wrap a plain conjunction whose
     * members are all triples, and its graph term is checked as well. Tuple table conjuncts need
     * allowTupleTables. Any other conjunct fails. An empty conjunction passes.
     */
    protected boolean isValidFactPattern(ConjunctionPattern pattern, boolean allowTupleTables, boolean noVariables) {
        // Returns false at the first offending conjunct, so the whole pattern is rejected if any
        // one conjunct fails.
        for (QueryPattern conjunct : pattern.getConjuncts())
            if (conjunct instanceof GraphPattern) {
                GraphPattern graphPattern = (GraphPattern) conjunct;
                // A GRAPH block whose argument came from a nested SELECT is a SubselectPattern,
                // not a ConjunctionPattern, so it fails here.
                if (graphPattern.getArgument() instanceof ConjunctionPattern && isValidFactPatternTerm(graphPattern.getGraph(), noVariables)) {
                    for (QueryPattern queryPattern : ((ConjunctionPattern) graphPattern.getArgument()).getConjuncts()) {
                        if (queryPattern instanceof TriplePattern) {
                            TriplePattern triplePattern = (TriplePattern) queryPattern;
                            if (!(isValidFactPatternTerm(triplePattern.getSubject(), noVariables) && isValidFactPatternTerm(triplePattern.getPredicate(), noVariables) && isValidFactPatternTerm(triplePattern.getObject(), noVariables)))
                                return false;
                        } else
                            return false;
                    }
                } else
                    return false;
            } else if (conjunct instanceof TriplePattern) {
                TriplePattern triplePattern = (TriplePattern) conjunct;
                if (!(isValidFactPatternTerm(triplePattern.getSubject(), noVariables) && isValidFactPatternTerm(triplePattern.getPredicate(), noVariables) && isValidFactPatternTerm(triplePattern.getObject(), noVariables)))
                    return false;
            } else if (conjunct instanceof TupleTablePattern) {
                // Tuple table conjuncts are rejected for CONSTRUCT templates, which pass false
                // here, and accepted in DELETE and INSERT templates and DATA blocks.
                if (!allowTupleTables)
                    return false;
                for (Term term : ((TupleTablePattern) conjunct).getArguments())
                    if (!isValidFactPatternTerm(term, noVariables))
                        return false;
            } else
                return false;
        return true;
    }

    /**
     * Called by the base parser for the argument of an existence expression. The argument is read
     * as a full group graph pattern, so a braced nested SELECT is accepted too.
     */
    @Override
    protected GroupGraphPattern parseExistenceExpressionArgument() throws ParsingException, IOException {
        return parseGroupGraphPattern();
    }

    /**
     * Maps ? to ZERO_OR_ONE, * to ZERO_OR_ANY and + to ONE_OR_ANY, storing the result in the
     * reference. The token is consumed only on a match. On false, both the token and the reference
     * are left untouched.
     */
    protected boolean parsePathModifier(Ref<CountingPath.PathCountType> pathCountType) throws ParsingException, IOException {
        if (m_tokenizer.nonSymbolTokenEquals('?'))
            pathCountType.m_element = CountingPath.PathCountType.ZERO_OR_ONE;
        else if (m_tokenizer.nonSymbolTokenEquals('*'))
            pathCountType.m_element = CountingPath.PathCountType.ZERO_OR_ANY;
        else if (m_tokenizer.nonSymbolTokenEquals('+'))
            pathCountType.m_element = CountingPath.PathCountType.ONE_OR_ANY;
        else
            return false;
        nextToken();
        return true;
    }

    /**
     * Reads one member of a negated property set: an optional ^ that marks an inverse, then a
     * resource. Anything else, such as a nested path or a variable, raises an error.
     */
    protected NegativePath.NegatedPath parseOneInPropertySet() throws ParsingException, IOException {
        boolean isInverse;
        if (m_tokenizer.nonSymbolTokenEquals('^')) {
            nextToken();
            isInverse = true;
        } else
            isInverse = false;
        if (isResource()) {
            Resource resource = (Resource) parseTerm();
            return new NegativePath.NegatedPath(resource, isInverse);
        } else
            throw new ParsingException("Invalid negated property path.");
    }

    /**
     * Accepts either a single member, as in !ex:p, or a bar-separated list in parentheses, as in
     * !(ex:p|^ex:q). Empty parentheses, as in !(), produce an empty list for NegativePath.create.
     */
    protected Path parseNegativePath() throws ParsingException, IOException {
        assert m_tokenizer.nonSymbolTokenEquals('!');
        nextToken();
        List<NegativePath.NegatedPath> negatedPaths = new ArrayList<>();
        // Only the parenthesised form may contain a bar. In the single form, a bar after the
        // member is left for the alternative-path level.
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals(')')) {
                negatedPaths.add(parseOneInPropertySet());
                while (m_tokenizer.nonSymbolTokenEquals('|')) {
                    nextToken();
                    negatedPaths.add(parseOneInPropertySet());
                }
            }
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Unbalanced parentheses in a negated property path.");
            nextToken();
        } else
            negatedPaths.add(parseOneInPropertySet());
        return NegativePath.create(negatedPaths);
    }

    /**
     * Parentheses restart the grammar at the alternative level, so (a|b)/c groups the alternation
     * inside the sequence.
     */
    protected Path parsePrimaryPath() throws ParsingException, IOException {
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            Path path = parsePath();
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Unbalanced parentheses in a property path.");
            nextToken();
            return path;
        } else if (m_tokenizer.nonSymbolTokenEquals('!'))
            return parseNegativePath();
        else if (isResource()) {
            Resource resource = (Resource) parseTerm();
            return ResourcePath.create(resource);
        } else
            throw new ParsingException("Invalid property path.");
    }

    /**
     * A modifier binds only to the primary path just read. For example, ex:p+ becomes
     * CountingPath(ResourcePath(ex:p), ONE_OR_ANY).
     */
    protected Path parseElementaryPath() throws ParsingException, IOException {
        Path path = parsePrimaryPath();
        Ref<CountingPath.PathCountType> pathCountType = new Ref<>();
        if (parsePathModifier(pathCountType))
            return CountingPath.create(path, pathCountType.m_element);
        else
            return path;
    }

    /**
     * The inverse wraps the modified path, so ^ex:p* yields InversePath(CountingPath(ex:p)).
     */
    protected Path parseElementaryOrInversePath() throws ParsingException, IOException {
        if (m_tokenizer.nonSymbolTokenEquals('^')) {
            nextToken();
            Path path = parseElementaryPath();
            return InversePath.create(path);
        } else
            return parseElementaryPath();
    }

    /**
     * A sequence binds tighter than an alternative. A path with no slash is returned unwrapped
     * rather than as a one-element sequence.
     */
    protected Path parseSequencePath() throws ParsingException, IOException {
        Path path = parseElementaryOrInversePath();
        if (m_tokenizer.nonSymbolTokenEquals('/')) {
            List<Path> paths = new ArrayList<>();
            paths.add(path);
            while (m_tokenizer.nonSymbolTokenEquals('/')) {
                nextToken();
                paths.add(parseElementaryOrInversePath());
            }
            return SequencePath.create(paths);
        } else
            return path;
    }

    /**
     * For example, ex:a/ex:b|ex:c yields AlternativePath[SequencePath[ex:a, ex:b], ex:c].
     */
    protected Path parseAlternativePath() throws ParsingException, IOException {
        Path path = parseSequencePath();
        if (m_tokenizer.nonSymbolTokenEquals('|')) {
            List<Path> paths = new ArrayList<>();
            paths.add(path);
            while (m_tokenizer.nonSymbolTokenEquals('|')) {
                nextToken();
                paths.add(parseSequencePath());
            }
            return AlternativePath.create(paths);
        } else
            return path;
    }

    /**
     * Entry point for a full property path. The call chain alternative → sequence → inverse →
     * modifier → primary encodes operator precedence.
     */
    protected Path parsePath() throws ParsingException, IOException {
        return parseAlternativePath();
    }

    /**
     * Reads the predicate slot of a property list. The result goes into m_first for a plain term
     * or variable, or into m_second for a path. It returns false without consuming anything when
     * the token cannot start a predicate, which ends the property list. The caller must clear both
     * slots between calls.
     */
    protected boolean parseTermOrPath(Pair<Term, Path> termOrPath) throws ParsingException, IOException {
        // These three tokens can only start a path, so the whole predicate is handed to the path
        // grammar.
        if (m_tokenizer.nonSymbolTokenEquals('^') || m_tokenizer.nonSymbolTokenEquals('!') || m_tokenizer.nonSymbolTokenEquals('(')) {
            termOrPath.m_second = parsePath();
            return true;
        } else if (m_tokenizer.isVariable()) {
            termOrPath.m_first = parseVariable();
            return true;
        } else if (isResource()) {
            // A resource is read as a plain term first, because it becomes a path only if a path
            // operator follows. The ? character is checked as a modifier token here.
            termOrPath.m_first = parseTerm();
            if (m_tokenizer.nonSymbolTokenEqualsOneOf('?', '*', '+', '/', '|')) {
                // The resource has already been consumed, so the code continues by hand where
                // parseElementaryPath, parseSequencePath and parseAlternativePath would have gone.
                // For example, ex:p/ex:q|ex:r yields Alternative[Sequence[ex:p, ex:q], ex:r].
                termOrPath.m_second = ResourcePath.create((Resource) termOrPath.m_first);
                // Clearing m_first is required because parsePropertyList decides between a triple
                // and a path pattern by whether m_first is null.
                termOrPath.m_first = null;
                Ref<CountingPath.PathCountType> pathCountType = new Ref<>();
                if (parsePathModifier(pathCountType))
                    termOrPath.m_second = CountingPath.create(termOrPath.m_second, pathCountType.m_element);
                if (m_tokenizer.nonSymbolTokenEquals('/')) {
                    List<Path> paths = new ArrayList<>();
                    paths.add(termOrPath.m_second);
                    while (m_tokenizer.nonSymbolTokenEquals('/')) {
                        nextToken();
                        paths.add(parseElementaryOrInversePath());
                    }
                    termOrPath.m_second = SequencePath.create(paths);
                }
                if (m_tokenizer.nonSymbolTokenEquals('|')) {
                    List<Path> paths = new ArrayList<>();
                    paths.add(termOrPath.m_second);
                    while (m_tokenizer.nonSymbolTokenEquals('|')) {
                        nextToken();
                        paths.add(parseSequencePath());
                    }
                    termOrPath.m_second = AlternativePath.create(paths);
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Handles two forms. The multi-variable form, as in (?x ?y) { (1 2) (UNDEF 3) }, has one
     * parenthesised row per tuple. The single-variable form, as in ?x { 1 2 }, has each value as a
     * one-element row. UNDEF is stored as Literal.UNDEF.
     */
    protected ValuesPattern parseValuesPattern() throws ParsingException, IOException {
        assert m_tokenizer.symbolLowerCaseTokenEquals("values");
        nextToken();
        List<Variable> variables = new ArrayList<>();
        List<List<Resource>> valueSets = new ArrayList<>();
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            // Variables are read until the closing parenthesis. An empty list, (), gives zero
            // variables, and each row must then be the empty tuple ().
            while (!m_tokenizer.nonSymbolTokenEquals(')'))
                variables.add(parseVariable());
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("')' expected at the end of the variable list of a 'VALUES' pattern.");
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals('{'))
                throw new ParsingException("'{' expected in the 'VALUES' pattern.");
            nextToken();
            // The isGood guard stops the loop at the end of input. The missing closing brace is
            // then reported by the check after the branches.
            while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}')) {
                if (!m_tokenizer.nonSymbolTokenEquals('('))
                    throw new ParsingException("'(' must be used to start a 'VALUES' tuple.");
                nextToken();
                List<Resource> values = new ArrayList<>();
                valueSets.add(values);
                while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals(')')) {
                    if (m_tokenizer.symbolLowerCaseTokenEquals("undef")) {
                        nextToken();
                        values.add(Literal.UNDEF);
                    } else
                        values.add((Resource) parseTerm());
                }
                if (!m_tokenizer.nonSymbolTokenEquals(')'))
                    throw new ParsingException("')' must be used to end a 'VALUES' tuple.");
                nextToken();
                // The width is checked after each row. For example, variables (?x ?y) with the row
                // (1) give 1 ≠ 2, which raises an error.
                if (variables.size() != values.size())
                    throw new ParsingException("The number of values in a tuple differs from the number of variables.");
            }
        } else {
            variables.add(parseVariable());
            if (!m_tokenizer.nonSymbolTokenEquals('{'))
                throw new ParsingException("'{' expected in the 'VALUES' pattern.");
            nextToken();
            // Each value, including UNDEF, becomes its own one-element row, so ?x { 1 2 } yields
            // the rows [1] and [2].
            while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}')) {
                List<Resource> values = new ArrayList<>();
                valueSets.add(values);
                if (m_tokenizer.symbolLowerCaseTokenEquals("undef")) {
                    nextToken();
                    values.add(Literal.UNDEF);
                } else
                    values.add((Resource) parseTerm());
            }
        }
        if (!m_tokenizer.nonSymbolTokenEquals('}'))
            throw new ParsingException("'}' expected at the end of a 'VALUES' pattern.");
        nextToken();
        return ValuesPattern.create(variables, valueSets);
    }

    /**
     * Expands an RDF collection into first/rest triples on fresh blank nodes. For example, (a b)
     * adds n0 first a, n0 rest n1, n1 first b and n1 rest nil, and returns n0. An empty () returns
     * rdf:nil, adds no triples and leaves nonEmpty unchanged.
     */
    protected Term parseCollection(List<QueryPattern> conjuncts, boolean[] nonEmpty) throws ParsingException, IOException {
        // Consumes the opening parenthesis.
        nextToken();

        Term collection = null;
        Term lastNode = null;
        while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals(')')) {

            // Parse the next collection element
            Term element = parseComplexTerm(conjuncts, nonEmpty);

            // Start a new list node
            Term node = nextAnonymousBNode();

            // Attach the node to the list
            if (lastNode == null)
                collection = node;
            else
                conjuncts.add(TriplePattern.create(lastNode, IRI.RDF_REST, node));
            conjuncts.add(TriplePattern.create(node, IRI.RDF_FIRST, element));
            lastNode = node;
        }

        // This check is also reached when input ends inside the list, because the loop stops once
        // isGood is false.
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("A list should be terminated using the ')' character.");
        nextToken();

        if (collection == null)
            return IRI.RDF_NIL;
        conjuncts.add(TriplePattern.create(lastNode, IRI.RDF_REST, IRI.RDF_NIL));
        // Only a non-empty list sets the flag, because only then were triples added.
        nonEmpty[0] = true;
        return collection;
    }

    /**
     * Turns [ p o ; ... ] into a fresh blank node that is the subject of the enclosed property
     * list, and returns that node. An empty [] returns a fresh node without adding triples.
     */
    protected Term parseNestedObject(List<QueryPattern> conjuncts, boolean[] nonEmpty) throws ParsingException, IOException {
        nextToken();
        Term object = nextAnonymousBNode();
        parsePropertyList(object, conjuncts, nonEmpty);
        if (!m_tokenizer.nonSymbolTokenEquals(']'))
            throw new ParsingException("']' expected.");
        nextToken();
        return object;
    }

    /**
     * Chooses among a bracketed blank node, a parenthesised collection and an ordinary term. The
     * two composite forms add their triples to conjuncts before the term is returned.
     */
    protected Term parseComplexTerm(List<QueryPattern> conjuncts, boolean[] nonEmpty) throws ParsingException, IOException {
        if (m_tokenizer.nonSymbolTokenEquals('['))
            return parseNestedObject(conjuncts, nonEmpty);
        else if (m_tokenizer.nonSymbolTokenEquals('('))
            return parseCollection(conjuncts, nonEmpty);
        else
            return parseTerm();
    }

    /**
     * Adds one pattern per predicate-object pair. A term predicate gives a TriplePattern, and a
     * path predicate gives a PathPattern. Commas repeat the predicate, and semicolons start a new
     * one. Repeated semicolons are skipped, and a trailing semicolon is accepted because the next
     * parseTermOrPath returns false.
     */
    protected void parsePropertyList(Term subject, List<QueryPattern> conjuncts, boolean[] nonEmpty) throws ParsingException, IOException {

        // Parse a property list and then alternate between semicolons and commas to obtain ObjectLists.
        Pair<Term, Path> predicate = new Pair<>();
        while (parseTermOrPath(predicate)) {
            assert (predicate.m_first != null || predicate.m_second != null);

            // Parse the first predicate/object list.
            Term object = parseComplexTerm(conjuncts, nonEmpty);
            if (predicate.m_first != null) {
                Term explicit = null;
                // EXPLICIT and its term become the fourth argument of the triple. This keyword is
                // checked only for term predicates, not for paths.
                if (m_tokenizer.symbolLowerCaseTokenEquals("explicit")) {
                    nextToken();
                    explicit = parseTerm();
                }
                conjuncts.add(TriplePattern.create(subject, predicate.m_first, object, explicit));
            }
            else
                conjuncts.add(PathPattern.create(subject, predicate.m_second, object));
            // Marks that this subject received at least one property, which
            // parseTripleOrPathPatterns requires.
            nonEmpty[0] = true;

            // Parse any additional object lists.
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                Term anotherObject = parseComplexTerm(conjuncts, nonEmpty);
                if (predicate.m_first != null) {
                    Term explicit = null;
                    if (m_tokenizer.symbolLowerCaseTokenEquals("explicit")) {
                        nextToken();
                        explicit = parseTerm();
                    }
                    conjuncts.add(TriplePattern.create(subject, predicate.m_first, anotherObject, explicit));
                }
                else
                    conjuncts.add(PathPattern.create(subject, predicate.m_second, anotherObject));
            }

            // Check for finish.
            if (!m_tokenizer.nonSymbolTokenEquals(';'))
                break;
            // Skips any run of semicolons, so ?s ex:p 1 ;; ex:q 2 is accepted.
            while (m_tokenizer.nonSymbolTokenEquals(';'))
                nextToken();
            // Both slots must be null before the next parseTermOrPath call, because that call
            // fills only one of them.
            predicate.m_first = null;
            predicate.m_second = null;
        }
    }

    /**
     * Parses one subject followed by its property list. The nonEmpty flag records whether any
     * pattern was produced, either for this subject or inside a nested term.
     */
    protected void parseTripleOrPathPatterns(List<QueryPattern> conjuncts) throws ParsingException, IOException {

        // Parse the subject.
        Term subject;
        boolean[] nonEmpty = new boolean[1];
        // IRI token types are read directly as the subject. Variables, literals, blank nodes, [..]
        // and (..) go through parseComplexTerm.
        if (m_tokenizer.isQuotedIRI() || m_tokenizer.is_PNAME_LN() || m_tokenizer.is_PNAME_NS())
            subject = IRI.create(parseIRI());
        else
            subject = parseComplexTerm(conjuncts, nonEmpty);

        // Parse the rest of the lists.
        parsePropertyList(subject, conjuncts, nonEmpty);
        // A bare ?s or [] with no properties fails here. [ ex:p 1 ] on its own passes, because its
        // inner property list already set the flag.
        if (!nonEmpty[0])
            throw new ParsingException("A property of a triple should follow a subject.");
    }

    /**
     * Consumes UNION when it is present, so the do-while loop in the caller reads the next group.
     */
    protected boolean isUnion() throws ParsingException, IOException {
        if (m_tokenizer.symbolLowerCaseTokenEquals("union")) {
            nextToken();
            return true;
        } else
            return false;
    }

    /**
     * Consumes the opening brace. If SELECT follows, the group is a subquery. Otherwise it is an
     * ordinary conjunction.
     */
    protected GroupGraphPattern parseGroupGraphPattern() throws ParsingException, IOException {
        if (!m_tokenizer.nonSymbolTokenEquals('{'))
            throw new ParsingException("'{' expected.");

        // Check if we have a nested select.
        nextToken();
        if (m_tokenizer.symbolLowerCaseTokenEquals("select")) {
            // select=true and top=false, so the subquery accepts USING rather than FROM as its
            // dataset keyword.
            SelectQuery selectQuery = parseSelectQuery(true, false);
            if (!m_tokenizer.nonSymbolTokenEquals('}'))
                throw new ParsingException("'}' expected after a nested SELECT query.");
            nextToken();
            return SubselectPattern.create(selectQuery);
        } else {
            // If the current token is not nested select query, go
            // back to the default behaviour to parse a basic graph
            // pattern after consuming the opening brace.
            return parseConjunctionPatternPastOpenBrace();
        }
    }

    /**
     * Reads conjuncts until the closing brace, with the opening brace already consumed. The
     * ParseState value enforces the dot rules. A dot may not come first or follow another dot. Two
     * triple blocks need a dot between them. Keyword elements such as FILTER may follow a triple
     * block directly.
     */
    protected ConjunctionPattern parseConjunctionPatternPastOpenBrace() throws ParsingException, IOException {

        // Parse a conjunction.
        List<QueryPattern> conjuncts = new ArrayList<>();
        ParseState previous = ParseState.DOT_NOT_ALLOWED;
        while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}'))
            if (m_tokenizer.nonSymbolTokenEquals('.')) {
                // For example, { ?s ?p ?o . . } fails at the second dot, and { . ?s ?p ?o } fails
                // at the first.
                if (previous == ParseState.DOT_NOT_ALLOWED)
                    throw new ParsingException("'.' is not allowed.");
                nextToken();
                previous = ParseState.DOT_NOT_ALLOWED;
            } else if (m_tokenizer.nonSymbolTokenEquals('{')) {

                // Parse a disjunction.
                List<GroupGraphPattern> disjuncts = new ArrayList<>();
                // One or more braced groups joined by UNION become a DisjunctionPattern. A single
                // group is added as it is.
                do {
                    GroupGraphPattern disjunct = parseGroupGraphPattern();
                    disjuncts.add(disjunct);
                } while (isUnion());
                if (disjuncts.size() == 1)
                    conjuncts.add(disjuncts.get(0));
                else
                    conjuncts.add(DisjunctionPattern.create(disjuncts));

                previous = ParseState.DOT_OPTIONAL;
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("bind")) {
                nextToken();
                if (!m_tokenizer.nonSymbolTokenEquals('('))
                    throw new ParsingException("Expected '(' after 'BIND'.");
                nextToken();
                // The expression is parsed without outer parentheses, because BIND's own
                // parentheses are consumed around it.
                Expression expression = parseConditionalOrExpression();
                if (m_tokenizer.symbolLowerCaseTokenEquals("as")) {
                    nextToken();
                } else
                    throw new ParsingException("Expected 'AS' after a bind expression.");
                Variable variable = parseVariable();
                if (!m_tokenizer.nonSymbolTokenEquals(')'))
                    throw new ParsingException("Expected ')' at the end of 'BIND'.");
                nextToken();
                conjuncts.add(BindPattern.create(expression, variable));
                previous = ParseState.DOT_OPTIONAL;
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("filter")) {
                nextToken();
                Expression expression = parseConstraintExpression();
                conjuncts.add(FilterPattern.create(expression));
                previous = ParseState.DOT_OPTIONAL;
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("graph")) {
                nextToken();
                Term graph;
                // GRAPH DEFAULT is represented by Literal.UNDEF as the graph term.
                if (m_tokenizer.symbolLowerCaseTokenEquals("default")) {
                    nextToken();
                    graph = Literal.UNDEF;
                } else
                    graph = parseTerm();
                GroupGraphPattern pattern = parseGroupGraphPattern();
                conjuncts.add(GraphPattern.create(graph, pattern));
                previous = ParseState.DOT_OPTIONAL;
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("minus")) {
                // Parse minus.
                nextToken();
                GroupGraphPattern pattern = parseGroupGraphPattern();
                conjuncts.add(MinusPattern.create(pattern));
                previous = ParseState.DOT_OPTIONAL;
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("optional")) {
                // Parse optional.
                nextToken();
                GroupGraphPattern pattern = parseGroupGraphPattern();
                conjuncts.add(OptionalPattern.create(pattern));
                previous = ParseState.DOT_OPTIONAL;
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("tt")) {
                // Parse a tuple table pattern.
                nextToken();
                if (m_tokenizer.getTokenType() == CommonTokenizer.TokenType.SYMBOL || m_tokenizer.getTokenType() == CommonTokenizer.TokenType.QUOTED_STRING) {
                    TupleTableName tupleTableName = TupleTableName.create(m_tokenizer.getToken());
                    nextToken();
                    if (!m_tokenizer.nonSymbolTokenEquals('{'))
                        throw new ParsingException("'{' expected.");
                    nextToken();
                    List<Term> arguments = new ArrayList<>();
                    Term mask = null;
                    while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}') && !m_tokenizer.symbolLowerCaseTokenEquals("explicit"))
                        arguments.add(parseTerm());
                    if (m_tokenizer.symbolLowerCaseTokenEquals("explicit")) {
                        nextToken();
                        mask = parseTerm();
                    }
                    if (!m_tokenizer.nonSymbolTokenEquals('}'))
                        throw new ParsingException("'}' expected.");
                    nextToken();
                    conjuncts.add(TupleTablePattern.create(tupleTableName, arguments, mask));
                    previous = ParseState.DOT_OPTIONAL;
                } else
                    throw new ParsingException("A tupple table name must be a symbol or a string.");
            } else if (m_tokenizer.symbolLowerCaseTokenEquals("values")) {
                ValuesPattern valuesPattern = parseValuesPattern();
                conjuncts.add(valuesPattern);
                previous = ParseState.DOT_OPTIONAL;
            } else if (previous == ParseState.AFTER_TRIPLE_PATTERN)
                throw new ParsingException("A triple pattern must be terminated by '.' before another triple pattern can be started.");
            else {
                parseTripleOrPathPatterns(conjuncts);
                previous = ParseState.AFTER_TRIPLE_PATTERN;
            }
        if (!m_tokenizer.nonSymbolTokenEquals('}'))
            throw new ParsingException("'}' expected at the end of a basic graph pattern.");
        nextToken();
        return ConjunctionPattern.create(conjuncts);
    }

    /**
     * Besides the IRI token types, the bare symbol a counts as an IRI so it can be a predicate.
     * The comparison is case-sensitive, so A does not match.
     */
    @Override
    protected boolean isIRI() {
        switch (m_tokenizer.getTokenType()) {
            case QUOTED_IRI:
            case PNAME_LN:
            case PNAME_NS:
                return true;
            case SYMBOL:
                return m_tokenizer.getToken().equals("a");
        }
        return false;
    }

    /**
     * Unlike parseGroupGraphPattern, this never checks for a nested SELECT, so the result is
     * always a ConjunctionPattern. It is used for templates and data blocks.
     */
    protected ConjunctionPattern parseConjunctionPattern() throws ParsingException, IOException {
        if (!m_tokenizer.nonSymbolTokenEquals('{'))
            throw new ParsingException("'{' expected.");
        nextToken();
        return parseConjunctionPatternPastOpenBrace();
    }

    /**
     * Only sets the reference and reports a match. The caller consumes the keyword.
     */
    protected boolean parseAscDesc(Ref<QueryBody.SortOrder> sortOrder) {
        if (m_tokenizer.symbolLowerCaseTokenEquals("asc")) {
            sortOrder.m_element = QueryBody.SortOrder.ASCENDING;
            return true;
        } else if (m_tokenizer.symbolLowerCaseTokenEquals("desc")) {
            sortOrder.m_element = QueryBody.SortOrder.DESCENDING;
            return true;
        }
        return false;
    }

    /**
     * Sets isOffset[0] to true for OFFSET and false for LIMIT. The keyword is not consumed here.
     */
    protected boolean parseOffsetLimit(boolean[] isOffset) {
        if (m_tokenizer.symbolLowerCaseTokenEquals("offset")) {
            isOffset[0] = true;
            return true;
        } else if (m_tokenizer.symbolLowerCaseTokenEquals("limit")) {
            isOffset[0] = false;
            return true;
        }
        return false;
    }

    /**
     * Long.parseUnsignedLong rejects a minus sign and values above 2^64−1 with
     * NumberFormatException, which falls through to the ParsingException. The token is consumed
     * only after a successful parse.
     */
    protected void parseOffsetLimitValue(boolean isOffset, QueryBody queryBody) throws ParsingException, IOException {
            if (m_tokenizer.isInteger()) {
                try {
                    long value = Long.parseUnsignedLong(m_tokenizer.getToken());
                    nextToken();
                    if (isOffset)
                        queryBody.setOffset(value);
                    else
                        queryBody.setLimit(value);
                    return;
                } catch (NumberFormatException e) {
                    // Continue below.
                }
            }
            throw new ParsingException(String.format("The %s value must be a nonnegative integer.", isOffset ? "OFFSET" : "LIMIT"));
    }

    /**
     * Clauses are read in a fixed order: FROM or USING, WHERE, GROUP BY, HAVING, ORDER BY, OFFSET
     * and LIMIT, then VALUES. A clause out of this order is left unconsumed for the caller.
     * datasetType chooses which dataset keyword is recognised. NONE reads none.
     */
    protected QueryBody parseQueryBody(DatasetType datasetType, boolean queryBodyMustFollow) throws ParsingException, IOException {
        // The body is created mutable so that the clauses below can fill its lists in place.
        QueryBody queryBody = QueryBody.createMutable();

        // Parse the FROM.
        switch (datasetType) {
            case NONE:
                break;
            case FROM:
            case USING:
                // Any number of dataset clauses may appear. Those with NAMED go to the named graph
                // list, and the rest go to the default graph list.
                while (m_tokenizer.symbolLowerCaseTokenEquals(datasetType == DatasetType.FROM ? "from" : "using")) {
                    nextToken();
                    if (m_tokenizer.symbolLowerCaseTokenEquals("named")) {
                        nextToken();
                        queryBody.getDatasetNamedGraphs().add(parseResource().toResource());
                    } else
                        queryBody.getDatasetDefaultGraphs().add(parseResource().toResource());
                }
        }

        // Parse the WHERE pattern.
        if (m_tokenizer.symbolLowerCaseTokenEquals("where"))
            nextToken();
        else {
            // The WHERE keyword is optional unless the caller requires it, but the braced pattern
            // that follows is always required.
            if (queryBodyMustFollow)
                throw new ParsingException("'WHERE' expected.");
        }
        GroupGraphPattern wherePattern = parseGroupGraphPattern();
        queryBody.setWherePattern(wherePattern);

        // Parse the GROUP BY.
        boolean lastPass;
        if (m_tokenizer.symbolLowerCaseTokenEquals("group")) {
            nextToken();
            if (!m_tokenizer.symbolLowerCaseTokenEquals("by"))
                throw new ParsingException("'BY' expected after 'GROUP'.");
            nextToken();
            // Accepted forms are (expr AS ?v), (?v), which aliases the variable to itself, (expr)
            // with no variable, a bare ?v, or a constraint expression such as a function call.
            do {
                Expression groupByExpression;
                Variable groupByVariable;
                if (m_tokenizer.nonSymbolTokenEquals('(')) {
                    nextToken();
                    groupByExpression = parseConditionalOrExpression();
                    if (m_tokenizer.symbolLowerCaseTokenEquals("as")) {
                        nextToken();
                        groupByVariable = parseVariable();
                        queryBody.getGroupBy().add(new QueryBody.GroupCondition(groupByExpression, groupByVariable));
                    } else if (groupByExpression instanceof Variable)
                        queryBody.getGroupBy().add(new QueryBody.GroupCondition(groupByExpression, (Variable) groupByExpression));
                    else
                        queryBody.getGroupBy().add(new QueryBody.GroupCondition(groupByExpression, null));
                    if (!m_tokenizer.nonSymbolTokenEquals(')'))
                        throw new ParsingException("')' expected in 'GROUP BY' expression.");
                    nextToken();
                } else if (m_tokenizer.isVariable()) {
                    groupByVariable = parseVariable();
                    queryBody.getGroupBy().add(new QueryBody.GroupCondition(groupByVariable, groupByVariable));
                } else {
                    groupByExpression = parseConstraintExpression();
                    queryBody.getGroupBy().add(new QueryBody.GroupCondition(groupByExpression, null));
                }
                // Conditions are read until end of input, a closing brace that ends a subquery, or
                // the keyword of a later clause. For example, GROUP BY ?x ?y LIMIT 5 gives two
                // conditions and stops at LIMIT.
                lastPass = !m_tokenizer.isGood() || m_tokenizer.nonSymbolTokenEquals('}') || m_tokenizer.symbolLowerCaseTokenEquals("having") || m_tokenizer.symbolLowerCaseTokenEquals("order") || m_tokenizer.symbolLowerCaseTokenEquals("offset") || m_tokenizer.symbolLowerCaseTokenEquals("limit") || m_tokenizer.symbolLowerCaseTokenEquals("values");
            } while (!lastPass);
        }

        // Parse the HAVING.
        if (m_tokenizer.symbolLowerCaseTokenEquals("having")) {
            nextToken();
            // Constraint expressions are read one after another until end of input, a closing
            // brace, or a later clause keyword.
            do {
                Expression havingExpression = parseConstraintExpression();
                queryBody.getHaving().add(havingExpression);
                lastPass = !m_tokenizer.isGood() || m_tokenizer.nonSymbolTokenEquals('}') || m_tokenizer.symbolLowerCaseTokenEquals("order") || m_tokenizer.symbolLowerCaseTokenEquals("offset") || m_tokenizer.symbolLowerCaseTokenEquals("limit") || m_tokenizer.symbolLowerCaseTokenEquals("values");
            } while (!lastPass);
        }

        // Parse the ORDER BY.
        if (m_tokenizer.symbolLowerCaseTokenEquals("order")) {
            nextToken();
            if (!m_tokenizer.symbolLowerCaseTokenEquals("by"))
                throw new ParsingException("'BY' expected after 'ORDER'.");
            nextToken();
            // ASC and DESC need a parenthesised expression. A bare variable or constraint
            // expression defaults to ascending order.
            do {
                Ref<QueryBody.SortOrder> sortOrder = new Ref<>();
                Expression orderByExpression;
                if (parseAscDesc(sortOrder)) {
                    nextToken();
                    if (!m_tokenizer.nonSymbolTokenEquals('('))
                        throw new ParsingException("'(' expected after 'ASC' or 'DESC'.");
                    nextToken();
                    orderByExpression = parseConditionalOrExpression();
                    if (!m_tokenizer.nonSymbolTokenEquals(')'))
                        throw new ParsingException("')' expected after the 'ASC' or 'DESC' expression.");
                    nextToken();
                } else if (m_tokenizer.isVariable()) {
                    sortOrder.m_element = QueryBody.SortOrder.ASCENDING;
                    orderByExpression = parseVariable();
                } else {
                    sortOrder.m_element = QueryBody.SortOrder.ASCENDING;
                    orderByExpression = parseConstraintExpression();
                }
                queryBody.getOrderBy().add(new QueryBody.OrderCondition(sortOrder.m_element, orderByExpression));
                lastPass = !m_tokenizer.isGood() || m_tokenizer.nonSymbolTokenEquals('}') || m_tokenizer.symbolLowerCaseTokenEquals("offset") || m_tokenizer.symbolLowerCaseTokenEquals("limit") || m_tokenizer.symbolLowerCaseTokenEquals("values");
            } while (!lastPass);
        }

        // Parse the OFFSET and LIMIT.
        boolean[] isOffset = new boolean[1];
        // OFFSET and LIMIT may appear in either order, at most once each. LIMIT 5 OFFSET 10 is
        // accepted, while LIMIT 5 LIMIT 6 raises an error.
        if (parseOffsetLimit(isOffset)) {
            nextToken();
            parseOffsetLimitValue(isOffset[0], queryBody);
            boolean[] isOther = new boolean[1];
            if (parseOffsetLimit(isOther)) {
                if (isOffset[0] == isOther[0])
                    throw new ParsingException(String.format("At most one %s modifier is allowed.", isOffset[0] ? "OFFSET" : "LIMIT"));
                nextToken();
                parseOffsetLimitValue(isOther[0], queryBody);
            }
        }

        // Parse the VALUES pattern.
        if (m_tokenizer.symbolLowerCaseTokenEquals("values")) {
            ValuesPattern valuesPattern = parseValuesPattern();
            queryBody.setValuesPattern(valuesPattern);
        }
        return queryBody;
    }

    /**
     * select=false parses ASK, which has no projection and sets distinct=true, star=false and an
     * empty selection. top chooses FROM for top-level queries and USING for nested ones. The first
     * nextToken consumes the SELECT or ASK keyword.
     */
    protected SelectQuery parseSelectQuery(boolean select, boolean top) throws ParsingException, IOException {

        // Parse the SELECT.
        nextToken();
        boolean distinct;
        boolean star;
        List<SelectQuery.SelectionPair> selection = new ArrayList<>();
        if (select) {
            if (m_tokenizer.symbolLowerCaseTokenEquals("distinct")) {
                distinct = true;
                nextToken();
            } else {
                // REDUCED is consumed and then treated exactly like no modifier.
                if (m_tokenizer.symbolLowerCaseTokenEquals("reduced"))
                    nextToken();
                distinct = false;
            }

            // Parse the selected list.
            if (m_tokenizer.nonSymbolTokenEquals('*')) {
                star = true;
                nextToken();
            } else {
                star = false;

                // Projection items are read until FROM, WHERE or an opening brace. A query with no
                // items and no star, such as SELECT WHERE {..}, produces an empty selection.
                while (m_tokenizer.isGood() && !m_tokenizer.symbolLowerCaseTokenEquals("from") && !m_tokenizer.symbolLowerCaseTokenEquals("where") && !m_tokenizer.nonSymbolTokenEquals('{')) {
                    if (m_tokenizer.nonSymbolTokenEquals('(')) {
                        nextToken();
                        Expression selectExpression = parseConditionalOrExpression();
                        if (!m_tokenizer.symbolLowerCaseTokenEquals("as"))
                            throw new ParsingException("'AS' expected in the (<function> AS <var>) expression.");
                        nextToken();
                        Variable selectVariable = parseVariable();
                        if (!m_tokenizer.nonSymbolTokenEquals(')'))
                            throw new ParsingException("')' expected in the (<function> AS <var>) expression.");
                        nextToken();
                        selection.add(new SelectQuery.SelectionPair(selectExpression, selectVariable));
                    } else {
                        Variable selectVariable = parseVariable();
                        selection.add(new SelectQuery.SelectionPair(selectVariable, selectVariable));
                    }
                }
            }
        } else {
            distinct = true;
            star = false;
        }

        // Parse the query body.
        DatasetType datasetType = top ? DatasetType.FROM : DatasetType.USING;
        // false means the WHERE keyword is optional, as in SELECT ?x { ... }.
        QueryBody queryBody = parseQueryBody(datasetType, false);

        return SelectQuery.create(distinct, star, selection, queryBody);
    }

    /**
     * Handles CONSTRUCT {template} body, where the template may hold triples and GRAPH blocks with
     * variables but no tuple tables. It also handles CONSTRUCT WHERE {pattern}, where the where
     * pattern doubles as the template and so must meet the same rule.
     */
    protected ConstructQuery parseConstructQuery() throws ParsingException, IOException {

        // Parse the CONSTRUCT.
        nextToken();
        ConjunctionPattern constructPattern = null;
        boolean constructWhere;
        if (m_tokenizer.nonSymbolTokenEquals('{')) {
            constructPattern = parseConjunctionPattern();
            if (!isValidFactPattern(constructPattern, false, false))
                throw new ParsingException("The template of a 'CONSTRUCT' query can contain only triple and quad patterns.");
            constructWhere = false;
        } else
            constructWhere = true;

        // Parse the query body.
        QueryBody queryBody = parseQueryBody(DatasetType.FROM, constructWhere);

        // Materialise the construct pattern in the case of 'CONSTRUCT WHERE'.
        if (constructWhere) {
            // A where pattern that turned out to be a subquery is not a ConjunctionPattern and is
            // rejected.
            if (queryBody.getWherePattern() instanceof ConjunctionPattern) {
                constructPattern = (ConjunctionPattern) queryBody.getWherePattern();
                if (!isValidFactPattern(constructPattern, false, false))
                    throw new ParsingException("Only triple and quad patterns are allowed to occur in a 'CONSTRUCT WHERE' query.");
            } else
                throw new ParsingException("Only triple and quad patterns are allowed to occur in a 'CONSTRUCT WHERE' query.");
        }

        return ConstructQuery.create(constructPattern, queryBody);
    }

    /**
     * Without WITH the graph is null. Forms handled: INSERT DATA, DELETE DATA,
     * DELETE WHERE, DELETE {...} [INSERT {...}] and INSERT {...}, with the last three followed by
     * USING and a WHERE clause.
     */
    protected DeleteInsertUpdate parseDeleteInsertUpdate() throws ParsingException, IOException {

        // Parse the WITH.
        Resource graph = null;
        if (m_tokenizer.symbolLowerCaseTokenEquals("with")) {
            nextToken();
            graph = parseResource().toResource();
        }

        // Parse the DELETE or INSERT.
        boolean isDelete = m_tokenizer.symbolLowerCaseTokenEquals("delete");
        if (isDelete || m_tokenizer.symbolLowerCaseTokenEquals("insert")) {
            nextToken();
            // DATA blocks allow tuple tables but no variables. Their where pattern is an empty
            // conjunction, and the unused template is empty too.
            if (m_tokenizer.symbolLowerCaseTokenEquals("data")) {
                nextToken();
                ConjunctionPattern queryPattern = parseConjunctionPattern();
                if (isValidFactPattern(queryPattern, true, true)) {
                    QueryBody queryBody = QueryBody.createMutable();
                    queryBody.setWherePattern(ConjunctionPattern.create(Collections.emptyList()));
                    ConjunctionPattern emptyPattern = ConjunctionPattern.create(Collections.emptyList());
                    return isDelete ? DeleteInsertUpdate.create(graph, queryPattern, emptyPattern, queryBody) : DeleteInsertUpdate.create(graph, emptyPattern, queryPattern, queryBody);
                } else
                    throw new ParsingException(String.format("Only triple, quad, and tuple table patterns without variables are allowed to occur in a%s DATA' update.", isDelete ? "'DELETE" : "n 'INSERT"));
            } else {
                // Parse the DELETE pattern.
                ConjunctionPattern deletePattern;
                boolean hasTemplate = false;
                if (isDelete) {
                    if (!m_tokenizer.nonSymbolTokenEquals('{')) {
                        // In DELETE WHERE, one pattern serves as both the delete template and the
                        // where pattern. No USING or other body clauses are read in this form.
                        if (m_tokenizer.symbolLowerCaseTokenEquals("where")) {
                            nextToken();
                            ConjunctionPattern queryPattern = parseConjunctionPattern();
                            if (isValidFactPattern(queryPattern, true, false)) {
                                QueryBody queryBody = QueryBody.createMutable();
                                queryBody.setWherePattern(queryPattern);
                                return DeleteInsertUpdate.create(graph, queryPattern, ConjunctionPattern.create(Collections.emptyList()), queryBody);
                            } else
                                throw new ParsingException("Only triple, quad, and tuple table patterns are allowed to occur in a 'DELETE WHERE' update.");
                        } else
                            throw new ParsingException("Invalid text after 'DELETE'.");
                    }
                    deletePattern = parseConjunctionPattern();
                    if (isValidFactPattern(deletePattern, true, false)) {
                        // An INSERT template after a DELETE template is optional.
                        if (m_tokenizer.symbolLowerCaseTokenEquals("insert")) {
                            hasTemplate = true;
                            nextToken();
                        }
                    } else
                        throw new ParsingException("Only triple, quad, and tuple table patterns are allowed to occur in a 'DELETE' template.");
                } else {
                    // An INSERT without DELETE gets an empty delete template and must be followed
                    // by a braced template.
                    deletePattern = ConjunctionPattern.create(Collections.emptyList());
                    hasTemplate = true;
                }

                // Parse the INSERT pattern.
                ConjunctionPattern insertPattern;
                if (hasTemplate) {
                    if (!m_tokenizer.nonSymbolTokenEquals('{'))
                        throw new ParsingException("Invalid text after 'INSERT'.");
                    insertPattern = parseConjunctionPattern();
                    if (!isValidFactPattern(insertPattern, true, false))
                        throw new ParsingException("Only triple, quad, and tuple table patterns are allowed to occur in an 'INSERT' template.");
                } else
                    insertPattern = ConjunctionPattern.create(Collections.emptyList());

                // Parse the USING.
                QueryBody queryBody = parseQueryBody(DatasetType.USING, true);
                return DeleteInsertUpdate.create(graph, deletePattern, insertPattern, queryBody);
            }
        } else
            throw new ParsingException("'DELETE' or 'INSERT' expected.");
    }

    /**
     * GIVEN accepts only "GRAPH <iri>". GIVEN_DEFAULT also accepts DEFAULT or a bare IRI.
     * GIVEN_DEFAULT_NAMED_ALL adds NAMED and ALL but rejects a bare IRI. The graph is null for
     * every case except GIVEN.
     */
    protected void parseGraphSpecification(GraphSpecificationVariant variant, Ref<GraphUpdate.GraphSpecification> graphSpecification, Ref<Resource> graph) throws ParsingException, IOException {
        // GRAPH is checked first, so GRAPH <g> gives GIVEN under every variant. The bare-IRI
        // fallback reads any other token as a resource.
        if (m_tokenizer.symbolLowerCaseTokenEquals("graph")) {
            nextToken();
            graphSpecification.m_element = GraphUpdate.GraphSpecification.GIVEN;
            graph.m_element = parseResource().toResource();
        } else if (variant != GraphSpecificationVariant.GIVEN && m_tokenizer.symbolLowerCaseTokenEquals("default")) {
            nextToken();
            graphSpecification.m_element = GraphUpdate.GraphSpecification.DEFAULT;
            graph.m_element = null;
        } else if (variant == GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL && m_tokenizer.symbolLowerCaseTokenEquals("named")) {
            nextToken();
            graphSpecification.m_element = GraphUpdate.GraphSpecification.NAMED;
            graph.m_element = null;
        } else if (variant == GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL && m_tokenizer.symbolLowerCaseTokenEquals("all")) {
            nextToken();
            graphSpecification.m_element = GraphUpdate.GraphSpecification.ALL;
            graph.m_element = null;
        } else if (variant == GraphSpecificationVariant.GIVEN_DEFAULT) {
            graphSpecification.m_element = GraphUpdate.GraphSpecification.GIVEN;
            graph.m_element = parseResource().toResource();
        } else
            throw new ParsingException("Invalid graph specification.");
    }

    /**
     * Consumes SILENT when it is present. The result is passed on unchanged to the update it
     * belongs to.
     */
    protected boolean parseSilent() throws ParsingException, IOException {
        if (m_tokenizer.symbolLowerCaseTokenEquals("silent")) {
            nextToken();
            return true;
        } else
            return false;
    }

    /**
     * Single-graph updates (CLEAR, DROP, CREATE) store their target in the second slot. The first
     * slot is ABSENT with a null graph.
     */
    protected GraphUpdate parseGraphUpdate1(GraphUpdate.GraphUpdateType graphUpdateType, GraphSpecificationVariant variant) throws ParsingException, IOException {
        // Consumes the CLEAR, DROP or CREATE keyword.
        nextToken();
        boolean isSilent = parseSilent();

        // Parse the target graph specification.
        Ref<GraphUpdate.GraphSpecification> targetGraphSpecification = new Ref<>();
        Ref<Resource> targetGraph = new Ref<>();
        parseGraphSpecification(variant, targetGraphSpecification, targetGraph);

        // The first specification slot is unused for these updates, so it is filled with ABSENT
        // and null.
        return GraphUpdate.create(graphUpdateType, isSilent, GraphUpdate.GraphSpecification.ABSENT, null, targetGraphSpecification.m_element, targetGraph.m_element);
    }

    /**
     * Parses ADD, MOVE and COPY in the form source TO target, where each side is GRAPH <g>,
     * DEFAULT or a bare IRI. For example, COPY SILENT DEFAULT TO <g> gives DEFAULT with null, then
     * GIVEN with <g>.
     */
    protected GraphUpdate parseGraphUpdate2(GraphUpdate.GraphUpdateType graphUpdateType) throws ParsingException, IOException {
        nextToken();
        boolean isSilent = parseSilent();

        // Parse the first graph specification.
        Ref<GraphUpdate.GraphSpecification> firstGraphSpecification = new Ref<>();
        Ref<Resource> firstGraph = new Ref<>();
        parseGraphSpecification(GraphSpecificationVariant.GIVEN_DEFAULT, firstGraphSpecification, firstGraph);

        // Parse the second graph specification.
        if (m_tokenizer.symbolLowerCaseTokenEquals("to"))
            nextToken();
        else
            throw new ParsingException("'TO' expected.");
        Ref<GraphUpdate.GraphSpecification> secondGraphSpecification = new Ref<>();
        Ref<Resource> secondGraph = new Ref<>();
        parseGraphSpecification(GraphSpecificationVariant.GIVEN_DEFAULT, secondGraphSpecification, secondGraph);

        return GraphUpdate.create(graphUpdateType, isSilent, firstGraphSpecification.m_element, firstGraph.m_element, secondGraphSpecification.m_element, secondGraph.m_element);
    }

    protected Statement parseNextStatementInternal() throws ParsingException, IOException {

        // Parse any declarations.
        m_nextAnonymousBNodeID = 0;
        // PREFIX and BASE may repeat in any order before the statement keyword. A BASE affects
        // only IRIs resolved after it.
        while (true)
            if (m_tokenizer.symbolLowerCaseTokenEquals("prefix"))
                parsePrefixMapping();
            else if (m_tokenizer.symbolLowerCaseTokenEquals("base"))
                parseBase();
            else
                break;

        // Query.
        Statement parsedStatement;
        if (m_tokenizer.symbolLowerCaseTokenEquals("select"))
            parsedStatement = parseSelectQuery(true, true);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("ask"))
            parsedStatement = parseSelectQuery(false, true);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("construct"))
            parsedStatement = parseConstructQuery();

            // Update.
        else if (m_tokenizer.symbolLowerCaseTokenEquals("delete") || m_tokenizer.symbolLowerCaseTokenEquals("insert") || m_tokenizer.symbolLowerCaseTokenEquals("with"))
            parsedStatement = parseDeleteInsertUpdate();

        // Graph updates.
        else if (m_tokenizer.symbolLowerCaseTokenEquals("clear"))
            parsedStatement = parseGraphUpdate1(GraphUpdate.GraphUpdateType.CLEAR, GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("drop"))
            parsedStatement = parseGraphUpdate1(GraphUpdate.GraphUpdateType.DROP, GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("create"))
            parsedStatement = parseGraphUpdate1(GraphUpdate.GraphUpdateType.CREATE, GraphSpecificationVariant.GIVEN);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("add"))
            parsedStatement = parseGraphUpdate2(GraphUpdate.GraphUpdateType.ADD);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("move"))
            parsedStatement = parseGraphUpdate2(GraphUpdate.GraphUpdateType.MOVE);
        else if (m_tokenizer.symbolLowerCaseTokenEquals("copy"))
            parsedStatement = parseGraphUpdate2(GraphUpdate.GraphUpdateType.COPY);

            // Load/unload
        else if (m_tokenizer.symbolLowerCaseTokenEquals("load") || m_tokenizer.symbolLowerCaseTokenEquals("unload")) {
            // LOAD maps to ADDITION and UNLOAD maps to DELETION. The source and optional INTO
            // GRAPH target are IRIs, and a null result from parseIRI is reported as an error.
            UpdateType updateType = m_tokenizer.symbolLowerCaseTokenEquals("load") ? UpdateType.ADDITION : UpdateType.DELETION;
            nextToken();
            boolean silent = parseSilent();
            String source = parseIRI();
            if (source == null)
                throw new ParsingException("An IRI designating the source to be loaded was expected.");
            TupleTableName targetGraph = null;
            if (m_tokenizer.symbolLowerCaseTokenEquals("into")) {
                nextToken();
                if (m_tokenizer.symbolLowerCaseTokenEquals("graph"))
                    nextToken();
                else
                    throw new ParsingException("'GRAPH' was expected.");
                String targetGraphIRI = parseIRI();
                if (targetGraphIRI == null)
                    throw new ParsingException("An IRI designating the target graph was expected.");
                // The target graph IRI is used directly as a tuple table name.
                targetGraph = TupleTableName.create(targetGraphIRI);
            }
            parsedStatement = LoadUpdate.create(silent, updateType, source, targetGraph);

        } else
            throw new ParsingException("Unknown token '" + m_tokenizer.getToken() + "'.");

        return parsedStatement;
    }

    /**
     * Reads the first token so that every parse method finds a current token ready. Because of
     * this, constructing the parser can already throw for malformed input.
     */
    public SPARQLParser(Prefixes prefixes, InputSource inputSource) throws IOException, ParsingException {
        m_prefixes = prefixes;
        m_inputSource = inputSource;
        m_tokenizer = new CommonTokenizer(m_inputSource);
        nextToken();
    }

    /**
     * Input bytes are read through a UTF-8 source.
     */
    public SPARQLParser(Prefixes prefixes, InputStream inputStream) throws IOException, ParsingException {
        this(prefixes, new UTF8InputSource(inputStream));
    }

    /**
     * Characters from the Reader are read through a UTF-16 source.
     */
    public SPARQLParser(Prefixes prefixes, Reader reader) throws IOException, ParsingException {
        this(prefixes, new UTF16InputSource(reader));
    }

    /**
     * The whole input must be one statement, optionally followed by a semicolon. Any remaining
     * token raises a position-tagged error.
     */
    public Statement parseSingleStatement() throws JRDFoxException, IOException {
        Statement statement = parseNextStatement();

        if (!m_tokenizer.isEOF())
            throw atCurrentPosition(new ParsingException("Unexpected characters after the end of a query or an update."));

        return statement;
    }

    /**
     * Consumes one optional semicolon after the statement, so callers can loop on
     * hasMoreStatements. Parsing errors are rethrown through atCurrentPosition to attach the
     * location.
     */
    public Statement parseNextStatement() throws IOException, ParsingException {
        try {
            Statement statement = parseNextStatementInternal();
            if (m_tokenizer.nonSymbolTokenEquals(';'))
                nextToken();
            return statement;
        }
        catch (ParsingException error) {
            throw atCurrentPosition(error);
        }
    }

    /**
     * Only reports whether tokens remain. Whether they form a valid statement is known only after
     * calling parseNextStatement.
     */
    public boolean hasMoreStatements() {
        return !m_tokenizer.isEOF();
    }

    public Query parseSingleQuery() throws JRDFoxException, IOException {
        Statement statement = parseNextStatement();
        if (!m_tokenizer.isEOF())
            throw atCurrentPosition(new ParsingException("Unexpected characters after the end of a query."));
        // The query-versus-update check runs after the whole input is consumed, and its error is
        // not position-tagged.
        if (statement instanceof Query)
            return (Query) statement;
        else
            throw new ParsingException("A query (rather than an update) was expected.");
    }

    public Update parseSingleUpdate() throws JRDFoxException, IOException {
        Statement statement = parseNextStatement();
        if (!m_tokenizer.isEOF())
            throw atCurrentPosition(new ParsingException("Unexpected characters after the end of an update."));
        // Any statement that is not a Query is cast to Update.
        if (statement instanceof Query)
            throw new ParsingException("An update (rather than a query) was expected.");
        else
            return (Update) statement;
    }

    /**
     * Chooses the dataset keyword read by parseQueryBody: FROM, USING, or none for NONE.
     */
    protected enum DatasetType {
        NONE,
        FROM,
        USING
    }
    /**
     * Tracks the last element in a conjunction. DOT_NOT_ALLOWED holds at the start and after a
     * dot, DOT_OPTIONAL holds after keyword elements, and AFTER_TRIPLE_PATTERN forbids starting
     * another triple block before a dot.
     */
    protected enum ParseState {
        DOT_NOT_ALLOWED,
        DOT_OPTIONAL,
        AFTER_TRIPLE_PATTERN
    }
    /**
     * Which graph specification forms parseGraphSpecification accepts.
     */
    protected enum GraphSpecificationVariant {
        GIVEN,
        GIVEN_DEFAULT,
        GIVEN_DEFAULT_NAMED_ALL
    }
    /**
     * Mutable two-slot out-parameter. parseTermOrPath fills at most one slot per call.
     */
    protected static class Pair<T1, T2> {

        T1 m_first = null;
        T2 m_second = null;

    }
    /**
     * Mutable single-value out-parameter for methods that also return a flag or return nothing.
     */
    protected static class Ref<T> {

        T m_element = null;

    }

}
