/*
 * Polls field devices over one real interface and runs the orders queued for them. Callers queue
 * devices with addDevice or awake, and orders with addOrder. diqAdd keeps the device deque free of
 * duplicates and starts worker threads up to a limit; each worker connects, runs pending commands,
 * inquires, and then stores, reports or requeues the result. The run() thread drains the
 * per-device order queues using one connection per device, and in extrascan mode it touches
 * extrascan devices so the first one to respond is queued for inquiry. disable() clears the shared
 * enabled flag that both loops check.
 */
package ru.p5277.controller.base.data;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.GatewayESInstance;
import c5277_interfaces.instances.GatewayInstance;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.CommonDevice;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.ConfigurationOrder;
import ru.p5277.controller.base.local.orders.DeviceInfoOrder;
import ru.p5277.controller.base.local.orders.Order;

/**
 * Class for device inquire by controller rules.
 * 
 */
public class Interrogator extends Thread {
  /**
   * worker thread idle timeout
   */
  private static final long TH_TIMEOUT = 300;
  /**
   * Shortest gap, in rootInst.getCurrentTime() units, between two extrascan touches of one device.
   * It is also the longest idle wait of run(), in milliseconds, per round.
   */
  private static final long EXTRASCAN_TTL = 100;
  /**
   * root controller instance for callback
   */
  private c5277Instance rootInst;
  /**
   * Interrogator uniqueKey
   */
  private String uniqKey;
  /**
   * device inquire queue
   */
  private final LinkedBlockingDeque<Device> deviceInqQueue = new LinkedBlockingDeque<Device>();
  /**
   * devices with extrascan 
   */
  private Set<Device> esDevices = ConcurrentHashMap.newKeySet();
  /**
   * false when job done
   */
  private boolean enabled = true;
  /**
   * monitor for Interrogatior working interrupt
   */
  private final Object monitor = new Object();
  /**
   * real interface 
   */
  public RealInterface realIface;
  /**
   * list of devices in wait for connection 
   */
  private final HashSet<Device> waiting = new HashSet<Device>();
  /**
   * orders queue for CommonDevice
   * (devices or ...)
   */
  private ConcurrentHashMap<CommonDevice, LinkedBlockingDeque<Order>> ordersQueue = new ConcurrentHashMap<CommonDevice, LinkedBlockingDeque<Order>>();
  /**
   * thread control 
   */
  private int thMax = 1;
  /**
   * Number of worker threads started and not yet ended by an idle timeout. It is raised in diqAdd
   * and lowered by a worker as it exits.
   */
  private AtomicInteger thCntr = new AtomicInteger(0);
  /**
   * Number of workers currently handling a device. diqAdd compares it with thCntr to decide
   * whether a new worker is needed.
   */
  private AtomicInteger thActive = new AtomicInteger(0);
  
  /**
   * add order to works queue for CommonDevice,
   * orders are executed in the same scheme as inquiry
   * (connect, several orders with one connection, disconnect)
   * @param _order
   */
  public void addOrder(Order _order){
    // ordersQueue is a concurrent map read by the run thread; the lock keeps two callers from
    // each putting a new queue for the same device.
    LinkedBlockingDeque<Order> queue;
    synchronized (ordersQueue) {
      queue = ordersQueue.get((CommonDevice)_order.getItem());
      if(null == queue){
        queue = new LinkedBlockingDeque<Order>();
        ordersQueue.put((CommonDevice)_order.getItem(), queue);
      }
    }
    // The deque is thread-safe, so the order is added outside the lock. The queue it goes into
    // stays in the map until disable() clears it.
    queue.add(_order);    
    // Wakes run() from its idle wait, so ordersCheck picks the order up in the next round.
    synchronized (monitor) {
      monitor.notify();  
    }
  }
  
  /**
   * ctor
   * @param _inst
   * @param _uniqKey
   * @param _realIface
   */
  public Interrogator(c5277Instance _inst, String _uniqKey, RealInterface _realIface){
    // A single worker thread handles inquiries one device at a time.
    this(_inst, _uniqKey, _realIface, 1);
  }
  
  /**
   * ctor whith thread number limitation
   * @param _inst
   * @param _uniqKey
   * @param _realIface
   * @param _thQnt max threads quantity
   */
  public Interrogator(c5277Instance _inst, String _uniqKey, RealInterface _realIface, int _thQnt){
    rootInst = _inst;
    uniqKey = _uniqKey;
    realIface = _realIface;
    // With _thQnt of 0 or less, the check in diqAdd never passes, so no worker is started.
    thMax = _thQnt;
  }
  
