package cydarex.ejipt;

/**
 * Describes one property of a resource view; the views hold them only as arrays.
 */
final class Descriptor implements java.io.Serializable
{
}
