package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.util.InterningManager3;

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
     * Protected; callers use create so that instances go through the interning manager.
     */
    protected TriplePattern(Term subject,Term predicate,Term object) {
	m_subject=subject;
	m_predicate=predicate;
	m_object=object;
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
    }

    // Interning
    protected static InterningManager3<TriplePattern,Term,Term,Term> s_interningManager=
	    new InterningManager3<TriplePattern,Term,Term,Term>() {

		@Override
		protected int getHashCode(Term subject,Term predicate,Term object) {
		    // Hashes subject with predicate first, then combines the result with object. All three
		    // are dereferenced, and the hash must agree with equal.
		    return hashCode(hashCode(subject.hashCode(),predicate.hashCode()),object.hashCode());
		}

		@Override
		protected boolean equal(TriplePattern triplePattern,
			Term subject,Term predicate,Term object) {
		    return triplePattern.m_subject.equals(subject) &&
			    triplePattern.m_predicate.equals(predicate) &&
			    triplePattern.m_object.equals(object);
		}

		@Override
		protected TriplePattern newObject(Term subject,Term predicate,Term object) {
		    return new TriplePattern(subject,predicate,object);
		}
	    };

    public static TriplePattern create(Term subject,Term predicate,Term object) {
	return s_interningManager.intern(subject,predicate,object);
    }

    /**
     * Serialization hook that returns the interned instance for the deserialized subject,
     * predicate and object.
     */
    protected Object readResolve() {
	return s_interningManager.intern(m_subject,m_predicate,m_object);
    }

}