  /**
   * add item for inquire
   * @param _device
   * @param _forced (insert to begin of queue)
   */
  public void addDevice(Device _device, boolean _forced){
    // Disabled devices are ignored entirely, both for extrascan and for inquiry.
    if(_device.getEnabled()){
      // Only devices with an extrascan-capable instance join the extrascan set. The set ignores
      // duplicates and is emptied only by disable().
      if(null != _device.getInstance() && _device.getInstance() instanceof DeviceESInstance)  
        esDevices.add(_device);    
      // With _forced, the device goes to the head of the deque and is inquired before devices
      // already queued.
      diqAdd(_device, _forced);  
      synchronized (monitor) {
        monitor.notify();  
      }
    }
  }

  /**
   * check instance need of system awake
   * @param _device
   * @return
   */
  public boolean isAwakeNecessary(Device _device){
    // True while the device is in waiting, which holds from a connect that returned ASYNC_WAIT
    // until a later connect returns OK or SENSELESS.
    boolean result = false;
    synchronized (waiting) {
      result = waiting.contains(_device);  
    }
    return result;
  }
  
  /**
   * call it for awake waiting instance
   * @param _device
   */
  public void awake(Device _device){
    if(null != _device && _device.getEnabled()){
      // A device that is not waiting is left alone, so stray awake calls queue nothing.
      if(isAwakeNecessary(_device)){    
        rootInst.log(ELogType.INF, toString(), "awake for device:" + _device.toString());             
        // Put at the head of the deque so the pending connection is taken up first. diqAdd ignores
        // the call if the device is already queued.
        diqAdd(_device, true);
        synchronized (monitor) {
          monitor.notify();  
        }
      }
    }
  }
  
  
  public void run() {
    rootInst.log(ELogType.INF, toString(), "started");        
    while (enabled) {            
      long timestamp = 0;
      boolean extrascanJob = false;
      // Orders are handled first in every round, before any extrascan work.
      boolean ordersJob = ordersCheck();
      //extrascan mode
      if(rootInst.getConfig().getExtrascanMode()){          
        // Marks the start of the scan; the idle wait below is computed from this mark.
        timestamp = System.currentTimeMillis();
        LinkedList<Device> extrascanSet = new LinkedList<Device>();
        for (Device device : esDevices) {
          if(device.getType().isExtrascan()){
            // Devices whose gateway does extrascan for their interface type are left to the
            // gateway.
            if(!isExtrascanByGateway(device)){
              extrascanSet.add(device);              
            }
          }
        }
        if(!extrascanSet.isEmpty()){
          Device device = null; 
          Iterator<Device> iterator = extrascanSet.iterator();
          // Scanning stops as soon as any regular inquiry is queued, so queued inquiries take
          // priority over touches.
          while(deviceInqQueue.isEmpty() && iterator.hasNext()){
            device = iterator.next();
            // Rate limit per device. With TTL 100 and a last touch at 1000, a device is skipped at
            // 1050 and touched at 1101.
            if(rootInst.getCurrentTime() - device.getInqTimestamp() > EXTRASCAN_TTL){
              // The timestamp is set before connecting, so a failed connect or touch also waits a
              // full TTL before the next try.
              device.setInqTimestamp(rootInst.getCurrentTime());
              if(null == device.getParentGateway() || !device.getParentGateway().getType().isExtrascan()){
                try {
                  EProcResult epr = device.connect(true);  
                  if(epr == EProcResult.OK || epr == EProcResult.SENSELESS){
                    boolean result = device.touch();
                    device.disconnect(true);
                    if(result){ 
                      extrascanJob = true;
                      // A device that answered the touch is queued at the head for a full inquiry.
                      // The break limits each round to one such device.
                      diqAdd(device, true);
                      break;
                    }
                  }
                  // Short pause between devices that gave no answer, including those whose connect
                  // failed.
                  sleep(5);
                }catch(Exception _e) { rootInst.log(ELogType.ERR, _e); }    
              }  
            }            
          } 
        }
      }//extrascan mode
      // run() waits only when the round found no orders, no responding extrascan device and no
      // queued inquiry. Otherwise it loops straight away.
      if(!ordersJob && !extrascanJob && deviceInqQueue.isEmpty()){
        try{
          // Without extrascan, it waits up to TTL ms or until addOrder, addDevice, awake or
          // disable notifies.
          if(0 == timestamp) synchronized (monitor) {monitor.wait(EXTRASCAN_TTL);}
          else{
            // Time left of the TTL since the scan began. For example, a scan of 25 ms leaves 75. A
            // scan of 100 ms or more leaves nothing, so no wait happens.
            long delta = EXTRASCAN_TTL - (System.currentTimeMillis() - timestamp);
            // Remaining TTL is halved and rounded down to a multiple of ten ms: delta 75 waits 30
            // ms; delta below 20 waits 1 ms, as a wait of 0 would last until notified.
            if(0 < delta) synchronized(monitor){monitor.wait(Math.max(1, delta/20*10));}
          }
        }catch(Exception _e) { }
      }
    }//inner thread enabled check (while)
    if(null != realIface) realIface.disconnect();
    rootInst.log(ELogType.INF, toString(), "stopped");        
  }

