package cydarex.ejipt._ejb;

import cydarex.ejipt._util.RB;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A utility class to construct primary keys of a particular type based
 * upon field names.
 *
 */
public final class _KeyFactory
{
   private final Class _class;
   private final Field[] _allFields;
   private final Field[] _fields;
   /**
    * _indeces[j] is the position in _allFields of key field j; only the first _fields.length
    * entries are used.
    */
   private final int[] _indeces;
public _KeyFactory(final Class clazz,
                   final Field[] fields)
{
   _class = clazz;
   _allFields = fields;

int length = fields.length;
   _indeces = new int[length];
ArrayList keyFields = new ArrayList ();
   for(int i=0; i<length; i++)
   {
      // Each bean field is matched to the key class by name, and bean fields without a matching
      // key field are skipped. For example, bean fields [id, name, rank] and key fields id and
      // rank give _indeces [0, 2, 0].
      Field found = _FieldManager._getField(_class, fields[i].getName());
      if(found!=null)
      { // the key field's type must accept the bean field's type.
         if(!found.getType().isAssignableFrom(fields[i].getType())) throw new IllegalStateException(RB.getString(this, "_KeyFactory.fieldNotAssignable", clazz.getName(), found.getName(), fields[i].getDeclaringClass().getName()));
         _indeces[keyFields.size()] = i;
         keyFields.add(found);
      }
   }
   _fields = (Field[])(keyFields.toArray(new Field[keyFields.size()]));
   AccessibleObject.setAccessible(_fields, true);
}
/**
 * Creates a new key from the bean's matching fields.
 * @return a new instance of the key class filled with the current state
 *  of the bean's matching fields, if any.
 * @param bean the bean to read the fields from.
 */
public Object _createKey(final Object bean) throws Exception
{
// The key class needs a no-argument constructor that is accessible here.
Object key = _class.newInstance();

Field[] allFields = _allFields;
Field[] keyFields = _fields;
int[] indeces = _indeces;
   for(int i=keyFields.length; i-->0;) keyFields[i].set(key, allFields[indeces[i]].get(bean));
   return key;
}
/**
 * Copies the key's fields into the bean's matching fields.
 */
public void _initFields(final Object bean,
                        final Object key) throws Exception
{
Field[] allFields = _allFields;
Field[] keyFields = _fields;
int[] indeces = _indeces;
   // Bean fields with no matching key field are left unchanged.
   for(int i=keyFields.length; i-->0;) allFields[indeces[i]].set(bean, keyFields[i].get(key));
}
}
