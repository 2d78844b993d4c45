/*
 * Models negation over one or more atoms, optionally with variables declared existential, interned
 * on the existential list and the negated atoms. Its arguments are computed rather than supplied:
 * every variable in the negated atoms' own argument lists, minus the existential ones. Creation,
 * including the overload with no existential variables and readResolve, goes through
 * s_interningManager. toString renders NOT, an optional EXISTS vars IN clause, then the atoms.
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents a negation expression in rule body. The arguments are inferred automatically from the variables
 * of the negated atoms that are not existential.
 *
 */
public class Negation extends BodyFormula {

    protected final ImmutableArrayList<Variable>  m_existentialVariables;
    protected final ImmutableArrayList<Atom>      m_negatedAtoms;

    private static final long serialVersionUID = 6178213383734890014L;

    /**
     * The hash folds the existential variables and then the negated atoms; equality needs both
     * lists to match under flatEquals.
     */
    protected static InterningManager2<Negation,List<Variable>,List<Atom>> s_interningManager=
        new InterningManager2<>() {

            protected int getHashCode(List<Variable> existentialVariables,List<Atom> negatedAtoms) {
                int result=hashCode(existentialVariables);
                result=hashCode(result,negatedAtoms);
                return result;
            }

            protected boolean equal(Negation object,List<Variable> existentialVariables,List<Atom> negatedAtoms) {
                return 
                    flatEquals(object.m_existentialVariables,existentialVariables) &&
                    flatEquals(object.m_negatedAtoms,negatedAtoms); 
            }

            protected Negation newObject(List<Variable> existentialVariables,List<Atom> negatedAtoms) {
                return new Negation(existentialVariables,negatedAtoms);
            }

        };

    /**
     * Parameters come as atoms then existential variables, the reverse of the constructor's order.
     * Non-variable terms are skipped and repeats are kept, so NOT EXISTS ?y IN (p(?x,?y), q(?x))
     * yields [?x, ?x]. Each contains call scans the existential list once per atom argument.
     */
    protected static ImmutableArrayList<Term> getArguments(List<Atom> atoms,List<Variable> existentialVariables) {
        List<Term> arguments=new ArrayList<>();
        // RandomAccess lists are walked by index and others with an iterator; both produce the
        // same sequence.
        if (atoms instanceof RandomAccess) {
            int cnt=atoms.size();
            for (int index=0;index<cnt;index++) {
                ImmutableArrayList<Term> atomArguments=atoms.get(index).m_arguments;
                for (int argumentIndex=0;argumentIndex<atomArguments.m_elements.length;argumentIndex++) {
                    Term argument=atomArguments.m_elements[argumentIndex];
                    if (argument instanceof Variable && !existentialVariables.contains(argument))
                        arguments.add(argument);
                }
            }
        }
        else {
            for (Atom atom : atoms) {
                ImmutableArrayList<Term> atomArguments=atom.m_arguments;
                for (int argumentIndex=0;argumentIndex<atomArguments.m_elements.length;argumentIndex++) {
                    Term argument=atomArguments.m_elements[argumentIndex];
                    if (argument instanceof Variable && !existentialVariables.contains(argument))
                        arguments.add(argument);
                }
            }
        }
        return ImmutableArrayList.create(arguments,Term.EMPTY_ARRAY);
    }

    protected Negation(List<Variable> existentialVariables,List<Atom> negatedAtoms) {
        super(getArguments(negatedAtoms,existentialVariables));
        m_existentialVariables=ImmutableArrayList.create(existentialVariables,Variable.EMPTY_ARRAY);
        m_negatedAtoms=ImmutableArrayList.create(negatedAtoms,Atom.EMPTY_ARRAY);
    }

    public List<Variable> getExistentialVariables() {
        return m_existentialVariables;
    }

    public List<Atom> getNegatedAtoms() {
        return m_negatedAtoms;
    }

    // LogicObject

    @Override
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> buffer) {
        buffer.accept("NOT ");
        // One existential variable prints EXISTS and two or more print EXIST; with none, the whole
        // clause including IN is omitted.
        if (m_existentialVariables.m_elements.length!=0) {
            if (m_existentialVariables.m_elements.length==1)
                buffer.accept("EXISTS ");
            else
                buffer.accept("EXIST ");
            for (int index=0;index<m_existentialVariables.m_elements.length;index++) {
                if (index!=0)
                    buffer.accept(", ");
                m_existentialVariables.m_elements[index].toString(prefixes,buffer);
            }
            buffer.accept(" IN ");
        }
        // Several atoms are parenthesised and comma-separated, and a single atom is printed bare.
        // An empty atom list makes the element 0 access throw ArrayIndexOutOfBoundsException, so
        // printing needs at least one negated atom.
        if (m_negatedAtoms.m_elements.length>1) {
            buffer.accept("(");
            for (int index=0;index<m_negatedAtoms.m_elements.length;index++) {
                if (index!=0)
                    buffer.accept(", ");
                m_negatedAtoms.m_elements[index].toString(prefixes,buffer);
            }
            buffer.accept(")");
        }
        else
            m_negatedAtoms.m_elements[0].toString(prefixes,buffer);
    }

    // Interning

    public static Negation create(List<Variable> existentialVariables,List<Atom> negatedAtoms) {
         return s_interningManager.intern(existentialVariables,negatedAtoms);
    }    

    public static Negation create(Variable[] existentialVariables,Atom[] negatedAtoms) {
         return s_interningManager.intern(Arrays.asList(existentialVariables),Arrays.asList(negatedAtoms));
    }    

    /**
     * With an empty existential list, every variable in the atoms becomes an argument.
     */
    public static Negation create(Atom... negatedAtoms) {
         return s_interningManager.intern(Collections.emptyList(),Arrays.asList(negatedAtoms));
    }    

    /**
     * Deserialization returns the interned instance for the same existential variables and atoms.
     */
    protected Object readResolve() {
        return s_interningManager.intern(m_existentialVariables,m_negatedAtoms);
    }

}