  /**
   * 
   * @param _device
   * @return true if measures are needed
   */
  boolean commandsCheck(Device _device){
    boolean needInquire = false;
    try{
      // Iterates a copy, so results set during the loop do not disturb the iteration.
      LinkedList<Command> commands = _device.getCommandsContainer().getCommandsCopy();
      if(!commands.isEmpty()){
        rootInst.log(ELogType.INF, toString(), _device.toString() + 
                     " checking " + Integer.toString(commands.size()) + " commands");
        for(Command command : commands){
          // Devices with vendor 0 and device 1 run no commands; the worker also skips their
          // inquiry.
          if(_device.getVendorId() == 0 && _device.getDeviceId() == 1) continue;
          if(null == command.getResult()){
            rootInst.log(ELogType.INF, toString(), _device.toString() + " execute " + 
                       command.toString());
            EProcResult pr = _device.exec(command);
            rootInst.log(ELogType.INF, toString(), _device.toString() + " execute result:" + pr.toString());
            // If the device cannot run a SET_TIMER command directly, it is handed to schedule
            // instead, and that result is used.
            if(pr == EProcResult.UNSUPPORTED && ECommandType.SET_TIMER == command.getType())  pr = _device.schedule(command);
            if(pr == EProcResult.REJECTED) {
              _device.getCommandsContainer().setResult(command, false);
              if(EControllerType.BY_CLIENT != rootInst.getConfig().getProject().getController().getType())
                rootInst.getCommunicator().force();
            }
            else if(pr == EProcResult.OK){
              needInquire = true;
              _device.getCommandsContainer().setResult(command, true);
              if(EControllerType.BY_CLIENT != rootInst.getConfig().getProject().getController().getType())
                rootInst.getCommunicator().force();
            }else if(pr == EProcResult.SENSELESS) {
              _device.getCommandsContainer().setResult(command, true);
              if(EControllerType.BY_CLIENT != rootInst.getConfig().getProject().getController().getType())
                rootInst.getCommunicator().force();
            }else if(!command.hasNextRepeate()){
              _device.getCommandsContainer().setResult(command, false);
              if(EControllerType.BY_CLIENT != rootInst.getConfig().getProject().getController().getType())
                rootInst.getCommunicator().force();              
            }
          }          
        }//for each command
      }//have no commands at all
    }catch(Exception _e){ rootInst.log(ELogType.ERR, _e); }
    return needInquire;
  }
  
