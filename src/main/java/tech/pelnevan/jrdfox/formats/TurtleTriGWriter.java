package tech.pelnevan.jrdfox.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * <p>
 * Writes output according to the Turtle/TriG format.
 * </p>
 * 
 * <p>
 * This class is NOT thread-safe.
 * </p>
 */
public class TurtleTriGWriter {

    /**
     * The structure for communicating prefixes.
     */
    protected final Prefixes m_prefixes;

    /**
     * The output stream to which the triples are sent.
     */
     protected final PrintWriter m_output;

    /**
     * The callback that writes text to the output.
     */
    protected final Consumer<String> m_outputConsumer;

    /**
     * The graph of the last written triple. This is <code>null</code> if the object is in "triple mode".
     */
    protected Resource m_currentGraph;

    /**
     * The last subject written. This is <code>null</code> if there was no last subject (eg., object in "triple mode" or
     * a new graph and so on).
     */
    protected Resource m_currentSubject;

    /**
     * The last predicate written. This is <code>null</code> if there was no last subject (eg., object in "triple mode"
     * or a new graph and so on).
     */
    protected Resource m_currentPredicate;

    
    public TurtleTriGWriter(Prefixes prefixes,OutputStream outputStream) {

        m_prefixes=prefixes;
        // Automatic flushing is off, so output reaches the stream only on flush or close.
        // PrintWriter does not throw on write errors, which is why flush checks checkError.
        m_output=new PrintWriter(outputStream,false,StandardCharsets.UTF_8);
        m_outputConsumer=new OutputConsumer(m_output);
        m_currentPredicate=null;
        m_currentSubject=null;
        m_currentGraph=null;
        // Save the prefixes
        if(!m_prefixes.getPrefixIRIsByPrefixName().isEmpty()) {
            for(Map.Entry<String,Prefixes.PrefixData> prefix : m_prefixes.getPrefixIRIsByPrefixName().entrySet()) {
                m_output.print("@prefix ");
                m_output.print(prefix.getKey());
                m_output.print(' ');
                m_output.print(prefix.getValue().getEncodedIRI());
                m_output.println(" .");
            }
            m_output.println();
        }

    }

    /**
     * Writes the <code>" ."</code> string and closes the current triple. This requires that the current subject was not
     * <code>null</code>.
     */
    protected void closeCurrentTriple() {

        m_output.println(" .");
        m_currentPredicate=null;
        m_currentSubject=null;

    }

    /**
     * Writes a GRAPH declaration and sets <code>graph</code> as the current graph. This requires that the current
     * subject was null.
     */
    protected void openGraph(Resource graph) {

        m_output.print("GRAPH ");
        graph.toString(m_prefixes,m_outputConsumer);
        m_output.println(" {");
        m_output.println();
        m_currentGraph=graph;
        m_currentPredicate=null;
        m_currentSubject=null;

    }

    /**
     * Writes the <code>"}"</code> string and close the current graph declaration. This requires that the current
     * graph is not <code>null</code>.
     */
    protected void closeCurrentGraph() {

        m_output.println();
        m_output.println();
        m_output.println("}");
        m_currentPredicate=null;
        m_currentSubject=null;
        m_currentGraph=null;

    }

    /**
     * Writes the triple ignoring the current graph (assume the triple is in the graph).
     * 
     * @param subject  The subject.
     * @param predicate  The predicate.
     * @param object  The object.
     */
    protected void writeTripleToCurrentGraph(Resource subject,Resource predicate,Resource object) {

        // Consecutive calls are merged. For example, (a p 1), (a p 2), (a q 3), (b p 4) produce 'a
        // p 1 , 2 ;', then '  q 3 .', then 'b p 4', with the last triple left open until a later
        // call closes it.
        if(subject.equals(m_currentSubject) && predicate.equals(m_currentPredicate)) {
            m_output.print(" , ");
            object.toString(m_prefixes,m_outputConsumer);
            
        }
        else if(subject.equals(m_currentSubject)) {
            m_output.println(" ;");
            m_output.print("  ");
            predicate.toString(m_prefixes,m_outputConsumer);
            m_output.print(' ');
            object.toString(m_prefixes,m_outputConsumer);
        }
        else {
            // Close the previous triple
            if(m_currentSubject!=null) {
                closeCurrentTriple();
            }
            // Start a new (unclosed) triple
            subject.toString(m_prefixes,m_outputConsumer);
            m_output.print(' ');
            predicate.toString(m_prefixes,m_outputConsumer);
            m_output.print(' ');
            object.toString(m_prefixes,m_outputConsumer);
        }
        // Save the state
        m_currentSubject=subject;
        m_currentPredicate=predicate;

    }

    /**
     * Writes the triple to the default graph.
     * 
     * @param subject  The subject of the triple.
     * @param predicate  The predicate of the triple.
     * @param object  The object of the triple.
     */
    public void writeTriple(Resource subject,Resource predicate,Resource object) {

        // closeCurrentGraph ends the graph's last triple with '}' and no ' .', which TriG allows.
        if(m_currentGraph!=null) {
            closeCurrentGraph();
        }
        writeTripleToCurrentGraph(subject,predicate,object);

    }

    /**
     * Writes the quad to the given graph.
     * 
     * @param subject  The subject of the triple.
     * @param predicate  The predicate of the triple.
     * @param object  The object of the triple.
     * @param graph  The graph of the triple.
     */
    public void writeQuad(Resource subject,Resource predicate,Resource object,Resource graph) {

        // graph must not be null. In triple mode m_currentGraph is null, so any graph opens a new
        // GRAPH block.
        if(!graph.equals(m_currentGraph)) {
            if(m_currentGraph!=null) {
                closeCurrentGraph();
            }
            else if(m_currentSubject!=null) {
                closeCurrentTriple();
            }
            openGraph(graph);
        }
        writeTripleToCurrentGraph(subject,predicate,object);

    }

    /**
     * Write any remaining characters. This method does not close the stream.
     * 
     * @throws IOException
     */
    public void flush() throws IOException {

        // Closing the open state here means a write after flush starts afresh, even if the subject
        // or graph is unchanged.
        if(m_currentGraph!=null) {
            closeCurrentGraph();
        }
        else if(m_currentSubject!=null) {
            closeCurrentTriple();
        }
        m_output.flush();
        if(m_output.checkError()) {
            throw new IOException("Error encountered while writing to TurtleTrigWriter output stream");
        }

    }

    /**
     * Write any remaining characters and close the stream.
     * 
     * @throws IOException
     */
    public void close() throws IOException {

        try {
            flush();
        }
        finally {
            // Unlike flush, this also closes the underlying OutputStream, even when flushing failed.
            m_output.close();
        }

    }

    /**
     * Class to put IRIs encoded in a prefix notation into a PrintWriter.
     *
     */
    protected static class OutputConsumer implements Consumer<String> {

        /**
         * Lets Resource.toString write its text straight into the same PrintWriter, keeping it in
         * order with the separators printed around it.
         */
        protected final PrintWriter m_output;

        public OutputConsumer(final PrintWriter output) {

            m_output=output;

        }

        @Override
        public void accept(String text) {

            m_output.print(text);

        }

    }

}
