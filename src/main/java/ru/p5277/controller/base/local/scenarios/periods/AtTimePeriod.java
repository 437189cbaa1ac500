/*
 * Allows a scenario only during one minute of the day. The constructor splits the value "H:M" on
 * the colon once, and isAllowed passes only when the calendar's 24-hour hour and minute both
 * match.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class AtTimePeriod extends SRPeriod {
    private static final SimpleDateFormat sdf=new SimpleDateFormat("hh:mm");

    private int hh, mm;

    public AtTimePeriod(c5277Instance _rootInst, ScenarioParam _param) throws ParseException {
        super(_rootInst, _param);

        String[] tmp=_param.getValue().split(":");
        hh=Integer.parseInt(tmp[0]);
        mm=Integer.parseInt(tmp[1]);
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public boolean isAllowed(Calendar _calendar) {
        // HOUR_OF_DAY runs from 0 to 23, so "7:05" matches 07:05 and never 19:05.
        return _calendar.get(Calendar.HOUR_OF_DAY)==hh && _calendar.get(Calendar.MINUTE)==mm;
    }

}
