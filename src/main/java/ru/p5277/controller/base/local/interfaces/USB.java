/*
 * Serial interface reused unchanged for the USB interface type; only the type passed to the Serial
 * constructor differs.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.enums.EInterfaceType;

import ru.p5277.controller.base.c5277Instance;

public class USB extends Serial {
  public USB(c5277Instance _rootInst) throws Exception {
    super(EInterfaceType.USB, _rootInst);
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
