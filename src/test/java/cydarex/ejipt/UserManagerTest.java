/*
 * Tests the static user and role registry of UserManager and the _Role and _User lookups behind
 * it. Roles are Groups whose isMember follows nested roles, and the first test builds a cycle of
 * two roles to check that the walk ends. Only the login test needs a home, which it sets through
 * ejipt.home. The registry is static and lives across tests, so each test uses names of its own.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.security.Principal;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import cydarex.ejipt._util._Id;
import security.acl.Group;

/** The rules of security: users and roles of UserManager, nested membership, and what a role refuses. */
public class UserManagerTest {

    @Test
    public void membershipFollowsNestedRoles() {
        Principal ann = UserManager.addUser("ann");
        Principal bob = UserManager.addUser("bob");
        Group admins = UserManager.addRole("admins");
        Group staff = UserManager.addRole("staff");
        // Adding a role that already exists returns the role already registered.
        assertSame(staff, UserManager.addRole("staff"));

        admins.addMember(ann);
        staff.addMember(admins);
        staff.addMember(bob);
        admins.addMember(staff);  // a cycle ends the walk, it does not loop

        // ann belongs to staff through admins, and bob to admins through staff, so each lookup has
        // to pass through the cycle.
        assertTrue(staff.isMember(ann));
        assertTrue(admins.isMember(bob));
        assertFalse(staff.isMember(UserManager.addUser("carl")));
        assertFalse(staff.isMember(null));
        // members() lists direct members only: admins and bob, which makes 2, and not ann.
        assertEquals(2, Collections.list(staff.members()).size());

        assertSame(staff, UserManager.getPrincipal("staff"));
        assertSame(ann, UserManager.getPrincipal("ann"));
        // _lookupUser also finds roles, maps "unknown" and "System" to the _User constants, and
        // returns null for a name that is not registered.
        assertSame(staff, _Role._lookupUser("staff"));
        assertSame(_User._UNKNOWN, _Role._lookupUser("unknown"));
        assertSame(_User._SYSTEM, _Role._lookupUser("System"));
        assertNull(_Role._lookupUser("nobody"));

        // Removing admins from staff cuts ann's only path into staff.
        assertTrue(staff.removeMember(admins));
        assertFalse(staff.isMember(ann));
        assertTrue(UserManager.removeRole("admins"));
        assertFalse(UserManager.removeRole("admins"));
        assertNull(_Role._getRole("admins"));
        assertTrue(UserManager.removeUser("bob"));
        assertNull(UserManager.getPrincipal("bob"));
    }

    @Test
    public void rolesRefuseReservedAndMissingNames() {
        // null is refused, and so are the two reserved names, here in other letter cases than the
        // ones _lookupUser is given above.
        for (Object name : new Object[] {null, "system", "UNKNOWN"}) {
            try {
                UserManager.addRole(name);
                fail("role " + name + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        Group group = UserManager.addRole("readers");
        try {
            // A Principal that UserManager did not create cannot become a member.
            group.addMember(() -> "outsider");
            fail("a foreign principal became a member");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A caller that runs as a user logs in as that user; a user added twice is listed once, so removing it removes it. */
    @Test
    public void loginUnderTheSameAliasAndAUserAddedTwice() throws Exception {
        System.setProperty("ejipt.home", Homes.create("users", new Properties()).getPath());
        Principal dora = UserManager.addUser("dora");
        // The frame runs as "dora" with no transaction, and the finally block recycles it even
        // when the login fails.
        _LocalCaller caller = _LocalCaller._create(new _Id(), "dora", null);
        try {
            UserManager.login(dora);
            assertTrue(UserManager.isLoggedIn(dora));
        } finally {
            caller._recycle();
        }
        // Adding an existing user returns the same object, so the single removeUser takes it out
        // of _User._users.
        assertSame(dora, UserManager.addUser("dora"));
        assertTrue(UserManager.removeUser("dora"));
        assertFalse(_User._users.contains(dora));
    }
}
