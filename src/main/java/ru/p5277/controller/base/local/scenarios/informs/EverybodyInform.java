/*
 * Inform rule for the EVERYBODY_INFORM type; all parsing, audio and message delivery come
 * unchanged from SRInform.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class EverybodyInform extends SRInform{

    public EverybodyInform(c5277Instance _rootInst, ScenarioParam _param) throws Exception{
        super(_rootInst, _param);
    }
}
