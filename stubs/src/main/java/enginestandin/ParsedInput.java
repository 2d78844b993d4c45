// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.riot.RDFParserBuilder;
import org.apache.jena.riot.RiotException;
import org.apache.jena.riot.RiotParseException;
import org.apache.jena.riot.system.ErrorHandler;
import org.apache.jena.riot.system.StreamRDFBase;
import org.apache.jena.sparql.core.Quad;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor.NotificationType;
import tech.pelnevan.jrdfox.client.InputSourceFactory;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.formats.DatalogParser;
import tech.pelnevan.jrdfox.formats.InputConsumer;
import tech.pelnevan.jrdfox.formats.internal.CommonTokenizer;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.Term;

/**
 * What one input source of an import holds, read in full before anything of it is applied: its
 * facts, its rules, the prefixes it declares, and the notifications that reading it raised, each
 * with the number of facts and rules read before it (so that a monitor that asks to skip the rest of
 * the input keeps just those).
 * <p>
 * RDF formats are read by Jena; its errors that end the reading (syntax errors) end this input.
 * Datalog is read by the library's <code>DatalogParser</code>, which goes on after an error from
 * the next statement. A Datalog fact of <code>DefaultTriples</code> with three arguments is a
 * triple of the default graph, and one of a tuple table named by an IRI with three arguments is a
 * triple of the named graph of that IRI; any other fact is an error. When the format is to be
 * worked out, the input is Datalog when it holds a rule (a <code>:-</code> token); else it is the
 * first of TriG (which takes Turtle and N-Triples), N-Quads and Datalog that reads it without such
 * an error; when none does, it is TriG, with its errors.
 */
public class ParsedInput {

	/**
	 * A notification raised while reading.
	 */
	public static class Notification {

		public final NotificationType m_type;
		/** From 1, or -1 when not known. */
		public final long m_line;
		/** From 1, or -1 when not known. */
		public final long m_column;
		public final String m_message;
		public final int m_factsBefore;
		public final int m_rulesBefore;

		public Notification(NotificationType type, long line, long column, String message, int factsBefore, int rulesBefore) {
			m_type = type;
			m_line = line;
			m_column = column;
			m_message = message;
			m_factsBefore = factsBefore;
			m_rulesBefore = rulesBefore;
		}

	}

	/** Thrown by the error handler to end Jena's reading. */
	protected static class StopReading extends RuntimeException {

		private static final long serialVersionUID = 1L;

	}

	public final List<Quad> m_facts;
	public final List<Rule> m_rules;
	/** The prefix declarations, by prefix name with its colon. */
	public final Map<String, String> m_prefixes;
	public final List<Notification> m_notifications;
	/** Whether an error ended the reading before the end of the input. */
	public boolean m_stopped;

	protected ParsedInput() {
		m_facts = new ArrayList<>();
		m_rules = new ArrayList<>();
		m_prefixes = new LinkedHashMap<>();
		m_notifications = new ArrayList<>();
		m_stopped = false;
	}

	protected void notify(NotificationType type, long line, long column, String message) {
		m_notifications.add(new Notification(type, line, column, message, m_facts.size(), m_rules.size()));
	}

	/**
	 * @return whether an error was raised.
	 */
	public boolean hasErrors() {
		for (Notification notification : m_notifications)
			if (notification.m_type == NotificationType.ERROR)
				return true;
		return false;
	}

