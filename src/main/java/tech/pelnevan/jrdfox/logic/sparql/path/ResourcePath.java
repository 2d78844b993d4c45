package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents an item of the form "ResourcePath : iri".<br/>
 * <br/>
 * Instances of this class are created as follows:
 * {@link #create(Resource)}.<br/>
 * 
 * @see Path
 * @see ResourcePath
 * 
 */
public class ResourcePath
	extends
	Path {

	protected final Resource											m_resource;
	private static final long											serialVersionUID	= 5709781388057668871L;
	/**
	 * Interns one instance per resource. Equality is by identity, so two distinct but equal
	 * Resource objects give two different ResourcePath instances.
	 */
	protected static InterningManager1<ResourcePath, Resource>			s_interningManager	= new InterningManager1<ResourcePath, Resource>() {

																								@Override
																								protected boolean equal(
																									ResourcePath objectToTest,
																									Resource resource ) {
																									return objectToTest.m_resource == resource;
																								}

																								@Override
																								protected int getHashCode(
																									Resource resource ) {
																									// The hash comes from the resource's own hashCode,
																									// so identical references always land in the same
																									// bucket.
																									return resource.hashCode();
																								}

																								@Override
																								protected ResourcePath newObject(
																									Resource resource ) {
																									return new ResourcePath( resource );
																								}

																							};

	protected ResourcePath(
		Resource resource ) {
		this.m_resource = resource;
	}

	/**
	 * @return The specific path. This is a resource ":iri"
	 */
	public Resource getResource() {
		return m_resource;
	}

	@Override
	public <E> E accept(
		LogicVisitor<E> visitor ) {
		return visitor.visit( this );
	}

	@Override
	public void toString(
		Prefixes prefixes,
		Consumer<String> target ) {
		// Printed through the resource itself, so prefixes can shorten the IRI.
		m_resource.toString( prefixes, target );
	}

	/**
	 * Create an instance of {@code ResourcePath} with the provided parameters
	 * 
	 * @param resource
	 *            The specific path. This is a resource ":iri"
	 * @return The newly constructed instance.
	 */
	public static ResourcePath create(
		Resource resource ) {
		return s_interningManager.intern( resource );
	}

	/**
	 * Returns the interned instance; with identity comparison this reuses an existing path only
	 * when the deserialized resource is itself the same object.
	 */
	protected Object readResolve() {
		return s_interningManager.intern( m_resource );
	}

}
