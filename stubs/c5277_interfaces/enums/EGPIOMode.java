// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

/**
 * GPIO pin modes: input floating or pulled to ground/VCC, output low (GND) or high (VCC).
 */
public enum EGPIOMode
{
	IN_FREE,
	IN_GND,
	IN_VCC,
	OUT_GND,
	OUT_VCC
}
