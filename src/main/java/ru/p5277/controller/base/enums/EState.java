/*
 * Lists connection states, each with a heartbeat period number whose unit is not stated here.
 * CONNECTING and OFFLINE share the value 5, and there is no id lookup.
 */
package ru.p5277.controller.base.enums;

public enum EState {
    CONNECTING(5),
    ONLINE(10),
    OFFLINE(5),
    SLEEP(15),
    DISABLED(60);

    private int heartbeatPeriod;

    EState(int _heartbeatPeriod) {
        heartbeatPeriod = _heartbeatPeriod;
    }

    public int getHeartbeatPeriod() { return heartbeatPeriod; }
}