  /**
   * return true if orders working
   * @return
   */
  private boolean ordersCheck(){
    boolean job = false;
    // Iterates a snapshot of the keys, so addOrder can add devices meanwhile without disturbing
    // the loop.
    for(CommonDevice cd : new LinkedList<CommonDevice>(ordersQueue.keySet())){
      // A device whose queue is empty is not connected at all.
      if(null == ordersQueue.get(cd) || ordersQueue.get(cd).isEmpty()) continue;
      //open channel to real device
      if(cd instanceof Device){
        //port have enabled device
        if(!((Device)cd).getEnabled()) continue;
        try{
          // A failed connect is only logged; the orders are still tried on that device.
          EProcResult epr = ((Device)cd).connect(true);
          if(EProcResult.OK != epr &&
             EProcResult.SENSELESS != epr && 
             EProcResult.UNSUPPORTED != epr){
            rootInst.log(ELogType.INF, toString(), cd.toString() + " can't connect:" + epr.toString());
          }
        }catch(Exception _e){
          rootInst.log(ELogType.INF, toString(), cd.toString() + " connect exception:" + _e.toString());  
        }
      }
      // The loop re-reads the map each round and stops mid-queue when disable() clears enabled
      // or the map.
      LinkedBlockingDeque<Order> queue;
      while(enabled && null != (queue = ordersQueue.get(cd)) && !queue.isEmpty()){         
        Order order = queue.poll(); 
        if(null == order)continue;
        job = true;
        rootInst.log(ELogType.INF, toString(), cd.toString() + " execute order:" + order.toString());     
        EProcResult epr = EProcResult.UNSUPPORTED;
        try{    
          switch(order.getType()){
          // INQUIRE only queues the device at the tail for a worker. If cd is not a Device, the
          // cast throws, and the catch below logs the error and records FAULT.
          case INQUIRE: diqAdd((Device) cd,  false);
                        epr = EProcResult.IN_ORDER;
                        break;   
          case RESTART: epr = cd.restart(order.getUIdAddressing()); 
                        break;                           
          case RESET:   epr = cd.reset(order.getUIdAddressing());
                        break;                           
          case FULL_RESET:  epr = cd.fullReset(order.getUIdAddressing());
                        break;                           
          // The result is stored on the order, which is then passed to the communicator.
          case INFO:    epr = cd.getInfo(((DeviceInfoOrder)order).getDI(), order.getUIdAddressing());
                        ((DeviceInfoOrder)order).setEpr(epr);
                        rootInst.getCommunicator().addOrder(order);
                        break;
          // The firmware order is only forwarded to the communicator; epr stays UNSUPPORTED.
          case FW_UPDATE: rootInst.getCommunicator().addOrder(order);
                        break;
          case CONFIGURATION_GET:
          case CONFIGURATION_SET:
          case DISCOVERY:
            ConfigurationOrder co = (ConfigurationOrder)order;
            epr = EProcResult.UNSUPPORTED;            
            if(EControllerOrderType.CONFIGURATION_GET == co.getType())
              epr = cd.getConfiguration(co.getCRs(), order.getUIdAddressing(), order.getLang());
            else if(EControllerOrderType.CONFIGURATION_SET == co.getType())
              epr = cd.setConfiguration(co.getCRs(), order.getUIdAddressing(), order.getLang());
            else if(EControllerOrderType.DISCOVERY == co.getType())
              epr = cd.discovery(co.getCRs(), order.getUIdAddressing(), order.getLang());
            
            co.setEpr(epr);
                        
            // On a connection, data, fault or timeout result, an order with repeats left goes back
            // into this same queue. The while loop above then polls it again at once; once the
            // repeats run out, it goes to the communicator. Every other result goes to the
            // communicator directly.
            switch(epr){
            case BAD_CONNECTION:
            case INVALID_DATA:
            case FAULT:
            case TIMEOUT:
              //if order unsuccess, return it to orders queue (in addOrder)
              if(!co.hasNextRepeate()){
                rootInst.getCommunicator().addOrder(order);
              }else{
                this.addOrder(order);
              }
              break;
            case OK:
            case REJECTED:
              rootInst.getCommunicator().addOrder(order);
              break;
            default:
              rootInst.getCommunicator().addOrder(order);
              break;
            }
          default:                        
            break;
         }//switch(type)
        }catch(Exception _e){ 
          rootInst.log(ELogType.ERR, _e); 
          epr = EProcResult.FAULT;
        }
        // Guards the log line below against a command that returned null.
        if(null == epr) epr = EProcResult.FAULT; 
        rootInst.log(ELogType.INF, toString(), cd.toString() + " result:" + epr.toString());  
      }
      //close channel to real device
      if(cd instanceof Device){
        try{
          ((Device)cd).disconnect(true);
        }catch(Exception _e){
          rootInst.log(ELogType.WRN, toString(), cd.toString() + " disconnect exception:" + _e.toString());
        }
      }
    }    
    return job;
  }
  

  public String toString(){
    // Used as the source tag in every log line, for example "Interrogator key".
    return getClass().getSimpleName() + " " + uniqKey;
  }
  
  /**
   * Disables the gateways that use this interrogator, disconnects the interface, drops queued
   * orders and extrascan devices, then clears enabled and wakes run(). Workers stop at their next
   * loop check. Devices still queued for inquiry stay in the deque.
   */
  public void disable(){
    rootInst.log(ELogType.INF, toString(), "stopping...");
    for(Gateway gw : rootInst.getConfig().getProject().getGateways().values()){
      if(null != gw.getInterrogator() && this == gw.getInterrogator())
        gw.disable();
    }
    if(null != realIface) realIface.disconnect();
    ordersQueue.clear();
    esDevices.clear();
    enabled = false;
    synchronized (monitor) {
      monitor.notify();  
    }
  }
  
