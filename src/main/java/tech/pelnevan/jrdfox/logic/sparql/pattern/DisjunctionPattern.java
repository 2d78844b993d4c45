/*
 * Models a UNION of group graph patterns, kept in an ImmutableArrayList and obtained from the
 * create methods, which intern through a shared manager keyed by the list. The varargs create
 * wraps its array with Arrays.asList and then takes the same path as the list form. Matching uses
 * flatEquals against the stored list, and the hash comes from the manager's list hashCode helper.
 * readResolve maps a deserialized object back through the same lookup.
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
 * Represents a <code>PATTERN UNION PATTERN</code>.
 *
 */
public class DisjunctionPattern extends QueryPattern {

    private static final long serialVersionUID = -7520567608364519220L;

    protected final ImmutableArrayList<GroupGraphPattern> m_disjuncts;

    protected DisjunctionPattern(List<GroupGraphPattern> disjuncts) {
	m_disjuncts=ImmutableArrayList.create(disjuncts,GroupGraphPattern.EMPTY_ARRAY);
    }

    /**
     * @return The disjuncts of this expression.
     */
    public List<GroupGraphPattern> getDisjuncts() {
	return m_disjuncts;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	for (int index=0;index<m_disjuncts.size();index++) {
	    // Only the separators between disjuncts are written. An empty list therefore emits
	    // nothing, a single disjunct prints as just its own text, and G1, G2 print as G1's text,
	    // then ' UNION ', then G2's text.
	    if (index!=0)
		stringConsumer.accept(" UNION ");
	    m_disjuncts.get(index).toString(prefixes,stringConsumer);
	}
    }

    // Interning
    protected static InterningManager1<DisjunctionPattern,List<GroupGraphPattern>> s_interningManager=
	    new InterningManager1<DisjunctionPattern,List<GroupGraphPattern>>() {

		@Override
		protected int getHashCode(List<GroupGraphPattern> disjuncts) {
		    return hashCode(disjuncts);
		}

		@Override
		protected boolean equal(DisjunctionPattern orPattern,
			List<GroupGraphPattern> disjuncts) {
		    return flatEquals(orPattern.m_disjuncts,disjuncts);
		}

		@Override
		protected DisjunctionPattern newObject(List<GroupGraphPattern> disjuncts) {
		    return new DisjunctionPattern(disjuncts);
		}
	    };

    public static DisjunctionPattern create(List<GroupGraphPattern> disjuncts) {
	return s_interningManager.intern(disjuncts);
    }

    public static DisjunctionPattern create(GroupGraphPattern ...disjuncts) {
	return s_interningManager.intern(Arrays.asList(disjuncts));
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_disjuncts);
    }

}
