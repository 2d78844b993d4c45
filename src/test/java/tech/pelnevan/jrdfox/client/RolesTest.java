/*
 * Checks role management over a server connection opened as the admin role: creating and deleting
 * roles, making one role a member of another, changing passwords, creating a role from a password
 * hash, and granting and revoking privileges on a resource. Logging in as a role through
 * ConnectionFactory, or failing to through assertLogInFails, shows which password a role accepts.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.ADMIN;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.assertLogInFails;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.URL;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.connect;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;

public class RolesTest {

	protected ServerConnection m_server;

	@BeforeEach
	public void connectAsAdmin() throws Exception {
		m_server = connect();
	}

	@AfterEach
	public void deleteRolesAndClose() throws Exception {
		// Deletes every role except the admin one, so roles made by one test do not make
		// createRole fail as a duplicate in the next.
		for (String role : m_server.listRoles())
			if (!role.equals(ADMIN))
				m_server.deleteRole(role);
		m_server.close();
	}

	@Test
	public void createGrantAndRevokeRoles() throws Exception {
		m_server.createRole("reader", "reader-password");
		m_server.createRole("staff", "staff-password");
		// Makes reader a member of staff: staff lists reader among its members, reader lists staff
		// among its memberships, and membership holds only in that direction.
		m_server.grantRole("staff", "reader");
		assertEquals(List.of("reader"), m_server.listRoleMembers("staff"));
		assertEquals(List.of("staff"), m_server.listRoleMemberships("reader"));
		assertTrue(m_server.isMemberOf("reader", "staff"));
		assertFalse(m_server.isMemberOf("staff", "reader"));
		m_server.revokeRole("staff", "reader");
		assertEquals(Collections.emptyList(), m_server.listRoleMemberships("reader"));
		m_server.deleteRole("staff");
		// Deleting staff leaves the admin role and reader, listed in that order.
		assertEquals(List.of(ADMIN, "reader"), m_server.listRoles());
	}

	@Test
	public void duplicateAndUnknownRolesAreRefused() throws Exception {
		m_server.createRole("reader", "reader-password");
		// A second role with the same name is refused even with a different password, and each
		// call below on a role that does not exist fails as an unknown resource.
		assertThrows(DuplicateResourceException.class, () -> m_server.createRole("reader", "other-password"));
		assertThrows(UnknownResourceException.class, () -> m_server.deleteRole("nobody"));
		assertThrows(UnknownResourceException.class, () -> m_server.grantRole("nobody", "reader"));
		assertThrows(UnknownResourceException.class, () -> m_server.isMemberOf("reader", "nobody"));
		assertThrows(UnknownResourceException.class, () -> m_server.listPrivileges("nobody"));
	}

	@Test
	public void changedPasswordReplacesTheOldOne() throws Exception {
		m_server.createRole("reader", "old-password");
		m_server.changeRolePassword("reader", "new-password");
		try (ServerConnection reader = ConnectionFactory.newServerConnection(URL, "reader", "new-password")) {
			assertEquals("reader", reader.getRoleName());
		}
		// After the change, only the new password logs in.
		assertLogInFails("reader", "old-password");
	}

	@Test
	public void roleCreatedFromPasswordHashTakesThatPassword() throws Exception {
		m_server.createRole("reader", "reader-password");
		String hash = m_server.getRolePasswordHash("reader");
		// The stored hash does not contain the password in clear text.
		assertFalse(hash.contains("reader-password"));
		// The true flag takes the hash as it is, so copy accepts the password behind it,
		// reader-password, and not the hash string itself.
		m_server.createRole("copy", hash, true);
		ConnectionFactory.newServerConnection(URL, "copy", "reader-password").close();
		assertLogInFails("copy", hash);
		// Text that is not a valid hash is refused when passed with that flag.
		assertThrows(JRDFoxException.class, () -> m_server.createRole("broken", "not a hash", true));
	}

	@Test
	public void grantAndRevokePrivileges() throws Exception {
		m_server.createRole("reader", "reader-password");
		m_server.grantPrivileges("reader", "datastores/family", ServerConnection.ACCESS_TYPE_READ);
		m_server.grantPrivileges("reader", "datastores/family", ServerConnection.ACCESS_TYPE_WRITE);
		// Granting read and then write on the same resource lists one entry whose byte is 3, the
		// two access types together.
		assertEquals(Map.of("datastores/family", (byte) 3), m_server.listPrivileges("reader"));
		m_server.revokePrivileges("reader", "datastores/family", ServerConnection.ACCESS_TYPE_READ);
		// Revoking read leaves only write, and revoking write as well removes the resource from
		// the listing.
		assertEquals(Map.of("datastores/family", ServerConnection.ACCESS_TYPE_WRITE), m_server.listPrivileges("reader"));
		m_server.revokePrivileges("reader", "datastores/family", ServerConnection.ACCESS_TYPE_WRITE);
		assertEquals(Collections.emptyMap(), m_server.listPrivileges("reader"));
		// An access-type byte of 8 is refused.
		assertThrows(JRDFoxException.class, () -> m_server.grantPrivileges("reader", "datastores/family", (byte) 8));
	}

}
