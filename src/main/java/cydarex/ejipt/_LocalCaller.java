/*
 * Tracks, per thread, who is calling bean methods (caller id, logged-in user, alias) and which
 * transaction the call runs under. The caller is kept in the shared _callers map, keyed by thread.
 * _create or _useSystem installs it and pushes a frame, and each nested call pushes another _Frame
 * that saves the alias, transaction and mode to restore later. _pushTransaction saves the outer
 * transaction in the frame and _popTransaction puts it back, so the two must pair on the same
 * frame. _processTransaction ends a frame's local transaction, and _recycle pops the frame,
 * dropping the thread's entry once the last frame is gone.
 */
package cydarex.ejipt;

import cydarex.ejipt._jta._Caller;
import cydarex.ejipt._jta._Transaction;
import cydarex.ejipt._util.RB;
import cydarex.ejipt._util._Id;
import cydarex.ejipt._util._Set;
import cydarex.ejipt._util._WeakSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

public final class _LocalCaller extends _Caller {

    final _Set _grabbeds = new _Set(11);
    Object _grabbing;
    /**
     * Login entries keyed by caller id, shared by every caller and thread, so callers that share
     * an id share one logged-in user.
     */
    private static final Map _entries = Collections.synchronizedMap(new HashMap());
    /**
     * Caller ids from other processes that count against _Runtime._maxCallers; null when there is
     * no limit.
     */
    private static _Set _callingIds;
    private _Id _callerId;
    /**
     * Id made in this process; _init compares its _processId to tell local caller ids from remote
     * ones.
     */
    private static _Id _localCallerId;
    /**
     * Outer frames, linked through _Frame._next; the current call's frame is _frame and is not
     * part of this chain.
     */
    private _Frame _stack;
    private _Frame _frame;
    private _User _user;
    private _User _alias;

    static {
        _class = _LocalCaller.class;
        // A limit of zero or less leaves both fields null, which switches off the caller-count
        // check in _init.
        if (_Runtime._maxCallers > 0) {
            _callingIds = new _WeakSet(131);
            _localCallerId = new _Id();
        } else {
            _callingIds = null;
            _localCallerId = null;
        }
    }

    public _LocalCaller() {
    }

    public _LocalCaller(boolean isLocal) {
        super(isLocal);
    }

    /**
     * Asks the method for an alias based on the current alias, or on the user when there is no
     * alias; a null answer keeps the present alias rather than clearing it.
     */
    void _adjustAlias(_BeanMethod m) {
        _User alias = m._getAliasFor(_alias != null ? _alias : _user);
        if (alias != null)
            _alias = alias;
    }

    /**
     * Only one transaction may be attached at a time. Without a frame it is simply stored on the
     * caller; inside a call the current bean must have a session context, and the transaction is
     * stored on the bean's object and here before the context registers it.
     */
    public void _attachTransaction(_Transaction tx) throws NotSupportedException {
        if (super._transaction != null)
            throw new NotSupportedException(_NESTING$NOT$SUPPORTED);
        if (_frame == null)
            super._transaction = tx;
        else
            try {
                if (!(_frame._context instanceof _SessionContext)) {
                    throw new IllegalStateException(_NOT$BEAN$MANAGED);
                }
                _SessionContext context = (_SessionContext)_frame._context;
                context._object._transaction = tx;
                super._transaction = tx;
                context._register();
            } catch (RuntimeException e) {
                try {
                    tx.rollback();
                } catch (Exception e2) {
                }
                throw e;
            }
    }

    void _clearCallerId() {
        _user = null;
        _callerId = null;
    }

