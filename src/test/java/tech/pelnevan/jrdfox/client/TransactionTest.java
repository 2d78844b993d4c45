/*
 * Checks transactions on a data store connection: rollback undoing changes, the transaction states
 * and when a failed operation forces rollback, how the data store version moves with committed
 * changes, one-shot version conditions on the next transaction, and clearing facts with or without
 * rules. TRIPLES is the query whose answers are compared as strings such as ex:a ex:p ex:b.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.answers;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.exceptions.DataStoreVersionDoesNotMatchException;
import tech.pelnevan.jrdfox.exceptions.DataStoreVersionMatchesException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;

public class TransactionTest extends DataStoreTestCase {

	@Test
	public void rolledBackTransactionLeavesNoChange() throws Exception {
		add("ex:a ex:p ex:b .");
		long version = m_store.getDataStoreVersion();
		m_store.beginTransaction(TransactionType.READ_WRITE);
		add("ex:a ex:p ex:c .");
		// Inside the transaction the clear hides both facts, including the one committed before it
		// began.
		m_store.clearFactsKeepRulesAxioms();
		assertEquals(List.of(), answers(m_store, m_prefixes, TRIPLES));
		m_store.rollbackTransaction();
		assertEquals(List.of("ex:a ex:p ex:b"), answers(m_store, m_prefixes, TRIPLES));
		// Rollback restores the committed fact and leaves the version as it was.
		assertEquals(version, m_store.getDataStoreVersion());
	}

	@Test
	public void transactionStateAndRollbackRequirement() throws Exception {
		assertEquals(TransactionState.NONE, m_store.getTransactionState());
		// Outside a transaction, asking about rollback and committing are both refused.
		assertThrows(JRDFoxException.class, m_store::transactionRequiresRollback);
		assertThrows(JRDFoxException.class, m_store::commitTransaction);
		m_store.beginTransaction(TransactionType.READ_ONLY);
		assertEquals(TransactionState.READ_ONLY, m_store.getTransactionState());
		// A transaction cannot begin while one is open.
		assertThrows(JRDFoxException.class, () -> m_store.beginTransaction(TransactionType.READ_WRITE));
		assertFalse(m_store.transactionRequiresRollback());
		// A failed operation, here a write in a read-only transaction, requires rollback.
		assertThrows(JRDFoxException.class, () -> add("ex:a ex:p ex:b ."));
		assertTrue(m_store.transactionRequiresRollback());
		m_store.rollbackTransaction();
		m_store.beginTransaction(TransactionType.READ_WRITE);
		assertEquals(TransactionState.READ_WRITE, m_store.getTransactionState());
		add("ex:a ex:p ex:b .");
		assertThrows(ParsingException.class, () -> add("ex:a ex:p ."));
		assertTrue(m_store.transactionRequiresRollback());
		// Committing such a transaction rolls it back.
		assertThrows(JRDFoxException.class, m_store::commitTransaction);
		assertEquals(TransactionState.NONE, m_store.getTransactionState());
		assertEquals(List.of(), answers(m_store, m_prefixes, TRIPLES));
	}

	@Test
	public void versionMovesWithEachCommittedChange() throws Exception {
		long version = m_store.getDataStoreVersion();
		add("ex:a ex:p ex:b .");
		// An add outside a transaction commits at once and moves the version by one.
		assertEquals(version + 1, m_store.getDataStoreVersion());
		assertEquals(version + 1, m_store.getLastTransactionDataStoreVersion());
		add("ex:a ex:p ex:b .");
		m_store.compact();
		// Re-adding an existing fact and compacting leave the version at version + 1.
		assertEquals(version + 1, m_store.getDataStoreVersion());
		m_store.beginTransaction(TransactionType.READ_WRITE);
		add("ex:a ex:p ex:c .");
		m_store.evaluateUpdate("DELETE DATA { ex:a ex:p ex:b }", m_prefixes, null, Collections.emptyMap());
		assertEquals(version + 1, m_store.getDataStoreVersion());
		m_store.commitTransaction();
		// The two changes in the transaction move the version only at commit, and by one in all.
		assertEquals(version + 2, m_store.getDataStoreVersion());
		assertEquals(version + 2, m_store.getLastTransactionDataStoreVersion());
		// The delete removed ex:a ex:p ex:b and the add put in ex:a ex:p ex:c.
		assertEquals(List.of("ex:a ex:p ex:c"), answers(m_store, m_prefixes, TRIPLES));
	}

	@Test
	public void transactionsMustMatchOrNotMatchAVersion() throws Exception {
		long version = m_store.getDataStoreVersion();
		m_store.setTransactionMustMatchDataStoreVersion(version + 1);
		assertEquals(version + 1, m_store.getTransactionMustMatchDataStoreVersion());
		// The store is at version, not version + 1, so the write is refused.
		assertThrows(DataStoreVersionDoesNotMatchException.class, () -> add("ex:a ex:p ex:b ."));
		// The requirement held for that one transaction only.
		assertEquals(0, m_store.getTransactionMustMatchDataStoreVersion());
		// This add succeeds and brings the store to version + 1.
		add("ex:a ex:p ex:b .");
		m_store.setTransactionMustMatchDataStoreVersion(version + 1);
		// The store is now at version + 1, so beginning a read-only transaction meets the
		// requirement.
		m_store.beginTransaction(TransactionType.READ_ONLY);
		m_store.rollbackTransaction();
		m_store.setTransactionMustNotMatchDataStoreVersion(version + 1);
		// The must-not-match condition names the current version, so beginning fails and no
		// transaction is left open.
		assertThrows(DataStoreVersionMatchesException.class, () -> m_store.beginTransaction(TransactionType.READ_ONLY));
		assertEquals(TransactionState.NONE, m_store.getTransactionState());
	}

	@Test
	public void clearingFactsAndRules() throws Exception {
		String datalog = "ex:C[ex:a] . ex:D[?x] :- ex:E[?x] .";
		add(datalog);
		long version = m_store.getDataStoreVersion();
		m_store.clearFactsKeepRulesAxioms();
		// Clearing the facts counts as one committed change.
		assertEquals(version + 1, m_store.getDataStoreVersion());
		assertEquals(List.of(), answers(m_store, m_prefixes, TRIPLES));
		// The rule is still there to delete, but not after clear.
		assertEquals(1, m_store.importData(UpdateType.DELETION, m_prefixes, datalog).getNumberOfChangedRules());
		add(datalog);
		m_store.clear();
		assertEquals(List.of(), answers(m_store, m_prefixes, TRIPLES));
		// clear removed the rule too, so the same deletion changes no rule.
		assertEquals(0, m_store.importData(UpdateType.DELETION, m_prefixes, datalog).getNumberOfChangedRules());
	}

}
