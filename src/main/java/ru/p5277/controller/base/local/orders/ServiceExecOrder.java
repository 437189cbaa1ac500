/*
 * Runs a service library action with a set of configuration records and reports progress and
 * result through the communicator. exec claims a static busy flag, queues this order and works on
 * a background thread. That thread loads the library instance, initialises it with callbacks and
 * runs the action, updating the order's result and progress. A second order arriving while one
 * runs is answered with BUSY at once.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceExecInstance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServiceExecOrder extends EPROrder {
    /**
     * Empty by default, so getWObjs always has an ACTION value to write.
     */
    private String action = "";
    /**
     * Keyed by record id, so a second record with the same id replaces the first.
     */
    private HashMap<Integer, ConfigurationRecord> crs = new HashMap<Integer, ConfigurationRecord>();

    private int serviceTypeId;
    /**
     * Created on first execution inside the worker thread, then kept for this order.
     */
    private ServiceExecInstance sei = null;

    /**
     * Static, so at most one ServiceExecOrder of any instance runs at a time.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);


    public ServiceExecOrder(c5277Instance _rootInst,long _sessionId,wObject _wObj) throws Exception {
        super(_rootInst,_sessionId,EControllerOrderType.SERVICE_EXEC,_wObj);
        this.serviceTypeId = _wObj.get(wDict.SERVICE_TYPE_ID).getInteger();
        if(_wObj.contains(wDict.ACTION))
            this.action = _wObj.get(wDict.ACTION).getString();
        // A null lookup result is skipped, leaving crs empty.
        wArray wItems = (wArray)_wObj.get(wDict.ITEMS);
        if(null != wItems) {
            for(wObject wItem : wItems.getItems()) {
                CConfigurationRecord cr = new CConfigurationRecord(wItem);
                this.crs.put(cr.getId(), cr);
            }
        }
    }

    public wObject getWObjs() throws Exception {
        wObject wresult = super.getWObjs();
        wresult.add(new wNumber(wDict.SERVICE_TYPE_ID,this.serviceTypeId));
        wresult.add(new wString(wDict.ACTION,action));
        wArray wItems = new wArray(wDict.ITEMS);
        // Records are written sorted by id so the output order does not depend on hashing; for
        // example, ids 7, 2 and 5 go out as 2, 5, 7.
        LinkedList<ConfigurationRecord> sortedCRs = new LinkedList<ConfigurationRecord>(crs.values());
        sortedCRs.sort(new Comparator<ConfigurationRecord>() {
            public int compare(ConfigurationRecord cr1,ConfigurationRecord cr2) {
                return Integer.compare(cr1.getId(),cr2.getId());
            }
        });
        for(ConfigurationRecord cr : sortedCRs)
            wItems.add(CConfigurationRecord.getWObjs(cr));
        wresult.add(wItems);
        return wresult;
    }

    public void exec() {
        // Only the caller that flips false to true starts work, and the flag is cleared at the end
        // of the worker thread.
        if(busy.compareAndSet(false,true)) {
            // The order is queued before the work starts, so each later force sends its current
            // progress and result.
            rootInst.getCommunicator().addOrder(this);
            rootInst.getCommunicator().force();
            new Thread(new Runnable() {
                public void run() {
                    rootInst.log(ELogType.ERR,"###1");
                    // A load failure records FAULT, which the next check keeps instead of
                    // replacing it with UNSUPPORTED.
                    if(null == sei) {
                        try {
                            sei = (ServiceExecInstance)rootInst.getLoader().createInstance(EContentType.SERVICE_LIBRARY,serviceTypeId,null,rootInst);
                        } catch (Exception ex) {
                            rootInst.log(ELogType.ERR,ex);
                            setEpr(EProcResult.FAULT);
                        }
                    }
                    if(null == sei) {
                        if(EProcResult.FAULT != getEpr())
                            setEpr(EProcResult.UNSUPPORTED);
                    } else try {
                        EProcResult result = sei.init(null, new ServiceHandler() {
                            // Attaches the service's handler to every detector registered for that
                            // interface type; an unknown type does nothing.
                            public void ifaceDetectorAttach(EInterfaceType eit, InterfaceDetectHandler idh) {
                                HashSet<InterfaceDetector> ids = rootInst.getConfig().getProject().getController().getDetectors().get(eit);
                                if(null != ids) {
                                    for(InterfaceDetector detector : ids) {
                                        detector.attach(idh,false);
                                    }
                                }

                            }

                            public void ifaceDetectorDettach(EInterfaceType eit, InterfaceDetectHandler idh) {
                                HashSet<InterfaceDetector> ids = rootInst.getConfig().getProject().getController().getDetectors().get(eit);
                                if(null != ids) {
                                    for(InterfaceDetector detector : ids) {
                                        detector.dettach(idh);
                                    }
                                }
                            }

                            // known trims pnpInfos in place, and an add order is queued only for
                            // entries the project does not have yet.
                            public void attach(LinkedList<PnPInfo> pnpInfos) {
                                if(PnPDevicesAddOrder.known(rootInst.getConfig().getProject(), pnpInfos))
                                    return;
                                rootInst.getCommunicator().addOrder(new PnPDevicesAddOrder(rootInst,pnpInfos));
                                rootInst.getCommunicator().force();
                            }

                            // For example, vendorId 3 and deviceId 5 give (3 << 16) + 5 = 196613.
                            // The halves stay apart only while deviceId is below 65536.
                            public Instance loadInstance(int vendorId,int deviceId,boolean isGateway) {
                                // library type id: vendor id in the upper 16 bits, device id in the lower
                                return rootInst.getLoader().createInstance(isGateway ? EContentType.GATEWAY_LIBRARY : EContentType.DEVICE_LIBRARY,
                                        (vendorId << 16) + deviceId,null,rootInst);
                            }

                            // Returns null rather than an empty list when there is no project. A
                            // null vendorId matches every vendor, and gateways without a loaded
                            // instance are left out.
                            public LinkedList<GatewayInstance> getGateways(Integer vendorId) {
                                Project project = rootInst.getConfig().getProject();
                                if(null == project)
                                    return null;
                                LinkedList<GatewayInstance> result = new LinkedList<>();
                                for(Gateway gw : project.getGateways().values()) {
                                    if ((null == vendorId || gw.getVendorId() == vendorId) && null != gw.getInstance())
                                        result.add(gw.getInstance());
                                }
                                return result;
                            }
                        });
                        // The action runs only after a successful init, and otherwise the init
                        // result becomes the order's result.
                        if(EProcResult.OK == result) {
                            result = sei.exec(action, crs, sn, lang, new Instance.ProgressHandler() {
                                public void update(EProcResult epr, int _progress) {
                                    // Throttles updates so each one pushes only when a result is
                                    // given, on the first call, or after progress rises by 5 or
                                    // more since the last push. From 10, an update at 13 is
                                    // dropped and one at 15 is sent.
                                    if (null != epr || null == percents || _progress - percents >= 5) {
                                        percents = _progress;
                                        ServiceExecOrder.this.setProgress((byte) _progress);
                                        if (null != epr)
                                            ServiceExecOrder.this.setEpr(epr);
                                        rootInst.getCommunicator().force();
                                    }
                                }
                            });
                        }
                        // IN_ORDER leaves the result to come later through the progress handler,
                        // and any other value is stored now.
                        if(EProcResult.IN_ORDER != result)
                            setEpr(result);
                    } catch (Exception ex) {
                        rootInst.log(ELogType.ERR,ex);
                        setEpr(EProcResult.FAULT);
                    }
                    // Reached after every path above, because their exceptions are caught, so the
                    // next order can claim the flag.
                    busy.set(false);
                    rootInst.getCommunicator().force();
                }
            }).start();
        } else {
            // While another service order runs, this one is answered at once as BUSY with progress
            // 100 and never executes.
            setEpr(EProcResult.BUSY);
            setProgress((byte)100);
            rootInst.getCommunicator().addOrder(this);
            rootInst.getCommunicator().force();
        }
    }


    /**
     * Returns the order's own map, not a copy.
     */
    public HashMap<Integer, ConfigurationRecord> get_crs() {
        return crs;
    }

}
