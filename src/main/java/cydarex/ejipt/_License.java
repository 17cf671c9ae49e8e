/*
 * Reads a serial-number properties file under the runtime home directory and turns it into a cap
 * on concurrent callers. _getMaxCallers loads the file and builds a _License, whose constructor
 * parses the serial by fixed character positions and, for time-limited serials, also reads an
 * encoded install time. Rejected serials leave edition null. An invalid license or an unreadable
 * file yields the restricted count, otherwise the connections value the constructor set.
 */
package cydarex.ejipt;

import cydarex.ejipt._util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * This class verifies the serial number, given an installdate value.
 *   
 **/
final class _License implements _Constants
{

	public static final String SERIAL = "serial.serial_number";
	public static final String INSTALLDATE = "serial.installtime";
	private static final int _RESTRICTED$CALLERS = 3;
	private static final String JR30P = "JR300P";
	private static final String JR30E = "JR300E";
	private static final long MAGIC = 0xffffffffcafebabeL;

	private String edition = null;
	private Date expDate = null;
	/**
	 * Stays 0 unless a time-limited serial is past its expiry date, when it becomes
	 * _RESTRICTED$CALLERS.
	 */
	private int connections = 0;

	private _License (Properties props)
	{

		String _sn = props.getProperty (SERIAL);

		// The serial number has 22 characters with dashes at positions 7, 12 and 17.
		if (_sn != null && _sn.length() == 22)
		{
			// The length check above guarantees these positions exist, so the later substring
			// calls cannot go out of range.
			if (_sn.charAt (7) != '-'
				|| _sn.charAt (12) != '-'
				|| _sn.charAt (17) != '-')
				return;

			String prefix = _sn.substring (0,6);
			if (prefix.equalsIgnoreCase (JR30E))
			{
				this.edition = JR30E;
			}
			else
			{
				_Runtime._logErrorAndQuit (RB.getString (
					_License.class,"_License.NotEnterpriseKey"));
			}

			// The character right after the six-character prefix must be one of the listed
			// characters; any other clears edition and stops parsing.
			switch (_sn.charAt (6))
			{
				case '1' :
				case 'e' :
				case 'E' :
				case 'L' :
				case 'l' :
				case 'n' :
				case '4' :
				case 'N' :
				case '2':
					break;
				default :
					// these will be the _RESTRICTED$CALLERS
					edition = null;
					return;
			}

			try
			{
				// validates that these positions are numeric
				Integer.parseInt (_sn.substring (8,10));
				int z = Integer.parseInt (_sn.substring (10,11));
				int w,y;
				// Only a 0 at position 10 continues. The digit at position 11 must then be 0, 3, 6
				// or 9 and is multiplied by ten, so '6' gives y = 60 days. Any other digit throws,
				// and the catch clears edition.
				switch (z)
				{
					case 0 :
						{
							y = Integer.parseInt (_sn.substring(11,12));
							switch (y)
							{
								case 0:
								case 3:
								case 6:
								case 9:
									y = 10 * Integer.parseInt (_sn.substring(11,12));
									break;
								default :
									throw new IllegalArgumentException();
							}
							w = Integer.parseInt (_sn.substring(13,17));
							// The four digits at positions 13 to 16 must match one of the listed
							// codes, and each code accepts only one edition and, for most codes,
							// one value of y.
							switch (w)
							{
								//JR300E types
								case 3787:
									if (this.edition == JR30E && y == 60) break;
									else throw new IllegalArgumentException();
								case 9823:
									if (this.edition == JR30E && y == 30) break;
									else throw new IllegalArgumentException();
								case 2873:
									if (this.edition == JR30E && y == 90) break;
									else throw new IllegalArgumentException();
								case 6270:
									if (this.edition == JR30E) break;
									else throw new IllegalArgumentException();

								//JR300P types
								case 2343:
									if (this.edition == JR30P && y == 30) break;
									else throw new IllegalArgumentException();
								case 8734:
									if (this.edition == JR30P && y == 60) break;
									else throw new IllegalArgumentException();
								case 9872:
									if (this.edition == JR30P && y == 90) break;
									else throw new IllegalArgumentException();
								case 413:
									if (this.edition == JR30P) break;
									else throw new IllegalArgumentException();
								default:
									throw new IllegalArgumentException();
							}
							Integer.parseInt (_sn.substring(18,22));
							// When y is 0, no expiry date is computed. Otherwise a missing install
							// date throws and invalidates the license. For example, an install
							// date plus y = 30 days gives expDate, and once today is after it,
							// connections becomes 3.
							if (y != 0)
							{
								Calendar cal = Calendar.getInstance();
								Date idate = getInstallDate (props);
								if (idate != null)
									cal.setTime (idate);
								else
								{
									throw new IllegalArgumentException();
								}
								cal.add (Calendar.DATE,y);
								this.expDate = cal.getTime();

								if (new Date().after (this.expDate))
									connections = _RESTRICTED$CALLERS;
							}
							break;
						}
					default :
						// note: this means that this is not a valid serial number !
						edition = null;
						return;
				}
			}
			catch (Exception e)
			{
				edition = null;
			}
		}
	}
	
	static int _getMaxCallers()
	{
		FileInputStream fis = null;
		Properties props = new Properties ();
		try
		{
			String path = _Runtime._getHomeDir()
				+ File.separator + "lib" + File.separator + "serial_number.properties";
			fis = new FileInputStream (path);
			props.load (fis);
		}
		catch (Exception e)
		{
			// A missing or unreadable file returns the restricted count without building a
			// _License.
			return _RESTRICTED$CALLERS;
		}
		finally
		{
			if (fis != null)
			{
				try { fis.close(); } catch (Exception e) {}
			}
		}
		_License license = new _License (props);
		return !license.isValid()
			? _RESTRICTED$CALLERS
			: license.getMaxConcurrency ();
	}

	private void checkValid()
	{
		if (!isValid())
			throw new IllegalStateException();
	}

	private static final Date getInstallDate (Properties props)
	{
		String _it = props.getProperty (INSTALLDATE);
		if (_it != null)
		{
			try
			{
				long d = Long.parseLong (_it);
				d ^= MAGIC;
				// The value is rotated by 32 bits, which swaps its high and low halves, before it
				// is used as milliseconds since the epoch. A parse failure returns null.
				return new Date ((d << 32) | (d >>> 32));
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	private int getMaxConcurrency()
	{
		// _getMaxCallers tests isValid first, so this check passes on that path.
		checkValid();
		return connections;
	}

	private boolean isValid()
	{
		return edition != null;
	}
}
