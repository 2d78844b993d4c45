package tech.pelnevan.jrdfox.client;

import tech.pelnevan.jrdfox.logic.datalog.Rule;

/**
 * Information about a rule added to a data store connection.
 * 
 */
public class RuleInfo {

	protected final Rule m_rule;
	protected final boolean m_hasNegation;
	protected final boolean m_hasAggregation;
	protected final boolean m_addedInternally;
	protected final boolean m_addedByUser;
	protected final boolean m_addedByAxioms;

	/**
	 * Each flag is stored independently. A rule may be added both by the user and internally, so
	 * more than one origin flag can be true.
	 */
	public RuleInfo(Rule rule, boolean hasNegation, boolean hasAggregation, boolean addedInternally, boolean addedByUser, boolean addedByAxioms) {
		m_rule = rule;
		m_hasNegation = hasNegation;
		m_hasAggregation = hasAggregation;
		m_addedInternally = addedInternally;
		m_addedByUser = addedByUser;
		m_addedByAxioms = addedByAxioms;
	}

	/**
	 * @return The rule.
	 */
	public Rule getRule() {
		return m_rule;
	}

	/**
	 * @return Does the rule contain negation?
	 */
	public boolean hasNegation() {
		return m_hasNegation;
	}

	/**
	 * @return Does the rule contain aggregate operators?
	 */
	public boolean hasAggregation() {
		return m_hasAggregation;
	}

	/**
	 * @return Was the rule added internally?
	 */
	public boolean isAddedInternally() {
		return m_addedInternally;
	}

	/**
	 * @return Was the rule added by the user and, possibly, also internally?
	 */
	public boolean isAddedByUser() {
		return m_addedByUser;
	}

	/**
	 * @return Was the rule added by the datalog axioms?
	 */
	public boolean isAddedByAxioms() {
		return m_addedByAxioms;
	}

	@Override
	public int hashCode() {
		// The hash combines the rule with four of the five flags and leaves out m_hasNegation.
		// Objects that are equal still hash equally, because equals compares every field. A null
		// rule throws NullPointerException here and in equals.
		return ((((m_rule.hashCode() * 31 + (m_hasAggregation ? 1 : 0)) * 31 + (m_addedInternally ? 1 : 0)) * 31 + (m_addedByUser ? 1 : 0)) * 31 + (m_addedByAxioms ? 1 : 0)) * 31;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		else if (!(object instanceof RuleInfo))
			return false;
		else {
			RuleInfo other = (RuleInfo) object;
			// Two infos are equal only when the rule and all five flags match. The same rule with
			// a different origin counts as a different info.
			return m_rule.equals(other.m_rule) && m_hasNegation == other.m_hasNegation && m_hasAggregation == other.m_hasAggregation && m_addedInternally == other.m_addedInternally && m_addedByUser == other.m_addedByUser && m_addedByAxioms == other.m_addedByAxioms;
		}
	}

}
