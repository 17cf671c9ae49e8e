/*
 * Holds a text body either as a fixed string or as a caller-supplied StringBuffer read on demand;
 * a string set through setText takes precedence over the buffer.
 */
package cydarex.ejipt._jms;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

final class _TextMessage
  extends     _Message
  implements  TextMessage {

  private String _text;
  private transient StringBuffer _buffer;

  /**
   * Constructor.
   */
  _TextMessage(StringBuffer buffer) {

    _buffer = buffer;
  }

  public Object clone() {

    _TextMessage clone = (_TextMessage)super.clone();
    // The clone gets a snapshot of the buffer's current text and no buffer, so later appends to
    // the buffer do not show in the clone.
    clone._text = (_text != null) ? _text :
                  ((_buffer != null) ? _buffer.toString() : null);
    clone._buffer = null;

    return clone;
  }

  public String getText()
    throws JMSException {

    return (_text != null) ? _text :
           ((_buffer != null) ? _buffer.toString() : null);
  }

  public void setText(String s)
    throws JMSException {

    if (super._delivered) {
      throw new MessageNotWriteableException("");
    }

    _text = s;
    // Dropping the buffer means setText(null) makes getText return null rather than the buffer's
    // text.
    _buffer = null;
  }

  private void writeObject(ObjectOutputStream out)
    throws IOException {

    // Buffered text is serialized as plain text, then the field is restored.
    boolean buffered = false;

    if (_text == null) {
      if (_buffer != null) {
        _text = _buffer.toString();
        buffered = true;
      }
    }

    out.defaultWriteObject();

    if (buffered) {
      // Clearing _text again keeps this object reading from the live buffer after serialization.
      _text = null;
    }
  }
}
