package tech.pelnevan.jrdfox.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list backed by an array that its owner does not change after construction; the array is
 * exposed as <code>m_elements</code> so that callers can index it directly.
 *
 * @param <E> Type of the list's elements.
 */
public class ImmutableArrayList<E> extends AbstractList<E> implements RandomAccess, Serializable {

	private static final long serialVersionUID = -1848423745920712467L;

	/**
	 * The elements of this list.
	 */
	public final E[] m_elements;

	/**
	 * Creates a list that wraps the given array without copying it.
	 *
	 * @param elements The elements of the list.
	 */
	public ImmutableArrayList(E[] elements) {
		m_elements = elements;
	}

	@Override
	public E get(int index) {
		return m_elements[index];
	}

	@Override
	public int size() {
		return m_elements.length;
	}

	/**
	 * Creates a list holding a copy of the given list's elements.
	 *
	 * @param list A list, or <code>null</code>, which gives the empty list.
	 * @param empty An empty array of the element type.
	 * @return A list holding the elements of <code>list</code>.
	 * @param <E> Type of the list's elements.
	 */
	public static <E> ImmutableArrayList<E> create(List<? extends E> list, E[] empty) {
		return new ImmutableArrayList<E>(list == null ? empty : list.toArray(empty));
	}

}
