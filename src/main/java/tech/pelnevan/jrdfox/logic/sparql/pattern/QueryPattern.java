/*
 * Common abstract base of the SPARQL query patterns, offering one shared zero-length QueryPattern
 * array.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.LogicObject;

/**
 * Describes a query pattern.
 *
 */
public abstract class QueryPattern extends LogicObject {

    private static final long serialVersionUID = -599333209184998659L;

    public static final QueryPattern[] EMPTY_ARRAY=new QueryPattern[0];

}
