/*
 * Models an aggregate body formula as three ordered lists: aggregated atoms, group variables, and
 * binds that pair a function call with the variable receiving its result. One shared instance is
 * kept per distinct combination. Every construction path, deserialization included, goes through
 * s_interningManager, whose hooks hash, compare and build instances. The visible arguments are
 * computed once in the constructor from the group and bound variables only, and toString renders
 * the same lists in AGGREGATE syntax.
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.ImmutablePair;
import tech.pelnevan.jrdfox.util.InterningManager3;

/**
 * Represents an aggregate expression in rule body.
 *
 */
public class Aggregate extends BodyFormula {

    protected final ImmutableArrayList<Atom>          m_aggregatedAtoms;
    protected final ImmutableArrayList<Variable>      m_groupVariables;
    protected final ImmutableArrayList<Bind>          m_binds;

    private static final long serialVersionUID = 7324234169789312152L;

    /**
     * Hooks for the interning manager: the hash folds the three lists in order, and a match needs
     * all three equal. Binds are compared with equals, while atoms and group variables go through
     * flatEquals.
     */
    protected static InterningManager3<Aggregate,List<Atom>,List<Variable>,List<Bind>> s_interningManager=
        new InterningManager3<>() {

            protected int getHashCode(List<Atom> atoms,List<Variable> groupVariables,List<Bind> binds) {
                int result=hashCode(atoms);
                result=hashCode(result,groupVariables);
                result=hashCode(result,binds);
                return result;
            }

            protected boolean equal(Aggregate object,List<Atom> atoms,List<Variable> groupVariables,List<Bind> binds) {
                return 
                    flatEquals(object.m_aggregatedAtoms,atoms) &&
                    flatEquals(object.m_groupVariables,groupVariables) &&
                    object.m_binds.equals(binds);
            }

            protected Aggregate newObject(List<Atom> atoms,List<Variable> groupVariables,List<Bind> binds) {
                return new Aggregate(atoms,groupVariables,binds);
            }

        };

    /**
     * Arguments are the group variables followed by each bind's bound variable, in list order, so
     * variables used only inside the aggregated atoms are not exposed. Group variables [?x] with
     * binds [(COUNT(?y), ?n)] give [?x, ?n].
     */
    protected static ImmutableArrayList<Term> getArguments(List<Variable> groupVariables,List<Bind> binds) {
        List<Term> arguments=new ArrayList<>(groupVariables);
        // Random-access lists are walked by index instead of an iterator; both branches append the
        // same elements in the same order.
        if (binds instanceof RandomAccess) {
            int cnt=binds.size();
            for (int index=0;index<cnt;index++) {
                arguments.add(binds.get(index).m_second);
            }
        }
        else {
            for (ImmutablePair<FunctionCall,Variable> bind : binds)
                arguments.add(bind.m_second);
        }
        return ImmutableArrayList.create(arguments,Term.EMPTY_ARRAY);
    }

    protected Aggregate(List<Atom> aggregatedAtoms,List<Variable> groupVariables,List<Bind> binds) {
        // The argument list is derived before the fields are set because the superclass
        // constructor call must come first.
        super(getArguments(groupVariables,binds));
        m_aggregatedAtoms=ImmutableArrayList.create(aggregatedAtoms,Atom.EMPTY_ARRAY);
        m_groupVariables=ImmutableArrayList.create(groupVariables,Variable.EMPTY_ARRAY);
        m_binds=ImmutableArrayList.create(binds,Bind.EMPTY_ARRAY);
    }

    public List<Atom> getAggregatedAtoms() {
        return m_aggregatedAtoms;
    }

    public List<Variable> getGroupVariables() {
        return m_groupVariables;
    }

    public List<Bind> getAggregateBinds() {
        return m_binds;
    }

    /**
     * The first element (m_first) is the function call and the second (m_second) is the variable
     * bound to its value; getArguments and toString read these fields directly.
     */
    public static class Bind extends ImmutablePair<FunctionCall,Variable> {

        private static final long serialVersionUID = 9070204359651053379L;
        
        public final static Bind[] EMPTY_ARRAY=new Bind[0]; 

        public Bind(FunctionCall functionCall,Variable boundVariable) {
            super(functionCall,boundVariable);
        }

    }

    // LogicObject

    @Override
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> buffer) {
        // Output has the shape AGGREGATE(A1, A2 ON ?g1 ?g2 BIND f1 AS ?v1 BIND f2 AS ?v2); " ON"
        // is written even when there are no group variables.
        buffer.accept("AGGREGATE(");
        for (int index=0;index<m_aggregatedAtoms.m_elements.length;index++) {
            if (index!=0)
                buffer.accept(", ");
            m_aggregatedAtoms.m_elements[index].toString(prefixes,buffer);
        }
        buffer.accept(" ON");
        for (int index=0;index<m_groupVariables.m_elements.length;index++) {
            buffer.accept(" ");
            m_groupVariables.m_elements[index].toString(prefixes,buffer);
        }
        for (int index=0;index<m_binds.m_elements.length;index++) {
            Bind bind=m_binds.m_elements[index];
            buffer.accept(" BIND ");
            bind.m_first.toString(prefixes,buffer);
            buffer.accept(" AS ");
            bind.m_second.toString(prefixes,buffer);
        }
        buffer.accept(")");
    }

    // Interning

    public static Aggregate create(List<Atom> atoms,List<Variable> groupVariables,List<Bind> binds) {
         return s_interningManager.intern(atoms,groupVariables,binds);
    }    

    /**
     * Arrays.asList wraps the arrays as fixed-size RandomAccess lists, so getArguments takes its
     * indexed branch.
     */
    public static Aggregate create(Atom[] atoms,Variable[] groupVariables,Bind[] binds) {
         return s_interningManager.intern(Arrays.asList(atoms),Arrays.asList(groupVariables),Arrays.asList(binds));
    }    

    /**
     * Java serialization substitutes the returned value for the object just read, so a
     * deserialized aggregate is replaced by the interned instance with the same lists.
     */
    protected Object readResolve() {
        return s_interningManager.intern(m_aggregatedAtoms,m_groupVariables,m_binds);
    }

}
