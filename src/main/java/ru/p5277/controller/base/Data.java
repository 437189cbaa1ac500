package ru.p5277.controller.base;

import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * What one echo carries up to the server. append() puts a snapshot of everything waiting into the
 * echo body; setInformed() marks exactly that snapshot as delivered, so what a failed echo carried
 * goes again with the next one.
 * Body: ORDERS (orders); LOCATIONS, each with ID, EVENTS (inform messages) and DEVICES, each device
 * with ID, its datashot (MEASURES, ARCH_MEASURES, EVENTS), COMMANDS (finished commands) and DATA
 * (datapackets); LOGGING (log records, while remote logging is on).
 */
public class Data
{
	private final c5277Instance rootInst;
	/**
	 * Time of the last append(). setInformed compares the orders' changes against it.
	 */
	private long timestamp;
	private final LinkedList<Order> orders = new LinkedList<>();
	private final LinkedList<Datashot> datashots = new LinkedList<>();
	private final LinkedList<InformMessage> ims = new LinkedList<>();
	private final HashMap<Device, LinkedList<Command>> commands = new HashMap<>();
	private final HashMap<Device, LinkedList<Datapacket>> datapackets = new HashMap<>();
	/**
	 * Stays null until an append() runs with remote logging on.
	 */
	private LinkedList<LogRecord> records = null;

	public Data(c5277Instance _rootInst)
	{
		rootInst = _rootInst;
	}

	public void append(wObject _body) throws Exception
	{
		// Taken before anything is collected.
		timestamp = System.currentTimeMillis();
		Communicator communicator = rootInst.getCommunicator();
		// Local project and scenarios orders wait in Config until an echo with a project takes them.
		for(Order order : new Order[] {rootInst.getConfig().poolLpo(), rootInst.getConfig().poolLso()})
			if(null != order) communicator.addOrder(order);

		wArray wOrders = new wArray(wDict.ORDERS);
		for(Order order : communicator.getOrdersCopy())
		{
			// An order already reported and unchanged since waits for its next change.
			if(order instanceof EPROrder && ((EPROrder)order).isInformed()) continue;
			wOrders.add(order.getWObjs());
			orders.add(order);
		}
		if(!wOrders.isEmpty()) _body.add(wOrders);

		Project project = rootInst.getConfig().getProject();
		HashMap<Location, HashMap<Device, Datashot>> shots = project.getDatashots();
		wArray wLocations = new wArray(wDict.LOCATIONS);
		for(Location location : project.getLocations().values())
		{
			wObject wLocation = new wObject();
			// null means the location has no message list. Its EVENTS are then left out.
			LinkedList<InformMessage> locationIms = communicator.getIms(location.getId());
			if(null != locationIms)
			{
				wArray wIms = new wArray(wDict.EVENTS);
				// The list is shared with the communicator, so it is locked while it is read.
				synchronized(locationIms)
				{
					for(InformMessage im : locationIms)
					{
						wIms.add(im.getWObjs());
						ims.add(im);
					}
				}
				if(!wIms.isEmpty()) wLocation.add(wIms);
			}

			wArray wDevices = new wArray(wDict.DEVICES);
			for(Device device : location.getDevices().values())
			{
				wObject wDevice = new wObject();
				Datashot shot = shots.get(location).get(device);
				if(null != shot)
				{
					// The datashot writes its own entries straight into wDevice.
					shot.getWObj(wDevice);
					datashots.add(shot);
				}
				wArray wCommands = new wArray(wDict.COMMANDS);
				LinkedList<Command> finished = new LinkedList<>();
				for(Command command : device.getCommandsContainer().getCommandsCopy())
				{
					// Commands without a result stay in the container for a later echo.
					if(null == command.getResult()) continue;
					wCommands.add(command.getWObjs());
					finished.add(command);
				}
				if(!finished.isEmpty())
				{
					wDevice.add(wCommands);
					commands.put(device, finished);
				}
				// This copy is exactly what setInformed removes, so packets added after this point
				// stay queued.
				LinkedList<Datapacket> packets = device.getDatapacketsCopy();
				if(null != packets && !packets.isEmpty())
				{
					wArray wPackets = new wArray(wDict.DATA);
					for(Datapacket packet : packets)
						wPackets.add(packet.getWObjs());
					wDevice.add(wPackets);
					datapackets.put(device, packets);
				}
				// A device with nothing to send is left out. ID is added after the test, so it
				// never counts as content.
				if(wDevice.getItems().isEmpty()) continue;
				wDevice.add(new wNumber(wDict.ID, device.getId()));
				wDevices.add(wDevice);
			}
			if(!wDevices.isEmpty()) wLocation.add(wDevices);
			// The same rule as for devices: ID alone does not make a location worth sending.
			if(wLocation.getItems().isEmpty()) continue;
			wLocation.add(new wNumber(wDict.ID, location.getId()));
			wLocations.add(wLocation);
		}
		if(!wLocations.isEmpty()) _body.add(wLocations);

		if(rootInst.getLog().getRemoteLogging())
		{
			records = rootInst.getLog().getRecords();
			if(null != records && !records.isEmpty())
			{
				wArray wRecords = new wArray(wDict.LOGGING);
				for(LogRecord record : records)
					wRecords.add(record.getWObjs());
				_body.add(wRecords);
			}
		}
	}

	/**
	 * Marks what append() took as delivered. An order stays queued while its result is pending
	 * (IN_ORDER) or when it changed after append(); it is then reported again on change.
	 */
	public void setInformed()
	{
		Communicator communicator = rootInst.getCommunicator();
		LinkedList<Order> done = new LinkedList<>();
		for(Order order : orders)
		{
			if(order instanceof EPROrder && (!((EPROrder)order).informed(timestamp) || EProcResult.IN_ORDER == ((EPROrder)order).getEpr())) continue;
			done.add(order);
		}
		// Orders that are not EPROrder always count as done once they were sent.
		communicator.removeOrders(done);
		for(Datashot shot : datashots)
			shot.setInformed();
		communicator.setImsInformed(ims);
		for(Device device : commands.keySet())
			device.getCommandsContainer().removeCommands(commands.get(device));
		for(Device device : datapackets.keySet())
			device.removeDatapackets(datapackets.get(device));
		if(null != records) rootInst.getLog().setInformed(records);
	}
}