  /**
   * Worker thread that takes devices from the deque one at a time. It ends after an idle timeout
   * or when enabled is cleared.
   */
  class InterrogatorTh extends Thread{
    
    public void run(){
      // The counter is raised by diqAdd before start(), so a diqAdd right after it sees the new count.
      rootInst.log(ELogType.INF, toString(), "inerrogator thread started");
      while(enabled){        
        // The poll does not block; when the deque is empty, the worker waits below instead.
        Device device = deviceInqQueue.poll();
        if(null == device){   
            synchronized (deviceInqQueue) {
              // diqAdd calls notifyAll on this same monitor, so a queued device ends the wait
              // early.
              try { deviceInqQueue.wait(TH_TIMEOUT);} catch (Exception e) { }
              device = deviceInqQueue.poll(); //again
              // A worker ends after one idle TH_TIMEOUT with nothing queued; its count drops under
              // the lock diqAdd holds, so the next diqAdd starts a fresh one if the count allows.
              if(null == device) { thCntr.getAndDecrement(); break; }  //no device to inquire, thread timeout
            }
        }        
        // While this count is raised, diqAdd treats the worker as busy.
        thActive.incrementAndGet();
        // A fresh snapshot for each inquiry; it replaces the device's stored one only on success.
        Datashot datashot = new Datashot(rootInst); 
        try{
          rootInst.log(ELogType.INF, toString(), "inerrogate " + device.toString());
          EProcResult pr = device.connect(false);
          if(pr == EProcResult.OK || pr == EProcResult.SENSELESS){
            // A successful connect ends any asynchronous wait, so awake() no longer requeues this
            // device.
            synchronized (waiting) {
              waiting.remove(device);  
            }
            commandsCheck(device);
            // Devices with vendor 0 and device 1 count as SENSELESS and are not inquired.
            if(0==device.getVendorId() && 1 == device.getDeviceId()) pr = EProcResult.SENSELESS; //skip inquiry for this device
            else{
              rootInst.log(ELogType.INF, toString(), "inquiry " + device.toString());
              pr = device.inquiry(datashot); //inquiried by device interface
            }
            rootInst.log(ELogType.INF, toString(), "inquiry result:" + 
                                        (null == pr ? null : pr.toString())); 
            // IN_ORDER leaves the snapshot empty, so nothing below stores, reports or requeues it.
            if(pr == EProcResult.IN_ORDER) //in order, not need to readout
              datashot.setEmpty(); 
            else if(pr == EProcResult.SENSELESS)
              datashot = device.getDatashot(); //get real last datashot (inquiry aborted)                        
            else if (pr == EProcResult.OK) {
              rootInst.log(ELogType.INF, toString(),
                  device.toString() + ", measures:" + datashot.toString());
              datashot.setNetworkStatus(ENetworkStatus.OK);
              // Commands that succeed after an inquiry change the device, so it is queued at the
              // head for another inquiry.
              if(commandsCheck(device))
                diqAdd(device, true);
            } else {              
              switch(pr){
              case BAD_CONNECTION: datashot.setNetworkStatus(ENetworkStatus.UNSTABLE); break;
              case INVALID_DATA: datashot.setNetworkStatus(ENetworkStatus.INVALID_DATA); break;
              case IN_ORDER: datashot.setNetworkStatus(ENetworkStatus.OK); break;
              default: datashot.setNetworkStatus(ENetworkStatus.COMM_FAULT);
              }
            }
          }else if(EProcResult.ASYNC_WAIT == pr){
            rootInst.log(ELogType.INF, toString(), device.toString() + 
                                                            ", waiting connection");
            datashot.setNetworkStatus(ENetworkStatus.READY);
            synchronized (waiting) {
              waiting.add(device);
            }
          }else{
            datashot.setNetworkStatus(ENetworkStatus.UNREACHABLE);
            // A failed connect leaves the commands untried, so their repeat counter is lowered to
            // keep the failed connect from using up a try.
            device.getCommandsContainer().decRepeateCntr(); //so as not to increase inquiry trying
          }
        }catch(Exception _e){
          _e.printStackTrace();               
          rootInst.log(ELogType.ERR, _e);
          datashot.setNetworkStatus(ENetworkStatus.FAULT);          
          rootInst.log(ELogType.INF, toString(), 
                       "inquiry fail[" + Integer.toString(datashot.getRepeateCounter()) + "] " + 
                                         "for " + device.toString());   
        }        
        
        // The disconnect runs after every outcome, including exceptions caught above.
        device.disconnect(false);
        if(ENetworkStatus.READY != datashot.getNetworkStatus())
          if(ENetworkStatus.OK == datashot.getNetworkStatus() && 
             1 == device.getDatashot().getRepeateCounter()){
            rootInst.log(ELogType.INF, toString(), 
              "inquiry done for " + device.toString() + ", network status:" + datashot.getNetworkStatus());
          }else{
            rootInst.log(ELogType.INF, toString(), 
              "Inquiry done for " + device.toString() + ", network status:" + 
              datashot.getNetworkStatus() + ", rpt.N:" + device.getDatashot().getRepeateCounter());
          }
        if(!datashot.isEmpty() && ENetworkStatus.READY != datashot.getNetworkStatus()){
          // On failure, the status is copied to the device's stored snapshot. The device is
          // requeued at the tail while repeats remain; after that, the counter is reset and the
          // device is not requeued here.
          if(ENetworkStatus.OK != datashot.getNetworkStatus()){
            device.getDatashot().setNetworkStatus(datashot.getNetworkStatus());
            if(device.getDatashot().hasNextRepeate()){ //if inquiry unsuccess, return inq to diqQueue (in diqAdd)
              diqAdd(device, false);
            }else device.getDatashot().resetRepeateCounter();
          }else{
            device.getDatashot().resetRepeateCounter();
            // Under BY_CLIENT, the measures go to the event handler and the stored snapshot is
            // kept. Otherwise, the new snapshot is stored and the communicator is forced.
            if(EControllerType.BY_CLIENT == rootInst.getConfig().getProject().getController().getType()){              
              InformEventHandler meHandler = rootInst.getMeHandler();
              if(null != meHandler)
                meHandler.measuresEvent(device.getId(), datashot.getFullMeasures());
            }else{
              device.setDatashot(datashot);            
              rootInst.getCommunicator().force(); //force info obj to controller
            }
          }
        } 
        // Lowered before the requeue below, so that diqAdd call sees this worker as free.
        thActive.decrementAndGet();
        // Orders still pending in the commands container get the device queued again at the tail.
        if(!deviceInqQueue.contains(device) && device.getCommandsContainer().hasOrder()){
          diqAdd(device, false); //to be executed in diq cycle
        }
      }//while(thread enabled)
      rootInst.log(ELogType.INF, toString(), "inerrogator thread stopped");
    }//thread run
    
    
  }
  
  
  /**
   * add device to inquire queue
   * devices with _first are inserted at the head
   */
  void diqAdd(Device _device, boolean _first) {
    // Locking the deque keeps the duplicate check and the insert atomic with respect to other
    // callers. It is also the monitor that idle workers wait on.
    synchronized (deviceInqQueue) {
      if (!deviceInqQueue.contains(_device)) {        
        if (_first) {
          deviceInqQueue.addFirst(_device);
        } else {
          deviceInqQueue.addLast(_device);
        }
        deviceInqQueue.notifyAll();
        rootInst.log(ELogType.INF, toString(),          
              "added order for device:" + _device.toString());
        // A worker is started only when every started worker is busy and the limit allows. With
        // thMax 2, thCntr 1 and thActive 1, a second worker starts; with thActive 0, the existing
        // worker takes the device.
        if(thActive.get() >= thCntr.get() && thCntr.get() < thMax ){
          thCntr.incrementAndGet();
          new InterrogatorTh().start();
        }
      }     
    }
  }
  
  /**
   * Returns true only when the parent gateway instance supports extrascan, the device instance
   * does too, and the gateway reports extrascan enabled for the device's interface type. A device
   * without a gateway gives false.
   */
  private boolean isExtrascanByGateway(Device _device){
    boolean extrascanSupported = false; 
    Gateway gw = _device.getParentGateway();
    if(null != gw){
      GatewayInstance gi = gw.getInstance();
      extrascanSupported = null != gi && gi instanceof GatewayESInstance &&
                           _device.getInstance() instanceof DeviceESInstance &&
                           ((GatewayESInstance)gi).getExstrascanEnabled(_device.getInstance().getIface().getType());            
    }
    return extrascanSupported;
  }

  public RealInterface getRealIface() {
    return realIface;
  }
}
