/*
 * Holds a commit procedure as a list of delete-insert update steps, taking its equality and hash
 * code from that list.
 */
package tech.pelnevan.jrdfox.client;

import java.util.List;

import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;

public class CommitProcedureInfo {

	protected final List<DeleteInsertUpdate> m_steps;

	public CommitProcedureInfo(final DeleteInsertUpdate[] steps) {
		m_steps = new ImmutableArrayList<>(steps);
	}
	
	public List<DeleteInsertUpdate> getSteps() {
		return m_steps;
	}
	
	@Override
	public int hashCode() {
		return m_steps.hashCode();
	}
		
	@Override
	public boolean equals(final Object other) {
		// Two infos are equal exactly when their step lists are equal, which keeps equals
		// consistent with hashCode.
		if (this==other)
			return true;
		else if (!(other instanceof CommitProcedureInfo))
			return false;
		else
			return m_steps.equals(((CommitProcedureInfo)other).m_steps);
	}
	
}
