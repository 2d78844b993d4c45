/*
 * Models a group of query patterns joined by ' . ' inside braces, holds them in an
 * ImmutableArrayList, and hands out instances through the interned create methods. Both create
 * overloads end in the same manager call; the varargs form first wraps its array with
 * Arrays.asList. The manager hashes a list with its hashCode helper and matches a stored instance
 * using flatEquals on the kept list. readResolve maps a deserialized object back through that same
 * lookup for its conjuncts.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents a <code>PATTERN . PATTERN . ... . PATTERN</code>.
 *
 */
public class ConjunctionPattern extends GroupGraphPattern {

    private static final long serialVersionUID = -3966843647818005172L;

    protected final ImmutableArrayList<QueryPattern> m_conjuncts;

    protected ConjunctionPattern(List<QueryPattern> conjuncts) {
	m_conjuncts=ImmutableArrayList.create(conjuncts,QueryPattern.EMPTY_ARRAY);
    }

    /**
     * @return The queries joined by <code>AND</code>.
     */
    public List<QueryPattern> getConjuncts() {
	return m_conjuncts;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	stringConsumer.accept("{");
	for (int index=0;index<m_conjuncts.size();index++) {
	    // The first conjunct is preceded by a single space and each later one by ' . '. Two
	    // conjuncts A and B print as { A . B }, and an empty list prints as { }.
	    stringConsumer.accept(index==0 ? " " : " . ");
	    m_conjuncts.get(index).toString(prefixes,stringConsumer);
	}
	stringConsumer.accept(" }");
    }

    // Interning
    protected static InterningManager1<ConjunctionPattern,List<QueryPattern>> s_interningManager=
	    new InterningManager1<ConjunctionPattern,List<QueryPattern>>() {

		@Override
		protected int getHashCode(List<QueryPattern> conjuncts) {
		    return hashCode(conjuncts);
		}

		@Override
		protected boolean equal(ConjunctionPattern andPattern,
			List<QueryPattern> conjuncts) {
		    return flatEquals(andPattern.m_conjuncts,conjuncts);
		}

		@Override
		protected ConjunctionPattern newObject(List<QueryPattern> conjuncts) {
		    return new ConjunctionPattern(conjuncts);
		}
	    };

    public static ConjunctionPattern create(List<QueryPattern> conjuncts) {
	return s_interningManager.intern(conjuncts);
    }

    public static ConjunctionPattern create(QueryPattern ...conjuncts) {
	return s_interningManager.intern(Arrays.asList(conjuncts));
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_conjuncts);
    }

}
