package tech.pelnevan.jrdfox.logic;

/**
 * The {@link Resource} class describes an instance of the <b>resource</b> role.
 * 
 */
public abstract class Resource extends Term {
	
	private static final long serialVersionUID = 3771193877002100870L;

	/**
	 * Empty arrays of resources and of resource tuples.
	 */
	public final static Resource[] NO_RESOURCES=new Resource[0];
	/**
	 * These shared empty arrays avoid allocating a new array whenever an empty one is needed.
	 */
	public final static Resource[][] NO_RESOURCE_TUPLES=new Resource[0][0];
	
}
