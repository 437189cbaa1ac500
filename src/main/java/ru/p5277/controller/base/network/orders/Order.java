package ru.p5277.controller.base.network.orders;

import ru.pp.w5277c.wprot.wPacket;

/**
 * Base for outgoing orders; doneEvent stays null when the no-argument constructor is used.
 */
public abstract class Order {
    protected OrderDoneEvent doneEvent;

    public Order(){;}

    public Order(OrderDoneEvent _doneEvent) {
        doneEvent = _doneEvent;
    }

    public OrderDoneEvent getDoneEvent() {
        return doneEvent;
    }

    // Builds the packet to send for the given device
    public abstract wPacket getPacket(short _deviceId) throws Exception;
}
