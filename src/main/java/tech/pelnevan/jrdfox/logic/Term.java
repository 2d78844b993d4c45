package tech.pelnevan.jrdfox.logic;

/**
 * The {@link Term} class describes an instance of the <b>term</b> role.
 * 
 */
public abstract class Term extends BuiltinExpression {
	
	private static final long serialVersionUID = -4398126779580500479L;
	
	/**
	 * An empty array of terms.
	 */
	public final static Term[] NO_TERMS=new Term[0];

}
