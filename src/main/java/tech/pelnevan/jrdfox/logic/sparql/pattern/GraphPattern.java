/*
 * Models GRAPH TERM PATTERN, pairing a graph term with the group graph pattern evaluated inside
 * it, and hands out instances through create. create interns the pair through a shared manager
 * whose hash combines the term's and the pattern's hashes and whose match test compares both with
 * equals. readResolve runs a deserialized object's fields through the same lookup, and toString
 * writes GRAPH, the term, a space and the pattern's own text.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents <code>GRAPH TERM PATTERN</code>.
 *
 */
public class GraphPattern extends QueryPattern {

    private static final long serialVersionUID = 1534258402475007673L;

    protected final Term m_graph;
    protected final GroupGraphPattern m_argument;

    /**
     * Protected, so callers obtain instances from create and its interning rather than
     * constructing them directly.
     */
    protected GraphPattern(Term graph,GroupGraphPattern argument) {
	m_graph=graph;
	m_argument=argument;
    }

    /**
     * @return The graph this pattern is evaluated for.
     */
    public Term getGraph() {
	return m_graph;
    }

    /**
     * @return The pattern to evaluate.
     */
    public GroupGraphPattern getArgument() {
	return m_argument;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	stringConsumer.accept("GRAPH ");
	m_graph.toString(prefixes,stringConsumer);
	stringConsumer.accept(" ");
	// No braces are added here; any braces come from the argument's own toString, such as
	// ConjunctionPattern's { ... } form.
	m_argument.toString(prefixes,stringConsumer);
    }

    // Interning
    protected static InterningManager2<GraphPattern,Term,GroupGraphPattern> s_interningManager=
	    new InterningManager2<GraphPattern,Term,GroupGraphPattern>() {

		@Override
		protected int getHashCode(Term graph,GroupGraphPattern argument) {
		    return hashCode(graph.hashCode(),argument.hashCode());
		}

		@Override
		protected boolean equal(GraphPattern graphPattern,
			Term graph,GroupGraphPattern argument) {
		    return graphPattern.m_graph.equals(graph) &&
			    graphPattern.m_argument.equals(argument);
		}

		@Override
		protected GraphPattern newObject(Term graph,GroupGraphPattern argument) {
		    return new GraphPattern(graph,argument);
		}
	    };

    public static GraphPattern create(Term graph,GroupGraphPattern argument) {
	return s_interningManager.intern(graph,argument);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_graph,m_argument);
    }

}
