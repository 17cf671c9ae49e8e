/*
 * Holds the localized messages shared by the container code and the names of the property levels.
 * Interface fields are implicitly public static final, so each RB.getString lookup runs once, when
 * the interface is first initialized, and later changes to the resources do not show. Types that
 * implement the interface can use the names without qualification.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

/**
 * Messages shared by the container, the transaction manager and the stores, and the names of the
 * property levels.
 */
public interface _Constants
{

    String
	_ACCESS$DISALLOWED =
	RB.getString(_Constants.class, "_Constants.accessDisallowed");

    String
	_ALREADY$LOGGED$IN =
	RB.getString(_Constants.class, "_Constants.alreadyLoggedIn");

    String
	_BEAN$NOT$REENTRANT =
	RB.getString(_Constants.class, "_Constants.beanNotReentrant");

    String
	_INACTIVE$CONTEXT =
	RB.getString(_Constants.class, "_Constants.inactiveContext");

    /**
     * _Role.addMember throws IllegalArgumentException with this for a principal that is not a
     * _User.
     */
    String
	_INVALID$PRINCIPAL =
	RB.getString(_Constants.class, "_Constants.invalidPrincipal");

    String
	_INVALID$TRANSACTION =
	RB.getString(_Constants.class, "_Constants.invalidTransaction");

    String
	_NESTING$NOT$SUPPORTED =
	RB.getString(_Constants.class, "_Constants.nestingNotSupported");

    String
	_NO$ENTITY$CONTEXT =
	RB.getString(_Constants.class, "_Constants.noEntityContext");

    String
	_NO$STORE$INSTALLED =
	RB.getString(_Constants.class, "_Constants.noStoreInstalled");

    String
	_NO$TRANSACTION$CONTEXT =
	RB.getString(_Constants.class, "_Constants.noTransactionContext");

    String
	_NOT$BEAN$MANAGED =
	RB.getString(_Constants.class, "_Constants.notBeanManaged");

    /**
     * The _Role lookups throw IllegalArgumentException with this for a null name or key.
     */
    String
	_NULL$KEY =
	RB.getString(_Constants.class, "_Constants.nullKey");

    String
	_NULL$PRIMARY$KEY =
	RB.getString(_Constants.class, "_Constants.nullPrimaryKey");

    /**
     * _Role.addMember throws IllegalArgumentException with this for a null member; removeMember
     * returns false instead.
     */
    String
	_NULL$PRINCIPAL =
	RB.getString(_Constants.class, "_Constants.nullPrincipal");

    String
	_OBJECT$EXPIRED =
	RB.getString(_Constants.class, "_Constants.objectExpired");

    String
	_OBJECT$NOT$FOUND =
	RB.getString(_Constants.class, "_Constants.objectNotFound");

    String
	_OBJECT$REMOVED =
	RB.getString(_Constants.class, "_Constants.objectRemoved");

    String
	_OPERATION$DISALLOWED =
	RB.getString(_Constants.class, "_Constants.operationDisallowed");

    /**
     * The names of the property levels, innermost first.
     */
    String[] _PROPERTY$LEVELS$MAP =
	{ "Bean", "Container", "Runtime", "System", "Ejipt" };
}
