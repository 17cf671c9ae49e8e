/*
 * A JMS bytes message whose body is written through a DataOutputStream into an in-memory buffer,
 * then frozen into a byte array and read back through a DataInputStream. A new message starts
 * write-only. reset closes the writer, takes a snapshot of the bytes and opens a reader, which
 * switches the message to read-only; clearBody returns it to write-only with an empty body. Java
 * serialization stores only the frozen bytes: writeObject freezes the output first, and readObject
 * calls reset, so a deserialized message arrives ready to read. Each read or write checks the
 * current mode and wraps IOExceptions in a JMSException that links the cause.
 */
package cydarex.ejipt._jms;

import cydarex.ejipt._util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

final
class _BytesMessage
extends _Message
implements BytesMessage {

    /**
     * Null while the body is being written; closeOut fills it in.
     */
    byte[] _bytes;

    /**
     * Non-null only in read mode. It is transient, so readObject rebuilds it.
     */
    transient DataInputStream _in;

    /**
     * Non-null only in write mode; _checkWrite relies on this.
     */
    transient DataOutputStream _out;

    transient ByteArrayOutputStream _baos;

    _BytesMessage() {
        try {
            // Puts the new message in write mode; failures are ignored.
            clearBody();
        } catch (Exception exception) {
            // ignore
        }
    }

    protected
    void _checkRead()
    throws JMSException {
        if (_in == null) {
            throw new MessageNotReadableException(StreamMessage.class.getName());
        }
    }

    protected
    void _checkWrite()
    throws JMSException {
        if (_out == null) {
            throw new MessageNotWriteableException(StreamMessage.class.getName());
        }
    }

    protected
    JMSException _wrappedException(Exception exception) {
        // The wrapper keeps the original message text and links the original exception as its
        // cause.
        JMSException wrapper = new JMSException(exception.getMessage());
        wrapper.setLinkedException(exception);
        return wrapper;
    }

    public
    void clearBody()
    throws JMSException {
        super.clearBody();
        _bytes = null;
        _in = null;
        // A fresh buffer discards everything written before.
        _baos = new ByteArrayOutputStream();
        _out = new DataOutputStream(_baos);
    }

    protected
    void closeOut() {
        // Acts only in write mode. Once frozen, further calls leave _bytes unchanged.
        if (_out != null) {
            try {
                _out.close();
            } catch (IOException exception) {
                // ignore
            }
            _out = null;
            // Takes a snapshot of the buffer after the stream is closed, so nothing buffered is
            // lost.
            _bytes = _baos.toByteArray();
        }
    }

    public
    long getBodyLength()
    throws JMSException {
        _checkRead();
        // Gives the size of the whole body, not of the part still unread.
        return _bytes.length;
    }

    public
    boolean readBoolean()
    throws JMSException {
        _checkRead();
        try {
            return _in.readBoolean();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    byte readByte()
    throws JMSException {
        _checkRead();
        try {
            return _in.readByte();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    int readBytes(byte bytes[])
    throws JMSException {
        _checkRead();
        try {
            // Returns -1 at the end of the body, and may fill less than the whole array.
            return _in.read(bytes);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    int readBytes(byte bytes[], int length)
    throws JMSException {
        _checkRead();
        try {
            // A length greater than bytes.length makes the stream throw IndexOutOfBoundsException.
            return _in.read(bytes, 0, length);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    char readChar()
    throws JMSException {
        _checkRead();
        try {
            // Reading past the end raises EOFException, an IOException, which surfaces as a
            // JMSException. For example, readChar on a body with one byte left fails.
            return _in.readChar();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    double readDouble()
    throws JMSException {
        _checkRead();
        try {
            return _in.readDouble();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    float readFloat()
    throws JMSException {
        _checkRead();
        try {
            return _in.readFloat();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    int readInt()
    throws JMSException {
        _checkRead();
        try {
            return _in.readInt();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    long readLong()
    throws JMSException {
        _checkRead();
        try {
            return _in.readLong();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    private
    void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        // Restores _bytes; the transient streams arrive null.
        in.defaultReadObject();
        try {
            // Opens a reader so the copy can be read at once; a null body becomes an IOException.
            reset();
        } catch (JMSException exception) {
            throw new IOException(exception.getMessage());
        }
    }

    public
    short readShort()
    throws JMSException {
        _checkRead();
        try {
            return _in.readShort();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    String readUTF()
    throws JMSException {
        _checkRead();
        try {
            // Expects the two-byte length prefix that writeUTF puts before the modified UTF-8
            // data.
            return _in.readUTF();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    int readUnsignedByte()
    throws JMSException {
        _checkRead();
        try {
            return _in.readUnsignedByte();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    int readUnsignedShort()
    throws JMSException {
        _checkRead();
        try {
            return _in.readUnsignedShort();
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void reset()
    throws JMSException {
        // Works in either mode. In write mode it freezes the body first; in read mode it rewinds
        // to the start.
        closeOut();
        if (_bytes == null) {
            // Reached only when no body was ever frozen.
            throw new JMSException(RB.getString(this, "_BytesMessage.invalidState"));
        }
        try {
            // A new stream over the whole array starts at offset 0. For example, after
            // writeInt(7), reset and readInt, a second reset lets readInt return 7 again.
            _in = new DataInputStream(new ByteArrayInputStream(_bytes));
        } catch (Exception exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeBoolean(boolean value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeBoolean(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeByte(byte value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeByte(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeBytes(byte value[])
    throws JMSException {
        _checkWrite();
        try {
            _out.write(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeBytes(byte value[], int offset, int length)
    throws JMSException {
        _checkWrite();
        try {
            _out.write(value, offset, length);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeChar(char value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeChar(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeDouble(double value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeDouble(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeFloat(float value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeFloat(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeInt(int value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeInt(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeLong(long value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeLong(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    private
    void writeObject(ObjectOutputStream out)
    throws IOException {
        // Freezes the body so that _bytes holds everything written. Afterwards this message has
        // both streams null, so reads and writes throw until reset is called.
        closeOut();
        out.defaultWriteObject();
    }

    public
    void writeObject(Object value)
    throws JMSException {
        // The mode is checked first, so a message in read mode rejects even a null value as not
        // writeable.
        _checkWrite();
        if (value == null) {
            throw new NullPointerException();
        } else if (value instanceof String) {
            // A String keeps a length prefix, but a byte[] is written raw with no length, so the
            // reader must know how many bytes to take.
            writeUTF((String)value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[])value);
        } else if (value instanceof Integer) {
            writeInt(((Integer)value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long)value).longValue());
        } else if (value instanceof Short) {
            writeShort(((Short)value).shortValue());
        } else if (value instanceof Boolean) {
            writeBoolean(((Boolean)value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte)value).byteValue());
        } else if (value instanceof Character) {
            writeChar(((Character)value).charValue());
        } else if (value instanceof Double) {
            writeDouble(((Double)value).doubleValue());
        } else if (value instanceof Float) {
            writeFloat(((Float)value).floatValue());
        } else {
            // Any type not listed, such as an array other than byte[], is rejected.
            throw new MessageFormatException(RB.getString(this, "_BytesMessage.invalidObjectType"));
        }
    }

    public
    void writeShort(short value)
    throws JMSException {
        _checkWrite();
        try {
            _out.writeShort(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }

    public
    void writeUTF(String value)
    throws JMSException {
        _checkWrite();
        try {
            // A string whose encoded form exceeds 65535 bytes makes the stream throw
            // UTFDataFormatException, which is then wrapped.
            _out.writeUTF(value);
        } catch (IOException exception) {
            throw _wrappedException(exception);
        }
    }
}
