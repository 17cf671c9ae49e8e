package cydarex.ejipt._util;

/**
 * Node is an abstract interface for objects that can be an element of a tree structure.
 * Use Node in when navigating tree structures to safeguard node types.
 *
 */
public interface Node {
}
