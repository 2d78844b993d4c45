/*
 * Models an atom that names a tuple table and lists its argument terms, interned on the name and
 * the argument list. create, its varargs overload and rdf all end in s_interningManager, and
 * readResolve returns the same shared instance after deserialization. toString gives
 * three-argument atoms of the default triple table a compact triple notation and prints all others
 * as name(arguments).
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents an atom of form 'tuple-table-name(argument1,...)'. Instances are interned and immutable.
 *
 */
public class TupleTableAtom extends Atom {

    protected final TupleTableName                      m_tupleTableName;

    private static final long serialVersionUID = -6181111661239958337L;

    public final static TupleTableAtom[] EMPTY_ARRAY=new TupleTableAtom[0]; 

    /**
     * The hash starts from the table name's hash and folds in the arguments; a match needs an
     * equal name and arguments equal under flatEquals.
     */
    protected static InterningManager2<TupleTableAtom,TupleTableName,List<Term>> s_interningManager=
        new InterningManager2<>() {

            protected int getHashCode(TupleTableName tupleTableName,List<Term> arguments) {
                int result=tupleTableName.hashCode();
                result=hashCode(result,arguments);
                return result;
            }

            protected boolean equal(TupleTableAtom object,TupleTableName tupleTableName,List<Term> arguments) {
                return 
                    object.m_tupleTableName.equals(tupleTableName) &&
                    flatEquals(object.m_arguments,arguments);
            }

            protected TupleTableAtom newObject(TupleTableName tupleTableName,List<Term> arguments) {
                return new TupleTableAtom(tupleTableName,arguments);
            }

    };

    protected TupleTableAtom(TupleTableName tupleTableName,List<Term> arguments) {
        super(ImmutableArrayList.create(arguments,Term.EMPTY_ARRAY));
        m_tupleTableName=tupleTableName;
    }

    public TupleTableName getTupleTableName() {
        return m_tupleTableName;
    }

    /**
     * Returns the same stored list as the inherited method.
     */
    @Override
    public List<Term> getArguments() {
        return m_arguments;
    }

    // LogicObject

    @Override
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> buffer) {
        // The compact forms apply only with exactly three arguments in DEFAULT_TRIPLES; every
        // other atom takes the generic name(arguments) form.
        if (m_arguments.m_elements.length==3  && m_tupleTableName.equals(TupleTableName.DEFAULT_TRIPLES)) {
            boolean predicateIsIri=m_arguments.m_elements[1] instanceof IRI;
            // The class form needs both predicate and object to be IRIs, with rdf:type as the
            // predicate, so (?x, rdf:type, C) prints C[?x]. With a variable object, (?x, rdf:type,
            // ?c) takes the next branch and prints the rdf:type IRI followed by [?x,?c].
            if (predicateIsIri && m_arguments.m_elements[2] instanceof IRI && m_arguments.m_elements[1].equals(IRI.RDF_TYPE)) {
                // classes
                m_arguments.m_elements[2].toString(prefixes,buffer);
                buffer.accept("[");
                m_arguments.m_elements[0].toString(prefixes,buffer);
                buffer.accept("]");
            }
            else if (predicateIsIri) {
                // object properties
                m_arguments.m_elements[1].toString(prefixes,buffer);
                buffer.accept("[");
                m_arguments.m_elements[0].toString(prefixes,buffer);
                buffer.accept(",");
                m_arguments.m_elements[2].toString(prefixes,buffer);
                buffer.accept("]");
            }
            else {
                // default
                buffer.accept("[");
                // A predicate that is not an IRI, such as a variable, prints all three terms in
                // order as [s,p,o].
                m_arguments.m_elements[0].toString(prefixes,buffer);
                buffer.accept(",");
                m_arguments.m_elements[1].toString(prefixes,buffer);
                buffer.accept(",");
                m_arguments.m_elements[2].toString(prefixes,buffer);
                buffer.accept("]");
            }
        }
        else {
            m_tupleTableName.toString(prefixes,buffer);
            // An atom with no arguments prints only the table name, with no parentheses.
            if (!m_arguments.isEmpty()) {
                buffer.accept("(");
                for (int index=0;index<m_arguments.m_elements.length;index++) {
                    if (index!=0)
                        buffer.accept(",");
                    m_arguments.m_elements[index].toString(prefixes,buffer);
                }
                buffer.accept(")");
            }
        }
    }

    // Interning

    public static TupleTableAtom create(TupleTableName tupleTableName,List<Term> arguments) {
         return s_interningManager.intern(tupleTableName,arguments);
    }    

    public static TupleTableAtom create(TupleTableName tupleTableName,Term... arguments) {
         return create(tupleTableName,Arrays.asList(arguments));
    }    

    /**
     * Builds a DEFAULT_TRIPLES atom with arguments ordered subject, predicate, object, the
     * positions toString's triple forms read.
     */
    public static TupleTableAtom rdf(Term subject,Term predicate,Term object) {
         return create(TupleTableName.DEFAULT_TRIPLES,Arrays.asList(subject,predicate,object));
    }    

    protected Object readResolve() {
        return s_interningManager.intern(m_tupleTableName,m_arguments);
    }


}
