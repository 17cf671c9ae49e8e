/*
 * Carries one Serializable object as the body, set at construction and replaceable through
 * setObject until the inherited _delivered flag makes the message read-only; getObject returns the
 * held reference itself, not a copy.
 */
package cydarex.ejipt._jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

final class _ObjectMessage extends _Message implements ObjectMessage
   {
   _ObjectMessage(Serializable object)
      {
      _object = object;
      }

   public Serializable getObject() throws JMSException
      {
      return _object;
      }

   public void setObject(Serializable object) throws JMSException
      {
      if (_delivered)
         throw new MessageNotWriteableException("");
      _object = object;
      }

   // Private instance members ---------------------------------------------------------------------

   /** Object data */

   private Serializable _object;
   }
