/*
 * Copies values between a bean's fields and a JDBC statement, following a configuration read from
 * properties under a prefix. The constructor resolves the SQL text, the data source name, the
 * parameter fields with their usages and JDBC types, and the result fields. `_execute` gets a
 * connection and prepares the statement, then for each parameter set binds IN values and registers
 * OUT parameters. It runs the statement, copies result rows into bean fields (or into consecutive
 * array elements, or one key per row), and then reads OUT values back. Type-specific reads go
 * through a shared static map of `_Setter` objects keyed by field class; the non-primitive ones
 * turn SQL NULL into Java null.
 */
package cydarex.ejipt._ejb;

import cydarex.ejipt._Constants;
import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * All instance fields are final and assigned once in the constructor; each call keeps its working
 * state in locals and short-lived `_Member` objects.
 */
public final class _PersistenceAgent implements _Constants
{
	/**
	 * Usage bit flags: OUT is 2 and INOUT is `_IN | _OUT` = 3, so both flags are tested with a
	 * mask rather than by equality.
	 */
	private static final int _IN = 1;
	private static final int _OUT = 2;

	/**
	 * Keyed by the exact declared class (a primitive TYPE or a wrapper/reference class). A field
	 * whose type is not a key, such as java.util.Date or a subclass, misses the lookup and is
	 * filled through getObject instead.
	 */
	private static final Map _setters = new HashMap();
	static
	{
		// The primitive setters pass the driver's value straight into the typed reflection setter
		// without checking wasNull, so a SQL NULL lands as whatever the driver returns for it (for
		// getBoolean, false).
		_setters.put(Boolean.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setBoolean(member._object, callableStatement.getBoolean(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setBoolean(member._object, resultSet.getBoolean(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setBoolean(obj, arrayIndex, callableStatement.getBoolean(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setBoolean(obj, arrayIndex, resultSet.getBoolean(columnIndex));
				}
			});
		// wasNull reports on the most recent get, so it must be called right after getBoolean on
		// the same statement or result set. It maps NULL to null and other values to the shared
		// TRUE/FALSE constants.
		_setters.put(Boolean.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					boolean b = callableStatement.getBoolean(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : b ? Boolean.TRUE : Boolean.FALSE));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					boolean b = resultSet.getBoolean(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : b ? Boolean.TRUE : Boolean.FALSE));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					boolean b = callableStatement.getBoolean(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : b ? Boolean.TRUE : Boolean.FALSE));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					boolean b = resultSet.getBoolean(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : b ? Boolean.TRUE : Boolean.FALSE));
				}
			});
		// Same pattern as boolean: a typed byte read written with setByte or Array.setByte, with
		// no null handling.
		_setters.put(Byte.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setByte(member._object, callableStatement.getByte(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setByte(member._object, resultSet.getByte(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setByte(obj, arrayIndex, callableStatement.getByte(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setByte(obj, arrayIndex, resultSet.getByte(columnIndex));
				}
			});
		// The wrapper variant reads the primitive first, then consults wasNull to choose between
		// null and a boxed Byte.
		_setters.put(Byte.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					byte b = callableStatement.getByte(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : new Byte(b)));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					byte b = resultSet.getByte(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : new Byte(b)));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					byte b = callableStatement.getByte(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : new Byte(b)));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					byte b = resultSet.getByte(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : new Byte(b)));
				}
			});
		// Primitive double: the value is written directly, and a NULL column yields the driver's
		// numeric default.
		_setters.put(Double.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setDouble(member._object, callableStatement.getDouble(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setDouble(member._object, resultSet.getDouble(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setDouble(obj, arrayIndex, callableStatement.getDouble(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setDouble(obj, arrayIndex, resultSet.getDouble(columnIndex));
				}
			});
		// Boxed Double: the value becomes null when the column or OUT parameter was SQL NULL.
		_setters.put(Double.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					double d = callableStatement.getDouble(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : new Double(d)));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					double d = resultSet.getDouble(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : new Double(d)));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					double d = callableStatement.getDouble(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : new Double(d)));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					double d = resultSet.getDouble(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : new Double(d)));
				}
			});
		// Primitive float, same direct-write pattern as the other primitives.
		_setters.put(Float.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setFloat(member._object, callableStatement.getFloat(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setFloat(member._object, resultSet.getFloat(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setFloat(obj, arrayIndex, callableStatement.getFloat(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setFloat(obj, arrayIndex, resultSet.getFloat(columnIndex));
				}
			});
		// Boxed Float, null-aware through wasNull.
		_setters.put(Float.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					float f = callableStatement.getFloat(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : new Float(f)));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					float f = resultSet.getFloat(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : new Float(f)));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					float f = callableStatement.getFloat(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : new Float(f)));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					float f = resultSet.getFloat(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : new Float(f)));
				}
			});
		// Primitive int, written directly with setInt or Array.setInt.
		_setters.put(Integer.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setInt(member._object, callableStatement.getInt(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setInt(member._object, resultSet.getInt(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setInt(obj, arrayIndex, callableStatement.getInt(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setInt(obj, arrayIndex, resultSet.getInt(columnIndex));
				}
			});
		// Boxed Integer, null-aware through wasNull.
		_setters.put(Integer.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					int i = callableStatement.getInt(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : new Integer(i)));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					int i = resultSet.getInt(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : new Integer(i)));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					int i = callableStatement.getInt(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : new Integer(i)));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					int i = resultSet.getInt(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : new Integer(i)));
				}
			});
		// Primitive long, written directly.
		_setters.put(Long.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setLong(member._object, callableStatement.getLong(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setLong(member._object, resultSet.getLong(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setLong(obj, arrayIndex, callableStatement.getLong(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setLong(obj, arrayIndex, resultSet.getLong(columnIndex));
				}
			});
		// Boxed Long, null-aware through wasNull.
		_setters.put(Long.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					long l = callableStatement.getLong(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : new Long(l)));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					long l = resultSet.getLong(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : new Long(l)));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					long l = callableStatement.getLong(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : new Long(l)));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					long l = resultSet.getLong(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : new Long(l)));
				}
			});
		// Primitive short, written directly.
		_setters.put(Short.TYPE, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					member._field.setShort(member._object, callableStatement.getShort(parameterIndex));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					member._field.setShort(member._object, resultSet.getShort(columnIndex));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Array.setShort(obj, arrayIndex, callableStatement.getShort(parameterIndex));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Array.setShort(obj, arrayIndex, resultSet.getShort(columnIndex));
				}
			});
		// Boxed Short, null-aware through wasNull.
		_setters.put(Short.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					short s = callableStatement.getShort(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : new Short(s)));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					short s = resultSet.getShort(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : new Short(s)));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					short s = callableStatement.getShort(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : new Short(s)));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					short s = resultSet.getShort(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : new Short(s)));
				}
			});
		// Strings are read with getString, and the value is forced to null whenever wasNull is
		// true.
		_setters.put(String.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					String s = callableStatement.getString(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : s));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					String s = resultSet.getString(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : s));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					String s = callableStatement.getString(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : s));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					String s = resultSet.getString(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : s));
				}
			});
		// This entry is reached only when a byte[] field is treated as a single binary value. If
		// the column or parameter type is TINYINT, byte[] is instead filled element by element
		// through the Byte.TYPE setter.
		_setters.put(byte[].class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					byte[] b = callableStatement.getBytes(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : b));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					byte[] b = resultSet.getBytes(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : b));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					byte[] b = callableStatement.getBytes(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : b));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					byte[] b = resultSet.getBytes(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : b));
				}
			});
		// The key is java.sql.Date, as imported, so only fields declared with that exact type use
		// getDate.
		_setters.put(Date.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Date date = callableStatement.getDate(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : date));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					Date date = resultSet.getDate(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : date));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Date date = callableStatement.getDate(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : date));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Date date = resultSet.getDate(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : date));
				}
			});
		// java.sql.Time fields are read with getTime, null-aware.
		_setters.put(Time.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Time time = callableStatement.getTime(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : time));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					Time time = resultSet.getTime(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : time));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Time time = callableStatement.getTime(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : time));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Time time = resultSet.getTime(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : time));
				}
			});
		// java.sql.Timestamp fields are read with getTimestamp, null-aware.
		_setters.put(Timestamp.class, new _Setter()
			{
				void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Timestamp timestamp = callableStatement.getTimestamp(parameterIndex);
					member._field.set(member._object, (callableStatement.wasNull() ? null : timestamp));
				}

				void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception
				{
					Timestamp timestamp = resultSet.getTimestamp(columnIndex);
					member._field.set(member._object, (resultSet.wasNull() ? null : timestamp));
				}

				void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception
				{
					Timestamp timestamp = callableStatement.getTimestamp(parameterIndex);
					Array.set(obj, arrayIndex, (callableStatement.wasNull() ? null : timestamp));
				}

				void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception
				{
					Timestamp timestamp = resultSet.getTimestamp(columnIndex);
					Array.set(obj, arrayIndex, (resultSet.wasNull() ? null : timestamp));
				}
			});
	}

	/**
	 * Holds the caller's name only when ejipt.logSQLRequests is "true" (case-insensitive);
	 * otherwise null. Its nullness is the switch for every optional log message in this class.
	 */
	private final Object   _name;

	/**
	 * The same interned string is passed to `_prepareStatement`, `_releaseStatement` and
	 * `_closeStatement` on the connection.
	 */
	private final String   _sql;
	private final String   _source;

	/**
	 * These parallel arrays are indexed by parameter position: entry i is bound at JDBC parameter
	 * index i + 1.
	 */
	private final Field[]  _params;
	private final String[] _subParams;
	private final int[]    _paramTypes;
	private final int[]    _paramUsages;
	/**
	 * When true, `_execute` repeats the statement once per array element of the parameter fields
	 * instead of running it once.
	 */
	private final boolean  _multiParams;

	/**
	 * Result column i + 1 is copied into `_fields[i]`, following `_subFields[i]` when that path is
	 * non-null.
	 */
	private final Field[]  _fields;
	private final String[] _subFields;
	/**
	 * When true, each result row after the first fills the next array index of the result fields.
	 */
	private final boolean  _multiFields;

	/**
	 * Reads the keys prefix (SQL), prefix.source (required), prefix.params, prefix.paramTypes,
	 * prefix.multipleParamSets, prefix.fields and prefix.multipleFieldSets. For example, prefix
	 * "load" reads "load", "load.source", "load.params" and so on.
	 */
	public _PersistenceAgent(Object name, Properties properties, Class beanClass, String prefix)
	{
		_name = "true".equalsIgnoreCase(properties.getProperty("ejipt.logSQLRequests")) ? name : null;

		// If the prefix property itself is absent, getProperty returns null and intern throws
		// NullPointerException, so construction fails.
		_sql = properties.getProperty(prefix).intern();

		_source = properties.getProperty(prefix + ".source");

		// A missing data source is a configuration error, reported at construction rather than at
		// execution.
		if (_source == null)
			throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.noPropertySpecified", prefix + ".source"));

		// A single local is used because each final flag must be assigned exactly once; each
		// branch below sets it before it is copied into the field.
		boolean multi;

		String f = properties.getProperty(prefix + ".params");
		if (f == null)
		{
			// With no parameter list, all four arrays are empty, so the binding loops do nothing
			// and `_setParameters` returns true only for index 0.
			_params = new Field[0];
			_subParams = new String[0];
			_paramTypes = new int[0];
			_paramUsages = new int[0];

			multi = false;
		}
		else
		{
			final ArrayList subFields = new ArrayList();
			final ArrayList usages = new ArrayList();

			// Later loops index `subFields` and `usages` with the same i as `_params`, so this
			// relies on both lists ending up with one entry per returned field.
			_params = _FieldManager._getFields(beanClass, f, subFields, usages);

			_subParams = (String[]) subFields.toArray(new String[subFields.size()]);

			// Types are parsed against the number of resolved parameter fields, not the number of
			// tokens in the property.
			_paramTypes = _getTypes(_params.length, properties, prefix + ".paramTypes");

			_paramUsages = _getUsages(usages);

			multi = "true".equalsIgnoreCase(properties.getProperty(prefix + ".multipleParamSets"));
		}

		_multiParams = multi;

		f = properties.getProperty(prefix + ".fields");
		if (f == null)
		{
			_fields = new Field[0];
			_subFields = new String[0];

			multi = false;
		}
		else
		{
			final ArrayList subFields = new ArrayList();

			// Result fields have no IN/OUT usage, so no usage list is collected.
			_fields = _FieldManager._getFields(beanClass, f, subFields, null);

			_subFields = (String[]) subFields.toArray(new String[subFields.size()]);

			multi = "true".equalsIgnoreCase(properties.getProperty(prefix + ".multipleFieldSets"));
		}

		_multiFields = multi;
	}

	/**
	 * Executes the configured statement against the bean. Parameter sets are numbered by `index`,
	 * starting at 0, and each set is bound, executed and, for callable statements, read back in
	 * turn. When `keys` is non-null and multiple field sets are off, one key per result row is
	 * added through `keyFactory`.
	 */
	public void _execute(Object bean, Object[] beans, Collection keys, _KeyFactory keyFactory) throws Exception
	{
		if (_name != null)
		{
			_Runtime._logMessage(RB.getString(this, "_PersistenceAgent.executing", _name, _sql));
		}

		// The connection is looked up by the configured source name and is closed in the finally
		// block whatever happens.
		final _Connection connection = _DataSource._getConnection(_source);

		// Whether the source supports multiple result sets decides how results are cleaned up
		// after each execution.
		final boolean multi = connection._source._multiResultSets;
		try
		{
			PreparedStatement statement = connection._prepareStatement(_sql);
			try
			{
				int index = 0;

				boolean found = true;
				// `_setParameters` returns false once an IN array field has no element at `index`.
				// With no array parameters it returns false for any index above 0. For example,
				// two IN arrays of length 3 with multipleParamSets run indexes 0, 1 and 2, and
				// stop when index 3 is bound.
				while (found && _setParameters(statement, bean, index))
				{
					_execute(statement, multi, bean, keys, keyFactory);

					if (statement instanceof CallableStatement)
					{
						// OUT values can only be read after execution. A false result here,
						// meaning an OUT array is too short for this index, also ends the loop.
						found = _getParameters((CallableStatement) statement, bean, index);
					}

					// Without multipleParamSets the loop runs at most once, whatever the parameter
					// arrays contain.
					found = _multiParams ? found : false;

					// Clears the bound values so the next set starts fresh; `_setParameters` binds
					// them again on the next pass.
					statement.clearParameters();

					index++;
				}

				// On success the statement is handed back through `_releaseStatement`; on any
				// exception it goes through `_closeStatement` and the exception propagates
				// unchanged.
				connection._releaseStatement(_sql);
			}
			catch (Exception e)
			{
				connection._closeStatement(_sql);

				throw e;
			}
		}
		finally
		{
			connection.close();
		}
	}

	/**
	 * `execute()` returns true only when the first result is a ResultSet; update counts go to the
	 * else branch.
	 */
	private void _execute(PreparedStatement statement, boolean multi, Object bean, Collection keys, _KeyFactory keyFactory) throws Exception
	{
		if (statement.execute())
		{
			final ResultSet resultSet = statement.getResultSet();
			try
			{
				// Extra columns are ignored, and surplus fields are left untouched. For example, 5
				// fields and 3 columns give count 3, and with logging on a warning reports 5
				// expected and 3 found.
				final int count = Math.min(_fields.length, resultSet.getMetaData().getColumnCount());

				if (_name != null && count < _fields.length)
					_Runtime._logWarning(RB.getString(this, "_PersistenceAgent.expected", new Integer(_fields.length), new Integer(count)));

				int arrayIndex = 0;

				// An empty result leaves the bean unchanged. The first row always fills array
				// index 0 (or the scalar fields).
				if (resultSet.next())
				{
					for (int i = 0; i < count; i++)
					{
						_setField(bean, i, resultSet, i + 1, arrayIndex);
					}

					// Each array field must be at least as long as the number of rows, since
					// `_setField` does not check bounds before `Array.set`.
					if (_multiFields)
					{
						// each further row fills the next element of the array fields
						while (resultSet.next())
						{
							arrayIndex++;

							for (int i = 0; i < count; i++)
							{
								_setField(bean, i, resultSet, i + 1, arrayIndex);
							}
						}
					}
					else if (keys != null)
					{
						// each row yields one primary key
						keys.add(keyFactory._createKey(bean));

						while (resultSet.next())
						{
							for (int i = 0; i < count; i++)
							{
								_setField(bean, i, resultSet, i + 1, arrayIndex);
							}

							keys.add(keyFactory._createKey(bean));
						}
					}
				}
			}
			catch (Throwable e)
			{
				// `getMoreResults` closes the current ResultSet under JDBC rules, so draining also
				// closes the first one. The loop stops at the first result that is not a
				// ResultSet.
				if (multi)
				{
					while (statement.getMoreResults())
					{
						statement.getResultSet().close();
					}
				}
				else
				{
					resultSet.close();
				}

				throw e;
			}

			// The same cleanup as the error path runs after a successful read, so every execution
			// leaves no open result set behind.
			if (multi)
			{
				while (statement.getMoreResults())
				{
					statement.getResultSet().close();
				}

				return;
			}

			resultSet.close();
		}
		else
		{
			// A statement that returns no result set while result fields are configured is only
			// warned about, and only when logging is on.
			if (_name != null && _fields.length > 0)
				_Runtime._logWarning(RB.getString(this, "_PersistenceAgent.noResults"));
		}
	}

	// Follows the dotted sub-field path, creating missing intermediate objects when allowed.
	private int _fetchSubField(_Member member, String subFields, int arrayIndex, boolean create) throws Exception
	{
		// The original bean and top-level field are kept for error messages, because `member` is
		// moved down the path in place. Example: field addr of type Address[], path "city",
		// arrayIndex 2. Element 2 is taken, arrayIndex becomes 0, and `member` ends as (that
		// element, city). The return value of 0 makes the leaf field scalar-indexed.
		Object bean = member._object;
		Field field = member._field;

		if (subFields != null)
		{
			final StringTokenizer st = new StringTokenizer(subFields, ".");

			while (st.hasMoreTokens())
			{
				// The value is reread from the current owner on each step, so objects created in
				// earlier steps are the ones walked into.
				Object o = member._field.get(member._object);

				if (o == null)
				{
					Class clazz = member._field.getType();

					// Intermediate objects are created with a no-argument constructor only when
					// `create` is set and the type is not an array. IN binding passes false, so it
					// never builds objects and fails on a null link.
					if (create && !clazz.isArray())
					{
						o = clazz.newInstance();

						member._field.set(member._object, o);
					}
					else
					{
						throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.fieldNull", new Object[] {member._field.getName(), field.getName(), subFields, bean.getClass().getName()}));
					}
				}

				// The array index is spent at the first array met on the path and then reset to 0,
				// so any later array along the same path is entered at element 0.
				if (o.getClass().isArray())
				{
					o = Array.get(o, arrayIndex);

					arrayIndex = 0;
				}

				final String subFieldName = st.nextToken().trim();

				member._object = o;
				// The field is looked up on the runtime class of the current object, and
				// setAccessible lets private fields be read and written.
				member._field = _FieldManager._getField(o.getClass(), subFieldName);
				if (member._field == null)
					throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.fieldNotFound", new Object[] {subFieldName, field.getName(), subFields, bean.getClass().getName()}));
				member._field.setAccessible(true);
			}
		}

		return arrayIndex;
	}

	/**
	 * Copies registered OUT values into the bean after execution. Returns false when an OUT array
	 * is too short for `arrayIndex`; otherwise it returns true at index 0, or when some OUT array
	 * had an element at this index.
	 */
	private boolean _getParameters(CallableStatement statement, Object bean, int arrayIndex) throws Exception
	{
		boolean found = (arrayIndex == 0);

		for (int i = 0; i < _params.length; i++)
		{
			if ((_paramUsages[i] & _OUT) == _OUT)
			{
				_Member member = new _Member(bean, _params[i]);

				// `create` is true, so missing intermediate objects on the path are built before
				// the OUT value is stored.
				arrayIndex = _fetchSubField(member, _subParams[i], arrayIndex, true);

				Class clazz = member._field.getType();

				// Arrays are filled one element per parameter set, except byte[], which counts as
				// one binary value unless its declared type is TINYINT. For example, a byte[]
				// declared as VARBINARY is set whole; one declared as TINYINT gets one byte per
				// set.
				if (clazz.isArray() && (!clazz.equals(byte[].class) || _paramTypes[i] == Types.TINYINT))
				{
					Object o = member._field.get(member._object);
					if (o != null)
					{
						if (arrayIndex < Array.getLength(o))
						{
							// The setter is chosen by component type; when none matches, getObject
							// is stored through Array.set, which may throw if the driver's object
							// cannot be stored in that array type.
							_Setter setter = (_Setter) _setters.get(clazz.getComponentType());
							if (setter == null)
							{
								Object obj = statement.getObject(i + 1);

								Array.set(o, arrayIndex, (statement.wasNull() ? null : obj));
							}
							else
							{
								setter._set(o, arrayIndex, statement, i + 1);
							}

							found = true;
						}
						else
						{
							// Returning early here skips the remaining OUT parameters for this set
							// and makes the caller's loop stop.
							return false;
						}
					}
					else
					{
						// OUT arrays must already exist, because arrays are never created
						// automatically.
						throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.fieldNull", new Object[] {member._field.getName(), _params[i].getName(), _subParams[i], member._object.getClass().getName()}));
					}
				}
				else
				{
					// Scalar case: non-array fields and binary byte[] fields are set directly on
					// the owner found by the path walk.
					_Setter setter = (_Setter) _setters.get(clazz);
					if (setter == null)
					{
						Object o = statement.getObject(i + 1);

						member._field.set(member._object, (statement.wasNull() ? null : o));
					}
					else
					{
						setter._set(member, statement, i + 1);
					}
				}
			}
		}

		return found;
	}

	/**
	 * Parses a comma-separated list of java.sql.Types constant names, one per parameter. Missing
	 * tokens and "default" yield Integer.MIN_VALUE, and extra tokens are ignored. For example,
	 * "VARCHAR, default" for 3 parameters gives [Types.VARCHAR, MIN_VALUE, MIN_VALUE].
	 */
	private int[] _getTypes(int expectedCount, Properties properties, String key)
	{
		final int[] types = new int[expectedCount];

		final String s = properties.getProperty(key);
		final StringTokenizer st = (s == null ? null : new StringTokenizer(s, ","));

		for (int i = 0; i < expectedCount; i++)
		{
			if (st != null && st.hasMoreTokens())
			{
				final String t = st.nextToken().trim();

				if (!"default".equalsIgnoreCase(t))
				{
					try
					{
						// Each name is resolved reflectively as a public static int of
						// java.sql.Types, so it must match the constant name exactly, for example
						// INTEGER.
						types[i] = Types.class.getField(t).getInt(null);

						continue;
					}
					catch (NoSuchFieldException e)
					{
						// An unknown type name is a configuration error that reports both the
						// token and the property key.
						throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.invalidJDBCType", t, key));
					}
					catch (IllegalAccessException e)
					{
						// falls back to the default type below
					}
				}
			}

			// Integer.MIN_VALUE marks "no explicit type"; `_setParameters` then binds with plain
			// setObject and refuses nulls.
			types[i] = Integer.MIN_VALUE;
		}

		return types;
	}

	/**
	 * Turns each usage string into flags, ignoring case. Anything other than OUT or INOUT,
	 * including a null entry, counts as IN.
	 */
	private int[] _getUsages(ArrayList usages)
	{
		final int[] result = new int[usages.size()];

		for (int i = 0; i < result.length; i++)
		{
			final String usage = (String) usages.get(i);

			if ("OUT".equalsIgnoreCase(usage))
			{
				result[i] = _OUT;
			}
			else if ("INOUT".equalsIgnoreCase(usage))
			{
				result[i] = _IN | _OUT;
			}
			else
			{
				result[i] = _IN;
			}
		}

		return result;
	}

	/**
	 * Copies one result column into `_fields[index]`, or into element `arrayIndex` of it when the
	 * field is an array. byte[] counts as an array only when the column's metadata type is
	 * TINYINT, in contrast to parameters, which use the configured type.
	 */
	private void _setField(Object bean, int index, ResultSet resultSet, int columnIndex, int arrayIndex) throws Exception
	{
		_Member member = new _Member(bean, _fields[index]);

		arrayIndex = _fetchSubField(member, _subFields[index], arrayIndex, true);

		Class clazz = member._field.getType();

		if (clazz.isArray() && (!clazz.equals(byte[].class) || resultSet.getMetaData().getColumnType(columnIndex) == Types.TINYINT))
		{
			Object o = member._field.get(member._object);
			// The array must already be allocated; unlike `_getParameters`, there is no length
			// check, so an index past the end fails inside `Array.set` or the setter.
			if (o != null)
			{
				_Setter setter = (_Setter) _setters.get(clazz.getComponentType());
				if (setter == null)
				{
					Object obj = resultSet.getObject(columnIndex);

					Array.set(o, arrayIndex, (resultSet.wasNull() ? null : obj));
				}
				else
				{
					setter._set(o, arrayIndex, resultSet, columnIndex);
				}
			}
			else
			{
				throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.fieldNull", new Object[] {member._field.getName(), _fields[index].getName(), _subFields[index], member._object.getClass().getName()}));
			}
		}
		else
		{
			// Scalar and binary fields use the setter for their exact class, or getObject with
			// wasNull when no setter matches.
			_Setter setter = (_Setter) _setters.get(clazz);
			if (setter == null)
			{
				Object o = resultSet.getObject(columnIndex);

				member._field.set(member._object, (resultSet.wasNull() ? null : o));
			}
			else
			{
				setter._set(member, resultSet, columnIndex);
			}
		}
	}

	/**
	 * Binds parameter set `arrayIndex`: IN values are read from the bean, and OUT parameters are
	 * registered. An IN array without an element at that index clears the bound values and returns
	 * false. INOUT parameters are both bound and registered.
	 */
	private boolean _setParameters(PreparedStatement statement, Object bean, int arrayIndex) throws Exception
	{
		boolean found = (arrayIndex == 0);

		for (int i = 0; i < _params.length; i++)
		{
			if ((_paramUsages[i] & _IN) == _IN)
			{
				_Member member = new _Member(bean, _params[i]);

				arrayIndex = _fetchSubField(member, _subParams[i], arrayIndex, false);

				// The value is read before the array test, because an array field is replaced by
				// its element at the index returned from the path walk.
				Object o = member._field.get(member._object);

				Class clazz = member._field.getType();

				if (clazz.isArray() && (!clazz.equals(byte[].class) || _paramTypes[i] == Types.TINYINT))
				{
					if (arrayIndex < Array.getLength(o))
					{
						o = Array.get(o, arrayIndex);
					}
					else
					{
						statement.clearParameters();

						return false;
					}

					found = true;
				}

				// Without a declared type a null cannot be bound, because setNull needs a SQL
				// type; non-null values let the driver infer the type from the Java object.
				if (_paramTypes[i] == Integer.MIN_VALUE)
				{
					if (o == null)
					{
						throw new IllegalStateException(RB.getString(this, "_PersistenceAgent.nullWithoutType", _params[i].getName(), _subParams[i]));
					}

					statement.setObject(i + 1, o);
				}
				else
				{
					if (o == null)
					{
						// A typed null is sent with setNull, and non-null values are converted to
						// the declared type by setObject.
						statement.setNull(i + 1, _paramTypes[i]);
					}
					else
					{
						statement.setObject(i + 1, o, _paramTypes[i]);
					}
				}
			}

			// OUT registration is attempted on every parameter set. A plain PreparedStatement or a
			// missing explicit type only produces a warning, logged even when request logging is
			// off, and the parameter is left unregistered.
			if ((_paramUsages[i] & _OUT) == _OUT)
			{
				if (!(statement instanceof CallableStatement))
				{
					_Runtime._logWarning(RB.getString(this, "_PersistenceAgent.outParametersNotAllowed", _params[i].getName()));
				}
				else if (_paramTypes[i] == Integer.MIN_VALUE)
				{
					_Runtime._logWarning(RB.getString(this, "_PersistenceAgent.explicitTypeRequired", _params[i].getName()));
				}
				else
				{
					((CallableStatement) statement).registerOutParameter(i + 1, _paramTypes[i]);
				}
			}
		}

		return found;
	}

	/**
	 * The four variants cover writing a whole field or an array element, from either a
	 * CallableStatement parameter or a ResultSet column; both indexes are 1-based as in JDBC.
	 */
	static abstract class _Setter
	{
		abstract void _set(_Member member, CallableStatement callableStatement, int parameterIndex) throws Exception;

		abstract void _set(_Member member, ResultSet resultSet, int columnIndex) throws Exception;

		abstract void _set(Object obj, int arrayIndex, CallableStatement callableStatement, int parameterIndex) throws Exception;

		abstract void _set(Object obj, int arrayIndex, ResultSet resultSet, int columnIndex) throws Exception;
	}

	/**
	 * A mutable (owner object, field) pair; `_fetchSubField` rewrites both members as it walks a
	 * dotted path, so a fresh instance is made for each parameter or column.
	 */
	static final class _Member
	{
		_Member(Object object, Field field)
		{
			_object = object;

			_field = field;
		}

		Object _object;
		Field _field;
	}
}
