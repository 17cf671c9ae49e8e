package cydarex.ejipt._ejb;

import cydarex.ejipt._Constants;
import cydarex.ejipt._Runtime;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * This class reads a given EJB configuration file to get names and properties
 * of EJBs.
 */
public final class _Converter implements _Constants {
    /** A list of properties specific to EJBs */
    private final Properties _properties;
    /** An index to the next EJB bean to be found */
    private int _beanCounter;

    /**
     * @param stream A valid <code>InputStream</code>
     */
    public _Converter(InputStream stream) {
	_SAXReader reader;
	Parser parser;
	_properties = new Properties();
	try {
	    reader = new _SAXReader(_Runtime._getDtdMappings());
	    // A parse or parser failure is only logged. The properties then stay partial or empty, and
	    // _getBeanNames may return an empty array.
	    parser = ParserFactory.makeParser("com.sun.xml.parser.Parser");
	    parser.setDocumentHandler(reader);
	    parser.setErrorHandler(reader);
	    parser.setEntityResolver(reader);
	    parser.parse(new InputSource(stream));
	    // The root element is converted with an empty parent, so its own name starts every dotted
	    // path, for example "ejb-jar".
	    _convert((_DocumentElement)reader.getElements().elementAt(0), "");
	}
	catch (Exception exception) {
	    _Runtime._logException(exception);
	}
    }

    /**
     * Scan a valid EJB configuration file for all properties it
     * defines. Session and entity beans, method permissions and container
     * transactions are translated; other leaf elements are stored under
     * their dotted path names.
     *
     * @param element The document element for the given XML file
     * @param parent The parent name for the element
     */
    private void _convert(_DocumentElement element, String parent) {
	// parent is the dotted path of ancestors, for example "ejb-jar.enterprise-beans".
	String value, name = element.getName();
	// Extract the EJB default properties
	if (parent.equals("ejb-jar.enterprise-beans") &&
	    name.equals("session")) {
	    _DocumentElement child = element.getElement("ejb-name");
	    if (child != null) {
		value = child.getValue();
		// Beans are numbered in document order as ejipt.bean0.name, ejipt.bean1.name and so on.
		// Session and entity beans share one counter, and _getBeanNames stops at the first missing
		// index.
		_properties.setProperty(new StringBuffer
					("ejipt.bean").append
					(_beanCounter++).append
					(".name").toString(), value);
		// The home name defaults to the ejb-name itself.
		_properties.setProperty(new StringBuffer
					(String.valueOf(value)).append(".").append
					("ejb.beanHomeName").toString(), value);
		_translate(element, "home", value,
			   "ejb.homeInterfaceClassName");
		_translate(element, "remote", value,
			   "ejb.remoteInterfaceClassName");
		_translate(element, "ejb-class", value,
			   "ejb.enterpriseBeanClassName");
		_translateTransactionType(element, value);
		_translateSessionType(element, value);
		_translateEnvEntries(element, value);
		_translateEjbRef(element, value);
		_translateSecurityRoleRef(element, value);
		_translateResourceRef(element, value);
	    }
	}
	else if (parent.equals("ejb-jar.enterprise-beans") &&
		 name.equals("entity")) {
	    _DocumentElement child = element.getElement("ejb-name");
	    if (child != null) {
		value = child.getValue();
		_properties.setProperty(new StringBuffer
					("ejipt.bean").append
					(_beanCounter++).append
					(".name").toString(), value);
		_properties.setProperty(new StringBuffer
					(String.valueOf(value)).append(".").append
					("ejb.beanHomeName").toString(), value);
		_translate(element, "home", value,
			   "ejb.homeInterfaceClassName");
		_translate(element, "remote", value,
			   "ejb.remoteInterfaceClassName");
		_translate(element, "ejb-class", value,
			   "ejb.enterpriseBeanClassName");
		_translate(element, "prim-key-class", value,
			   "ejb.primaryKeyClassName");
		_translate(element, "reentrant", value,
			   "ejb.isReentrant");
		_translateCmpField(element, value);
		_translateEnvEntries(element, value);
		_translateEjbRef(element, value);
		_translateSecurityRoleRef(element, value);
		_translateResourceRef(element, value);
	    }
	}
	else if (parent.equals("ejb-jar.assembly-descriptor") &&
		 name.equals("method-permission")) {
	    _translatePermissions(element);
	}
	else if (parent.equals("ejb-jar.assembly-descriptor") &&
		 name.equals("container-transaction")) {
	    _translateTransactions(element);
	}
	else {
	    // Any other element is recursed into or stored as a leaf. An element whose getElements()
	    // returns null is skipped entirely.
	    Vector elements = element.getElements();
	    if (elements != null) {
		if (parent.length() > 0) {
		    parent = new StringBuffer(parent).append(".").toString();
		}
		parent = new StringBuffer(parent).append(name).toString();
		if (elements.size() != 0) {
		    for (int i = 0; i < elements.size(); i++) {
			_convert((_DocumentElement)elements.elementAt(i),
				 parent);
		    }
		}
		else if ((value = element.getValue()) != null) {
		    // A leaf value is stored under its full dotted path, for example
		    // "ejb-jar.display-name".
		    _properties.setProperty(parent, value);
		}
	    }
	}
    }

