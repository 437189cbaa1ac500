// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

/**
 * Java type of a measure value in a measures map: BOOLEAN Boolean, INTEGER Integer, LONG and
 * TIMESTAMP Long (TIMESTAMP in epoch ms), FLOAT Float, DOUBLE Double, HEXBYTES a hex String.
 */
public enum EVarType
{
	BOOLEAN,
	INTEGER,
	LONG,
	FLOAT,
	DOUBLE,
	TIMESTAMP,
	HEXBYTES
}
