// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.interfaces;

/**
 * A numbered name: packet codes and tree keys. Implemented by enums, whose constants also serve
 * as the dictionary for printing ids as names.
 */
public interface ICode
{
	int getId();
}
