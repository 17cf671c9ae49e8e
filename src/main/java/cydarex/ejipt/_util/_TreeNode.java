package cydarex.ejipt._util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a group of child entities.
 * 
 * A node may contain other nodes.  Recursive calls are made to navigate into the
 * children of child nodes.  Nodes receive calls from their parent nodes.
 *
 */

class _TreeNode extends _TreeItem implements Tree
{
    /**
     * This is the basic node used as root for all trees.  It is globally
     * shared.
     * 
     * This node is expected to have immutable state.
     * 
     */
    
    static final Node _ANCHOR$NODE = new Node()
    {
    };
    
    /**
     * The children of this node.
     * 
     * Values within this set are either custom objects or other nodes.
     * 
     */
    
    private final Set _children = new HashSet(17);
    
    /**
     * Creates a node.
     * 
     */
    
    _TreeNode()
    {
    } // _TreeNode()

    /**
     * Creates a node to represent the specified data.
     * 
     * @param map
     *     The map of registered items.
     *
     * @param key
     *     The immutable data of this node.
     * 
     */
    
    _TreeNode(
        final Map       map,
        final Node        key)
    {
        super(map, key);
    } // _TreeNode(Map, Node)
    
    /**
     * Adds every descendant, direct or nested, into the collector. A child reachable through
     * several nodes is visited once per path, so the collector should be a set if duplicates
     * matter. The walk does not stop on a cycle, which add() rejects in advance.
     */
    private void _collectChildren(
        final Collection    collector)
    {
        collector.addAll(_children);
        
        final Iterator i = _children.iterator();
        
        while (i.hasNext())
        {
            final Object c = i.next();
            
            if (c instanceof Node)
            {
                _getTreeNode((Node)c)._collectChildren(collector);
            } // if
        } // while
    } // _collectChildren(Collection)
    
    /**
     * A leaf is a non-node child, or a node with no children of its own. When this node is empty
     * it reports its own key, so an empty tree yields a one-element set holding its node.
     */
    private void _collectLeaves(
        final Collection    collector)
    {
        if (!_children.isEmpty())
        {
            final Iterator i = _children.iterator();
            
            while (i.hasNext())
            {
                final Object c = i.next();
                
                if (c instanceof Node)
                {
                    _getTreeNode((Node)c)._collectLeaves(collector);
                } // if
                else
                {
                    collector.add(c);
                } // else
            } // while
        } // if
        else
        {
            collector.add(_key);
        } // else
    } // _collectLeaves(Collection)

    /**
     * Given a key that represents a node, retrieve the object that is
     * associated with it.  This is different than the generic retrieval
     * because this method expects that the specified key represents a node.
     * 
     * @param key
     *     The symbol representing a node.
     *
     * @return
     *     The object associated with the symbol representing a node;
     *     <i>null</i> if the symbol is not registered.
     * 
     */
    
    _TreeNode _getTreeNode(
        final Node      key)
    {
        // The cast holds only if the key was registered as a Node, since _register creates a
        // _TreeNode just for Node keys.
        return (_TreeNode)_items.get(key);
    } // _getTreeNode(Node)
    
    /**
     * Returns the shared item for the key, creating and storing one on first use, so every parent
     * sees the same child object and the same parent set.
     */
    _TreeItem _register(
        final Object    key)
    {
        _TreeItem result = (_TreeItem)_items.get(key);
        
        if (result == null)
        {
            if (key instanceof Node)
            {
                result = new _TreeNode(_items, (Node)key);
            } // if
            else
            {
                result = new _TreeItem(_items, key);
            } // else
            
            _items.put(key, result);
        } // if
        
        return result;
    } // _register(Object)
    
    final void _unregister(
        final Object    key)
    {
        _items.remove(key);
    } // _unregister(Object)
    
