package cydarex.ejipt._ejb;

import cydarex.ejipt._Constants;
import cydarex.ejipt._NamedProperties;
import cydarex.ejipt._Runtime;
import cydarex.ejipt._util.RB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class represents a container for enterprise beans in a jar archive.
 * 
 * @see java.util.jar.JarFile
 */
public final class _BeanJar extends JarFile implements _Constants {

  /**
   * Passed as the base of every bean's properties, so values here apply to all beans unless a bean
   * file sets them.
   */
  private Properties _defaults;
  private final JarEntry _xml;
  
  /**
   * Creates an instance of this class.
   * If the archive contains <code>META-INF/ejb-jar.xml</code>, the beans are described by it.
   * Otherwise all beans are represented by properties files contained in this archive.
   * Default properties then reside in a file named <code>default.properties</code>
   * and will be used by all contained beans unless overridden in a bean-specific file.
   * Each properties file containing bean-specific property definitions resides in the same jar archive as
   * the corresponding bean is contained in and is listed in the jar's manifest file.
   * Property files describing a particular bean are identified by a <code>Manifest</code> section specifying
   * entry value <code>Enterprise-Bean</code> to be <code>True</code>.
   * The correct filename extension is <code>.properties</code>.
   * Relative paths with respect to this archive file are used to specify property file names.
   * 
   * @param _file	a jar archive file.
   * @exception	IOException thrown if an error occurs opening the archive file
   * 	or reading the manifest file.
   * @see java.util.jar.JarFile#JarFile(File)
   */
  public _BeanJar(File _file) throws IOException { this(_file, _Runtime._getProperties()); }

  /**
   * Creates an instance of this class.
   * If the archive contains <code>META-INF/ejb-jar.xml</code>, the beans are described by it.
   * Otherwise all beans are represented by properties files contained in this archive.
   * Default properties then reside in a file named <code>default.properties</code>
   * and will be used by all contained beans unless overridden in a bean-specific file.
   * Each properties file containing bean-specific property definitions resides in the same jar archive as
   * the corresponding bean is contained in and is listed in the jar's manifest file.
   * Property files describing a particular bean are identified by a <code>Manifest</code> section specifying
   * entry value <code>Enterprise-Bean</code> to be <code>True</code>.
   * The correct filename extension is <code>.properties</code>.
   * Relative paths with respect to this archive file are used to specify property file names.
   * 
   * @param _file	a jar archive file.
   * @param _properties	a properties instance providing container scope definitions.
   * @exception	IOException thrown if an error occurs opening the archive file
   * 	or reading the manifest file.
   * @see java.util.jar.JarFile#JarFile(File)
   */
  public _BeanJar(File _file, Properties _properties) throws IOException {

    super(_file);

    _defaults = new _NamedProperties("Container", _properties);
    
    // The presence of this entry selects the descriptor source for the whole archive.
    // default.properties is read only when the entry is absent.
    _xml = super.getJarEntry("META-INF/ejb-jar.xml");
    
    if (_xml == null) {

      JarEntry _entry = super.getJarEntry("default.properties");
      
      // A missing defaults file is only a warning; the beans then see just the container
      // definitions.
      if (_entry == null)
	_Runtime._logWarning(RB.getString(this, "_BeanJar.noFound", "default.properties", getName()));
      else {
	InputStream _input = new BufferedInputStream(super.getInputStream(_entry));
	try {
	  _defaults.load(_input);
	}
	catch (IOException | RuntimeException _exception) {
	  // The caller gets no archive to close; closing it also closes the entry stream.
	  close();
	  throw _exception;
	}
	_input.close();
	// Validation runs after loading, so it covers the file's entries.
	_Runtime._validate(_defaults);
      }
    }
  }

