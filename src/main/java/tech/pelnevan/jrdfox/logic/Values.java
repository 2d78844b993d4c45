package tech.pelnevan.jrdfox.logic;

import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager2;

/**
 *  A formula representing a binding table expression of the form:<br/>
 *  &nbsp;  <code>VALUES ( V<sub>1</sub> V<sub>2</sub> ... V<sub>k</sub> ) {<br/>
 *  &nbsp;&nbsp;&nbsp;   (R<sub>1,1</sub> R<sub>1,2</sub> ... R<sub>1,k</sub>)<br/>
 *  &nbsp;&nbsp;&nbsp;   (R<sub>2,1</sub> R<sub>2,2</sub> ... R<sub>2,k</sub>)<br/>
 *  &nbsp;&nbsp;&nbsp;   ...<br/>
 *  &nbsp;&nbsp;&nbsp;   (R<sub>n,1</sub> R<sub>n,2</sub> ... R<sub>n,k</sub>)<br/>
 *  &nbsp;  } </code>
 *  where <code>V<sub>1</sub>, V<sub>2</sub>,...,V<sub>k</sub></code> are pairwise distinct {@link Variable}s, and <code>R<sub>i,j</sub></code> are
 *  {@link Resource}s for <code>1 &le; i &le; n</code> and <code>1 &le; j &le; k</code>.
 */
