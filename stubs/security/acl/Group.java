// Stand-in for java.security.acl.Group, which JDK 14 removed; a java.* class cannot come from the
// class path. Same four members, same meaning: a Principal that holds other principals.
package security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

  boolean addMember(Principal user);

  boolean removeMember(Principal user);

  boolean isMember(Principal member);

  Enumeration<? extends Principal> members();
}
