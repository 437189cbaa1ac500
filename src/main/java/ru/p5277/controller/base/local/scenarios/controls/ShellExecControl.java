/*
 * Runs a shell command line stored base64-encoded in the parameter. The constructor decodes it to
 * UTF-8 text, and order launches it through Runtime.exec when the instance allows shell execution.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.Utils;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ShellExecControl extends SRControl {

    private Scenario scenario;
    private String path;

    public ShellExecControl(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);
        scenario = _scenario;
        try {
            // If decoding fails, path stays null, and order then returns false.
            path = new String(Utils.parseBase64Binary(_param.getValue()), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid = true;

        return valid;
    }

    @Override
    public boolean order(c5277Instance _rootInst, Calendar _calendar, StringBuilder _sb) {
        // Returns false without acting when shell execution is off or the path is null or empty.
        if (!_rootInst.getShellExecuteAlowed() || null == path || path.isEmpty()) {
            return false;
        }
        // The path is appended before launching. Runtime.exec splits it on whitespace into program
        // and arguments, and does not wait for the process. Exceptions are ignored, and true is
        // returned anyway.
        try {
            _sb.append(path);
            Runtime.getRuntime().exec(path);
        } catch (Exception _ex) {
        }
        return true;
    }
}