    /**
     * Depth-first search that records a copy of the current path each time the key is reached.
     * Path holds node keys from this node downward and is restored to its entry length before
     * returning, so sibling branches start from the same prefix.
     */
    private void _walkToChild(
        final Object        key,
        final ArrayList     path,
        final ArrayList     collector)
    {
        final int last = path.size();
        
        path.add(_key);
        
        // When this node is the target, the path ends here and its children are not searched.
        if (!_key.equals(key))
        {
            final Iterator i = _children.iterator();
            
            while (i.hasNext())
            {
                final Object e = i.next();
                
                if (e instanceof Node)
                {
                    _getTreeNode((Node)e)._walkToChild(key, path, collector);
                } // if
                else if (e.equals(key))
                {
                    path.add(e);
                    
                    // A copy is stored because path keeps changing as the walk continues.
                    collector.add(path.clone());
                    
                    // Removes the leaf just appended, which sits one past this node's own entry at
                    // index last.
                    path.remove(last + 1);
                } // else
            } // while
        } // if
        else
        {
            collector.add(path.clone());
        } // else
        
        // Drops this node's key so the caller's path is the same length as before the call.
        path.remove(last);
    } // _walkToChild(Object, ArrayList, ArrayList)
    
    //
    // rejects a child node that is already a parent of this node, since
    // adding it would create a cycle
    //
    
    public final boolean add(
        final Object    key)
    {
        // Null and this node's own key are rejected, so a node never becomes its own child.
        if (key != null && !_key.equals(key))
        {
            // If the candidate is already an ancestor of this node, adding it would make a cycle
            // and the recursive walks would never end.
            if (key instanceof Node && _getTreeNode((Node)key) != null && _isParent((Node)key, true))
            {
                throw new IllegalArgumentException();
            }
            
            // The child set decides duplicates; a repeat add returns false and leaves the registry
            // and parent links unchanged.
            if (_children.add(key))
            {
                _TreeItem child = _register(key);
                
                // Each child keeps the keys of all its parents, which remove() uses to decide when
                // the child is no longer reachable.
                child._parents.add(_key);
                
                return true;
            } // if
            else
            {
                return false;
            } // else
        } // if
        else
        {
            throw new IllegalArgumentException();
        } // else
    } // add(Object)
    
    public final boolean addAll(
        final Collection    c)
    {
        boolean result = false;
        
        final Iterator i = c.iterator();
        
        while (i.hasNext())
        {
            // Adds every element even after an earlier success; the result is true if any add
            // changed the set. An IllegalArgumentException stops it partway, keeping the elements
            // added so far.
            result |= add(i.next());
        } // while
        
        return result;
    } // addAll(Collection)
    
    public final void clear()
    {
        final Object[] c = _children.toArray();  // need a copy to avoid concurrent modification
        
        for (int i = 0; i < c.length; ++i)
        {
            // Goes through remove(Object) so that parent links are updated and orphaned children
            // are unregistered.
            remove(c[i]);
        } // for
    } // clear()
    
    public final boolean contains(
        final Object    key)
    {
        return _children.contains(key);
    } // contains(Object)
    
    public final boolean containsAll(
        final Collection    c)
    {
        final Iterator i = c.iterator();
        
        while (i.hasNext())
        {
            if (!contains(i.next()))
            {
                return false;
            } // if
        } // while
        
        return true;
    } // containsAll(Collection)

    /**
     * Given a collection of keys, extract a subtree rooted at an
     * anchor for this node.
     * 
     * The resulting tree will contain paths which terminate at a key
     * in the collection and pass through this node.
     * 
     * @param items
     *     The keys of items to use in extracting the subtree.
     * 
     */
    
    public final Tree extractTree(
        final Collection    items)
    {
        // The result is a fresh anchor; the paths found are copied into it, not into this tree.
        final TreeAnchor        a = new TreeAnchor();
        final ArrayList         c = new ArrayList();
        final ArrayList         p = new ArrayList();
        
        final Iterator i = items.iterator();
        
        while (i.hasNext())
        {
            // Keys that are not registered are skipped without error.
            final _TreeItem x = _getTreeItem(i.next());
            
            if (x != null)
            {
                // Fills c with paths from each item up to this node; the loop below walks them
                // from the last element back to the first, that is from this node down to the
                // item.
                x._walkToParent((Node)_key, p, c);
            } // if
        } // while
        
        final Iterator j = c.iterator();
        
        while (j.hasNext())
        {
            Object      node = a;
            final List  path = (List)j.next();
            
            //
            // work backward from the item to the anchor to
            // populate the tree rooted at the anchor.
            //
            
            for (int k = path.size(); --k >= 0;)
            {
                final Object edge = path.get(k);
                
                ((Set)node).add(edge);
                
                if (k > 0)
                {
                    // Each element except the final one is a node, and the next edge is added
                    // under the tree for that node. With a path [item, n1, this], this is added to
                    // the anchor, then n1 under this, then item under n1.
                    node = a._getTreeNode((Node)edge);
                } // if
            } // for
        } // while
        
        return a;
    } // extractTree(Collection)

