// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.query.Syntax;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFWriter;
import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.exec.QueryExec;
import org.apache.jena.sparql.exec.RowSet;
import org.apache.jena.sparql.exec.RowSetRewindable;
import org.apache.jena.sparql.resultset.ResultsWriter;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.StatementResult;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.local.LocalQueryAnswerMonitor;

/**
 * The SPARQL natives of <code>local.LocalDataStoreConnection</code> (cursors, queries with a monitor,
 * updates, statements) and the resolution of resource IDs, which <code>stubs/native/standin.c</code>
 * forwards here (each method has the native's name and parameters).
 * <p>
 * Jena parses the statement text, with the caller's prefixes declared and the base IRI (if any),
 * and evaluates it over the facts of the connection's transaction. The answers of a query are the
 * bindings of its answer variables for <code>SELECT</code>; none for <code>ASK</code>, which has one
 * answer when it is true; and subject, predicate and object for <code>CONSTRUCT</code> and
 * <code>DESCRIBE</code>. Each answer has multiplicity 1.
 * <p>
 * Queries read the materialization: the explicit facts and those that rules and axioms derive. The
 * query parameter {@value #FACTS_PARAMETER} chooses which of them a query reads:
 * {@value #ALL_FACTS} (the default), {@value #EXPLICIT_FACTS} or {@value #DERIVED_FACTS} (those
 * derived that are not explicit). No other query parameter is needed.
 */
public final class QueryNatives {

	/** The answer variables of <code>CONSTRUCT</code> and <code>DESCRIBE</code>. */
	protected static final List<String> TRIPLE_VARIABLES = List.of("subject", "predicate", "object");
	public static final String FACTS_PARAMETER = "facts";
	public static final String ALL_FACTS = "all";
	public static final String EXPLICIT_FACTS = "explicit";
	public static final String DERIVED_FACTS = "derived";

	private QueryNatives() {
	}

