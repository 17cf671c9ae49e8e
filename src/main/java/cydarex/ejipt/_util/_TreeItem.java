package cydarex.ejipt._util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An instance of _TreeItem represents a node inside a tree structure.
 *
 */
class _TreeItem implements Serializable {

	/**
     * The parents of the receiver
	 */
	final Set _parents = new HashSet(5);

    /**
     * The underlying map containing all know tree structures
	 */
	final Map _items;
	
    /**
     * The key uniquely identifying the receiver.
	 */
	final Object _key;

    /**
     * Create a new instance of _TreeItem
	 */	
	_TreeItem() {
        // This constructor leaves the map and key null, so the lookup and walk methods cannot be
        // used on such an item.
        _items = null;
		_key = null;
	}
	
    /**
     * Create a new instance of _TreeItem
     *
     * @param items the underlying map
     * @param key the unique key
     *
     * @exception IllegalArgumentException if key is null
     * 
     */	
	_TreeItem(Map items, Object key) {
        // A null key is refused because the path walk calls _key.equals.
        if (key == null) throw new IllegalArgumentException();
	    _items = items;
		_key = key;
	}
	
    /**
     * Recursively collects all parents to the anchor.
     *
     * @param parents a collection to collect the parents found
     *
     */
    private void _collectParents(Set parents) {
        parents.addAll(_parents);
        // Each parent key must be a Node with an item in the shared map; a parent without one
        // makes the recursion throw. A node reached by several paths is visited once for each
        // path.
        for (Object parentKey : _parents) {
            _getTreeItem((Node) parentKey)._collectParents(parents);
        }
    }

    /**
     * Recursively collects all roots from the current tree node
     *
     * @param keys a collection to collect the roots found
     *
     */
    private void _collectRoots(Set keys) {
        // A node with no parents is a root; the set removes roots reached by more than one path.
        if (!_parents.isEmpty()) {
            for (Object parentKey : _parents) {
                _getTreeItem((Node) parentKey)._collectRoots(keys);
            }
        } else {
			keys.add(_key);
        }
    }

    /**
     * Get all parents of the calling instance
     *
     * @param all if true then collect all ancestors rather than only the direct parents
     *
     * @return all parents for the given node
     *
     * @see _TreeItem#_isParent(Node, boolean)
     *
     */
    final Set _getParents(boolean all) {
        // A fresh set is returned, so callers may change it without touching _parents.
        Set parents = new HashSet<Object>();
        if (all) _collectParents(parents); // collect all parents
        else parents.addAll(_parents);
	    return parents;
    }

    /**
     * Get all paths between two keys
     *
     * @param parent the destination tree item
     *
     * @return all paths to the parent 
     *
     */
    final Collection _getPathsToParent(Node parent) {
        ArrayList paths = new ArrayList();
        _walkToParent(parent, new ArrayList(), paths);
        return paths;
    }

    /**
     * Collects all roots from the current leave
     *
     * @return all roots for the given node
     *
     * @see _TreeItem#_getParents(boolean)
     *
     */
    final Set _getRoots() {
        HashSet keys = new HashSet();
        _collectRoots(keys);
        return keys;
    }

    /**
     * Get parents of the calling node of given types
     * 
     * @param classes the classes the parent must implement
     * @param all collect parents up to root
     *
     * @return the parents implementing one of the given classes
     *
     * @see _TreeItem#_getParents(boolean)
     *
     */
    final Set _getSelectParents(Class[] classes, boolean all) {
        // Filters the fresh set from _getParents in place; an empty classes array removes every
        // parent.
        Set parents = _getParents(all);
        Iterator it = parents.iterator();
        while(it.hasNext()) {
            Object parent = it.next();
            // check if parent is implementation of one of the given classes
            boolean found = false;
            for (int i = 0, l = classes.length; i < l; i++) {
                if ((found = classes[i].isInstance(parent))) break;
            }
            if (!found) it.remove();
        }
        return parents;
    }

    /**
     * Gets the underlying tree item for the given key from the underlying map
     * 
     * @return the tree item corrensponding to the given key
     * 
     */
    final _TreeItem _getTreeItem(Object key) {
        return (_TreeItem) _items.get(key);
    }

    /**
     * Check if the given key is a (first level) parent
     * 
     * @param parent the parent to be checked
     * @param all all parents to root should be checked
     *
     * @return true if the given key identify a (first level) parent of the calling item
     * 
     */
    final boolean _isParent(Node parent, boolean all) {
        // Direct parents are checked first, so a direct match needs no recursion.
        if (_parents.contains(parent)) return true;
        if (all) {
            for (Object parentKey : _parents) {
                if (_getTreeItem((Node) parentKey)._isParent(parent, true)) return true;
            }
        }
        return false;
    }

    /**
     * Walks all paths between two keys
     *
     * @param parent the destination treeitem
     * @param path the trail builder
     * @param paths a collection containing all paths
     *
     */
    final void _walkToParent(Node parent, ArrayList path, ArrayList paths) {
       int index = path.size();
       // The path is shared across the recursion; recording the index lets the same key be removed
       // again on the way back.
       path.add(_key);
       if (!_key.equals(parent)) {
          // we are still not at the key we want to reach 
          for (Object parentKey : _parents) {
              _getTreeItem((Node) parentKey)._walkToParent(parent, path, paths);
          }
       } else {
          // A copy is stored because the shared path keeps changing after this point.
          paths.add(path.clone());
       }
       // Removing by int index, not by object, undoes only this level's add.
       path.remove(index);
    }
}