    /**
     * Get properties for a given EJB bean defined in the XML document.
     *
     * @param beanName A valid EJB bean name
     * @param properties The placeholder to keep the properties
     */
    public void _extractBeanProperties(String beanName,
				       Properties properties) {
	// The trailing dot keeps "Acct" from matching "Account.x". For example,
	// "Acct.ejb.beanHomeName" is stored as "ejb.beanHomeName".
	beanName = new StringBuffer(String.valueOf(beanName)).append(".").toString();
	int length = beanName.length();
	Enumeration enumeration = _properties.keys();
	String name, property, variables = new String();
	while (enumeration.hasMoreElements()) {
	    property = (String)enumeration.nextElement();
	    if (property.startsWith(beanName)) {
		name = property.substring(length);
		properties.setProperty(name, _properties.getProperty(property));
		// Every copied name goes into the list except those ending in description, type or
		// readOnly. Each name is followed by a comma, for example "ejb.beanHomeName,rate,".
		if (!name.endsWith("description") &&
		    !name.endsWith("type") &&
		    !name.endsWith("readOnly")) {
		    variables = new StringBuffer(variables).append
			(name).append(",").toString();
		}
	    }
	}
	// The list is an empty string when nothing matches.
	properties.setProperty("ejipt.env_entries", variables);
    }

