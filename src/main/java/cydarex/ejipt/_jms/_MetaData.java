package cydarex.ejipt._jms;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

final class _MetaData implements ConnectionMetaData
   {
   /** Returns the JMS major version */

   public int getJMSMajorVersion() throws JMSException
      {
      // The JMS major and minor numbers are fixed at 1.0 and match getJMSVersion.
      return 1;
      }

   /** Returns the JMS minor version */

   public int getJMSMinorVersion() throws JMSException
      {
      return 0;
      }

   /** Returns the provider name from the package's implementation vendor */

   public String getJMSProviderName() throws JMSException
      {
      // This reads the jar manifest and is null when the package has no implementation vendor.
      return getClass().getPackage().getImplementationVendor();
      }

   /** Returns the JMS version */

   public String getJMSVersion() throws JMSException
      {
      return "1.0";
      }

   /** Returns the names of the JMSX properties supported, of which there are none */

   public java.util.Enumeration getJMSXPropertyNames() throws JMSException
      {
      return java.util.Collections.emptyEnumeration();
      }

   /** Returns the provider major version, the first digit of the implementation version */

   public int getProviderMajorVersion() throws JMSException
      {
      // This assumes a version such as "2.1": character 0 gives 2. A missing version or a
      // non-digit character throws an unchecked exception.
      return Integer.parseInt(getClass().getPackage().getImplementationVersion().substring(0, 1));
      }

   /** Returns the provider minor version, the third character of the implementation version */

   public int getProviderMinorVersion() throws JMSException
      {
      // With "2.1", character 2 gives 1. A version with two-digit parts, such as "10.2", would
      // read the wrong character.
      return Integer.parseInt(getClass().getPackage().getImplementationVersion().substring(2, 3));
      }

   /** Returns the provider version */

   public String getProviderVersion() throws JMSException
      {
      return getClass().getPackage().getImplementationVersion();
      }
   }
