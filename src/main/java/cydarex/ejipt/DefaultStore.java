package cydarex.ejipt;

import cydarex.ejipt._ejb._ObjectStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The store a home gets unless ejipt.storeClassName names another class: a file runtime/<name>
 * under the EJB directory. Session homes passivate stateful beans into "ejipt.cache", and entity
 * homes use the name given by ejipt.storeName.
 */
public final class DefaultStore extends _ObjectStore {

  /**
   * One store per name, since two stores on one file would overwrite each other's blocks.
   */
  private static final Map _stores = new HashMap();

  /**
   * The super constructor already reads every key through createObjectInputStream, so the
   * streams must not rely on fields of this class.
   */
  private DefaultStore(String name) throws ClassNotFoundException, IOException {
    super(name);
  }

  /**
   * Opens the store on first use and returns the same store for the same name afterwards. Opening
   * failures are thrown unchecked, because this method is called reflectively with no throws
   * clause.
   */
  public static synchronized Store getStore(String name) {

    // A null name is refused before it can become a map key or a file name.
    if (name == null)
      throw new IllegalArgumentException(_NULL$KEY);

    // The method is synchronized, so two callers never open the same file twice.
    Store store = (Store)_stores.get(name);
    if (store == null) {
      try {
        store = new DefaultStore(name);
      }
      catch (Exception e) {
        // Nothing is cached on failure, so the next call tries to open the store again.
        throw _Runtime._createException(e);
      }
      // Cached only after it opens, so a failed name is never kept.
      _stores.put(name, store);
    }

    return store;
  }

  protected ObjectInputStream createObjectInputStream(InputStream stream) throws IOException {
    return new _InputStream(stream);
  }

  protected ObjectOutputStream createObjectOutputStream(OutputStream stream) throws IOException {
    // Writing needs no class resolution, so a plain stream is enough.
    return new ObjectOutputStream(stream);
  }

  /**
   * Resolves classes through the bean loader first, so bean classes and their stubs can be read.
   * The loader is read at each call, because a reload replaces it.
   */
  private static final class _InputStream extends ObjectInputStream {

    _InputStream(InputStream stream) throws IOException {
      super(stream);
    }

    protected Class resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
      // Read once into a local, so the null check and the lookup use the same loader.
      ClassLoader loader = Ejipt._beanLoader;
      if (loader != null)
        try {
          // false: classes are not initialized just to read an object.
          return Class.forName(description.getName(), false, loader);
        }
        catch (ClassNotFoundException e) {
          // Primitive types and classes the bean loader cannot see are left to the default.
        }
      return super.resolveClass(description);
    }
  }
}
