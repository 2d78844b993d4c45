// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;
import org.apache.jena.riot.RDFWriter;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.Quad;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor.NotificationAction;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor.NotificationType;
import tech.pelnevan.jrdfox.client.ImportResult;
import tech.pelnevan.jrdfox.client.InputSourceFactory;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;

/**
 * The import and export natives of <code>local.LocalDataStoreConnection</code>, which
 * <code>stubs/native/standin.c</code> forwards here (each method has the native's name and
 * parameters).
 * <p>
 * An import reads each input source in full ({@link ParsedInput}), then tells the monitor of the
 * notifications that reading raised and obeys its answers: <code>SKIP_REST_OF_INPUT</code> keeps
 * what the source held before the notification; <code>STOP_IMPORT_NO_EXCEPTION</code> and
 * <code>STOP_IMPORT_WITH_EXCEPTION</code> drop that source and read no more, the latter then
 * throwing a {@link ParsingException}. What the sources read in full (or up to a skip) held is then
 * added, or deleted, in one change, within the connection's transaction. The prefixes that the
 * sources declare go into the {@link Prefixes} passed in (unless it is <code>null</code> or one of
 * the shared ones, which cannot change) even when the import stops.
 */
public final class ImportNatives {

	private ImportNatives() {
	}

	public static ImportResult nImportDataOne(long dataStoreConnectionPtr, String tupleTable, int updateType, Prefixes prefixes, InputSourceFactory inputSourceFactory, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
		return nImportDataMany(dataStoreConnectionPtr, tupleTable, updateType, prefixes, new InputSourceFactory[] { inputSourceFactory }, format, importNotificationMonitor);
	}

	/**
	 * @param tupleTable where the triples of RDF formats go: <code>DefaultTriples</code> (the default
	 *            graph) or the IRI of a named graph.
	 * @param updateType the <code>UpdateType</code>'s value (addition or deletion).
	 * @param format a MIME type (see {@link Formats}), or empty to work the format out from each input.
	 */
	public static ImportResult nImportDataMany(long dataStoreConnectionPtr, String tupleTable, int updateType, Prefixes prefixes, InputSourceFactory[] inputSourceFactories, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		boolean addition = isAddition(updateType);
		Node graph = getGraph(tupleTable);
		ImportNotificationMonitor monitor = importNotificationMonitor == null ? ImportNotificationMonitor.s_nullMonitor : importNotificationMonitor;
		return connection.write(content -> {
			monitor.importProcessStarted();
			Prefixes parserPrefixes = copy(prefixes == null ? Prefixes.s_defaultPrefixes : prefixes);
			List<Quad> facts = new ArrayList<>();
			List<Rule> rules = new ArrayList<>();
			long errors = 0;
			long warnings = 0;
			NotificationAction stop = null;
			String firstError = null;
			for (int index = 0; index < inputSourceFactories.length && stop == null; index++) {
				InputSourceFactory source = inputSourceFactories[index];
				monitor.importJobStarted(index, source.getName());
				ParsedInput input = ParsedInput.read(source, format, parserPrefixes, graph);
				int keptFacts = input.m_facts.size();
				int keptRules = input.m_rules.size();
				for (ParsedInput.Notification notification : input.m_notifications) {
					if (notification.m_type == NotificationType.ERROR) {
						errors++;
						if (firstError == null)
							firstError = source.getName() + ":" + notification.m_line + ":" + notification.m_column + ": " + notification.m_message;
					}
					else
						warnings++;
					NotificationAction action = monitor.importNotification(index, notification.m_type, notification.m_line, notification.m_column, notification.m_message, 0);
					if (action == NotificationAction.SKIP_REST_OF_INPUT) {
						keptFacts = notification.m_factsBefore;
						keptRules = notification.m_rulesBefore;
						break;
					}
					else if (action == NotificationAction.STOP_IMPORT_NO_EXCEPTION || action == NotificationAction.STOP_IMPORT_WITH_EXCEPTION) {
						stop = action;
						break;
					}
				}
				for (Map.Entry<String, String> declaration : input.m_prefixes.entrySet()) {
					parserPrefixes.declarePrefix(declaration.getKey(), declaration.getValue());
					if (prefixes != null && prefixes != Prefixes.s_emptyPrefixes && prefixes != Prefixes.s_defaultPrefixes)
						prefixes.declarePrefix(declaration.getKey(), declaration.getValue());
				}
				if (stop == null) {
					facts.addAll(input.m_facts.subList(0, keptFacts));
					rules.addAll(input.m_rules.subList(0, keptRules));
				}
				monitor.importJobFinished(index);
			}
			long[] changed = stop == NotificationAction.STOP_IMPORT_WITH_EXCEPTION ? new long[2] : content.change(addition, facts, rules);
			ImportResult result = new ImportResult(stop != null, errors, warnings, facts.size(), changed[0], rules.size(), changed[1], 0, 0);
			monitor.importProcessFinished(result, prefixes == null ? parserPrefixes : prefixes);
			if (stop == NotificationAction.STOP_IMPORT_WITH_EXCEPTION)
				throw new ParsingException(firstError);
			return result;
		});
	}