    /** Get all names of EJB beans defined in the XML document. */
    public String[] _getBeanNames() {
	ArrayList list = new ArrayList();
	String name;
	int i = 0;
	// The loop stops at the first missing index.
	while ((name = _properties.getProperty(new StringBuffer
					       ("ejipt.bean").append
					       (i).append
					       (".name").toString()))
	       != null) {
	    list.add(name);
	    i++;
	}
	return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Translate the value of a child element into a property of the
     * EJB bean.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param tagName The tag name for the element
     * @param beanName The key to the EJB bean
     * @param propertyName The property name for the element
     */
    private void _translate(_DocumentElement element, String tagName,
			    String beanName, String propertyName) {
	_DocumentElement child = element.getElement(tagName);
	if (child != null) {
	    String value = child.getValue();
	    if (value != null) {
		_properties.setProperty(new StringBuffer
					(String.valueOf(beanName)).append(".").append
					(propertyName).toString(), value);
	    }
	}
    }

    /**
     * Translate the names of container managed fields.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateCmpField(_DocumentElement element,
				    String beanName) {
	Vector elements = element.getElements("cmp-field");
	StringBuffer buffer = null;
	_DocumentElement child;
	Enumeration enumeration = elements.elements();
	while (enumeration.hasMoreElements()) {
	    child = ((_DocumentElement)enumeration.nextElement()).getElement("field-name");
	    if (child != null) {
		if (buffer == null) {
		    buffer = new StringBuffer();
		}
		buffer.append(child.getValue());
		// A separator is added whenever more cmp-field elements remain, even if those later
		// elements lack a field-name.
		if (enumeration.hasMoreElements()) {
		    buffer.append(",");
		}
	    }
	}
	if (buffer != null) {
	    _properties.setProperty(new StringBuffer
				    (String.valueOf(beanName)).append(".").append
				    ("ejb.containerManagedFields").toString(),
				    buffer.toString());
	}
    }

    /**
     * Scan the EJB references of the EJB bean without recording them.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateEjbRef(_DocumentElement element,
				  String beanName) {
	Vector elements = element.getElements("ejb-ref");
	_DocumentElement child;
	for (int i = 0; i < elements.size(); i++) {
	    child = ((_DocumentElement)elements.elementAt(i)).getElement("ejb-ref-name");
	}
    }

    /**
     * Translate the environment entries of EJB bean.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateEnvEntries(_DocumentElement element,
				      String beanName) {
	_DocumentElement child, nameChild, valueChild, descriptionChild, typeChild;
	Vector elements = element.getElements("env-entry");
	for (int i = 0; i < elements.size(); i++) {
	    child = (_DocumentElement)elements.elementAt(i);
	    nameChild = child.getElement("env-entry-name");
	    valueChild = child.getElement("env-entry-value");
	    // An env entry is stored directly under bean.name, in the same namespace as the ejb.*
	    // keys. An empty value element has a null value and is skipped like a missing one.
	    if (nameChild != null && valueChild != null &&
		valueChild.getValue() != null) {
		_properties.setProperty(new StringBuffer
					(String.valueOf(beanName)).append(".").append
					(nameChild.getValue()).toString(),
					valueChild.getValue());
	    }
	    descriptionChild = child.getElement("description");
	    if (nameChild != null && descriptionChild != null &&
		descriptionChild.getValue() != null) {
		_properties.setProperty(new StringBuffer
					(String.valueOf(beanName)).append(".").append
					(nameChild.getValue()
					 ).append(".").append
					("description").toString(),
					descriptionChild.getValue());
	    }
	    typeChild = child.getElement("env-entry-type");
	    if (nameChild != null && typeChild != null &&
		typeChild.getValue() != null) {
		_properties.setProperty(new StringBuffer
					(String.valueOf(beanName)).append(".").append
					(nameChild.getValue()
					 ).append(".").append
					("type").toString(),
					typeChild.getValue());
	    }
	}
    }

    /**
     * Translate the permissions of methods within the body containers.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     */
    private void _translatePermissions(_DocumentElement element) {
	String ejbName, methodName;
	_DocumentElement ejbNameChild, methodNameChild;
	Vector elements, roles = element.getElements("role-name");
	// The roles are joined once, and the same list is applied to every method element.
	String ids = _valuesToList(roles);
	_DocumentElement method;
	elements = element.getElements("method");
	for (int i = 0; i < elements.size(); i++) {
	    method = (_DocumentElement)elements.elementAt(i);
	    ejbNameChild = method.getElement("ejb-name");
	    methodNameChild = method.getElement("method-name");
	    if (ejbNameChild != null && methodNameChild != null) {
		ejbName = ejbNameChild.getValue();
		methodName = methodNameChild.getValue();
		// A method name of "*" gives the bean-wide key, for example "Acct.ejb.allowedIdentities";
		// otherwise the key is "Acct.deposit.ejb.allowedIdentities". A later entry for the same
		// key overwrites an earlier one.
		_properties.setProperty(new StringBuffer
					(String.valueOf(ejbName)).append(".").append
					(("*".equals(methodName)) ? "" :
					 new StringBuffer
					 (String.valueOf(methodName)).append(".").toString())
					 .append("ejb.allowedIdentities").toString(),
					 ids);
	    }
	}
    }

    /**
     * Scan the resource references of the EJB bean without recording them.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateResourceRef(_DocumentElement element,
				       String beanName) {
	Vector elements = element.getElements("resource-ref");
	_DocumentElement child;
	for (int i = 0; i < elements.size(); i++) {
	    child = ((_DocumentElement)elements.elementAt(i)).getElement
		("res-ref-name");
	}
    }

    /**
     * Scan the security role references of the EJB bean without recording
     * them.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateSecurityRoleRef(_DocumentElement element,
					   String beanName) {
	Vector elements = element.getElements("security-role-ref");
	_DocumentElement child;
	for (int i = 0; i < elements.size(); i++) {
	    child = ((_DocumentElement)elements.elementAt(i)).getElement
		("role-name");
	}
    }

    /**
     * Translate the session types.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateSessionType(_DocumentElement element,
				       String beanName) {
	_DocumentElement child = element.getElement("session-type");
	if (child != null) {
	    String value = child.getValue();
	    if (value != null) {
		// The match is case-insensitive. Any other value leaves the property unset.
		if (value.equalsIgnoreCase("Stateful")) {
		    _properties.setProperty(new StringBuffer
					    (String.valueOf(beanName)).append(".").append
					    ("ejb.stateManagementType").toString(),
					    "stateful_session");
		}
		else if (value.equalsIgnoreCase("Stateless")) {
		    _properties.setProperty(new StringBuffer
					    (String.valueOf(beanName)).append(".").append
					    ("ejb.stateManagementType").toString(),
					    "stateless_session");
		}
	    }
	}
    }

    /**
     * Translate the transaction types defined in the EJB bean.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     * @param beanName The key to the EJB bean
     */
    private void _translateTransactionType(_DocumentElement element,
					   String beanName) {
	_DocumentElement child = element.getElement("transaction-type");
	// Only the exact value "Bean" is recorded; any other value sets nothing.
	if (child != null && "Bean".equals(child.getValue())) {
	    _properties.setProperty(new StringBuffer
				    (String.valueOf(beanName)).append(".").append
				    ("ejb.transactionAttribute").toString(),
				    "beanManaged");
	}
    }

    /**
     * Translate the transaction attributes for methods within the body
     * container.
     *
     * @param element The <code>_DocumentElement</code> to be expanded
     */
    private void _translateTransactions(_DocumentElement element) {
	String ejbName, methodName;
	_DocumentElement ejbNameChild, methodNameChild;
	_DocumentElement child = element.getElement("trans-attribute");
	_DocumentElement method;
	if (child != null && child.getValue() != null) {
	    Vector elements = element.getElements("method");
	    for (int i = 0; i < elements.size(); i++) {
		method = (_DocumentElement)elements.elementAt(i);
		ejbNameChild = method.getElement("ejb-name");
		methodNameChild = method.getElement("method-name");
		if (ejbNameChild != null && methodNameChild != null) {
		    ejbName = ejbNameChild.getValue();
		    methodName = methodNameChild.getValue();
		    // The transaction attribute uses the same key scheme as permissions, with "*" meaning
		    // the whole bean.
		    _properties.setProperty(new StringBuffer
					    (String.valueOf(ejbName)).append(".").append
					    (("*".equals(methodName)) ? "" :
					     new StringBuffer
					     (String.valueOf(methodName)).append(".").toString())
					     .append("ejb.transactionAttribute").toString(),
					     child.getValue());
		}
	    }
	}
    }

    /** Get a list of values for a given element. */
    private String _valuesToList(Vector elements) {
	// No roles give an empty string; otherwise the values are comma-joined, for example
	// "admin,user".
	String value = "";
	if (elements != null) {
	    for (int i = 0; i < elements.size(); i++) {
		if (value.length() > 0) {
		    value = new StringBuffer(value).append(",").toString();
		}
		value = new StringBuffer(value).append
		    (((_DocumentElement)elements.elementAt(i)).getValue()).toString();
	    }
	}
	return value;
    }

}
