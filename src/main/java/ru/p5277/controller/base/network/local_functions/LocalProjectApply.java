/*
 * Replaces the controller's project with one sent by a client with a valid session and saves the
 * configuration. The new project is stamped before it is constructed. An existing project's
 * license is carried over through updateLicense, using the old and new timestamps. Any exception
 * is logged and answered with FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectApply extends Function {
  public LocalProjectApply(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public wPacket parse() throws Exception {
    wPacket respPacket = new wPacket(EProtocolCode.UNSUPPORTED);

    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    try {
      wObject wProject = reqvPacket.getBody().get(wDict.PROJECT);
      // The stamp is the current time in milliseconds, negated; for example, 1000 becomes -1000.
      wProject.put(new wNumber(wDict.TIMESTAMP,System.currentTimeMillis() * -1));

      Project newProject = new Project(rootInst, wProject);

      Project oldProject = rootInst.getConfig().getProject();
      if(null != oldProject) {
        byte[] license = rootInst.getConfig().updateLicense(oldProject.getController().getLicense(),
            oldProject.getTimestamp(),
            newProject.getTimestamp());
        newProject.getController().setLicense(license);
      }

      // The project is set before save, so a failing save leaves the new project in memory while
      // the reply is FAULT.
      rootInst.getConfig().setProject(newProject);
      rootInst.getConfig().save();
      respPacket = new wPacket(EProtocolCode.OK);
    } catch(Exception ex) {
      rootInst.log(ELogType.ERR, ex);
      respPacket = new wPacket(EProtocolCode.FAULT);
    }

    return respPacket;
  }
}
