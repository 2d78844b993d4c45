/*
 * Holds two final, possibly null values and compares and hashes them by value.
 */
package tech.pelnevan.jrdfox.util;

import java.util.Objects;

import tech.pelnevan.jrdfox.client.Pair;

/**
 * An {@link ImmutablePair} represents a pair of elements whose values may not change.
 */
public class ImmutablePair<Type1, Type2> implements Pair<Type1, Type2> {

	private static final long serialVersionUID = -3395164493830755856L;

	public final Type1 m_first;
	public final Type2 m_second;

	public ImmutablePair(Type1 first, Type2 second) {
		m_first = first;
		m_second = second;
	}

	@Override
	public Type1 getFirst() {
		return m_first;
	};

	@Override
	public Type2 getSecond() {
		return m_second;
	}

	/**
	 * Any ImmutablePair subclass is accepted, so a GroupCondition and a SelectionPair with equal
	 * components compare equal.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof ImmutablePair)) {
			return false;
		} else {
			ImmutablePair that = (ImmutablePair) o;
			return Objects.equals(m_first, that.m_first) && Objects.equals(m_second, that.m_second);
		}
	}

	@Override
	public int hashCode() {
		// A null component counts as 0, so hashes 2 and 5 combine to 2 * 31 + 5 = 67.
		return (m_first == null ? 0 : m_first.hashCode()) * 31 + (m_second == null ? 0 : m_second.hashCode());
	}

}
