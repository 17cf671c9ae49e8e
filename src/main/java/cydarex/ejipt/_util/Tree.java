package cydarex.ejipt._util;

import java.util.Collection;
import java.util.Set;

/**
 * A Tree is itself a Set, so its members can be iterated like any set while the methods below
 * navigate the parent and child links held by the shared structure behind each tree.
 */
public interface Tree extends Set {

    /**
     * Create a new tree from a given collection of nodes
     * (no previous links to these nodes are honored)
     * 
     * @param nodes the nodes to operate on
     *
     *@return the resulting tree
     * 
     */
    public Tree extractTree(Collection nodes);

    /**
     * Get the unique root anchor. A tree can be constructed from any 
     * of its anchestors
     *
     * @return the unique root anchor
     * 
     */
    public Tree getAnchor();
    
    /**
     * Get the children of the calling tree node
     * 
     * @param all recurse collecting Nodes to the bottom of the tree, regardless
     * of child-parent entanglements
     *
     * @return all nodes directly below the given node
     */
    public Set getChildren(boolean all);
    
    /**
     * Get the bottom most leaves for which the calling node is an ancestor of. If the
     * node itself is a leave only the node is returned
     * 
     * @return all bottom most tree nodes (leaves) which have the given node as ancestor
     */
    public Set getLeaves();
    
    /**
     * Gets the node data associated with the tree 
     * 
     * @return the node of the tree instance
     *
     */
    public Node getNode();

    /**
     * Get the parents of the given node
     * 
     * @param key the node whose parents are returned; null for the calling tree node
     * @param all recurse collecting Nodes to the top of the tree, regardless
     * of child-parent entanglements
     *
     * @return all nodes directly above the given node (within the individual path)
     */
    public Set getParents(Object key, boolean all);

    /**
     * Get all paths to a given child
     *
     * @param child the node to reach
     *
     * @return all paths to the child node while traversion the node's children 
     *
     */
     public Collection getPathsToChild(Object child);
   
    /**
     * Get all paths to a given parent
     *
     * @param key the node to start from; null for the calling tree node
     * @param parent the parent node to reach
     *
     * @return all paths to the parent node while traversion the given node's ancestors
     *
     */
     public Collection getPathsToParent(Object key, Node parent);
   
    /**
     * Gets the nodes occupying the highest position in the tree
     * (what are not parent of another node)
     * 
     * @param key the node whose roots are returned; null for the calling tree node
     * 
     * @return all nodes not having a parent
     */
    public Set getRoots(Object key);
    
    /**
     * Get the children of the given node, which are of the given type
     * 
     * @param classes the Classes or Interfaces of the types for the returned nodes of the tree
     * @param all recurse collecting Nodes to the bottom of the tree, regardless
     * of child-parent entanglements
     *
     * @return all nodes directly below the given node, which implement at least one of the given classes
     */
    public Set getSelectChildren(Class[] classes, boolean all);
    
    /**
     * Get the parents of the given node, which are of the given type
     * 
     * @param key the node whose parents are returned; null for the calling tree node
     * @param classes the Classes or Interfaces of the types for the returned nodes of the tree
     * @param all recurse collecting all parent Nodes to the top of the tree, regardless
     * of child-parent entanglements
     *
     * @return all nodes directly above the given node (within the individual path), which implement at least one of the given classes
     */
    public Set getSelectParents(Object key, Class[] classes, boolean all);
    
    /**
     * Get the sub-tree rooted at the given node
     * 
     * @param key the key of the given node
     *
     * @return the sub-tree starting at the given node. When the given node is part of more 
     * than one tree, the tree containing the first path reached when walking only to child-relationsships 
     * is returned. The resulting tree is not a view but it's own tree structure.
     * 
     */
    public Tree getTree(Node key);

    /**
     * Returns true if the given node is a child of the calling tree node 
     * 
     * @param child the suspected child
     * @param all if true compare all children
     * 
     * @return true if the given node is a child of the calling tree instance's node
     */
    public boolean isChild(Object child, boolean all);
    
    /**
     * Determine if a node is a direct or transative parent
     *
     * @param key the node to approach the given parent from; null for the calling tree node
     * @param parent the parent to determine if was an ancestor
     *
     * @param all recurse collecting Nodes to the top of the tree, regardless
     * of child-parent entanglements
     *
     * @return true if the given node is a direct or transative parent of 
     * the calling tree instance
     */
    public boolean isParent(Object key, Node parent, boolean all);
    
    /**
     * Unlinks the calling tree node unrecoverably.
     * 
     */
    public void remove();
}
