package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/** A JMS message */

class _Message implements Message, Cloneable, Serializable
   {
   /** Acknowledges this message through its destination */

   public void acknowledge() throws JMSException
      {
      // Only a destination of this package's own type can acknowledge; any other destination, or
      // none, is an illegal state.
      if (_destination instanceof _Destination)
         ((_Destination)_destination)._acknowledge();
      else
         throw new javax.jms.IllegalStateException(RB.getString(this, "_Message.notSupported"));
      }

   /** Clears the body section of a message */

   public void clearBody() throws JMSException
      {
      // This only makes the body and properties writable again. It does not clear the data held by
      // subclasses.
      _delivered = false;
      }

   /** Clears the properties of a message */

   public void clearProperties() throws JMSException
      {
      // Null stands for "no properties", and every reader treats it as an empty table. Like
      // clearBody, this makes the body and properties writable again.
      _properties = null;
      _delivered = false;
      }

   /** Clones this message */

   public Object clone()
      {
      try
         {
         _Message message = (_Message)super.clone();
         // The destination, reply-to and properties are copied so that a clone can be changed on
         // its own. Other Destination types are shared.
         if (_destination instanceof _Destination)
            message._destination = (Destination)((_Destination)_destination).clone();
         if (_properties != null)
            message._properties = (Properties)_properties.clone();
         if (_replyTo instanceof _Destination)
            message._replyTo = (Destination)((_Destination)_replyTo).clone();
         return message;
         }
      catch (CloneNotSupportedException exception)
         { throw new InternalError(); }
      }

   /** Checks whether two messages are the same */

   public boolean equals(Object object)
      {
      if (this == object)
         return true;
      else if (object instanceof _Message)
         {
         _Message message = (_Message)object;
         // When there is a message id, equality is by that id only. Otherwise two messages
         // without ids are equal if their own destinations report the same message number.
         if (_messageId != null)
            return _messageId.equals(message._messageId);
         else
            if (message._messageId == null && _destination instanceof _Destination && message._destination instanceof _Destination)
               return ((_Destination)_destination)._getMessageId() == ((_Destination)message._destination)._getMessageId();
            else
               return false;
         }
      else
         return false;
      }

   /** Gets the boolean value of a message property */

   public boolean getBooleanProperty(String key) throws JMSException
      {
      // A missing property table or key is read as null and then parsed, so it gives false.
      Object value = _properties == null ? null : _properties.get(key);
      if (value == null || value instanceof String)
         value = Boolean.valueOf((String)value);
      if (value instanceof Boolean)
         return ((Boolean)value).booleanValue();
      else
         throw new MessageFormatException("");
      }

   /** Gets the byte value of a message property */

   public byte getByteProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      if (value == null || value instanceof String)
         value = Byte.valueOf((String)value);
      if (value instanceof Byte)
         return ((Byte)value).byteValue();
      else
         throw new MessageFormatException("");
      }

   /** Gets the double value of a message property */

   public double getDoubleProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      // Float widens to double; integer types are rejected.
      if (value == null || value instanceof String)
         value = Double.valueOf((String)value);
      if (value instanceof Float)
         return ((Float)value).floatValue();
      else if (value instanceof Double)
         return ((Double)value).doubleValue();
      else
         throw new MessageFormatException("");
      }

   /** Gets the float value of a message property */

   public float getFloatProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      if (value == null || value instanceof String)
         value = Float.valueOf((String)value);
      if (value instanceof Float)
         return ((Float)value).floatValue();
      else
         throw new MessageFormatException("");
      }

   /** Gets the value of a message property */

   public int getIntProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      // Byte and Short widen to int; Long is rejected.
      if (value == null || value instanceof String)
         value = Integer.valueOf((String)value);
      if (value instanceof Byte)
         return ((Byte)value).byteValue();
      else if (value instanceof Short)
         return ((Short)value).shortValue();
      else if (value instanceof Integer)
         return ((Integer)value).intValue();
      else
         throw new MessageFormatException("");
      }

   /** Gets the correlation id of this message */

   public String getJMSCorrelationID() throws JMSException
      {
      return _correlationId;
      }

   /** Gets the correlation id as bytes */

   public byte[] getJMSCorrelationIDAsBytes() throws JMSException
      {
      // The bytes form is always null; the id is kept only as a string.
      return null;
      }

   /** Gets the delivery mode of a message */

   public int getJMSDeliveryMode() throws JMSException
      {
      return _delivery;
      }

   /** Gets the destination of a message */

   public Destination getJMSDestination() throws JMSException
      {
      return _destination;
      }

   /** Gets the expiration time of a message, after being sent */

   public long getJMSExpiration() throws JMSException
      {
      return _expiration;
      }

   /** Gets the id of a message */

   public String getJMSMessageID() throws JMSException
      {
      return _messageId;
      }

   /** Gets the priority level of a message */

   public int getJMSPriority() throws JMSException
      {
      return _priority;
      }

   /** Indicates whether this message is redelivered */

   public boolean getJMSRedelivered() throws JMSException
      {
      return _redelivered;
      }

   /** Gets the reply to destination of a message */

   public Destination getJMSReplyTo() throws JMSException
      {
      return _replyTo;
      }

   /** Gets the time of a message, after being sent */

   public long getJMSTimestamp() throws JMSException
      {
      return _timestamp;
      }

   /** Gets the type of a message */

   public String getJMSType() throws JMSException
      {
      return _type;
      }

   /** Gets the Long value of a message property */

   public long getLongProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      // Byte, Short and Integer widen to long.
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

   /** Get the Object value of a message property */

   public Object getObjectProperty(String key) throws JMSException
      {
      return _properties == null ? null : _properties.get(key);
      }

   /** Gets the property names */

   public Enumeration getPropertyNames() throws JMSException
      {
      // An empty Properties supplies an empty enumeration when no properties were ever set.
      return _properties == null ? (new Properties()).propertyNames() : _properties.propertyNames();
      }

   /** Gets the short value of a message property */

   public short getShortProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      if (value == null || value instanceof String)
         value = Short.valueOf((String)value);
      if (value instanceof Byte)
         return ((Byte)value).shortValue();
      else if (value instanceof Short)
         return ((Short)value).shortValue();
      else
         throw new MessageFormatException("");
      }

   /** Get the String value of a message property */

   public String getStringProperty(String key) throws JMSException
      {
      Object value = _properties == null ? null : _properties.get(key);
      return value == null ? null : value.toString();
      }

   /** Return a hash code */

   public int hashCode()
      {
      // This mirrors equals: it hashes the message id when one is set, and otherwise the
      // destination's message number.
      if (_messageId == null)
         if (_destination instanceof _Destination)
            return ((_Destination)_destination)._getMessageId();
         else
            return super.hashCode();
      else
         return _messageId.hashCode();
      }

   /** Checks whether a property exists */

   public boolean propertyExists(String name) throws JMSException
      {
      return _properties == null ? false : _properties.containsKey(name);
      }

   /** Sets the boolean value of a message property */

   public void setBooleanProperty(String key, boolean value) throws JMSException
      {
      // Property writes are refused after delivery. The JMS header setters below have no such
      // check.
      if (_delivered)
         throw new MessageNotWriteableException("");
      // The table is created lazily on the first write.
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Boolean(value));
      }

   /** Sets the byte value of a message property */

   public void setByteProperty(String key, byte value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Byte(value));
      }

   /** Sets the double value of a message property */

   public void setDoubleProperty(String key, double value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Double(value));
      }

   /** Sets the float value of a message property */

   public void setFloatProperty(String key, float value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Float(value));
      }

   /** Sets the value of a message property */

   public void setIntProperty(String key, int value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Integer(value));
      }

   /** Sets correlation id of this message */

   public void setJMSCorrelationID(String correlationId) throws JMSException
      {
      _correlationId = correlationId;
      }

   /** Sets correlation id as bytes; ignored */

   public void setJMSCorrelationIDAsBytes(byte[] correlationId) throws JMSException
      {
      }

   /** Sets delivery mode of a message */

   public void setJMSDeliveryMode(int delivery) throws JMSException
      {
      _delivery = delivery;
      }

   /** Sets destination of a message */

   public void setJMSDestination(Destination destination) throws JMSException
      {
      _destination = destination;
      }

   /** Sets expiration time of a message, after being sent */

   public void setJMSExpiration(long time) throws JMSException
      {
      _expiration = time;
      }

   /** Sets id of a message */

   public void setJMSMessageID(String id) throws JMSException
      {
      _messageId = id;
      }

   /** Sets priority of a message */

   public void setJMSPriority(int priority) throws JMSException
      {
      _priority = priority;
      }

   /** Sets redelivered of a message */

   public void setJMSRedelivered(boolean redelivered) throws JMSException
      {
      _redelivered = redelivered;
      }

   /** Sets reply to destination of a message */

   public void setJMSReplyTo(Destination destination) throws JMSException
      {
      _replyTo = destination;
      }

   /** Sets time of a message, after being sent */

   public void setJMSTimestamp(long time) throws JMSException
      {
      _timestamp = time;
      }

   /** Sets type of a message */

   public void setJMSType(String type) throws JMSException
      {
      _type = type;
      }

   /** Sets the Long value of a message property */

   public void setLongProperty(String key, long value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Long(value));
      }

   /** Sets the Object value of a message property */

   public void setObjectProperty(String key, Object value) throws JMSException
      {
      // The table may be created even when the value is then rejected.
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      // Unlike map values, byte arrays and Characters are not accepted as properties. A null
      // value removes the key, since the table holds no nulls; it then reads back as null.
      if (value == null)
         _properties.remove(key);
      else if (value instanceof Boolean
           || value instanceof Byte  || value instanceof Short
           || value instanceof Float || value instanceof Double
           || value instanceof Integer || value instanceof Long
           || value instanceof String)
         _properties.put(key, value);
      else
         throw new MessageFormatException("");
      }

   /** Sets the short value of a message property */

   public void setShortProperty(String key, short value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      _properties.put(key, new Short(value));
      }

   /** Sets the String value of a message property */

   public void setStringProperty(String key, String value) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      if (_properties == null)
         _properties = new Properties();
      // As in setObjectProperty, a null value removes the key.
      if (value == null)
         _properties.remove(key);
      else
         _properties.put(key, value);
      }

   /** Destination of this message */

   Destination _destination;

   /** Properties of this message */

   Properties _properties;

   /** Destination to reply to */

   Destination _replyTo;

   /** Id of this message */

   String _messageId;

   /** Correlation id of this message */

   String _correlationId;

   /** Type of this message */

   String _type;

   /** Is the message's payload read-only */

   boolean _delivered;

   /** Is this message redelivered */

   boolean _redelivered;

   /** Time of expiration */

   long _expiration;

   /** Time stamp */

   long _timestamp;

   /** Priority */

   int _priority;

   /** Delivery mode */

   int _delivery;
   }
