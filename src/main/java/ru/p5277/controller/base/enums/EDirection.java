package ru.p5277.controller.base.enums;

/**
 * Direction of a gateway interface, sent by the server as the constant name: UP faces the
 * controller, DOWN faces the devices behind the gateway.
 */
public enum EDirection
{
	/**
	 * Matched by constant name, so renaming a constant changes which server value it accepts.
	 */
	UP,
	DOWN
}
