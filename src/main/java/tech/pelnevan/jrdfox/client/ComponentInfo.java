/*
 * Holds a named component's property map and an array of child components, forming a tree that
 * callers walk by index from the root.
 */
package tech.pelnevan.jrdfox.client;

import java.util.Collections;
import java.util.Map;

/**
 * Information about a server component or a datastore component.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class ComponentInfo {

	protected final Map<String,Object> m_values;
	protected final ComponentInfo[] m_subComponents;
	protected final String m_name;
	
	public ComponentInfo(final String name,final Map<String,Object> values,final ComponentInfo[] subComponents) {
		m_name=name;
		m_values=values;
		m_subComponents=subComponents;
	}
	
	public String getName() {
		return m_name;
	}
	
	public int getNumberOfSubComponents() {
		return m_subComponents.length;
	}
	
	public ComponentInfo getSubComponent(final int subComponentIndex) {
		return m_subComponents[subComponentIndex];
	}
	
	public Map<String,Object> getPropertyValues() {
		// Returns a read-only view of the stored map rather than a copy, so later changes to the
		// map passed to the constructor still show through.
		return Collections.unmodifiableMap(m_values);
	}
	
}