    public Tree getAnchor()
    {
        // The shared anchor is returned only if it has been registered in the item map; otherwise
        // the result is null.
        return _getTreeNode(_ANCHOR$NODE);
    } // getAnchor()

    public final Set getChildren(
        final boolean   deep)
    {
        // Always a new set, so the caller can change it without touching this node.
        final Set result = new HashSet();
        
        if (deep)
        {
            _collectChildren(result);
        } // if
        else
        {
            result.addAll(_children);
        } // else
        
        return result;
    } // getChildren(boolean)

    public final Set getLeaves()
    {
        final HashSet result = new HashSet();
        
        _collectLeaves(result);
        
        return result;
    } // getLeaves()

    public final Node getNode()
    {
        return (Node)_key;
    } // getNode()

    public final Set getParents(
        final Object    key,
        final boolean   deep)
    {
        // A null key means this node itself; an unknown key yields null rather than an empty set.
        if (key != null)
        {
            final _TreeItem child = _getTreeItem(key);
            
            if (child != null)
            {
                return child._getParents(deep);
            } // if
            else
            {
                return null;
            } // else
        } // if
        else
        {
            return _getParents(deep);
        } // else
    } // getParents(Object, boolean)

    public final Collection getPathsToChild(
        final Object    key)
    {
        final ArrayList result = new ArrayList();
        
        _walkToChild(key, new ArrayList(), result);
        
        return result;
    } // getPathsToChild(Object)

    public final Collection getPathsToParent(
        final Object    key,
        final Node      parent)
    {
        if (key != null)
        {
            final _TreeItem child = _getTreeItem(key);
            
            if (child != null)
            {
                return child._getPathsToParent(parent);
            } // if
            else
            {
                return null;
            } // else
        } // if
        else
        {
            return _getPathsToParent(parent);
        } // else
    } // getPathsToParent(Object, Node)

    public final Set getRoots(
        final Object    key)
    {
        if (key != null)
        {
            final _TreeItem child = _getTreeItem(key);
            
            if (child != null)
            {
                return child._getRoots();
            } // if
            else
            {
                return null;
            } // else
        } // if
        else
        {
            return _getRoots();
        } // else
    } // getRoots(Object)

    public final Set getSelectChildren(
        final Class[]   classes,
        final boolean   deep)
    {
        final Set       children = getChildren(deep);
        final Iterator  i = children.iterator();
        
        // With an empty class array no child matches, so the result is empty.
        final int last = classes.length;
        
        while (i.hasNext())
        {
            final Object    o = i.next();
            boolean         found = false;
            
            //
            // stops at the first class that matches; 'found' stays false
            // if none does.
            //
            
            for (int j = 0; j < last && !(found = classes[j].isInstance(o)); ++j)
            {
            } // for
            
            if (!found)
            {
                // Filtering the returned copy is allowed, since getChildren returns a new set.
                i.remove();
            } // if
        } // while
        
        return children;
    } // getSelectChildren(Class[], boolean)

    public final Set getSelectParents(
        final Object    key,
        final Class[]   classes,
        final boolean   deep)
    {
        if (key != null)
        {
            final _TreeItem child = _getTreeItem(key);
            
            if (child != null)
            {
                return child._getSelectParents(classes, deep);
            } // if
            else
            {
                return null;
            } // else
        } // if
        else
        {
            return _getSelectParents(classes, deep);
        } // else
    } // getSelectParents(Object, Class[], boolean)