	/**
	 * Reads an input source.
	 * 
	 * @param source the input source.
	 * @param format the MIME type of its format, or empty to work it out.
	 * @param prefixes the prefixes declared before the input, or <code>null</code> for none.
	 * @param graph the graph of the triples of RDF formats ({@link Quad#defaultGraphIRI} for the
	 *            default graph).
	 * @return what it holds.
	 * @throws JRDFoxException if it cannot be read, or the format is not known.
	 */
	public static ParsedInput read(InputSourceFactory source, String format, Prefixes prefixes, Node graph) throws JRDFoxException {
		String text = readContent(source.getContent());
		String baseIRI = source.getBaseIRI();
		if (Formats.DATALOG.equals(format))
			return readDatalog(text, baseIRI, prefixes);
		else if (!Formats.isGuess(format)) {
			Lang language = Formats.getRDFLanguage(format);
			if (language == null)
				throw Formats.unknownFormat(format, "RDF and Datalog");
			return readRDF(text, language, baseIRI, prefixes, graph);
		}
		if (holdsRule(text))
			return readDatalog(text, baseIRI, prefixes);
		ParsedInput trig = readRDF(text, Lang.TRIG, baseIRI, prefixes, graph);
		if (!trig.m_stopped)
			return trig;
		ParsedInput nquads = readRDF(text, Lang.NQUADS, baseIRI, prefixes, graph);
		if (!nquads.m_stopped)
			return nquads;
		ParsedInput datalog = readDatalog(text, baseIRI, prefixes);
		return datalog.hasErrors() ? trig : datalog;
	}

