/*
 * Builds a tree of _DocumentElement nodes from SAX 1 parse events. The elements vector works as a
 * stack: indexes below level hold the chain of open elements from the root down, so each new
 * element finds its parent at level - 2 and text goes to the element at level - 1. Attributes
 * become child nodes of their element. External entities can be redirected to local files named in
 * the init properties. Parse errors are logged while fatal errors stop the parse.
 */
package cydarex.ejipt._ejb;

import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*********************************************************************************************************************
*
* SAX Parser interface.
*
*********************************************************************************************************************/

public class _SAXReader extends HandlerBase {

	/**
	 * After a sibling ends, the next one is inserted at the same index and pushes it back, so
	 * after parsing the root sits at index 0.
	 */
	Vector elements = new Vector();
	/**
	 * Maps an entity's bare file name to a local path; null turns mapping off.
	 */
	Properties initProps;

	/**
	 * Depth of the current element, zero outside the root.
	 */
	int level = 0;

	/******************************************************************************************************************
	* Constructor.
	******************************************************************************************************************/

	public _SAXReader() {
	}

	/******************************************************************************************************************
	* Constructor with parameter properties for instance initialization.
	******************************************************************************************************************/

	public _SAXReader(Properties properties) {
		this.initProps = properties;
	}

	/******************************************************************************************************************
	* Handle characters.
	******************************************************************************************************************/

	public void characters(char[] ch, int start, int length) {

		// Whitespace-only text is ignored; each non-empty chunk is passed to setValue on the
		// innermost open element.
		String data = (new String(ch, start, length)).trim();

		if (data.length() > 0) {
			((_DocumentElement)elements.elementAt(level - 1)).setValue(data);
		}
	}

	public void endElement(String name) {
		level--;
	}

	/******************************************************************************************************************
	* Handle an exception.
	******************************************************************************************************************/

	public void error(SAXParseException exception) {
		_Runtime._logException(exception);
	}

	/******************************************************************************************************************
	* Handle a fatal exception.
	******************************************************************************************************************/

	public void fatalError(SAXParseException exception) throws SAXException {
		exception.printStackTrace(System.err);
		// Rethrowing stops the parse, whereas error only logs and parsing goes on.
		throw exception;
	}

	/******************************************************************************************************************
	* Return Vector of DocumentElements.
	******************************************************************************************************************/

	public Vector getElements() {
		return elements;
	}

	/******************************************************************************************************************
	* Resolve an entity to the local file mapped to its file name in the init properties.
	******************************************************************************************************************/

	public InputSource resolveEntity(String pubid, String sysid) throws SAXException {

		InputSource inputSource = null;

		// Mapping needs both properties and a system ID; otherwise the default resolution below is
		// used.
		if (initProps != null && sysid != null) {

			URL url = null;
			try {
				url = new URL(sysid);
			}
			catch (MalformedURLException e) {
				// Ignore, assume relative path.
			}

			// A system ID that is not an absolute URL falls through to default resolution.
			if (url != null) {

				// Keeps only the last path component, so a path ending in dtd/app.dtd is looked up
				// as app.dtd.
				String shortFile = (new File(url.getFile())).getName();

				String mappedName = (String)initProps.get(shortFile);

				if (mappedName != null) {

					try {
						inputSource = new InputSource(new FileInputStream(mappedName));
					}
					catch (FileNotFoundException e) {
						// A mapped but missing file fails the parse instead of falling back.
						throw new SAXException(RB.getString(this, "_SAXReader.MappedDTDFileNotFound", mappedName));
					}
				}
			}
		}

		if (inputSource == null) {
			// HandlerBase returns null here, leaving the parser to open the system ID itself.
			inputSource = super.resolveEntity(pubid, sysid);
		}

		return inputSource;
	}

	/******************************************************************************************************************
	* Start elements.
	******************************************************************************************************************/

	public void startElement(String name, AttributeList attrs) {

		level++;

		_DocumentElement element = new _DocumentElement(name, null);

		// Inserting rather than setting keeps ended elements in the vector behind the open path.
		elements.insertElementAt(element, level - 1);

		/* Record child relation. */

		if (level > 1) {
			((_DocumentElement)elements.elementAt(level - 2)).addElement(element);
		}

		/* Add attributes as nodes. */

		for (int ix = 0; ix < attrs.getLength(); ix++) {
			// Each attribute becomes a child node carrying its name, value and type.
			element.addElement(new _DocumentElement(attrs.getName(ix), attrs.getValue(ix), attrs.getType(ix)));
		}
	}

	/******************************************************************************************************************
	* Handle warnings.
	******************************************************************************************************************/

	public void warning(SAXParseException exception) {
		_Runtime._logWarning(exception.getMessage());
	}
}
