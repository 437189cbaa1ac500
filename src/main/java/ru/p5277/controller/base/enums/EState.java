package ru.p5277.controller.base.enums;

/**
 * Each state carries a heartbeat period, with no time unit given here.
 */
public enum EState {
    CONNECTING(5),
    ONLINE(10),
    OFFLINE(5),
    SLEEP(15),
    DISABLED(60);

    private int heatbeatPeriod;

    EState(int _heatbeatPeriod) {
        heatbeatPeriod = _heatbeatPeriod;
    }

    public int getHeartbeatPeriod() { return heatbeatPeriod; }
}
