/*
 * Fires at random, at most once per calendar minute, with probability val1/val2 taken from the
 * value "val1/val2". For "1/10", it fires on average in one drawn minute out of ten.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.security.SecureRandom;
import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class RandomReason extends SRReason {
    private int val1=0, val2=0;
    private int lastExec=-1;

    private static final SecureRandom rnd=new SecureRandom();

    public RandomReason(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);

        try {
            String[] tmp=_param.getValue().split("/");
            val1=Integer.parseInt(tmp[0].trim());
            val2=Integer.parseInt(tmp[1].trim());
        } catch (Exception ex) {ex.printStackTrace();}
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        boolean result=false;

        int minute=_calendar.get(Calendar.MINUTE);
        // lastExec holds the minute of the hour of the last draw, so repeated calls within that
        // minute draw nothing and return false.
        if (lastExec!=minute) {
            lastExec=minute;
            // nextInt draws uniformly from 0 to val2-1. A draw below val1 fires and is written to
            // _logSB.
            int val=rnd.nextInt(val2);
            if (val<val1) {
                _logSB.append("val1:").append(val1)
                        .append(", val2:").append(val2)
                        .append(", val:").append(val);
                result=true;
            }
        }

        return result;
    }

}