    /**
     * Reuses this thread's caller or makes a local one. Only a caller with no current frame is
     * initialized, so a nested call keeps the outer identity and transaction; every call then
     * pushes a new empty frame for _recycle to pop.
     */
    static _LocalCaller _create(_Id callerId, Object alias, Object tx) {
        Thread thread = Thread.currentThread();
        _LocalCaller caller;
        synchronized (_callers) {
            caller = (_LocalCaller)_callers._get(thread);
            if (caller == null) {
                caller = new _LocalCaller(true);
                _callers._put(thread, caller);
            }
        }
        // Check if should initialize
        if (caller._frame == null) {
            try {
                caller._init(callerId, alias, (_Transaction)tx);
            } catch (RuntimeException e) {
                // A failed init must not leave a half-made caller registered for the thread.
                if (caller._isLocal) {
                    synchronized (_callers) {
                        _callers._remove(thread);
                    }
                }
                throw e;
            }
        }
        caller._pushFrame(null);
        return caller;
    }

    static _LocalCaller _get() {
        synchronized (_callers) {
            return (_LocalCaller)_callers._get(Thread.currentThread());
        }
    }

    /**
     * Gives the alias's key if there is an alias, otherwise the user's key, or null when neither
     * is known.
     */
    public Object _getAliasedKey() {
        return _alias != null ? _alias._key : _user != null ? _user._key : null;
    }

    _Id _getCallerId() {
        return _callerId;
    }

    _BeanContext _getContext() {
        return _frame == null ? null : _frame._context;
    }

    public int _getIsolation() {
        // Needs a current frame; the value is -1 unless _setContext was called with an isolation.
        return _frame._isolation;
    }

    public int _getTransactionMode() {
        return _frame == null ? super._getTransactionMode() : _frame._mode;
    }

    _User _getUser() {
        return _user;
    }

    /**
     * An explicit alias picks the user directly. Otherwise a caller id maps to the user logged in
     * under it, or to _UNKNOWN. When both are null, _user keeps its previous value.
     */
    private void _init(_Id callerId, Object alias, _Transaction tx) {
        _callerId = callerId;
        if (alias != null)
            _user = _User._getUser(alias, true);
        else if (callerId != null) {
            // Check if caller count is exceeded
            if (_callingIds != null && callerId._processId != _localCallerId._processId)
                synchronized (_callingIds) {
                    // Only ids from another process are counted. For example, with _maxCallers 2
                    // and two ids already held, a third id makes the size 3, so that id is removed
                    // again and the call fails.
                    _callingIds._add(callerId);
                    if (_callingIds._size() > _Runtime._maxCallers) {
                        _callingIds._remove(callerId);
                        throw new RuntimeException(RB.getString(this, "_LocalCaller.connectionLimitExceeded"));
                    }
                }
            _Entry entry = (_Entry)_entries.get(callerId);
            if (entry != null)
                _user = entry._user;
            else
                _user = _User._UNKNOWN;
        }
        super._transaction = tx;
    }

    /**
     * Makes the previous frame current; popping the last frame leaves _frame null.
     */
    void _popFrame() {
        _frame = _stack;
        _stack = _frame == null ? null : _frame._next;
    }

    /**
     * Restores the transaction that _pushTransaction saved. Returns false only when the ending
     * transaction is valid, is not this frame's local one, and equals the restored one, that is,
     * when it was inherited from the outer frame.
     */
    boolean _popTransaction() {
        _Transaction transaction = super._transaction;
        super._transaction = _frame._transaction;
        return transaction == null || transaction._isInvalid || transaction == _frame._localTransaction
            || !transaction.equals(super._transaction);
    }

