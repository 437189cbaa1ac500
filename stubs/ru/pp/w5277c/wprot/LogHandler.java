// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

/**
 * Receives the protocol's diagnostics.
 */
public interface LogHandler
{
	void info(Object _obj);

	void error(Object _obj);

	void panic(Object _obj);
}
