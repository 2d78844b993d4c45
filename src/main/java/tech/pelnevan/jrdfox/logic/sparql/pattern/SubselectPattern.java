/*
 * Models a nested SELECT query used as a group graph pattern, so it can stand wherever one is
 * expected, for example inside OPTIONAL, MINUS or GRAPH. create interns by the query's hashCode
 * and equals through a shared manager, and readResolve maps deserialized objects back through it.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents <code>{SELECTQUERY}</code>.
 *
 */
public class SubselectPattern extends GroupGraphPattern {

    private static final long serialVersionUID = -823404070423101055L;

    protected final SelectQuery m_argument;

    protected SubselectPattern(SelectQuery argument) {
	m_argument=argument;
    }

    /**
     * @return nested select query
     */
    public SelectQuery getArgument() {
	return m_argument;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	// The braces are written here, around the query's own text, giving { q } for a query q. This
	// differs from the wrapper patterns, which rely on their argument to supply braces.
	stringConsumer.accept("{ ");
	m_argument.toString(prefixes,stringConsumer);
	stringConsumer.accept(" }");
    }

    // Interning
    protected static InterningManager1<SubselectPattern,SelectQuery> s_interningManager=
	    new InterningManager1<SubselectPattern,SelectQuery>() {

		@Override
		protected int getHashCode(SelectQuery query) {
		    return query.hashCode();
		}

		@Override
		protected boolean equal(SubselectPattern subselectPattern,SelectQuery query) {
		    return subselectPattern.m_argument.equals(query);
		}

		@Override
		protected SubselectPattern newObject(SelectQuery query) {
		    return new SubselectPattern(query);
		}
	    };

    public static SubselectPattern create(SelectQuery query) {
	return s_interningManager.intern(query);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_argument);
    }

}
