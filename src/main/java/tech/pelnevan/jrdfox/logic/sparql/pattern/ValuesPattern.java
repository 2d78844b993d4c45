package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 * A VALUES pattern that binds the given variables to the given tuples of resources.
 */
public class ValuesPattern extends QueryPattern {

    /**
     * The variables being bound
     */
    protected final ImmutableArrayList<Variable> m_variables;
    /**
     * The n-tuples
     */
    protected final ImmutableArrayList<List<Resource>> m_data;

    private static final long serialVersionUID = -7859705771191833051L;

    /**
     * A generic array cannot be created directly, so this typed empty array is made from the raw
     * type. It tells ImmutableArrayList.create the element type of the outer list.
     */
    private static final List<Resource>[] s_newValuesArray = new ImmutableArrayList[0];

    /**
     * Constructor.
     * 
     * @param variables the variables being bound
     * @param data the tuples of values for the variables
     */
    protected ValuesPattern(List<Variable> variables, List<List<Resource>> data) {
        m_variables = ImmutableArrayList.create(variables, Variable.EMPTY_ARRAY);
        // Every row is rebuilt as an ImmutableArrayList. toString depends on this when it casts
        // each row and reads its m_elements.
        List<List<Resource>> immutableData = new ArrayList<>();
        for (List<Resource> value : data)
            immutableData.add(ImmutableArrayList.create(value, Resource.EMPTY_ARRAY));
        m_data = ImmutableArrayList.create(immutableData, s_newValuesArray);
    }

    /**
     * @return the variables being bound
     */
    public List<Variable> getVariables() {
        return m_variables;
    }

    /**
     * @return the tuples of values for the variables
     */
    public List<List<Resource>> getData() {
        return m_data;
    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {
        return logicVisitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes, Consumer<String> consumer) {
        consumer.accept("VALUES ");
        // A single variable uses the compact form, reading only element 0 of each row. For
        // example, ?x with rows [a] and [b] prints "VALUES ?x { a b }".
        if (m_variables.m_elements.length == 1) {
            m_variables.m_elements[0].toString(prefixes, consumer);
            consumer.accept(" {");
            for (int i = 0; i < m_data.m_elements.length; ++i) {
                consumer.accept(" ");
                ((ImmutableArrayList<Resource>) m_data.get(i)).m_elements[0].toString(prefixes, consumer);
            }
            consumer.accept(" }");
        }
        else {
            // Zero or several variables use the parenthesised form. For example, ?x ?y with rows
            // [a b] and [c d] prints "VALUES (?x ?y) { (a b) (c d) }", and zero variables print
            // "VALUES () {...}".
            consumer.accept("(");
            for (int i = 0; i < m_variables.m_elements.length; ++i) {
                if (i != 0)
                    consumer.accept(" ");
                m_variables.m_elements[i].toString(prefixes, consumer);
            }
            consumer.accept(") {");
            for (int i = 0; i < m_data.m_elements.length; ++i) {
                consumer.accept(" (");
                ImmutableArrayList<Resource> value = (ImmutableArrayList<Resource>) m_data.m_elements[i];
                for (int j = 0; j < value.m_elements.length; j++) {
                    if (j != 0)
                        consumer.accept(" ");
                    value.m_elements[j].toString(prefixes, consumer);
                }
                consumer.accept(")");
            }
            consumer.accept(" }");
        }
    }

    /**
     * @param variables the variables being bound
     * @param data the tuples of values for the variables
     * @return a VALUES pattern. Canonical object will also be returned.
     */
    public static ValuesPattern create(List<Variable> variables, List<List<Resource>> data) {
        return s_interningManager.intern(variables, data);
    }

    /**
     * @param variables the variables being bound
     * @param data the tuples of values for the variables
     * @return a VALUES pattern. Canonical object will also be returned.
     */
    public static ValuesPattern create(Variable[] variables, Resource[]... data) {
        // Each row array is wrapped with Arrays.asList, and the constructor then turns each row
        // into an ImmutableArrayList.
        List<List<Resource>> immutableData = new ArrayList<>();
        for (int i = 0; i < data.length; i++)
            immutableData.add(Arrays.asList(data[i]));
        return create(Arrays.asList(variables), immutableData);
    }

    /** The interning manager. */
    protected static InterningManager2<ValuesPattern, List<Variable>, List<List<Resource>>> s_interningManager = new InterningManager2<ValuesPattern, List<Variable>, List<List<Resource>>>() {

        @Override
        protected int getHashCode(List<Variable> variables, List<List<Resource>> data) {
            // This hash covers the variables and then the data, the same parts that equal
            // compares.
            return hashCode(hashCode(variables), data);
        }

        @Override
        protected boolean equal(ValuesPattern valuesPattern, List<Variable> variables, List<List<Resource>> data) {
            // The stored data is compared to the given nested list through the stored list's
            // equals. Rows given as plain lists must therefore compare equal to the stored
            // immutable rows for interning to find a match.
            return flatEquals(valuesPattern.m_variables, variables) && valuesPattern.m_data.equals(data);
        }

        @Override
        protected ValuesPattern newObject(List<Variable> variables, List<List<Resource>> data) {
            return new ValuesPattern(variables, data);
        }

    };

    protected Object readResolve() {
        // Deserialization replaces the object with the canonical instance for its variables and
        // data.
        return s_interningManager.intern(m_variables, m_data);
    }

}
