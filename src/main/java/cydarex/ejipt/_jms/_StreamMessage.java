package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * The body is a sequence of Java-serialized objects, one per field. Writes need _out, which
 * clearBody creates. Reads need _in, which only reset or deserialization creates.
 */
final class _StreamMessage extends _Message implements StreamMessage {

  // Member variables.
  byte[]                   _bytes;
  /**
   * Set while a byte[] field is being handed out across several readBytes calls;
   * _bytesElementOffset is the next byte to hand out.
   */
  byte[]                   _bytesElement;
  int                      _bytesElementOffset;
  /**
   * Neither stream survives serialization, so the readObject hook rebuilds _in from _bytes.
   */
  transient ObjectInputStream _in;
  transient ObjectOutputStream _out;

  // I/O storage.
  transient ByteArrayOutputStream _baos;

  ///////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  _StreamMessage() {
    // If clearBody throws here, _out may stay null and every write fails with
    // MessageNotWriteableException.
    try {
      // Sets up an empty body in write mode.
      clearBody();
    }
    catch (Exception e) {
      // Intentionally ignored.
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * Checks that the last byte array field has been fully read.
   */
  protected void _checkLastReadBytes()
    throws JMSException {

    // While a byte[] field is only partly read, every read except readBytes fails. The pending
    // field is dropped when readBytes returns -1 or a short count, or by reset or clearBody.
    if (_bytesElement != null) {
      throw new MessageFormatException(
        RB.getString(this, "_StreamMessage.bytesNotFullyRead")
      );
    }
  }

  /**
   * Checks that the <code>StreamMessage</code> is readable.
   */
  protected void _checkRead()
    throws JMSException {

    // _in is null from clearBody until reset, so a message being written cannot be read.
    if (_in == null) {
      throw new MessageNotReadableException(
        StreamMessage.class.getName()
      );
    }
  }

  /**
   * Checks that the <code>StreamMessage</code> is writeable.
   */
  protected void _checkWrite()
    throws JMSException {

    // _out is null once closeOut has run, through reset or the serialization hook, until the next
    // clearBody.
    if (_out == null) {
      throw new MessageNotWriteableException(
        StreamMessage.class.getName()
      );
    }
  }

  /**
   * Create a JMSException indicating a representation conversion failure.
   */
  protected JMSException _unsupportedConversion(String from, String to) {

    return new MessageFormatException(
      RB.getString(this, "_StreamMessage.conversionNotSupported", from, to)
    );
  }

  /**
   * Creates a JMSException wrapping the given exception. <p>
   *
   * @param e The exception to wrap.
   * @return JMSException A JMS exception wrapping <code>e</code>.
   */
  protected JMSException _wrappedException(Exception e) {
    // The cause is kept as the linked exception, so callers can reach the original through
    // getLinkedException.
    JMSException jmsE = new JMSException(e.getMessage());
    jmsE.setLinkedException(e);
    return jmsE;
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * Clears out the message body.
   */
  public void clearBody()
    throws JMSException {

    super.clearBody();
    _bytes = null;
    _bytesElement = null;
    // Dropping _in puts the message back in write-only mode; reads fail until reset.
    _in = null;

    // Initialize our output stream(s).
    _baos = new ByteArrayOutputStream();
    try {
      // ObjectOutputStream writes its stream header into _baos on construction, so even an empty
      // body gives non-empty _bytes that reset can open; the first read then raises
      // MessageEOFException.
      _out = new ObjectOutputStream(_baos);
    }
    catch (IOException e) {
      throw _wrappedException(e);
    }
  }

  /**
   * Closes the output stream, if any, and sets the data structures for a
   * subsequent <code>reset()</code>.
   */
  protected void closeOut() {

    if (_out != null) {
      try {
        // Closing flushes the object stream's buffer into _baos, so it must come before
        // toByteArray or the last fields would be missing. A close failure is ignored and whatever
        // was written is kept.
        _out.close();
      }
      catch (IOException e) { }
      _out = null;
      // _bytes now holds the finished body, which reset reads and serialization stores.
      _bytes = _baos.toByteArray();
    }
  }

  /**
   * Reads a <code>boolean</code> value from the stream message.
   *
   * Note that the next field in the stream must be a <code>Boolean</code>,
   * a <code>String</code> or <code>null</code>; otherwise, a
   * <code>MessageFormatException</code> will be thrown. In addition, a
   * <code>MessageNotReadableException</code> will be thrown if the message
   * is in write-only mode.
   *
   * @return The <code>boolean</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public boolean readBoolean()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // This resolves to Boolean.valueOf(String), and a null String gives false, so a null field
      // reads as false.
      return Boolean.valueOf(null);    // emulate Boolean behavior
    }
    if (o instanceof Boolean) {
      return ((Boolean)o).booleanValue();
    }
    if (o instanceof String) {
      // Only "true" in any letter case gives true; "yes" or "1" give false.
      return Boolean.valueOf((String)o).booleanValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Boolean.class.getName());
  }

  /**
   * Reads a <code>byte</code> value from the stream message.
   *
   * Note that the next field in the stream must be a <code>Byte</code> or a
   * <code>String</code>; otherwise, a <code>MessageFormatException</code>
   * will be thrown. In addition, a <code>MessageNotReadableException</code>
   * will be thrown if the message is in write-only mode.
   *
   * @return The <code>byte</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public byte readByte()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // Byte.valueOf(String) with null throws NumberFormatException, so a null field returns no
      // value.
      return Byte.valueOf(null);    // emulate Byte behavior
    }
    if (o instanceof Byte) {
      return ((Byte)o).byteValue();
    }
    if (o instanceof String) {
      // Parsed as decimal; text outside -128..127 or not numeric throws NumberFormatException,
      // which is not a JMSException.
      return Byte.valueOf((String)o).byteValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Byte.class.getName());
  }

  /**
   * Reads a byte array field into the specified byte array. At most the
   * length of the byte array is read per call.
   *
   * To read the field value, <code>readBytes()</code> should be
   * successively called until it returns a value less than the buffer
   * length being supplied.
   *
   * Note that the value of the next field in the stream must be a byte
   * array. In addition, a <code>MessageNotReadableException</code> will be
   * thrown if the message is in write-only mode.
   *
   * @param value The buffer into which the data is read.
   *
   * @return The total number of bytes read into the buffer, or -1 if there is
   *         no more data.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public int readBytes(byte[] value)
    throws JMSException {

    // A new field is read only when none is pending. Otherwise the partly read one continues
    // without calling readObject, which refuses while a field is pending.
    if (_bytesElement == null) {
      Object o = readObject();
      if (o == null) {
        // A null field, as writeBytes(null) writes, reads as -1.
        return -1;
      }
      if (!(o instanceof byte[])) {
        throw _unsupportedConversion(o.getClass().getName(), "byte[]");
      }
      _bytesElement = (byte[])o;
      _bytesElementOffset = 0;
    }

    // Reached when the field is empty or its length is an exact multiple of the buffer: the call
    // after the last full chunk returns -1 and ends the field.
    if (_bytesElementOffset == _bytesElement.length) {
      _bytesElement = null;
      return -1;
    }

    // A zero-length buffer copies nothing, returns 0 and leaves the field pending.
    int length = value.length;
    boolean remaining = false;
    // A 10-byte field read with a 4-byte buffer gives 4, 4, then 2; the short count ends the
    // field, so the next call starts the next field. An 8-byte field gives 4, 4, then -1.
    if ((_bytesElement.length - _bytesElementOffset) < length) {
      remaining = true;
      length = _bytesElement.length - _bytesElementOffset;
    }
    System.arraycopy(_bytesElement, _bytesElementOffset, value, 0, length);
    _bytesElementOffset += length;

    if (remaining) {
      _bytesElement = null;
    }

    return length;
  }

  /**
   * Reads a <code>char</code> value from the stream message.
   *
   * Note that the value of the next field in the stream must be a
   * <code>Character</code>; otherwise, a <code>MessageFormatException</code>
   * will be thrown. In addition, a <code>MessageNotReadableException</code>
   * will be thrown if the message is in write-only mode.
   *
   * @return The <code>char</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public char readChar()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // A null field gives NullPointerException rather than a JMSException.
      throw new NullPointerException();     // emulate Character behavior
    }
    if (o instanceof Character) {
      return ((Character)o).charValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Character.class.getName());
  }

  /**
   * Reads a <code>double</code> value from the stream message.
   *
   * Note that the value of the next field in the stream must be one of
   * the following: a Double object, a Float object or a String object;
   * otherwise, a <code>MessageFormatException</code> will be thrown. In
   * addition, a <code>MessageNotReadableException</code> will be thrown if
   * the message is in write-only mode.
   *
   * @return The <code>double</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public double readDouble()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // Double.valueOf(String) with null throws NullPointerException.
      return Double.valueOf(null);     // emulate Double behavior
    }
    if (o instanceof Double) {
      return ((Double)o).doubleValue();
    }
    if (o instanceof Float) {
      // Widening keeps the float's binary value: 0.1f reads as 0.10000000149011612.
      return ((Float)o).floatValue();
    }
    if (o instanceof String) {
      return Double.valueOf((String)o).doubleValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Double.class.getName());
  }

  /**
   * Reads a <code>float</code> value from the stream message.
   *
   * Note that the value of the next field in the stream must be a Float
   * object or a String object; otherwise, a
   * <code>MessageFormatException</code> will be thrown. In addition, a
   * <code>MessageNotReadableException</code> will be thrown if the message
   * is in write-only mode.
   *
   * @return The <code>float</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public float readFloat()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // Float.valueOf(String) with null throws NullPointerException.
      return Float.valueOf(null);     // emulate Float behavior
    }
    if (o instanceof Float) {
      return ((Float)o).floatValue();
    }
    if (o instanceof String) {
      return Float.valueOf((String)o).floatValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Float.class.getName());
  }

  /**
   * Reads a <code>int</code> value from the stream message.
   *
   * Note that the value of the next field in the stream must be one of
   * the following: an Integer object, a Short object, a Byte object or a
   * String object; otherwise, a <code>MessageFormatException</code> will be
   * thrown. In addition, a <code>MessageNotReadableException</code> will be
   * thrown if the message is in write-only mode.
   *
   * @return The <code>int</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public int readInt()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // As in readByte, a null field throws NumberFormatException.
      return Integer.valueOf(null);     // emulate Integer behavior
    }
    if (o instanceof Integer) {
      return ((Integer)o).intValue();
    }
    if (o instanceof Byte) {
      // Byte and Short widen with their sign, so a Byte of -1 reads as -1.
      return ((Byte)o).byteValue();
    }
    if (o instanceof Short) {
      return ((Short)o).shortValue();
    }
    if (o instanceof String) {
      return Integer.valueOf((String)o).intValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Integer.class.getName());
  }

  /**
   * Reads a <code>long</code> value from the stream message.
   *
   * Note that the value of the next field in the stream must be one of
   * the following: a Long object, a Integer object, a Short object,
   * a Byte object or a String object; otherwise, a
   * <code>MessageFormatException</code> will be thrown. In addition, a
   * <code>MessageNotReadableException</code> will be thrown if the message
   * is in write-only mode.
   *
   * @return The <code>long</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public long readLong()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // As in readByte, a null field throws NumberFormatException.
      return Long.valueOf(null);     // emulate Long behavior
    }
    if (o instanceof Long) {
      return ((Long)o).longValue();
    }
    if (o instanceof Byte) {
      return ((Byte)o).byteValue();
    }
    if (o instanceof Short) {
      return ((Short)o).shortValue();
    }
    if (o instanceof Integer) {
      return ((Integer)o).intValue();
    }
    if (o instanceof String) {
      return Long.valueOf((String)o).longValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Long.class.getName());
  }

  /**
   * Reads a Java object from the stream message.
   *
   * Note that this method returns, in objectified format, the next field
   * written to the stream with <code>writeObject()</code> or one of the
   * primitive <code>write<type></code> methods.
   *
   * @return An Object that contains the Java object from the stream message.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageEOFException If the last field has been read.
   * @exception MessageFormatException If a byte array field has not been
   *                                   fully read.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public Object readObject()
    throws JMSException {

    _checkRead();
    // Checked before _in is touched, so a pending byte[] field is never skipped over.
    _checkLastReadBytes();

    try {
      // Each call consumes one whole field; only reset goes back to the start.
      return _in.readObject();
    }
    catch (EOFException e) {
      // EOFException is a subclass of IOException, so it must be caught first to surface as
      // MessageEOFException after the last field.
      throw new MessageEOFException(e.toString());
    }
    catch (IOException e) {
      throw _wrappedException(e);
    }
    catch (ClassNotFoundException e) {
      throw _wrappedException(e);
    }
  }

  /**
   * Serialization hook. After the default fields, including _bytes, are restored, the copy is put
   * in read mode at its first field; a JMSException from reset becomes an IOException.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {

    in.defaultReadObject();

    // re-initialize the input
    try {
      reset();
    }
    catch (JMSException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Reads a <code>short</code> value from the stream message.
   *
   * Note that the value of the next field in the stream must be one of
   * the following: a Short object, a Byte object or a String object;
   * otherwise, a <code>MessageFormatException</code> will be thrown. In
   * addition, a <code>MessageNotReadableException</code> will be thrown if
   * the message is in write-only mode.
   *
   * @return The <code>short</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageFormatException If this type conversion is invalid.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public short readShort()
    throws JMSException {

    Object o = readObject();
    if (o == null) {
      // As in readByte, a null field throws NumberFormatException.
      return Short.valueOf(null);     // emulate Short behavior
    }
    if (o instanceof Short) {
      return ((Short)o).shortValue();
    }
    if (o instanceof Byte) {
      return ((Byte)o).byteValue();
    }
    if (o instanceof String) {
      return Short.valueOf((String)o).shortValue();
    }
    throw _unsupportedConversion(o.getClass().getName(),
                                 Short.class.getName());
  }

  /**
   * Reads a <code>String</code> value from the stream message.
   *
   * Note that any non-null field other than a String is converted with
   * its <code>toString()</code> method, and a <code>null</code> field is
   * returned as <code>null</code>. In addition, a
   * <code>MessageNotReadableException</code> will be thrown if the message
   * is in write-only mode.
   *
   * @return The <code>String</code> value read.
   *
   * @exception JMSException If the next field cannot be read.
   * @exception MessageNotReadableException If the message is in write-only
   *                                        mode.
   */
  public String readString()
    throws JMSException {

    String   s = null;
    Object o = readObject();

    if (o != null) {
      // Other types use toString, so an Integer 42 reads as "42".
      s = (o instanceof String) ? (String)o : o.toString();
    }

    return s;
  }

  /**
   * Puts the stream message into read-only mode and repositions the stream to
   * the beginning.
   *
   * @exception JMSException If there is no message body to read or the
   *                         input stream cannot be created.
   */
  public void reset()
    throws JMSException {

    // closeOut captures what was written. When already in read mode it does nothing, and the
    // existing _bytes are read again from the start.
    closeOut();
    // Drops a partly read byte[] field so the new pass is not blocked by it.
    _bytesElement = null;
    // Happens only when no body was ever captured, as when clearBody never completed.
    if (_bytes == null) {
      throw new JMSException(
        RB.getString(this,
                     "_StreamMessage.invalidState")
      );
    }

    try {
      // Constructing ObjectInputStream reads the header written in clearBody; bytes without it
      // fail here and are wrapped.
      _in = new ObjectInputStream(new ByteArrayInputStream(_bytes));
    }
    catch (Exception e) {
      throw _wrappedException(e);
    }
  }

  /**
   * Writes a <code>boolean</code> value to the stream message. The value
   * <code>true</code> is written as the value
   * <code>(Boolean)true</code>, and <code>false</code> is written as
   * <code>(Boolean)false</code>.
   *
   * @param value The <code>boolean</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readBoolean()
   */
  public void writeBoolean(boolean value)
    throws JMSException {

    writeObject(new Boolean(value));
  }

  /**
   * Writes a <code>byte</code> value to the stream message. The value
   * written is Java object type <code>Byte</code>.
   *
   * @param value The <code>byte</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readByte()
   */
  public void writeByte(byte value)
    throws JMSException {

    writeObject(new Byte(value));
  }

  /**
   * Writes a <code>byte[]</code> field to the stream message. The byte
   * value of each byte in the byte array is exactly the value that is
   * written.
   *
   * Buffered implementation does not modify contents or reference of
   * passed value.
   *
   * @param value The array of bytes to be written (if <code>null</code>,
   *     a <code>null</code> field is written).
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   */
  public void writeBytes(byte[] value)
    throws JMSException {

    int offset = 0;
    int length = 0;

    if (value != null) {
      length = value.length;
    }
    // For a null array the length of 0 is ignored by the three-argument form, which writes a null
    // field.
    writeBytes(value, offset, length);
  }

  /**
   * Writes a portion of a byte array as a byte array field to the stream
   * message.
   *
   * Buffered implementation does not modify contents or reference of
   * passed value.
   *
   * @param value The byte array value to be written.
   * @param offset The initial offset within the byte array.
   * @param length The number of bytes to use; if <code>value</code> is
   *     <code>null</code>, this is ignored and a <code>null</code> field
   *     is written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   */
  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException {

    byte[] v = value;

    if (value != null) {
      // A new array is made only for a true slice; a whole-array write passes value itself, and
      // the copy below writes it onto itself.
      if ((offset != 0) || (length != value.length)) {
        v = new byte[length];
      }
      // An out-of-range offset or length throws IndexOutOfBoundsException here, and a negative
      // length fails earlier at new byte[]. Both happen before the write-mode check in
      // writeObject.
      System.arraycopy(value, offset, v, 0, length);
    }
    writeObject(v);
  }

  /**
   * Writes a <code>char</code> value to the stream message. The value
   * written is Java object type <code>Character</code>.
   *
   * @param value The <code>char</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readChar()
   */
  public void writeChar(char value)
    throws JMSException {

    writeObject(new Character(value));
  }

  /**
   * Writes a <code>double</code> value to the stream message. The value
   * written is Java object type <code>Double</code>.
   *
   * @param value The <code>double</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readDouble()
   */
  public void writeDouble(double value)
    throws JMSException {

    writeObject(new Double(value));
  }

  /**
   * Writes a <code>float</code> value to the stream message. The value
   * written is Java object type <code>Float</code>.
   *
   * @param value The <code>float</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readFloat()
   */
  public void writeFloat(float value)
    throws JMSException {

    writeObject(new Float(value));
  }

  /**
   * Writes a <code>int</code> value to the stream message. The value
   * written is Java object type <code>Integer</code>.
   *
   * @param value The <code>int</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readInt()
   */
  public void writeInt(int value)
    throws JMSException {

    writeObject(new Integer(value));
  }

  /**
   * Writes a <code>long</code> value to the stream message. The value
   * written is Java object type <code>Long</code>.
   *
   * @param value The <code>long</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readLong()
   */
  public void writeLong(long value)
    throws JMSException {

    writeObject(new Long(value));
  }

  // Serialization hook: finishes the body so the written bytes are stored.
  private void writeObject(ObjectOutputStream out)
    throws IOException {

    // closeOut clears _out, so once serialized this message takes no more writes until clearBody,
    // and reading needs reset.
    closeOut();
    out.defaultWriteObject();
  }

  /**
   * Writes a Java object to the stream message.
   *
   * Note that the object is written with Java serialization, so it must
   * be serializable. A byte[] field will be saved and restored as
   * byte[].
   *
   * @param value The Java object to be written.
   *
   * @exception JMSException If the object cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   */
  public void writeObject(Object value)
    throws JMSException {

    _checkWrite();

    try {
      // Each value is serialized at once; an object that is not Serializable gives
      // NotSerializableException, wrapped as a JMSException.
      _out.writeObject(value);
    }
    catch (IOException e) {
      throw _wrappedException(e);
    }
  }

  /**
   * Writes a <code>short</code> value to the stream message. The value
   * written is Java object type <code>Short</code>.
   *
   * @param value The <code>short</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readShort()
   */
  public void writeShort(short value)
    throws JMSException {

    writeObject(new Short(value));
  }

  /**
   * Writes a <code>String</code> value to the stream message. The value
   * written is Java object type <code>String</code>.
   *
   * <p>Note that the String type is not supported by the <code>readChar</code>
   * method.
   *
   * @param value The <code>String</code> value to be written.
   *
   * @exception JMSException If the value cannot be written.
   * @exception MessageNotWriteableException If the message is readonly.
   *
   * @see #readString()
   */
  public void writeString(String value)
    throws JMSException {

    // A null String writes a null field, which readString returns as null and readBoolean as
    // false.
    writeObject(value);
  }
}
