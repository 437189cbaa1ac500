// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Hex, Base64 and text helpers.
 */
public class Utils
{
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	/**
	 * Two upper-case hex digits per byte, no separators; parseHexBinary reads it back.
	 */
	public static String printHexBinary(byte[] _data)
	{
		return HEX.formatHex(_data);
	}

	/**
	 * Accepts upper and lower case; "" gives an empty array.
	 */
	public static byte[] parseHexBinary(String _hex)
	{
		return HexFormat.of().parseHex(_hex);
	}

	public static String printBase64Binary(byte[] _data)
	{
		return Base64.getEncoder().encodeToString(_data);
	}

	public static byte[] parseBase64Binary(String _base64)
	{
		return Base64.getDecoder().decode(_base64);
	}

	/**
	 * Hex dump for logs, bytes separated by spaces.
	 */
	public static String Bytes2Hex(byte[] _data)
	{
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(_data);
	}

	/**
	 * Exactly two hex digits of the low byte.
	 */
	public static String Byte2Hex(int _value)
	{
		return HEX.toHexDigits((byte)_value);
	}

	/**
	 * Exactly four hex digits of the low 16 bits.
	 */
	public static String Short2Hex(int _value)
	{
		return HEX.toHexDigits((short)_value);
	}

	/**
	 * Sixteen hex digits.
	 */
	public static String Long2Hex(long _value)
	{
		return HEX.toHexDigits(_value);
	}

	/**
	 * Local date and time of an epoch-ms timestamp.
	 */
	public static String Timestamp2Str(long _timestamp)
	{
		return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(_timestamp));
	}

	/**
	 * The exception's text followed by its stack trace.
	 */
	public static String exceptionStacktrace(Throwable _ex)
	{
		StringWriter sw = new StringWriter();
		_ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