    public Tree getTree(
        final Node      key)
    {
        return _getTreeNode(key);
    } // getTree(Node)

    public final boolean isChild(
        final Object    item,
        final boolean   deep)
    {
        // A direct child is checked first; the deeper search runs only if deep is true.
        if (_children.contains(item))
        {
            return true;
        } // if
        else if (deep)
        {
            final Iterator i = _children.iterator();
            
            while (i.hasNext())
            {
                final Object    c = i.next();
                
                if (c instanceof Node && _getTreeNode((Node)c).isChild(item, true))
                {
                    return true;
                } // if
            } // while
        } // else if
        
        return false;
    } // isChild(Object, boolean)
    
    public final boolean isEmpty()
    {
        return _children.isEmpty();
    } // isEmpty()

    public final boolean isParent(
        final Object    key,
        final Node      parent,
        final boolean   deep)
    {
        // An unknown key gives false, unlike the sibling getters, which return null.
        if (key != null)
        {
            final _TreeItem child = _getTreeItem(key);
            
            if (child != null)
            {
                return child._isParent(parent, deep);
            } // if
            else
            {
                return false;
            } // else
        } // if
        else
        {
            return _isParent(parent, deep);
        } // else
    } // isParent(Object, Node, boolean)

    public final Iterator iterator()
    {
        // The iterator is read-only so that removal always goes through remove(Object) and keeps
        // the parent links consistent.
        return new _NodeIterator();
    } // iterator()

    public void remove()
    {
        // Detaches this node from every parent; once the last parent is gone, remove(Object)
        // clears and unregisters it.
        final Object[] p = _parents.toArray();  // need a copy to avoid concurrent modification
        
        for (int i = 0; i < p.length; ++i)
        {
            _getTreeNode((Node)p[i]).remove(_key);
        } // for
    } // remove()

    public final boolean remove(
        final Object key)
    {
        // Only a child actually present here is unlinked; otherwise nothing changes and the result
        // is false.
        if (_children.remove(key))
        {
            final _TreeItem child = _getTreeItem(key);
            
            // Every child must list this node as a parent; a missing link means the two sides are
            // out of step.
            if (child._parents.remove(_key))
            {
                // A child with no parents left is unreachable, so its own children are released
                // recursively before it leaves the registry.
                if (child._parents.size() == 0)
                {
                    if (child instanceof _TreeNode)
                    {
                        ((_TreeNode)child).clear();
                    } // if
                    
                    _unregister(key);
                } // if
            } // if
            else
            {
                //
                // will need new exception type!
                //
                
                throw new IllegalStateException();
            } // else
            
            return true;
        } // if
        else
        {
            return false;
        } // else
    } // remove(Object)
    
    public final boolean removeAll(
        final Collection    c)
    {
        boolean result = false;
        
        final Iterator i = c.iterator();
        
        while (i.hasNext())
        {
            result |= remove(i.next());
        } // while
        
        return result;
    } // removeAll(Collection)
    
    public final boolean retainAll(
        final Collection    c)
    {
        boolean result = false;
        
        // A copy is iterated because remove() changes _children.
        final Object[] k = _children.toArray();  // need a copy to avoid concurrent modification
        
        for (int i = 0; i < k.length; ++i)
        {
            if (!c.contains(k[i]))
            {
                result |= remove(k[i]);
            } // if
        } // for
        
        return result;
    } // retainAll(Collection)
    
    public final int size()
    {
        return _children.size();
    } // size()
    
    public final Object[] toArray()
    {
        return _children.toArray();
    } // toArray()
    
    public final Object[] toArray(Object[] a)
    {
        return _children.toArray(a);
    } // toArray(Object[])

    private final class _NodeIterator implements Iterator
    {
        private final Iterator _iterator = _children.iterator();
        
        public boolean hasNext()
        {
            return _iterator.hasNext();
        } // hasNext()
        
        public Object next()
        {
            return _iterator.next();
        } // next()
        
        public void remove()
        {
            //
            // will need new exception type!
            //
            
            throw new UnsupportedOperationException();
        } // remove()
    } // _NodeIterator
} // _TreeNode
