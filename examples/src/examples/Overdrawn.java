package examples;

/** A transfer would take an account below its overdraft limit. */
public class Overdrawn extends Exception {

    /**
     * The message is the account id.
     */
    public Overdrawn(String account) {
        super(account);
    }
}
