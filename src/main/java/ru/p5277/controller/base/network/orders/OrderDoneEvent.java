package ru.p5277.controller.base.network.orders;

/**
 * Told when an outgoing order is done.
 */
public interface OrderDoneEvent
{
}
