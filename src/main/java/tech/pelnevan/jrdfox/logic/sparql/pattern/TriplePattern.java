package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Term;
import java.util.Objects;

import tech.pelnevan.jrdfox.util.InterningManager4;

/**
 * Represents a pattern of the form EXPRESSION EXPRESSION EXPRESSION .
 *
 */
public class TriplePattern extends QueryPattern {

    private static final long serialVersionUID = 4260441332614330980L;

    protected final Term m_subject;
    protected final Term m_predicate;
    protected final Term m_object;
    /**
     * The term after EXPLICIT, or <code>null</code> when the pattern has none.
     */
    protected final Term m_explicit;

    /**
     * Protected; callers use create so that instances go through the interning manager.
     */
    protected TriplePattern(Term subject,Term predicate,Term object,Term explicit) {
	m_subject=subject;
	m_predicate=predicate;
	m_object=object;
	m_explicit=explicit;
    }

    /**
     * @return The subject of this triple pattern.
     */
    public Term getSubject() {
	return m_subject;
    }

    /**
     * @return The predicate of this triple pattern.
     */
    public Term getPredicate() {
	return m_predicate;
    }

    /**
     * @return The object of this triple pattern.
     */
    public Term getObject() {
	return m_object;
    }

    /**
     * @return The term after EXPLICIT, or <code>null</code> when this pattern has none.
     */
    public Term getExplicit() {
	return m_explicit;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	// No trailing "." is printed; ConjunctionPattern adds " . " between conjuncts.
	m_subject.toString(prefixes,stringConsumer);
	stringConsumer.accept(" ");
	m_predicate.toString(prefixes,stringConsumer);
	stringConsumer.accept(" ");
	m_object.toString(prefixes,stringConsumer);
	if (m_explicit!=null) {
	    stringConsumer.accept(" EXPLICIT ");
	    m_explicit.toString(prefixes,stringConsumer);
	}
    }

    // Interning
    protected static InterningManager4<TriplePattern,Term,Term,Term,Term> s_interningManager=
	    new InterningManager4<TriplePattern,Term,Term,Term,Term>() {

		@Override
		protected int getHashCode(Term subject,Term predicate,Term object,Term explicit) {
		    // Hashes subject with predicate first, then combines the result with object and the
		    // optional explicit term. The hash must agree with equal.
		    return hashCode(hashCode(hashCode(subject.hashCode(),predicate.hashCode()),object.hashCode()),Objects.hashCode(explicit));
		}

		@Override
		protected boolean equal(TriplePattern triplePattern,
			Term subject,Term predicate,Term object,Term explicit) {
		    return triplePattern.m_subject.equals(subject) &&
			    triplePattern.m_predicate.equals(predicate) &&
			    triplePattern.m_object.equals(object) &&
			    Objects.equals(triplePattern.m_explicit,explicit);
		}

		@Override
		protected TriplePattern newObject(Term subject,Term predicate,Term object,Term explicit) {
		    return new TriplePattern(subject,predicate,object,explicit);
		}
	    };

    public static TriplePattern create(Term subject,Term predicate,Term object) {
	return s_interningManager.intern(subject,predicate,object,null);
    }

    /**
     * Creates a pattern that carries the term after EXPLICIT, or none when <code>explicit</code> is
     * <code>null</code>.
     */
    public static TriplePattern create(Term subject,Term predicate,Term object,Term explicit) {
	return s_interningManager.intern(subject,predicate,object,explicit);
    }

    /**
     * Serialization hook that returns the interned instance for the deserialized subject,
     * predicate, object and term after EXPLICIT.
     */
    protected Object readResolve() {
	return s_interningManager.intern(m_subject,m_predicate,m_object,m_explicit);
    }

}
