package cydarex.ejipt._ejb;

import cydarex.ejipt._util.RB;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBContext;

/**
 * A utility class to get, set, store, and retrieve lists of
 * fields for a particular class.
 *
 */
public final class _FieldManager
{
   private _FieldManager() {}

/**
 * Acquires a single Field instance associated with the specified class
 * and field name. This will automatically scan up the class hierarchy
 * for the field should it not be defined in the specified class itself.
 * @return the Field instance, or null if not found.
 */
public static Field _getField(Class clazz, final String name)
{
      // The superclass chain is walked upward, so a field in the nearest class shadows one with
      // the same name further up.
      while(clazz!=null)
      {
         try {return clazz.getDeclaredField(name);}
         catch(NoSuchFieldException e) {clazz = clazz.getSuperclass();}
      }
      return null;
}

/**
 * Returns an array of fields for the indicated class, or throws
 * an illegal state exception.
 * @param fieldNames the elements are <name>[.<subname>][:<usage>], where
 *  subname is for a bean field and usage indicates if that parameter is
 *  an input, output, or both.
 * @param subNames the parallel list containing the subname or null if none.
 * @param usages the parallel list containing the usage indicator IN, OUT or
 *  INOUT.
 */
public static Field[] _getFields(Class clazz, final String fieldNames, ArrayList subNames, ArrayList usages)
{
Field field;
ArrayList fields = new ArrayList ();
StringTokenizer tokenizer = new StringTokenizer (fieldNames, ",");
   while(tokenizer.hasMoreTokens())
   {
// The usage is split off first and then the subname. For example, "addr.city:OUT" gives the field
// addr, the subname city and the usage OUT, while "id:" and "id." keep IN and a null subname.
String fieldName = tokenizer.nextToken().trim();
String theUsage = "IN";

      int i = fieldName.indexOf(':');
      if(i>=0) {
         if(i+1<fieldName.length()) theUsage = fieldName.substring(i+1);
         fieldName = fieldName.substring(0, i);
      }
String subName = null;
      i = fieldName.indexOf('.');
      if(i>=0) {
         if(i+1<fieldName.length()) subName = fieldName.substring(i+1);
         fieldName = fieldName.substring(0, i);
      }

      field = _getField(clazz, fieldName);
      // Naming an unknown field or a static field throws IllegalStateException.
      if(field==null) throw new IllegalStateException(RB.getString(_FieldManager.class, "_FieldManager.fieldNotFound", fieldName, clazz.getName()));
      if((field.getModifiers()&Modifier.STATIC)!=0) throw new IllegalStateException(RB.getString(_FieldManager.class, "_FieldManager.cannotPersist", fieldName, clazz.getName()));
      fields.add(field);
      // One entry is added per token, null included, so the lists stay parallel to the returned
      // fields.
      if(subNames!=null) subNames.add(subName);
      if(usages!=null) {
         // The usage is checked only when a usages list is given. The check ignores case, and the
         // value is stored as written.
         if(!"IN".equalsIgnoreCase(theUsage) && !"OUT".equalsIgnoreCase(theUsage) && !"INOUT".equalsIgnoreCase(theUsage))
            throw new IllegalStateException(RB.getString(_FieldManager.class, "_FieldManager.usage", fieldName));
         usages.add(theUsage);
      }
   }
Field[] array = (Field[])fields.toArray(new Field[fields.size()]);
   // Making the fields accessible lets private fields be read and written reflectively.
   AccessibleObject.setAccessible(array, true);
   return array;
}

/**
 * Acquires the specified class's persistent fields, excluding static,
 * final and EJBContext typed members.
 * @param includeTransient true if transient fields are included.
 */
private static Field[] _getFields(Class clazz, boolean includeTransient)
{
ArrayList buffer = new ArrayList ();
   // The fields come out subclass first, then each superclass in turn.
   while(clazz!=null)
   {
      Field[] declaredFields = clazz.getDeclaredFields();
      for(int i=0; i<declaredFields.length; i++)
      {
         Field field = declaredFields[i];
         int modifiers = field.getModifiers();
         if((modifiers&Modifier.STATIC)!=0) continue;
         if((modifiers&Modifier.FINAL)!=0) continue;
         if(!includeTransient && (modifiers&Modifier.TRANSIENT)!=0) continue;
         if(EJBContext.class.isAssignableFrom(field.getType())) continue;
         buffer.add(field);
      }
      clazz = clazz.getSuperclass();
   }
Field[] array = (Field[])buffer.toArray(new Field[buffer.size()]);
   AccessibleObject.setAccessible(array, true);
   return array;
}

/**
 * Cache of the persistent fields per class.
 */
private static final Map _fields = new HashMap ();

/**
 * Returns the persistent fields of the class, computing and caching them
 * on first use.
 * @return the non-transient persistent fields of the class.
 */
public static synchronized Field[] _getPersistentFields(Class clazz)
{
// Access is synchronized, and one array per class is shared by every caller.
Field[] fields = (Field[])_fields.get(clazz);
   if(fields==null)
   {
      fields = _getFields(clazz, false);
      _fields.put(clazz, fields);
   }
   return fields;
}

/**
 * Sets the persistent fields of the class; throws if different fields
 * have already been set.
 */
public static synchronized void _setPersistentFields(final Class clazz,
                                         final Field[] fields)
{
Field[] test = (Field[])_fields.get(clazz);
   if(test!=null)
   {
      // The fields must equal those already stored, in length and in order.
      if(fields.length!=test.length) throw new IllegalStateException(RB.getString(_FieldManager.class, "_FieldManager.fieldsAlreadySet", clazz.getName()));
      for(int i=fields.length; i-->0;) {
         if(!fields[i].equals(test[i])) throw new IllegalStateException(RB.getString(_FieldManager.class, "_FieldManager.fieldsAlreadySet", clazz.getName()));
      }
   }
   else {
      // The given array itself is stored, and later _getPersistentFields calls return it.
      AccessibleObject.setAccessible(fields, true);
      _fields.put(clazz, fields);
   }
}
}
