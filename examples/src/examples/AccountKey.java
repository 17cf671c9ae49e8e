package examples;

import java.io.Serializable;

/** The primary key of an account; its field has the name of the bean field it stands for. */
public class AccountKey implements Serializable {

    public String id;

    public AccountKey() {
    }

    /**
     * The id must be set before the key is compared or hashed.
     */
    public AccountKey(String id) {
        this.id = id;
    }

    public boolean equals(Object other) {
        // Keys compare and hash by id alone.
        return other instanceof AccountKey && id.equals(((AccountKey) other).id);
    }

    public int hashCode() {
        return id.hashCode();
    }
}