	protected static String readContent(Object content) throws JRDFoxException {
		try {
			if (content instanceof String)
				return (String) content;
			else if (content instanceof File)
				return new String(Files.readAllBytes(((File) content).toPath()), StandardCharsets.UTF_8);
			else if (content instanceof URL)
				try (InputStream input = ((URL) content).openStream()) {
					return new String(input.readAllBytes(), StandardCharsets.UTF_8);
				}
			else if (content instanceof InputStream)
				return new String(((InputStream) content).readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException exception) {
			throw new FileException("The input '" + content + "' cannot be read: " + exception.getMessage(), exception);
		}
		throw new JRDFoxException("The content of an input source must be a File, URL, String or InputStream.");
	}

	/**
	 * @return whether the text holds a <code>:-</code> token, so a rule.
	 */
	protected static boolean holdsRule(String text) throws JRDFoxException {
		try {
			CommonTokenizer tokenizer = new CommonTokenizer(new StringReader(text));
			tokenizer.nextToken();
			while (!tokenizer.isEOF())
				if (tokenizer.isErrorToken())
					tokenizer.recover();
				else if (tokenizer.nonSymbolTokenEquals(":-"))
					return true;
				else
					tokenizer.nextToken();
			return false;
		}
		catch (IOException exception) {
			throw new JRDFoxException(exception.getMessage(), exception);
		}
	}

	protected static ParsedInput readRDF(String text, Lang language, String baseIRI, Prefixes prefixes, Node graph) {
		ParsedInput input = new ParsedInput();
		StreamRDFBase sink = new StreamRDFBase() {

			@Override
			public void triple(Triple triple) {
				input.m_facts.add(Quad.create(graph, triple));
			}

			@Override
			public void quad(Quad quad) {
				input.m_facts.add(quad.isDefaultGraph() ? Quad.create(graph, quad.asTriple()) : quad);
			}

			@Override
			public void prefix(String prefixName, String prefixIRI) {
				input.m_prefixes.put(prefixName + ":", prefixIRI);
			}

		};
		ErrorHandler errorHandler = new ErrorHandler() {

			@Override
			public void warning(String message, long line, long column) {
				input.notify(NotificationType.WARNING, line, column, message);
			}

			@Override
			public void error(String message, long line, long column) {
				input.notify(NotificationType.ERROR, line, column, message);
			}

			@Override
			public void fatal(String message, long line, long column) {
				input.notify(NotificationType.ERROR, line, column, message);
				throw new StopReading();
			}

		};
		RDFParserBuilder parser = RDFParser.create().fromString(text).lang(language).prefixes(Formats.toPrefixMap(prefixes)).errorHandler(errorHandler);
		if (baseIRI != null)
			parser.base(baseIRI);
		try {
			parser.parse(sink);
		}
		catch (StopReading stop) {
			input.m_stopped = true;
		}
		catch (RiotException exception) {
			long line = exception instanceof RiotParseException ? ((RiotParseException) exception).getLine() : -1;
			long column = exception instanceof RiotParseException ? ((RiotParseException) exception).getCol() : -1;
			input.notify(NotificationType.ERROR, line, column, exception.getMessage());
			input.m_stopped = true;
		}
		return input;
	}

	protected static ParsedInput readDatalog(String text, String baseIRI, Prefixes prefixes) {
		ParsedInput input = new ParsedInput();
		DatalogReader reader = new DatalogReader(prefixes == null ? new Prefixes() : ImportNatives.copy(prefixes), baseIRI, input);
		reader.read(text);
		return input;
	}

	/**
	 * The library's Datalog parser, which reports where its errors are and goes on after them.
	 */
	protected static class DatalogReader extends DatalogParser implements InputConsumer {

		protected final ParsedInput m_input;
		/** The blank nodes of the input by label. */
		protected final Map<String, Node> m_blankNodes;

		public DatalogReader(Prefixes prefixes, String baseIRI, ParsedInput input) {
			super(prefixes);
			m_input = input;
			m_blankNodes = new HashMap<>();
			try {
				m_baseIRI = baseIRI == null ? null : URI.create(baseIRI);
			}
			catch (IllegalArgumentException exception) {
				reportError(-1, -1, "The base IRI is not valid: " + exception.getMessage());
			}
		}

		public void read(String text) {
			try {
				try {
					bind(new StringReader(text));
				}
				catch (ParsingException exception) {
					reportError(exception);
				}
				while (m_tokenizer.isGood())
					try {
						parse(this);
					}
					catch (ParsingException exception) {
						reportError(exception);
					}
			}
			catch (IOException exception) {
				m_input.notify(NotificationType.ERROR, -1, -1, exception.getMessage());
				m_input.m_stopped = true;
			}
		}

		/**
		 * Reports the error at the current token, and skips to after the next <code>.</code>.
		 */
		protected void reportError(ParsingException exception) throws IOException {
			m_input.notify(NotificationType.ERROR, m_tokenizer.getCurrentCodePointLine(), m_tokenizer.getCurrentCodePointColumn(), exception.getMessage());
			recoverFromErrorBySkippingAfterNext('.', '.');
		}

		@Override
		public void start() {
		}

		@Override
		public void reportError(int line, int column, String errorMessage) {
			m_input.notify(NotificationType.ERROR, line, column, errorMessage);
		}

		@Override
		public void consumePrefixMapping(String prefixName, String prefixIRI) {
			m_input.m_prefixes.put(prefixName, prefixIRI);
		}

		@Override
		public void consumeFact(int line, int column, TupleTableAtom fact) {
			try {
				m_input.m_facts.add(toQuad(fact));
			}
			catch (JRDFoxException exception) {
				reportError(line, column, exception.getMessage());
			}
		}

		@Override
		public void consumeRule(int line, int column, Rule rule) {
			m_input.m_rules.add(rule);
		}

		@Override
		public void finish() {
		}

		protected Quad toQuad(TupleTableAtom fact) throws JRDFoxException {
			String tupleTableName = fact.getTupleTableName().getName();
			List<Term> arguments = fact.getArguments();
			Node graph;
			if (arguments.size() == 3 && tupleTableName.equals(TupleTableName.DEFAULT_TRIPLES.getName()))
				graph = Quad.defaultGraphIRI;
			else if (arguments.size() == 3 && tupleTableName.indexOf(':') > 0)
				graph = NodeFactory.createURI(tupleTableName);
			else
				throw new JRDFoxException("There is no tuple table '" + tupleTableName + "' with " + arguments.size() + " arguments: facts are triples of DefaultTriples or of a named graph.");
			Node subject = Dictionary.toNode(arguments.get(0), m_blankNodes);
			Node predicate = Dictionary.toNode(arguments.get(1), m_blankNodes);
			if (subject.isLiteral() || !predicate.isURI())
				throw new JRDFoxException("The subject of a triple cannot be a literal, and its predicate must be an IRI.");
			return Quad.create(graph, subject, predicate, Dictionary.toNode(arguments.get(2), m_blankNodes));
		}

	}

}
