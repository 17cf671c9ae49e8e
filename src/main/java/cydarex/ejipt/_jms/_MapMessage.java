/*
 * Holds a MapMessage body as a Properties table of names to boxed values, alongside the header and
 * properties inherited from _Message. Each setter first checks the inherited _delivered flag,
 * throwing MessageNotWriteableException while it is set, then stores a wrapper, String or byte
 * array under the key. Each typed getter reads the entry and converts it: a String is parsed with
 * the wrapper's valueOf, a narrower integer or float type is widened, and any other type throws
 * MessageFormatException. Because Properties is a Hashtable it holds no null values, so null
 * values remove their key instead.
 */
package cydarex.ejipt._jms;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

final class _MapMessage extends _Message implements MapMessage
   {
   // Public methods ---------------------------------------------------------------------------

   public Object clone()
      {
      // super.clone copies the header fields and clones the property table and destinations; the
      // next line gives the copy its own map, so setting a name on one message leaves the other
      // unchanged. Stored values, byte arrays included, stay shared between the two.
      _MapMessage message = (_MapMessage)super.clone();
      message._map = (Properties)_map.clone();
      return message;
      }

   public boolean getBoolean(String key) throws JMSException
      {
      Object value = _map.get(key);
      // A missing key becomes Boolean.valueOf(null), which is false; a String is true only if it
      // equals "true" ignoring case, so "yes" reads as false.
      if (value == null || value instanceof String)
         value = Boolean.valueOf((String)value);
      if (value instanceof Boolean)
         return ((Boolean)value).booleanValue();
      else
         throw new MessageFormatException("");
      }

   public byte getByte(String key) throws JMSException
      {
      Object value = _map.get(key);
      // Strings are parsed, so "12" gives 12 while "300" throws NumberFormatException for being
      // out of byte range; a missing key also throws NumberFormatException, as Byte.valueOf(null)
      // does.
      if (value == null || value instanceof String)
         value = Byte.valueOf((String)value);
      if (value instanceof Byte)
         return ((Byte)value).byteValue();
      else
         throw new MessageFormatException("");
      }

   public byte[] getBytes(String key) throws JMSException
      {
      Object value = _map.get(key);
      // The stored array itself is returned, not a copy, and a missing key gives null.
      if (value == null || value instanceof byte[])
         return (byte[])value;
      else
         throw new MessageFormatException("");
      }

   public char getChar(String key) throws JMSException
      {
      Object value = _map.get(key);
      // A missing key reads as character 0; a String gives its first character, so "xy" reads as
      // 'x', and an empty String throws StringIndexOutOfBoundsException.
      if (value == null)
         return (char)0;
      else if (value instanceof String)
         return ((String)value).charAt(0);
      else if (value instanceof Character)
         return ((Character)value).charValue();
      else
         throw new MessageFormatException("");
      }

   public double getDouble(String key) throws JMSException
      {
      Object value = _map.get(key);
      if (value == null || value instanceof String)
         value = Double.valueOf((String)value);
      // A stored Float is widened, so 1.5f reads as 1.5; integer types are rejected.
      if (value instanceof Float)
         return ((Float)value).floatValue();
      else if (value instanceof Double)
         return ((Double)value).doubleValue();
      else
         throw new MessageFormatException("");
      }

   public float getFloat(String key) throws JMSException
      {
      Object value = _map.get(key);
      if (value == null || value instanceof String)
         value = Float.valueOf((String)value);
      if (value instanceof Float)
         return ((Float)value).floatValue();
      else
         throw new MessageFormatException("");
      }

   public int getInt(String key) throws JMSException
      {
      Object value = _map.get(key);
      if (value == null || value instanceof String)
         value = Integer.valueOf((String)value);
      // Byte and Short are widened; a stored Long throws MessageFormatException even when its
      // value, such as 5, would fit in an int.
      if (value instanceof Byte)
         return ((Byte)value).byteValue();
      else if (value instanceof Short)
         return ((Short)value).shortValue();
      else if (value instanceof Integer)
         return ((Integer)value).intValue();
      else
         throw new MessageFormatException("");
      }

   public long getLong(String key) throws JMSException
      {
      Object value = _map.get(key);
      if (value == null || value instanceof String)
         value = Long.valueOf((String)value);
      if (value instanceof Byte)
         return ((Byte)value).byteValue();
      else if (value instanceof Short)
         return ((Short)value).shortValue();
      else if (value instanceof Integer)
         return ((Integer)value).intValue();
      else if (value instanceof Long)
         return ((Long)value).longValue();
      else
         throw new MessageFormatException("");
      }

   public Enumeration getMapNames() throws JMSException
      {
      // Every key is a String because each setter takes a String key, which propertyNames
      // requires.
      return _map.propertyNames();
      }

   public Object getObject(String key) throws JMSException
      {
      // Returns the stored wrapper, String or array as is; a missing key gives null.
      return _map.get(key);
      }

   public short getShort(String key) throws JMSException
      {
      Object value = _map.get(key);
      if (value == null || value instanceof String)
         value = Short.valueOf((String)value);
      // Only Byte and Short are accepted, so an Integer such as 7 throws MessageFormatException.
      if (value instanceof Byte)
         return ((Byte)value).byteValue();
      else if (value instanceof Short)
         return ((Short)value).shortValue();
      else
         throw new MessageFormatException("");
      }

   public String getString(String key) throws JMSException
      {
      Object value = _map.get(key);
      // Any stored type is converted with toString, so an Integer 42 reads as "42"; a byte array
      // gives the array's default toString, not its contents.
      return value == null ? null : value.toString();
      }

   public boolean itemExists(String key) throws JMSException
      {
      return _map.containsKey(key);
      }

   public void setBoolean(String key, boolean value) throws JMSException
      {
      // _delivered is the inherited read-only flag; clearBody and clearProperties reset it.
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Boolean(value));
      }

   public void setByte(String key, byte value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Byte(value));
      }

   public void setBytes(String key, byte[] value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      // The caller's array is stored without a copy, so later changes to it show up in the
      // message. As in setObject, a null value removes the key.
      if (value == null)
         _map.remove(key);
      else
         _map.put(key, value);
      }

   public void setBytes(String key, byte[] value, int offset, int length) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      // The slice is copied into a fresh array, so offset 2 and length 3 store value[2] to
      // value[4]; bounds outside the array make System.arraycopy throw IndexOutOfBoundsException,
      // and a negative length fails when the array is allocated.
      byte[] array = new byte[length];
      System.arraycopy(value, offset, array, 0, length);
      _map.put(key, array);
      }

   public void setChar(String key, char value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Character(value));
      }

   public void setDouble(String key, double value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _map.put(key, new Double(value));
      }

   public void setFloat(String key, float value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Float(value));
      }

   public void setInt(String key, int value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Integer(value));
      }

   public void setLong(String key, long value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Long(value));
      }

   public void setObject(String key, Object value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      // Only primitive wrappers, String, byte arrays or null are accepted; any other type is
      // rejected. A null value removes the key, since the map holds no nulls; it then reads back
      // as null.
      if (value == null)
         _map.remove(key);
      else if (value instanceof Boolean
           || value instanceof Byte  || value instanceof Short
           || value instanceof Float || value instanceof Double
           || value instanceof Integer || value instanceof Long
           || value instanceof String  || value instanceof Character
           || value instanceof byte[])
         _map.put(key, value);
      else
         throw new MessageFormatException("");
      }

   public void setShort(String key, short value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _map.put(key, new Short(value));
      }

   public void setString(String key, String value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      // As in setObject, a null value removes the key.
      if (value == null)
         _map.remove(key);
      else
         _map.put(key, value);
      }

   // Private instance members -------------------------------------------------------------------

   /** Map data */

   private Properties _map = new Properties();
   }
