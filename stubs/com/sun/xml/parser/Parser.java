// Stand-in for the SAX1 parser class com.sun.xml.parser.Parser that _ejb._Converter asks
// org.xml.sax.helpers.ParserFactory for by name: it hands on to the JDK's own SAX parser.
package com.sun.xml.parser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class Parser extends XMLReaderAdapter {

  /**
   * A SAX2 reader found through XMLReaderFactory does the parsing, not this class.
   */
  public Parser() throws SAXException {
    super();
  }
}