    /**
     * Ends the current frame's call. The frame's own local transaction is committed, or rolled
     * back after a runtime exception. An inherited transaction is only marked rollback-only on a
     * runtime exception, which is then reported as TransactionRolledbackException. Without a
     * transaction, an entity context commits or rolls back its own work.
     */
    void _processTransaction(boolean isPool) {
        _Frame frame = _frame;
        _BeanContext context = frame._context;
        // 1 if the call ended with an exception, 0 otherwise
        int failed = frame._exception == null ? 0 : 1;
        boolean isRuntime = frame._exception instanceof RuntimeException;
        if (isRuntime && context != null)
            // Retire bean for future recycle
            context._calls = Integer.MIN_VALUE;
        _Transaction tx = super._transaction;
        try {
            try {
                if (tx == null) {
                    // Close resources when no transaction
                    if (context instanceof _EntityContext) {
                        if (failed != 0)
                            ((_EntityContext)context).rollback(null);
                        else
                            ((_EntityContext)context).commit(null, true);
                    } else if (isRuntime && !isPool && context != null)
                        // Recycle bean
                        context._recycle();
                } else {
                    if (tx._isInvalid)
                        throw new _InternalException(new InvalidTransactionException(_INVALID$TRANSACTION), false);
                    try {
                        if (tx == frame._localTransaction) {
                            // Precedence groups this as isRuntime || (failed && marked rollback),
                            // so a checked exception on a transaction not marked rollback-only
                            // still commits.
                            if (isRuntime || failed != 0 && tx.getStatus()
                                == Status.STATUS_MARKED_ROLLBACK)
                                tx.rollback();
                            else
                                tx.commit();
                        } else if (isRuntime) {
                            tx.setRollbackOnly();
                            throw new _InternalException(new TransactionRolledbackException(frame._exception.getMessage()),
                                    false);
                        }
                    } catch (IllegalStateException e) {
                        // A transaction call made in the wrong state surfaces as an invalid
                        // transaction.
                        throw new _InternalException(new InvalidTransactionException(_INVALID$TRANSACTION), false);
                    }
                }
            } catch (Throwable e) {
                // Every failure, including the exceptions thrown above, passes through
                // _Runtime._createException before it leaves.
                throw _Runtime._createException(e);
            }
        } finally {
            // Runs in finally, so a pooled context is recycled whatever the outcome.
            if (isPool && context != null)
                context._recycle();
        }
    }

    /**
     * Moves the current frame onto _stack and starts a fresh frame that remembers the alias now in
     * force, so _recycle can restore it.
     */
    void _pushFrame(_BeanContext context) {
        if (_frame != null)
            _frame._next = _stack;
        _stack = _frame;
        _frame = new _Frame();
        _frame._context = context;
        _frame._alias = _alias;
    }

    /**
     * Mode 8 leaves the frame's saved transaction and mode untouched; any other mode saves the
     * outer ones for _popTransaction. Only the low four bits pick the case, and bit 0x10 is passed
     * to _Transaction._create. For example, mode 0x13 with no current transaction falls from case
     * 3 into case 5 and creates a local transaction with the flag true.
     */
    _Transaction _pushTransaction(int mode, _Transaction tx) {
        if (mode != 8) {
            _frame._transaction = super._transaction;
            _frame._mode = mode;
        }
        switch (mode & 0xf) {
        case 0:
            if (tx != null)
                throw _Runtime._createException(new NotSupportedException(_NESTING$NOT$SUPPORTED));
            super._transaction = null;
            break;
        case 1:
        case 2:
            super._transaction = tx;
            break;
        // Keeps an existing transaction; with none, it falls through to start a local one as case
        // 5 does.
        case 3:
            if (super._transaction != null)
                break;
        case 5:
            if (tx != null)
                throw _Runtime._createException(new NotSupportedException(_NESTING$NOT$SUPPORTED));
            // Start a local transaction for this frame
            try {
                // A creation failure reaches the caller; the method does not run.
                super._transaction = _frame._localTransaction = _Transaction._create(null, _getTimeout(),
                        (mode & 0x10) == 0x10);
            } catch (Exception e) {
                throw _Runtime._createException(e);
            }
            break;
        case 6:
            if (super._transaction == null)
                throw new _InternalException(new TransactionRequiredException(RB.getString(this,
                        "_LocalCaller.transactionRequired")), false);
            break;
        case 7:
            if (super._transaction != null)
                throw _Runtime._createException(RB.getString(this, "_LocalCaller.transactionNotAllowed"));
            break;
        default:
            break;
        }
        // Whatever the case, an invalid resulting transaction is rejected before the method runs.
        if (super._transaction != null && super._transaction._isInvalid)
            throw new _InternalException(new InvalidTransactionException(_INVALID$TRANSACTION), false);
        return super._transaction;
    }

