package cydarex.ejipt._ejb;

import java.util.Vector;

/**
 * A class to hold individual elements with a 'descriptor' document.
 *
 */
public class _DocumentElement {

    String name;
    String type;
    String value;
    Vector elements = new Vector();
    _DocumentElement parent;

/**
 * Constructor for a document elements.
 * @param name  the name or tag of the node element
 * @param value the value of the node
 */
    public _DocumentElement(String name, String value) {
        // Elements created without a type default to "CDATA".
        this(name, value, "CDATA");
    }

/**
 * Constructor for a document elements.
 * @param name  the name or tag of the node element
 * @param value the value of the node
 * @param type  the type of node this represents
 */
    public _DocumentElement(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

/**
 * Method to add a _DocumentElement object as a child of this element.
 * @param e This is the _DocumentElement object to add
 */
    public void addElement(_DocumentElement e) {
        // The parent is set before the element is added to this element's children.
        e.setParent(this);
        elements.addElement(e);
    }

/**
 * Method to get a specific element from a parent element given a specific 
 * element name.  This is not a leveled search.
 * @param elementName  the name of the element to acquire
 * @return  the specific element or null
 */
    public _DocumentElement getElement(String elementName) {
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                _DocumentElement e = (_DocumentElement) elements.elementAt(i);
                // This returns the first child whose name matches exactly, case included; a later
                // child with the same name is never returned.
                if (e.getName().equals(elementName))
                    return e;
            }
            return null;
        } else {
            return null;
        }
    }
/**
 * Method to get all direct child elements of this element.
 * @return  a Vector of the child elements
 */
    public Vector getElements() {
        // This returns the live child Vector, so changes to it alter this element's children, and
        // elements added through it get no parent set.
        return elements;
    }

/**
 * Method to get all direct child elements with a given name.  This is 
 * not a leveled search.
 * @param elementName  the name of the element to acquire
 * @return  a Vector of the specific elements
 */
    public Vector getElements(String elementName) {
        // A new Vector is always returned, and it is empty when no child matches.
        Vector selected = new Vector();
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                _DocumentElement e = (_DocumentElement) elements.elementAt(i);
                if (e.getName().equals(elementName))
                    selected.addElement(e);
            }
            return selected;
        } else {
            return selected;
        }
    }

/**
 * Method to get the name of the element
 * @return the name of the element
 */
    public String getName() {
        return name;
    }

/**
 * Method to get the parent element of this element
 * @return a _DocumentElement representing the parent of this element
 */
    public _DocumentElement getParent() {
        return parent;
    }

/**
 * Method to get the type of element
 * @return the type of the element
 */
    public String getType() {
        return type;
    }

/**
 * Method to get the value of the element
 * @return the value of the element as a String
 */
    public String getValue() {
        return value;
    }

/**
 * Method to set the parent element of this element
 * @param e _DocumentElement object to set as the parent
 */
    public void setParent(_DocumentElement e) {
        parent = e;
    }

/**
 * Method to set the value of the node
 * @param newvalue value to set
 */
    public void setValue(String newvalue) {
        value = newvalue;
    }

/**
 * Method to return a single element as a String
 * @return the DocumentElement as a String
 */
    public String toString() {
        // For example, this gives "x value=y type=CDATA 2 sub-element(s)".
        return (name + " value=" +value+" type=" + type + " " +
                elements.size() + " sub-element(s)");
    }
}
