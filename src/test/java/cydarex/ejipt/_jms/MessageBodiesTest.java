/*
 * Builds message objects of the _jms package directly, with no broker, and checks properties and
 * each body type after a copy through Java serialization, which overTheWire uses in place of
 * sending. Properties convert by the JMS rules: widening reads and strings that parse succeed, and
 * narrowing reads fail with MessageFormatException. Bytes and stream bodies are written first and
 * read only after a reset, and the bytes test expects a deserialized copy to be readable and no
 * longer writable. clearBody empties a body and lets it be written again.
 */
package cydarex.ejipt._jms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

/** Message bodies and properties, written, reset, sent by serialization and read back. */
public class MessageBodiesTest {

    static Object overTheWire(Object message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(message);
        // Closing flushes the buffered object bytes before toByteArray takes them.
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void propertiesConvertAsJmsSays() throws Exception {
        _Message sent = new _Message();
        sent.setIntProperty("count", 7);
        sent.setStringProperty("limit", "12");
        sent.setFloatProperty("ratio", 0.5f);
        sent.setBooleanProperty("urgent", true);
        _Message message = (_Message) overTheWire(sent);

        // An int property reads as a long and as the string "7", and the string "12" parses as an
        // int.
        assertEquals(7L, message.getLongProperty("count"));
        assertEquals("7", message.getStringProperty("count"));
        assertEquals(12, message.getIntProperty("limit"));
        assertEquals(0.5, message.getDoubleProperty("ratio"), 0);
        assertTrue(message.getBooleanProperty("urgent"));
        assertTrue(message.propertyExists("ratio"));
        try {
            // Reading an int as a short would narrow it, so this has to fail.
            message.getShortProperty("count");
            fail("an int property read as short");
        } catch (MessageFormatException expected) {
        }
        try {
            // A List is neither a primitive wrapper nor a String, so it cannot be a property
            // value.
            message.setObjectProperty("list", Arrays.asList(1));
            fail("a list accepted as a property");
        } catch (MessageFormatException expected) {
        }
    }

    @Test
    public void textAndObjectBodiesComeBack() throws Exception {
        _TextMessage text = new _TextMessage(new StringBuffer("hello"));
        assertEquals("hello", ((_TextMessage) overTheWire(text)).getText());

        _ObjectMessage object = new _ObjectMessage(new int[] {1, 2});
        assertArrayEquals(new int[] {1, 2}, (int[]) ((_ObjectMessage) overTheWire(object)).getObject());
    }

    @Test
    public void bytesBodyIsWrittenThenRead() throws Exception {
        _BytesMessage message = new _BytesMessage();
        message.writeInt(42);
        message.writeUTF("forty-two");
        // A Boolean object is written as a boolean; an arbitrary Object is refused below.
        message.writeObject(Boolean.TRUE);
        try {
            message.readInt();
            fail("read in write mode");
        } catch (MessageNotReadableException expected) {
        }
        try {
            message.writeObject(new Object());
            fail("an Object written to a bytes message");
        } catch (MessageFormatException expected) {
        }

        // The copy arrives readable without a reset and refuses writes until clearBody.
        _BytesMessage received = (_BytesMessage) overTheWire(message);
        // 4 bytes of the int, the 2-byte length that writeUTF puts before "forty-two", 9 bytes of
        // that text and 1 byte of the boolean give 16.
        assertEquals(16, received.getBodyLength());
        assertEquals(42, received.readInt());
        assertEquals("forty-two", received.readUTF());
        assertTrue(received.readBoolean());
        try {
            received.writeInt(1);
            fail("write in read mode");
        } catch (MessageNotWriteableException expected) {
        }
        received.clearBody();
        received.writeByte((byte) 9);
        // clearBody starts an empty body in write mode, and reset turns it back to read mode, so
        // the one byte written reads back as 9.
        received.reset();
        assertEquals(9, received.readByte());
    }

    @Test
    public void mapBodyConvertsAsJmsSays() throws Exception {
        _MapMessage message = new _MapMessage();
        message.setShort("s", (short) 3);
        message.setString("n", "5");
        // An offset of 1 and a length of 2 store only {2, 3} of the array.
        message.setBytes("b", new byte[] {1, 2, 3}, 1, 2);
        message.setChar("c", 'x');
        // a null string or object is taken, and reads back as null
        message.setString("none", "earlier");
        message.setString("none", null);
        message.setObject("nothing", null);

        _MapMessage received = (_MapMessage) overTheWire(message);
        assertNull(received.getString("none"));
        assertNull(received.getObject("nothing"));
        // A short reads as a long, and the string "5" parses as an int; reading the short as a
        // byte would narrow it and fails.
        assertEquals(3L, received.getLong("s"));
        assertEquals(5, received.getInt("n"));
        assertArrayEquals(new byte[] {2, 3}, received.getBytes("b"));
        assertEquals('x', received.getChar("c"));
        assertTrue(received.itemExists("c"));
        try {
            received.getByte("s");
            fail("a short read as byte");
        } catch (MessageFormatException expected) {
        }
    }

    @Test
    public void streamBodyConvertsAndReadsBytesInChunks() throws Exception {
        _StreamMessage message = new _StreamMessage();
        message.writeShort((short) 4);
        message.writeString("8");
        message.writeBytes(new byte[] {1, 2, 3});
        message.writeDouble(1.5);
        // reset ends writing; every read below goes in the order the fields were written.
        message.reset();

        // A short field reads as a long, and the string "8" parses as an int.
        assertEquals(4L, message.readLong());
        assertEquals(8, message.readInt());
        byte[] chunk = new byte[2];
        assertEquals(2, message.readBytes(chunk));
        // The 3-byte field fills a 2-byte buffer with 2 bytes and then returns its last byte alone
        // in chunk[0].
        assertEquals(1, message.readBytes(chunk));
        assertEquals(3, chunk[0]);
        try {
            // A double cannot be read as the narrower float.
            message.readFloat();
            fail("a double read as float");
        } catch (MessageFormatException expected) {
        }
        // a read past the last field signals the end of the message
        try {
            message.readString();
            fail("a field read past the end");
        } catch (MessageEOFException expected) {
        }
    }
}