    /**
     * Restores the alias saved when this frame was pushed, then pops the frame. When no frame
     * remains, the caller forgets its identity, and a local caller also drops its transaction and
     * its thread entry, so the next _create builds a fresh caller.
     */
    void _recycle() {
        _alias = _frame._alias;
        _popFrame();
        if (_frame == null) {
            _callerId = null;
            _user = null;
            if (_isLocal) {
                super._transaction = null;
                synchronized (_callers) {
                    _callers._remove(Thread.currentThread());
                }
            }
        }
    }

    static void _restore(_LocalCaller prev) {
        Thread thread = Thread.currentThread();
        synchronized (_callers) {
            // Puts prev back as this thread's caller, replacing whatever is registered now.
            _callers._put(thread, prev);
        }
    }

    /**
     * Same lookup as the caller-id branch of _init, but without the caller-count limit.
     */
    void _setCallerId(_Id callerId) {
        _callerId = callerId;
        // Detect user for the caller id
        _Entry entry = (_Entry)_entries.get(callerId);
        if (entry != null)
            _user = entry._user;
        else
            _user = _User._UNKNOWN;
    }

    void _setContext(_BeanContext context) {
        _frame._context = context;
    }

    void _setContext(_BeanContext context, int isolation) {
        _frame._context = context;
        _frame._isolation = isolation;
    }

    void _setException(Throwable e) {
        _frame._exception = e;
    }

    /**
     * A null user logs out: the entry's count drops, and at zero the entry is removed, the user
     * becomes _UNKNOWN, and aliases are cleared from the current frame and every stacked frame. A
     * first login from _UNKNOWN creates an entry with count 1, the same user again adds one, and a
     * different user is refused. For example, two logins followed by one logout leave the count at
     * 1 with the user still in place.
     */
    void _setUser(_User user) {
        if (user == null) {
            // Nothing to release if the user is unknown
            if (_user != _User._UNKNOWN) {
                _Entry entry = (_Entry)_entries.get(_callerId);
                if (entry == null)
                    _user = _User._UNKNOWN;
                else if (entry._count.decrementAndGet() <= 0) {
                    _frame._alias = null;
                    for (_Frame frame = _stack; frame != null; frame = frame._next)
                        frame._alias = null;
                    _entries.remove(_callerId);
                    _user = _User._UNKNOWN;
                }
            }
        } else if (_user == _User._UNKNOWN) {
            _user = user;
            if (_callerId != null)
                _entries.put(_callerId, new _Entry(user));
        } else if (user == _user) {
            if (_callerId != null) {
                _Entry entry = (_Entry)_entries.get(_callerId);
                // A caller that is the user by its alias has no login entry to count.
                if (entry != null)
                    entry._count.incrementAndGet();
            }
        } else
            throw new SecurityException(_ALREADY$LOGGED$IN);
    }

    /**
     * Builds a fresh local caller for the system user under a new id, with one empty frame,
     * installs it as this thread's caller in place of any current one, and returns what
     * _callers._put gives back.
     */
    static _LocalCaller _useSystem() {
        _LocalCaller system = new _LocalCaller(true);
        system._init(new _Id(), _User._SYSTEM._key, null);
        system._pushFrame(null);
        Thread thread = Thread.currentThread();
        synchronized (_callers) {
            return (_LocalCaller)_callers._put(thread, system);
        }
    }

    /**
     * Login record shared by all callers with one id; the count starts at 1 and rises with each
     * repeated login by the same user.
     */
    private final static class _Entry {

        // Instance variables
        final _User _user;
        final AtomicInteger _count;

        _Entry(_User user) {
            _count = new AtomicInteger(1);
            _user = user;
        }
    }

    /**
     * One call level: _transaction and _mode hold the outer values saved by _pushTransaction,
     * _localTransaction holds the transaction this frame started, and _alias holds the alias to
     * restore on exit.
     */
    private final static class _Frame {

        int _isolation;
        int _mode;
        _BeanContext _context;
        Throwable _exception;
        _Frame _next;
        _Transaction _transaction;
        _Transaction _localTransaction;
        _User _alias;

        _Frame() {
            // -1 means no isolation has been set for this call.
            _isolation = -1;
        }
    }
}
