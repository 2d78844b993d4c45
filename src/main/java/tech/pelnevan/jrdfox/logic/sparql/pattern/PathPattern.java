/*
 * Models a subject, property path and object pattern, with the subject and object as terms and the
 * predicate as a Path, and hands out instances through create. create interns the triple through a
 * shared manager. The hash folds subject and predicate together and then the object, and the match
 * test compares all three with equals. readResolve runs deserialized objects through the same
 * lookup.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.sparql.path.Path;
import tech.pelnevan.jrdfox.util.InterningManager3;

/**
 * Represents a pattern of the form EXPRESSION ROLE EXPRESSION. (A path pattern).
 */
public class PathPattern extends QueryPattern {

    private static final long serialVersionUID = 4820840655291438930L;

    protected final Term m_subject;
    protected final Path m_predicate;
    protected final Term m_object;

    protected PathPattern(Term subject,Path predicate,Term object) {
	m_subject=subject;
	m_predicate=predicate;
	m_object=object;
    }

    /**
     * @return The subject of this path pattern.
     */
    public Term getSubject() {
	return m_subject;
    }

    /**
     * @return The predicate of this path pattern.
     */
    public Path getPredicate() {
	return m_predicate;
    }

    /**
     * @return The object of this path pattern.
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
	// No terminating ' .' is written. For subject s, path p and object o the output is s's text, a
	// space, p's text, a space, then o's text.
	m_subject.toString(prefixes,stringConsumer);
	stringConsumer.accept(" ");
	m_predicate.toString(prefixes,stringConsumer);
	stringConsumer.accept(" ");
	m_object.toString(prefixes,stringConsumer);
    }

    // Interning
    protected static InterningManager3<PathPattern,Term,Path,Term> s_interningManager=
	    new InterningManager3<PathPattern,Term,Path,Term>() {

		@Override
		protected int getHashCode(Term subject,Path predicate,Term object) {
		    // Keeps the hash consistent with equal, which compares the same three fields; a change
		    // to either method must be mirrored in the other.
		    return hashCode(hashCode(subject.hashCode(),predicate.hashCode()),object.hashCode());
		}

		@Override
		protected boolean equal(PathPattern pathPattern,
			Term subject,Path predicate,Term object) {
		    return pathPattern.m_subject.equals(subject) &&
			    pathPattern.m_predicate.equals(predicate) &&
			    pathPattern.m_object.equals(object);
		}

		@Override
		protected PathPattern newObject(Term subject,Path predicate,Term object) {
		    return new PathPattern(subject,predicate,object);
		}
	    };

    public static PathPattern create(Term subject,Path predicate,Term object) {
	return s_interningManager.intern(subject,predicate,object);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_subject,m_predicate,m_object);
    }

}
