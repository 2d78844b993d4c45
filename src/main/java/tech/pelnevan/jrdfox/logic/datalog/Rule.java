/*
 * Models a datalog rule as a list of head tuple-table atoms and a list of body formulas, with one
 * interned instance per distinct head and body. Every create overload reduces to the list form,
 * which, like readResolve, asks s_interningManager for the shared instance. toString prints head
 * :- body.
 */
package tech.pelnevan.jrdfox.logic.datalog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicObject;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * Represents a datalog rule. Rules are interned and immutable.
 *
 */
public class Rule extends LogicObject {

    protected final ImmutableArrayList<TupleTableAtom>  m_head;
    protected final ImmutableArrayList<BodyFormula>     m_body;

    private static final long serialVersionUID = -6711064904912515288L;

    /**
     * The hash folds the head list first and then the body; equality requires both lists to match
     * under flatEquals.
     */
    protected static InterningManager2<Rule,List<TupleTableAtom>,List<BodyFormula>> s_interningManager=
        new InterningManager2<>() {

            protected int getHashCode(List<TupleTableAtom> head,List<BodyFormula> body) {
                return hashCode(hashCode(head),body);
            }

            protected boolean equal(Rule object,List<TupleTableAtom> head,List<BodyFormula> body) {
                return 
                    flatEquals(object.m_head,head) &&
                    flatEquals(object.m_body,body); 
            }

            protected Rule newObject(List<TupleTableAtom> head,List<BodyFormula> body) {
                return new Rule(head,body);
            }

        };

    protected Rule(List<TupleTableAtom> head,List<BodyFormula> body) {
        m_head=ImmutableArrayList.create(head,TupleTableAtom.EMPTY_ARRAY);
        m_body=ImmutableArrayList.create(body,BodyFormula.EMPTY_ARRAY);
    }

    public List<TupleTableAtom> getHead() {
        return m_head;
    }

    public List<BodyFormula> getBody() {
        return m_body;
    }

    // LogicObject

    @Override
    public <E> E  accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    /**
     * Head atoms are joined by a bare comma and body formulas by a comma and space. Two heads and
     * two bodies print as H1,H2 :- B1, B2. and an empty body ends with " :- .".
     */
    @Override
    public void toString(Prefixes prefixes,Consumer<String> buffer) {
        for (int index=0;index<m_head.m_elements.length;index++) {
            if (index!=0)
                buffer.accept(",");
            m_head.m_elements[index].toString(prefixes,buffer);
        }
        buffer.accept(" :- ");
        for (int index=0;index<m_body.m_elements.length;index++) {
            if (index!=0)
                buffer.accept(", ");
            m_body.m_elements[index].toString(prefixes,buffer);
        }
        buffer.accept(".");
    }

    // Interning

    public static Rule create(List<TupleTableAtom> head,List<BodyFormula> body) {
         return s_interningManager.intern(head,body);
    }    

    /**
     * A single head is wrapped into a one-element list.
     */
    public static Rule create(TupleTableAtom head,List<BodyFormula> body) {
         return create(Arrays.asList(head),body);
    }    

    public static Rule create(TupleTableAtom head,BodyFormula... body) {
         return create(Arrays.asList(head),Arrays.asList(body));
    }    

    public static Rule create(TupleTableAtom[] head,BodyFormula[] body) {
         return create(Arrays.asList(head),Arrays.asList(body));
    }    

    /**
     * Deserialization yields the interned rule with the same head and body instead of the copy
     * just read.
     */
    protected Object readResolve() {
        return s_interningManager.intern(m_head,m_body);
    }

}
