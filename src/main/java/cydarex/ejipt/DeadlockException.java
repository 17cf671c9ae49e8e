package cydarex.ejipt;

/**
 * This exception is thrown when waiting for a bean would close a cycle of
 * transactions that wait for each other.
 */
public class DeadlockException 
	extends RuntimeException
{
}
