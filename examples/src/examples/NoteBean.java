/*
 * Bean-managed entity bean behind Note that keeps id and text in its home's store through
 * StoreManager. Creation checks the key in ejbCreate and writes the fields in ejbPostCreate. The
 * finders only ask the store which keys exist. setText sets the dirty flag, so ejbStore writes
 * only changed instances, and ejbLoad reads the fields back and sets the cached flag.
 */
package examples;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.ObjectNotFoundException;

import cydarex.ejipt.InstanceManager;
import cydarex.ejipt.ResourceManager;
import cydarex.ejipt.StoreManager;

/**
 * Bean-managed: the bean keeps its fields in its home's store through StoreManager. Inside a
 * transaction the store applies what it is given at commit.
 */
public class NoteBean implements EntityBean {

    public String id;
    public String text;

    public String ejbCreate(String id, String text) throws IOException, DuplicateKeyException {
        // A key already in the store fails with DuplicateKeyException before any field is set.
        if (StoreManager.isStored(id)) {
            throw new DuplicateKeyException(id);
        }
        this.id = id;
        this.text = text;
        // The returned id is the primary key, the same String that NoteHome.findByPrimaryKey
        // takes.
        return id;
    }

    public void ejbPostCreate(String id, String text) throws IOException {
        // Writes the fields that ejbCreate set, so the new note can be found by its key.
        StoreManager.storeInstance();
    }

    public String ejbFindByPrimaryKey(String id) throws IOException, ObjectNotFoundException {
        // Only checks that the key exists; the fields are read later, in ejbLoad.
        if (!StoreManager.isStored(id)) {
            throw new ObjectNotFoundException(id);
        }
        return id;
    }

    public Collection ejbFindAll() throws IOException, ClassNotFoundException {
        Collection ids = new ArrayList();
        // Collects every key in the store; an empty store gives an empty collection.
        for (Iterator keys = StoreManager.keys(); keys.hasNext();) {
            ids.add(keys.next());
        }
        return ids;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Without this flag ejbStore would skip the write, and the new text would not reach the
        // store.
        InstanceManager.setDirty(true);
    }

    public void ejbLoad() {
        try {
            StoreManager.loadInstance();
            // Any failure to read, including a missing entry, is rethrown as an EJBException.
            InstanceManager.setCached(true);
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    public void ejbStore() {
        try {
            // Instances that setText has not changed are not written again.
            if (InstanceManager.isDirty()) {
                StoreManager.storeInstance();
            }
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }

    public void ejbRemove() {
        try {
            StoreManager.remove();
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }

    public void setEntityContext(EntityContext context) {
        // Logs the store's location once, for the first instance only.
        if (InstanceManager.isFirst()) {
            ResourceManager.getLogger().logMessage("Notes are kept in " + StoreManager.getStore());
        }
    }

    public void unsetEntityContext() {
        // Logs only when the last instance loses its context.
        if (InstanceManager.isLast()) {
            ResourceManager.getLogger().logMessage("The last note instance is gone.");
        }
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
