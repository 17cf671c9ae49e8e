/*
 * Caches PreparedStatements by SQL text for one connection, using a use count and a time stamp per
 * entry. _prepareStatement returns the cached statement or prepares a new one, then counts the use
 * and stamps it Integer.MAX_VALUE while it is in use. _releaseStatement counts down and, at zero,
 * stamps the entry with the current time. When the pool is full, _closeOldest evicts the unused
 * entry with the smallest stamp, or throws if every entry is in use. A negative limit turns
 * caching off, and the class has no locking of its own.
 */
package cydarex.ejipt._ejb;

import cydarex.ejipt._util.RB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final
class _StatementPool {

    /**
     * Maps each SQL string to its _Entry.
     */
    private final Map _entries = new HashMap(17);

    private final Connection _connection;

    /**
     * A negative value bypasses the cache entirely; otherwise it is the size at which an eviction
     * is attempted before adding.
     */
    private final int _maxStatements;

    _StatementPool(Connection connection, int maxStatements) {
        _connection = connection;
        _maxStatements = maxStatements;
    }

    void
    _close() {
        Iterator iterator = _entries.values().iterator();
        while (iterator.hasNext()) {
            _Entry entry = (_Entry) iterator.next();
            try {
                entry._statement.close();
            } catch (Exception exception) {
                // ignore
            }
        }
        _entries.clear();
    }

    private
    void _closeOldest() {
        // The copy is sorted by stamp. In-use entries carry Integer.MAX_VALUE and sort to the end,
        // so finding one in front means no entry can be evicted.
        List entries = new ArrayList(_entries.values());
        Collections.sort(entries);
        if (entries.size() > 0) {
            _Entry entry = (_Entry) entries.get(0);
            if (entry._count > 0) {
                throw new IllegalStateException(RB.getString(this, "_StatementPool.limitReached"));
            }
            try {
                entry._statement.close();
            } catch (Exception exception) {
                // ignore
            }
            _entries.remove(entry._sql);
        }
    }

    /**
     * Closes and drops the entry even if its use count is above zero. Returns false when the SQL
     * was not cached.
     */
    boolean
    _closeStatement(String sql) {
        _Entry entry = (_Entry) _entries.get(sql);
        if (entry != null) {
            try {
                entry._statement.close();
            } catch (Exception exception) {
                // ignore
            }
            _entries.remove(sql);
            return true;
        } else {
            return false;
        }
    }

    PreparedStatement
    _prepareStatement(String sql)
    throws SQLException {
        if (_maxStatements < 0) {
            // A leading '{' selects call-escape syntax and prepareCall. An empty string makes
            // charAt throw StringIndexOutOfBoundsException.
            return (sql.charAt(0) == '{') ? _connection.prepareCall(sql) : _connection.prepareStatement(sql);
        } else {
            _Entry entry = (_Entry) _entries.get(sql);
            if (entry == null) {
                if (_entries.size() >= _maxStatements) {
                    _closeOldest();
                }
                entry = new _Entry(sql, (sql.charAt(0) == '{') ? _connection.prepareCall(sql) : _connection.prepareStatement(sql));
                _entries.put(sql, entry);
            }
            // Marks the entry in use, so _closeOldest sorts it last.
            entry._stamp = Integer.MAX_VALUE;
            // The same SQL can be handed out several times; each use needs its own matching
            // release.
            ++entry._count;
            return entry._statement;
        }
    }

    boolean
    _releaseStatement(String sql) {
        _Entry entry = (_Entry) _entries.get(sql);
        if (entry != null) {
            // The count is clamped at zero, so extra releases do not go negative. The stamp then
            // records the time of the release, which makes the entry eligible for eviction.
            if (--entry._count <= 0) {
                entry._stamp = (int) System.currentTimeMillis();
                entry._count = 0;
            }
            return true;
        } else {
            // Uncached SQL, including every statement prepared while caching is off, returns
            // false.
            return false;
        }
    }

    private static final
    class _Entry
    implements Comparable {

        final String _sql;

        final PreparedStatement _statement;

        int _stamp;

        int _count;

        _Entry(String sql, PreparedStatement statement) {
            _sql = sql;
            _statement = statement;
        }

        public
        int compareTo(Object object) {
            // Compares instead of subtracting, because MAX_VALUE minus a negative stamp would
            // overflow. For example, stamps 5 and 9 give -1, so the entry released first sorts
            // first.
            int other = ((_Entry)object)._stamp;
            return _stamp < other ? -1 : (_stamp == other ? 0 : 1);
        }
    }
}
