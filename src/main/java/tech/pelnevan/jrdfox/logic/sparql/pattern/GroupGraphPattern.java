package tech.pelnevan.jrdfox.logic.sparql.pattern;

/**
 * Represents group graph pattern made out of conjunction, disjunction, optional, filters etc.
 *
 */
public abstract class GroupGraphPattern extends QueryPattern {

    private static final long serialVersionUID = 8163632815988006294L;

    /**
     * Zero-length array passed to ImmutableArrayList.create when building disjunct lists.
     */
    public static final GroupGraphPattern[] EMPTY_ARRAY=new GroupGraphPattern[0];

}
