/*
 * Declares fields for a start and an end command type and a time, with a constructor that takes a
 * Command.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ECommandType;

public class SetTimerParser {
    private ECommandType startEct;
    private ECommandType endEct;
    private long time;
    
    public SetTimerParser(Command _command) {
    }
}
