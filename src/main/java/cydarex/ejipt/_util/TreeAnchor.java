package cydarex.ejipt._util;

import java.util.HashMap;

/**
 * An instance of TreeAnchor implements the topmost root node of a single 
 * tree structure. It's main purpose is to provide access to the underlying structure of a tree.
 *
 * @see		cydarex.ejipt._util.Tree
 * 
 */
public final class TreeAnchor extends _TreeNode {
    /**
     * Constructs a tree anchored at the anchor node
     */
    public TreeAnchor() {
        // The anchor is keyed by the shared _ANCHOR$NODE marker so that every tree built on this
        // map can reach it through one lookup.
        super(new HashMap(), _TreeNode._ANCHOR$NODE);
        _items.put(_ANCHOR$NODE, this);
    }
   
    /**
     * Create a new instance of TreeAnchor rooted at node
     *
     * @param node the root tree node of the tree 
     * 
     */
    public TreeAnchor(Node node) {
        // A rooted anchor is stored under both the marker and its own node, so looking up either
        // key returns this same instance.
        super(new HashMap(), node);
        _items.put(_ANCHOR$NODE, this);
        _items.put(node, this);
    }

    /**
     * Creates another tree of the structure represented by this anchor
     * 
     * @param key the root node of the other tree
     * 
     * @return the key as root of a new tree structure
     * 
     * @exception IllegalArgumentException when key is null 
     * 
     */
    public Tree createTree(Node key) {
          // The new tree shares this anchor's map; no links to existing nodes are created here.
          return (Tree) _register(key);
    }

    /**
     * Not implemented
     *
     */
    public void remove() {
           // The anchor owns the shared map, so unlinking it is refused.
           throw new UnsupportedOperationException();
    }
}