  /**
   * A manifest section names a bean file when its name ends in .properties and its Enterprise-Bean
   * attribute is "true" (any case, surrounding spaces ignored). Other sections are skipped
   * silently. A listed file that is missing from the archive or lacks ejb.beanHomeName is logged
   * and skipped, not thrown.
   */
  private Collection _collectProperties() throws IOException {

    final ArrayList _beans = new ArrayList();
    final Manifest _manifest = getManifest();

    if (_manifest != null) {
      Map _entries = _manifest.getEntries();
      for (Iterator _elements = _entries.keySet().iterator(); _elements.hasNext();) {
	String _fileName = ((String)_elements.next()).trim();
	if (_fileName.endsWith(".properties")) {
	  Attributes _attributes = (Attributes)_entries.get(_fileName);
	  String _value = _attributes == null ? null : _attributes.getValue("Enterprise-Bean");
	  if (_value != null && "true".equalsIgnoreCase(_value.trim())) {
	    Properties _beanProperties = new _NamedProperties("Bean", _defaults);
	    JarEntry _entry = super.getJarEntry(_fileName);
	    if (_entry == null)
	      _Runtime._logError(RB.getString(this, "_BeanJar.entryNotFound", _fileName, getName()));
	    else {
	      InputStream _input = new BufferedInputStream(super.getInputStream(_entry));
	      _beanProperties.load(_input);
	      _input.close();
	      _Runtime._validate(_beanProperties);
	      String _homeName = _beanProperties.getProperty("ejb.beanHomeName");
	      if (_homeName == null)
		_Runtime._logError(RB.getString(this, "_BeanJar.noPropertyFoundIn", "ejb.beanHomeName", _fileName));
	      else if (_verify(_homeName, _beanProperties)) _beans.add(_beanProperties);
	    }
	  }
	}
      }
    }

    return _beans;
  }

  private Collection _extractProperties() throws IOException {

    final ArrayList _beans = new ArrayList();
    // Each bean name from the descriptor gets its own properties built over _defaults. Beans that
    // fail _verify are logged and dropped.
    final _Converter _converter = new _Converter(super.getInputStream(_xml));

    String[] _names = _converter._getBeanNames();

    for (int _index = 0; _index < _names.length; _index++) {
      String _name = _names[_index];
      _NamedProperties _beanProperties = new _NamedProperties("Bean", _defaults);
      _converter._extractBeanProperties(_name, _beanProperties);
      _Runtime._validate(_beanProperties);
      if (_verify(_name, _beanProperties))
        _beans.add(_beanProperties);
    }

    return _beans;
  }
  
  /**
   * Retrieves the collection of <code>Properties</code> instances
   * describing the beans packed in this archive.
   * 
   * @return	a collection of properties instances describing beans.
   * @exception	IOException
   * 		Thrown if an error occurs while reading the archive.
   */
  public Collection _getBeanProperties() throws IOException {
    // Builds a new list on every call; an empty collection means no bean passed verification.
    return _xml == null ? _collectProperties() : _extractProperties();
  }
  
  /**
   * Retrieves the default <code>Properties</code> instance
   * shared by all beans in this archive.
   * 
   * @return	a properties instance holding the default definitions.
   */
  public Properties _getDefaultProperties() { return _defaults; }

  /**
   * Checks every rule instead of stopping at the first, so one call logs all problems. The three
   * class names must be present. Without ejb.stateManagementType, ejb.primaryKeyClassName is
   * required; when the type is given, it must be stateful_session or stateless_session, in any
   * case.
   */
  private boolean _verify(String _name, Properties _properties) {

    boolean _result = true;

    if (_properties.getProperty("ejb.homeInterfaceClassName") == null) {
      _Runtime._logError(
        RB.getString(
          this,
          "_BeanJar.noPropertyFoundFor",
          "ejb.homeInterfaceClassName",
          _name
        )
      );
      _result = false;
    }

    if (_properties.getProperty("ejb.remoteInterfaceClassName") == null) {
      _Runtime._logError(
        RB.getString(
          this,
          "_BeanJar.noPropertyFoundFor",
          "ejb.remoteInterfaceClassName",
          _name
        )
      );
      _result = false;
    }

    if (_properties.getProperty("ejb.enterpriseBeanClassName") == null) {
      _Runtime._logError(
        RB.getString(
          this,
          "_BeanJar.noPropertyFoundFor",
          "ejb.enterpriseBeanClassName",
          _name
        )
      );
      _result = false;
    }

    String _states = _properties.getProperty("ejb.stateManagementType");
    if (_states == null) {
      String _primaryKey = _properties.getProperty("ejb.primaryKeyClassName");
      if (_primaryKey == null) {
	// When both are missing, a warning about the type is logged before the error about the primary
	// key.
	_Runtime._logWarning(
	  RB.getString(
	    this,
	    "_BeanJar.noStateManagementType",
	    "ejb.stateManagementType",
	    _name
	  )
	);
	_Runtime._logError(
	  RB.getString(
	    this,
	    "_BeanJar.noPropertyFoundFor",
	    "ejb.primaryKeyClassName",
	    _name
	  )
	);
	_result = false;
      }
    } else if (
      !_states.equalsIgnoreCase("stateful_session") &&
      !_states.equalsIgnoreCase("stateless_session")
    ) {
      _Runtime._logError(
	RB.getString(
	  this,
	  "_BeanJar.invalidPropertyValue",
	  "ejb.stateManagementType",
	  _states
	)
      );

      _result = false;
    }

    return _result;
  }
}
