/*
 * Allows a scenario only between two absolute moments. The value is split on "-" into a start and
 * an end, each parsed with the "HH:mm dd.MM.yyy" pattern. isAllowed accepts any calendar from
 * start to end inclusive and logs rejections when scenario logging is on.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class SimplePeriod extends SRPeriod {
    private static final SimpleDateFormat sdf=new SimpleDateFormat("HH:mm dd.MM.yyy");

    private Calendar start=Calendar.getInstance();
    private Calendar end=Calendar.getInstance();

    public SimplePeriod(c5277Instance _rootInst, ScenarioParam _param) throws ParseException {
        super(_rootInst, _param);

        String[] tmp=_param.getValue().split("-");
        start.setTime(sdf.parse(tmp[0].trim()));
        end.setTime(sdf.parse(tmp[1].trim()));
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public boolean isAllowed(Calendar _calendar) {
        // Both bounds are inclusive, because a calendar equal to start or end is neither before
        // nor after it.
        boolean result=(!_calendar.before(start)) && (!_calendar.after(end));
        if (rootInst.isScenariosLogging()) {
            if (!result) rootInst.log("Out of period range");
        }

        return result;
    }

}
