/*
 * Uses one server for the whole class through the Served rule, which copies the "entities" home,
 * starts the server, opens a client context, and after the class requires it to quit with 0. The
 * first test drives bean-managed notes through a UserTransaction, then restarts the server on its
 * store and checks what survived. The second test creates container-managed accounts and counts
 * their rows through a Teller logged in as ann. The static context is shared and is replaced when
 * the server restarts.
 */
package cydarex.ejipt;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.ejb.DuplicateKeyException;
import javax.ejb.FinderException;
import javax.naming.Context;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import examples.Account;
import examples.AccountHome;
import examples.AccountKey;
import examples.Note;
import examples.NoteHome;
import examples.Teller;
import examples.TellerHome;

/** The bank's entity beans, bean-managed in a store and container-managed in H2. */
public class EntityBeansIT {

    @ClassRule
    public static final Homes.Served served = new Homes.Served("entities");
    static Context context;

    @BeforeClass
    public static void lookUp() {
        // Copied into a static field because the first test reassigns it after the restart; any
        // test that runs afterwards uses the new context.
        context = served.context;
    }

    @Test
    public void beanManagedNotesAreStoredAtCommit() throws Exception {
        NoteHome notes = (NoteHome) context.lookup("Note");
        UserTransaction transaction = (UserTransaction) context.lookup("UserTransaction");
        // Created outside any transaction, so its text is stored at once.
        Note note = notes.create("n1", "first");
        assertEquals("first", note.getText());

        transaction.begin();
        note.setText("second");
        assertEquals("second", note.getText());
        transaction.rollback();
        // The rollback discards "second", so the bean reads "first" again.
        assertEquals("first", note.getText());

        transaction.begin();
        note.setText("third");
        Note second = notes.create("n2", "second");
        transaction.commit();
        assertEquals("third", notes.findByPrimaryKey("n1").getText());
        assertEquals(2, notes.findAll().size());
        // Committing is what puts the notes into the runtime store file, so the file is no longer
        // empty.
        assertTrue(new File(served.home, "servers/default/runtime/instance.store").length() > 0);

        // in the store, neither the note that grows nor the one removed is the first
        second.setText("second, and longer");
        notes.create("n3", "last");
        second.remove();
        try {
            notes.findByPrimaryKey("n2");
            fail("a removed note was found");
        } catch (FinderException expected) {
        }

        // the server restarted on the store: a removed note stays removed, a stored key is not taken again
        assertEquals(0, served.server.quit());
        // Assigned back into the rule so its after() quits this restarted process, not the one
        // already stopped.
        served.server = Homes.run(served.home, "cydarex.ejipt.Ejipt", "-restart");
        served.server.await("Server running");
        // A fresh context is opened on the restarted server; the port stays the one in
        // lib/ejipt.properties.
        context = Homes.client(served.home);
        notes = (NoteHome) context.lookup("Note");
        try {
            notes.create("n1", "overwritten");
            fail("a stored note was created again");
        } catch (DuplicateKeyException expected) {
        }
        assertEquals("third", notes.findByPrimaryKey("n1").getText());
        // Two remain: n1 and n3; n2 was removed before the restart and stays removed.
        assertEquals(2, notes.findAll().size());
    }

    @Test
    public void containerManagedAccountsAreRowsOfTheDatabase() throws Exception {
        AccountHome accounts = (AccountHome) context.lookup("Account");
        for (int i = 1; i <= 3; i++) {
            // Creates a1, a2 and a3 with balances 10, 20 and 30, all owned by amy.
            accounts.create("a" + i, "amy", 10 * i);
        }
        accounts.create("b1", "ben", 5);
        try {
            accounts.create("a1", "amy", 0);
            fail("a duplicate key was accepted");
        } catch (DuplicateKeyException expected) {
        }

        Account a2 = accounts.findByPrimaryKey(new AccountKey("a2"));
        a2.deposit(2.5);
        // 20 + 2.5 = 22.5.
        assertEquals(22.5, a2.getBalance(), 0);

        // two in the first batch, the third fetched from the server
        List<Double> balances = new ArrayList<>();
        for (Iterator it = accounts.findByOwner("amy").iterator(); it.hasNext();) {
            balances.add(((Account) it.next()).getBalance());
        }
        // The balances come back in key order: a1 10.0, a2 22.5, a3 30.0.
        assertEquals(List.of(10.0, 22.5, 30.0), balances);
        List<Object> all = Collections.list((Enumeration<Object>) accounts.findAll());
        // a1, a2, a3 and ben's b1.
        assertEquals(4, all.size());

        // the rows themselves, counted by a teller through a pooled connection of the source
        Context ann = Homes.client(served.home, "ann", "annpass");
        UserSession session = (UserSession) ann.lookup("UserSession");
        session.begin();
        try {
            Teller teller = ((TellerHome) ann.lookup("Teller")).create();
            assertEquals(4, teller.countAccounts());
            accounts.findByPrimaryKey(new AccountKey("a3")).remove();
            // Removing a3 through the account home deletes its row, so the teller's count drops
            // from 4 to 3.
            assertEquals(3, teller.countAccounts());
        } finally {
            // In a finally block so ann's session ends even when an assertion fails.
            session.end();
        }
        try {
            accounts.findByPrimaryKey(new AccountKey("a3"));
            fail("a removed account was found");
        } catch (FinderException expected) {
        }
    }
}