	protected static boolean isAddition(int updateType) throws JRDFoxException {
		if (updateType == UpdateType.ADDITION.getValue())
			return true;
		else if (updateType == UpdateType.DELETION.getValue())
			return false;
		throw new JRDFoxException("The update type " + updateType + " is neither an addition nor a deletion.");
	}

	/**
	 * @return the graph of a tuple table of triples.
	 * @throws JRDFoxException an {@link UnknownResourceException} if the name is neither
	 *             <code>DefaultTriples</code> nor an IRI.
	 */
	protected static Node getGraph(String tupleTable) throws JRDFoxException {
		if (tupleTable == null || tupleTable.equals(TupleTableName.DEFAULT_TRIPLES.getName()))
			return Quad.defaultGraphIRI;
		else if (tupleTable.indexOf(':') > 0)
			return NodeFactory.createURI(tupleTable);
		throw new UnknownResourceException("There is no tuple table of triples '" + tupleTable + "'.");
	}

	protected static Prefixes copy(Prefixes prefixes) {
		Prefixes copy = new Prefixes();
		for (Map.Entry<String, Prefixes.PrefixData> entry : prefixes.getPrefixIRIsByPrefixName().entrySet())
			copy.declarePrefix(entry.getKey(), entry.getValue().getIRI());
		return copy;
	}

	public static void nExportDataStream(long dataStoreConnectionPtr, Prefixes prefixes, OutputStream outputStream, String format, String[] parameters) throws JRDFoxException {
		export(DataStoreConnectionNatives.connection(dataStoreConnectionPtr), prefixes, outputStream, format);
	}

	public static void nExportDataFile(long dataStoreConnectionPtr, Prefixes prefixes, String file, String format, String[] parameters) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		try (OutputStream outputStream = new FileOutputStream(file)) {
			export(connection, prefixes, outputStream, format);
		}
		catch (IOException exception) {
			throw new FileException("The file '" + file + "' cannot be written: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Writes the facts that queries read in an RDF format, with the prefixes: the default graph for
	 * a format of triples, every graph for a format of quads. The parameters of the natives are not
	 * needed.
	 */
	protected static void export(DataStoreConnectionState connection, Prefixes prefixes, OutputStream outputStream, String format) throws JRDFoxException {
		Lang language = Formats.getRDFLanguage(format);
		if (language == null)
			throw Formats.unknownFormat(format, "RDF");
		DatasetGraph facts = connection.read(content -> content.readQueryView(view -> {
			DatasetGraph copy = DatasetGraphFactory.create();
			view.find().forEachRemaining(copy::add);
			return copy;
		}));
		facts.prefixes().putAll(Formats.toPrefixMap(prefixes));
		try {
			if (RDFLanguages.isQuads(language))
				RDFWriter.source(facts).lang(language).output(outputStream);
			else {
				facts.getDefaultGraph().getPrefixMapping().setNsPrefixes(facts.prefixes().getMapping());
				RDFWriter.source(facts.getDefaultGraph()).lang(language).output(outputStream);
			}
		}
		catch (RuntimeException exception) {
			throw new JRDFoxException("The facts cannot be written: " + exception.getMessage(), exception);
		}
	}

}