public class Values
    extends Formula {

    private static final long serialVersionUID = -2602350100215144295L;

    /**
     *  The variables in the <code>VALUES</code> clause.
     */
    protected final ImmutableArrayList<Variable> m_variables;

    /**
     *  The table of {@link Resource}s in the <code>VALUES</code> clause of this formula.
     */
    protected final ImmutableArrayList<List<Resource>> m_data;

    /**
     *  Constructs a new values formula with the given objects. This constructor is protected and can be called only 
     *  by implementing subclasses that are in the same package.
     * 
     *  @param variables A list of variables; it should contain pairwise distinct variables.
     *  @param data A rectangular array of resources.
     */
    protected Values(List<Variable> variables,
                     List<List<Resource>> data) {
        // toArray with the shared empty array yields a Variable[] of exact size. An empty list
        // gives back NO_VARIABLES itself, since a zero-length array already fits.
        m_variables=new ImmutableArrayList<Variable>(variables.toArray(Variable.NO_VARIABLES));
        int numberOfDataTuples=data.size();
        // Java does not allow a generic array to be created, so a raw List array is used. Every
        // slot is filled with an ImmutableArrayList below.
        List<Resource>[] dataTuples=new List[numberOfDataTuples];
        // Indexed access is used only when get(int) is cheap. Other lists, such as linked ones,
        // are walked with their iterator so that copying stays linear in the number of rows.
        if (data instanceof RandomAccess) {
            for (int index=0;index<numberOfDataTuples;++index)
                dataTuples[index]=new ImmutableArrayList<Resource>(data.get(index).toArray(Resource.NO_RESOURCES)); 
        }
        else {
            int index=0;
            for (List<Resource> resources : data)
                dataTuples[index++]=new ImmutableArrayList<Resource>(resources.toArray(Resource.NO_RESOURCES)); 
        }
        // Every row stored here is an ImmutableArrayList. The interning equal method casts rows to
        // that type, so rows must not be stored as any other List.
        m_data=new ImmutableArrayList<List<Resource>>(dataTuples);
    }

    /**
     *  Returns the variables in this <code>VALUES</code> formula.
     * 
     *  @return The variables in this <code>VALUES</code> formula.
     */
    public List<Variable> getVariables() {
        return m_variables;
    }

    /**
     *  Returns the number of variables in this <code>VALUES</code> formula.
     * 
     *  @return The number of variables in this <code>VALUES</code> formula.
     */
    public int getNumberOfVariables() {
        return m_variables.m_elements.length;
    }

    /**
     *  Returns the variable with index in <code>[0,getNumberOfVariables())</code> in this <code>VALUES</code> formula.
     * 
     *  @param index  The index of the variable to retrieve.
     *  @return The variable with index in <code>[0,getNumberOfVariables())</code> in this <code>VALUES</code> formula.
     */
    public Variable getVariable(int index) {
        return m_variables.m_elements[index];
    }

    /**
     *  @return The rectangular data array of resources to which the variables in this <code>VALUES</code> formula are bound.
     */
    public List<List<Resource>> getData() {
        return m_data;
    }

    /**
     *  @return The number of rows in the rectangular data array of resources to which the variables in this <code>VALUES</code> formula are bound.
     */
    public int getNumberOfDataTuples() {
        return m_data.m_elements.length;
    }

    /**
     *  Returns the tuple of resources with index in <code>[0,getNumberOfDataTuples())</code> in the rectangular data 
     *  array to which the variables in this <code>VALUES</code> formula are bound.
     * 
     *  @param dataTupleIndex  The data tuple index.
     *  @return The tuple of resources with index in <code>[0,getNumberOfDataTuples())</code> in the rectangular data 
     *          array to which the variables in this <code>VALUES</code> formula are bound.
     */
    public List<Resource> getDataTuple(int dataTupleIndex) {
        return m_data.m_elements[dataTupleIndex];
    }

    /**
     *  Returns the number of columns in the rectangular data array of resources to which the variables in this <code>VALUES</code> formula are bound.
     * 
     *  @param dataTupleIndex  The data tuple index.
     *  @return The number of columns in the rectangular data array of resources to which the variables in this <code>VALUES</code> formula are bound.
     */
    public int getNumberOfDataTupleElements(int dataTupleIndex) {
        // This is the length of this row itself, not the number of variables.
        return m_data.m_elements[dataTupleIndex].size();
    }

    /**
     *  Returns the resource in the rectangular data array of resources to which the variables in this <code>VALUES</code>
     *  formula are bound. If <code>val</code> is the result of this call, then <code>val &isin; getDataTuple(dataTupleIndex)</code>.
     * 
     *  @param dataTupleIndex  The data tuple index.
     *  @param dataTupleElementIndex The data tuple element index.
     *  @return The resource with data tuple index <code>dataTupleIndex</code> and data tuple element index
     *          <code>dataTupleElementIndex</code> in the rectangular data array of resources to which the variables 
     *          in this <code>VALUES</code> formula are bound.
     */
    public Resource getDataTupleElement(int dataTupleIndex,
                                        int dataTupleElementIndex) {
        return m_data.m_elements[dataTupleIndex].get(dataTupleElementIndex);
    }

    /**
     *  Invokes the <code>visit</code> method on the <code>visitor</code> object by passing this object as a parameter. 
     *  In other words, this method implements the double dispatch design pattern.
     * 
     *  @param <E> The result type of the visitor.
     *  @param visitor The visitor object to accept.
     *  @return The result of invoking the <code>visit</code> method on the <code>visitor</code> object when passing
     *          this object as a parameter.
     */
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,
                         Consumer<String> out,
                         LogicFormat logicFormat) {
        out.accept("VALUES ");
        // With exactly one variable the parentheses are dropped and only the first entry of each
        // row is printed, e.g. VALUES ?x { a b }. Zero or several variables use the bracketed
        // form, e.g. VALUES (?x ?y) { (a b) (c d) }. With no rows the output is VALUES (?x ?y) {
        // }.
        if (m_variables.m_elements.length==1) {
            m_variables.m_elements[0].toString(prefixes,out,logicFormat);
            out.accept(" {");
            for (int i=0;i<m_data.m_elements.length;++i) {
                out.accept(" ");
                m_data.m_elements[i].get(0).toString(prefixes,out,logicFormat);
            }
            out.accept(" }");
        }
        else {
            out.accept("(");
            for (int index=0;index<m_variables.m_elements.length;++index) {
                if (index!=0)
                    out.accept(" ");
                m_variables.m_elements[index].toString(prefixes,out,logicFormat);
            }
            out.accept(") {");
            for (int i=0;i<m_data.m_elements.length;++i) {
                List<Resource> dataTuple=m_data.m_elements[i];
                int numberOfDataTupleEntries=dataTuple.size();
                out.accept(" (");
                for (int index=0;index<numberOfDataTupleEntries;++index) {
                    if (index!=0)
                        out.accept(" ");
                    dataTuple.get(index).toString(prefixes,out,logicFormat);
                }
                out.accept(")");
            }
            out.accept(" }");
        }
    }

    /**
     *  The interning manager ensuring that each <code>VALUES</code> formula is represented by a single object in memory.
     */
    protected static final InterningManager2<Values,List<Variable>,List<List<Resource>>> s_interningManager=
        new InterningManager2<Values,List<Variable>,List<List<Resource>>>() {

        // Lengths of the variable list and the row list are checked first, so that the index into
        // the formula's row array below stays within bounds.
        protected boolean equal(Values formula,
                                List<Variable> variables,
                                List<List<Resource>> data) {
            if (formula.m_variables.m_elements.length==variables.size() && formula.m_data.m_elements.length==data.size() && equals(formula.m_variables.m_elements,variables)) {
                int index=0;
                // Caller rows are walked by iterator, so any List implementation works as the key.
                // Entries are compared with equals in row-major order.
                for (List<Resource> dataRow : data) {
                    ImmutableArrayList<Resource> formulaDataRow=(ImmutableArrayList<Resource>)formula.m_data.m_elements[index++];
                    int entryIndex=0;
                    for (Resource entry : dataRow) {
                        if (!formulaDataRow.m_elements[entryIndex++].equals(entry))
                            return false;
                    }
                }
                return true;
            }
            else
                return false;
        }
        
        // This must give the same value for a key as for any formula equal to it. Entries are
        // folded in row by row. For example, variables hashing to h and the single row [r] give
        // h*31 + r.hashCode(). Row boundaries do not change the value, and int overflow simply
        // wraps.
        protected int getHashCode(List<Variable> variables,
                                  List<List<Resource>> data) {
            int result=hashCode(variables);
            for (List<Resource> dataRow : data) {
                for (Resource entry : dataRow)
                    result=result*31+entry.hashCode();
            }
            return result;
        }

        protected Values newObject(List<Variable> variables,
                                   List<List<Resource>> data) {
            return new Values(variables,data);
        }
    };

    /**
     *  @return The singular {@link Values} instance representing this formula.
     */
    protected Object readResolve() {
        // This replaces a deserialized copy with the canonical instance, so formulas read from a
        // stream can still be compared by identity with those built through create.
        return s_interningManager.intern(m_variables,m_data);
    }

    /**
     *  @param variables The variables to which the data array is bound.
     *  @param data The rectangular data array to which the variables in this formula are bound.
     *  @return The singular {@link Values} instance representing this formula.
     */
    public static Values create(List<Variable> variables,
                                List<List<Resource>> data) {
        // An existing equal formula is returned when there is one. A new Values is built only
        // otherwise.
        return s_interningManager.intern(variables,data);
    }

    /**
     *  @param variables The variables to which the data array is bound.
     *  @param data The rectangular data array to which the variables in this formula are bound.
     *  @return The singular {@link Values} instance representing this formula.
     */
    public static Values create(Variable[] variables,
                                Resource[][] data) {
        // Arrays.asList wraps each array without copying. The resulting lists are RandomAccess, so
        // the constructor takes its indexed path.
        int numberOfDataTuples=data.length;
        List<Resource>[] dataTuples=new List[numberOfDataTuples];
        for (int index=0;index<numberOfDataTuples;++index) 
            dataTuples[index]=Arrays.asList(data[index]); 
        return create(Arrays.asList(variables),Arrays.asList(dataTuples));
    }

}