	/**
	 * @return {cursor handle, arity, helper buffer handle, multiplicities end handle}; the stand-in
	 *         fills the library's arrays itself, so it has no native buffers, and their handles are 0.
	 */
	public static long[] nCreateCursor(long dataStoreConnectionPtr, String baseIRI, Prefixes prefixes, String text, String[] parameters, int fetchWindowSize) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		Query query = parseQuery(baseIRI, prefixes, text);
		CursorState cursor = new CursorState(connection, query, getAnswerVariables(query).size(), getFacts(parameters));
		return new long[] { Handles.add(cursor), cursor.m_arity, 0, 0 };
	}

	/**
	 * Reports the answers of a query to a monitor, as resource IDs.
	 * 
	 * @return the number of answers, twice.
	 */
	public static StatementResult nEvaluateQuery(long dataStoreConnectionPtr, String baseIRI, Prefixes prefixes, String text, String[] parameters, LocalQueryAnswerMonitor monitor) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		Query query = parseQuery(baseIRI, prefixes, text);
		String facts = getFacts(parameters);
		List<Node[]> answers = connection.read(content -> readFacts(content, facts, view -> evaluate(query, view)));
		Dictionary dictionary = connection.getDataStore().m_dictionary;
		List<String> variables = getAnswerVariables(query);
		monitor.queryAnswersStarted(variables.toArray(new String[0]));
		for (Node[] answer : answers) {
			long[] resourceIDs = new long[answer.length];
			dictionary.getResourceIDs(answer, resourceIDs, 0);
			monitor.processQueryAnswer(resourceIDs, 1);
		}
		monitor.queryAnswersFinished();
		return new StatementResult(answers.size(), answers.size());
	}

	/**
	 * Runs updates (several may be separated by <code>;</code>).
	 * 
	 * @return the number of facts added or deleted, and the number of facts afterwards.
	 */
	public static StatementResult nEvaluateUpdate(long dataStoreConnectionPtr, String baseIRI, Prefixes prefixes, String text, String[] parameters) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		return update(connection, parseUpdate(baseIRI, prefixes, text));
	}

	/**
	 * Evaluates a query, writing its answers in a format of query answers (<code>SELECT</code>,
	 * <code>ASK</code>) or its triples in an RDF format (<code>CONSTRUCT</code>,
	 * <code>DESCRIBE</code>), with the prefixes; or runs updates, writing nothing.
	 * 
	 * @return for a query, the number of answers or triples written, twice; for updates, as
	 *         {@link #nEvaluateUpdate}.
	 */
	public static StatementResult nEvaluateStatementStream(long dataStoreConnectionPtr, String baseIRI, Prefixes prefixes, String text, String[] parameters, OutputStream outputStream, String format) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		Object statement = parseStatement(baseIRI, prefixes, text);
		if (statement instanceof UpdateRequest)
			return update(connection, (UpdateRequest) statement);
		Query query = (Query) statement;
		boolean answers = query.isSelectType() || query.isAskType();
		Lang language = answers ? Formats.getAnswerLanguage(format) : Formats.getRDFLanguage(format);
		if (language == null)
			throw Formats.unknownFormat(format, answers ? "query answer" : "RDF");
		String facts = getFacts(parameters);
		return connection.read(content -> readFacts(content, facts, view -> write(query, view, language, prefixes, outputStream)));
	}

	public static StatementResult nEvaluateStatementFile(long dataStoreConnectionPtr, String baseIRI, Prefixes prefixes, String text, String[] parameters, String file, String format) throws JRDFoxException {
		try (OutputStream outputStream = new FileOutputStream(file)) {
			return nEvaluateStatementStream(dataStoreConnectionPtr, baseIRI, prefixes, text, parameters, outputStream, format);
		}
		catch (IOException exception) {
			throw new FileException("The file '" + file + "' cannot be written: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Resolves resource IDs for the library's <code>LocalDictionary</code> (see
	 * {@link Dictionary#resolve}). The mode (0, or the handle of the cursor whose answers are
	 * resolved) is not needed, since an ID never changes its meaning.
	 */
	public static int nResolveResourceValues(long dataStoreConnectionPtr, long mode, long[] resourceIDs, int from, int to, char[] buffer, int bufferSize, long[] versionHolder) throws JRDFoxException {
		return DataStoreConnectionNatives.connection(dataStoreConnectionPtr).getDataStore().m_dictionary.resolve(resourceIDs, from, to, buffer, bufferSize, versionHolder);
	}

	protected static StatementResult update(DataStoreConnectionState connection, UpdateRequest request) throws JRDFoxException {
		return connection.write(content -> {
			long changed = content.update(request);
			return new StatementResult(changed, content.countTuples());
		});
	}

	/**
	 * @param parameters query parameters, as key, value, key, value...
	 * @return the value of {@value #FACTS_PARAMETER}, {@value #ALL_FACTS} when it has none.
	 * @throws JRDFoxException if its value is none of those allowed.
	 */
	protected static String getFacts(String[] parameters) throws JRDFoxException {
		String facts = Server.toMap(parameters).getOrDefault(FACTS_PARAMETER, ALL_FACTS);
		if (!List.of(ALL_FACTS, EXPLICIT_FACTS, DERIVED_FACTS).contains(facts))
			throw new JRDFoxException("The query parameter '" + FACTS_PARAMETER + "' is one of " + ALL_FACTS + ", " + EXPLICIT_FACTS + " and " + DERIVED_FACTS + ", not '" + facts + "'.");
		return facts;
	}

	/**
	 * Reads the facts of a content that {@link #getFacts} chose, in a Jena read transaction.
	 */
	public static <T> T readFacts(DataStoreContent content, String facts, DataStoreContent.ViewReader<T> reader) throws JRDFoxException {
		if (facts.equals(ALL_FACTS))
			return content.readQueryView(reader);
		Set<Quad> explicitFacts = content.getExplicitQuads();
		DatasetGraph view = DatasetGraphFactory.create();
		if (facts.equals(EXPLICIT_FACTS))
			explicitFacts.forEach(view::add);
		else
			content.readQueryView(allFacts -> {
				allFacts.find().forEachRemaining(fact -> {
					if (!explicitFacts.contains(fact))
						view.add(fact);
				});
				return null;
			});
		return reader.read(view);
	}

	/**
	 * @return the names of the answer variables of a query.
	 */
	public static List<String> getAnswerVariables(Query query) {
		if (query.isSelectType())
			return query.getResultVars();
		else if (query.isAskType())
			return List.of();
		else
			return TRIPLE_VARIABLES;
	}

	/**
	 * Evaluates a query.
	 * 
	 * @return its answers; <code>null</code> stands for an unbound variable.
	 */
	public static List<Node[]> evaluate(Query query, DatasetGraph view) throws JRDFoxException {
		List<Node[]> answers = new ArrayList<>();
		try (QueryExec execution = QueryExec.dataset(view).query(query).build()) {
			if (query.isSelectType()) {
				List<Var> variables = Var.varList(query.getResultVars());
				RowSet rows = execution.select();
				while (rows.hasNext()) {
					Binding binding = rows.next();
					Node[] answer = new Node[variables.size()];
					for (int index = 0; index < answer.length; index++)
						answer[index] = binding.get(variables.get(index));
					answers.add(answer);
				}
			}
			else if (query.isAskType()) {
				if (execution.ask())
					answers.add(new Node[0]);
			}
			else {
				Iterator<Triple> triples = query.isConstructType() ? execution.constructTriples() : execution.describeTriples();
				while (triples.hasNext()) {
					Triple triple = triples.next();
					answers.add(new Node[] { triple.getSubject(), triple.getPredicate(), triple.getObject() });
				}
			}
		}
		catch (RuntimeException exception) {
			throw new JRDFoxException("The query cannot be evaluated: " + exception.getMessage(), exception);
		}
		return answers;
	}

	protected static StatementResult write(Query query, DatasetGraph view, Lang language, Prefixes prefixes, OutputStream outputStream) throws JRDFoxException {
		long written;
		try (QueryExec execution = QueryExec.dataset(view).query(query).build()) {
			if (query.isSelectType()) {
				RowSetRewindable rows = execution.select().rewindable();
				ResultsWriter.create().lang(language).build().write(outputStream, rows);
				written = rows.size();
			}
			else if (query.isAskType()) {
				boolean answer = execution.ask();
				ResultsWriter.create().lang(language).build().write(outputStream, answer);
				written = answer ? 1 : 0;
			}
			else {
				Graph graph = query.isConstructType() ? execution.construct() : execution.describe();
				graph.getPrefixMapping().setNsPrefixes(toPrefixMapping(prefixes));
				RDFWriter.source(graph).lang(language).output(outputStream);
				written = graph.size();
			}
		}
		catch (RuntimeException exception) {
			throw new JRDFoxException("The statement cannot be evaluated: " + exception.getMessage(), exception);
		}
		return new StatementResult(written, written);
	}

	protected static PrefixMapping toPrefixMapping(Prefixes prefixes) {
		return PrefixMapping.Factory.create().setNsPrefixes(Formats.toPrefixMap(prefixes).getMapping());
	}

	/**
	 * @throws JRDFoxException a {@link ParsingException} if the text is not a query.
	 */
	public static Query parseQuery(String baseIRI, Prefixes prefixes, String text) throws JRDFoxException {
		Query query = new Query();
		query.setPrefixMapping(toPrefixMapping(prefixes));
		try {
			return QueryFactory.parse(query, text, baseIRI, Syntax.syntaxARQ);
		}
		catch (RuntimeException exception) {
			throw new ParsingException(exception.getMessage(), exception);
		}
	}

	/**
	 * @throws JRDFoxException a {@link ParsingException} if the text is not updates.
	 */
	public static UpdateRequest parseUpdate(String baseIRI, Prefixes prefixes, String text) throws JRDFoxException {
		UpdateRequest request = new UpdateRequest();
		request.setPrefixMapping(toPrefixMapping(prefixes));
		try {
			UpdateFactory.parse(request, text, baseIRI, Syntax.syntaxARQ);
			return request;
		}
		catch (RuntimeException exception) {
			throw new ParsingException(exception.getMessage(), exception);
		}
	}

	/**
	 * @return the text as a {@link Query} or as an {@link UpdateRequest}.
	 * @throws JRDFoxException a {@link ParsingException} if it is neither; its message is that of the
	 *             reading that got further.
	 */
	protected static Object parseStatement(String baseIRI, Prefixes prefixes, String text) throws JRDFoxException {
		try {
			return parseQuery(baseIRI, prefixes, text);
		}
		catch (ParsingException queryException) {
			try {
				return parseUpdate(baseIRI, prefixes, text);
			}
			catch (ParsingException updateException) {
				throw getPosition(queryException) >= getPosition(updateException) ? queryException : updateException;
			}
		}
	}

	protected static long getPosition(ParsingException exception) {
		if (exception.getCause() instanceof QueryParseException) {
			QueryParseException cause = (QueryParseException) exception.getCause();
			return ((long) Math.max(cause.getLine(), 0) << 32) + Math.max(cause.getColumn(), 0);
		}
		return 0;
	}

}
