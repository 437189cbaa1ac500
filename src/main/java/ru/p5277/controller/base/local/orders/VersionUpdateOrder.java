/*
 * Starts a download of the latest version with a given id and length, replacing any LAST_VERSION
 * downloader already registered. It does nothing without both values, or when the controller type
 * rules it out.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.network.download.Downloader;
import ru.p5277.controller.base.network.download.LastVersionDownloader;
import ru.pp.w5277c.wprot.wObject;

public class VersionUpdateOrder extends Order {
    /**
     * Both are optional when parsed, but exec does nothing unless both are set.
     */
    private Long id;
    private Integer length;

    public VersionUpdateOrder(c5277Instance _rootInst,Long _sessionId,EControllerOrderType _type,wObject _wOrder) throws Exception {
        super(_rootInst,_sessionId,_type,_wOrder);
        if(_wOrder.contains(wDict.ID))
            this.id = _wOrder.get(wDict.ID).getLong();
        if(_wOrder.contains(wDict.LENGTH))
            this.length = _wOrder.get(wDict.LENGTH).getInteger();
    }

    @Override
    public void exec() {
        if(null == id || null == length)
            return;
        Downloader downloader;
        Project project = rootInst.getConfig().getProject();
        // A download happens only when a project exists and its controller type is none of CLOUD,
        // RELEASED, MOBILE_DEVICE or BY_CLIENT.
        if(null != project && EControllerType.CLOUD != project.getController().getType()) {
            if (null != project && EControllerType.RELEASED != project.getController().getType()) {
                if (null != project && EControllerType.MOBILE_DEVICE != project.getController().getType()) {
                    if (null != project && EControllerType.BY_CLIENT != project.getController().getType()) {
                        // The old downloader is shut down before the new one is registered under
                        // the same key, so only one LAST_VERSION download is kept.
                        downloader = rootInst.getCommunicator().getDownloader(EContentType.LAST_VERSION);
                        if (null != downloader)
                            downloader.shutdown();
                        downloader = new LastVersionDownloader(rootInst, id, length);
                        rootInst.getCommunicator().addDownaloder(EContentType.LAST_VERSION, downloader);
                        // Started only after registration, so the communicator already holds it
                        // while it runs.
                        downloader.start();
                    }
                }
            }
        }
    }
}
