/*
 * Allows a scenario only inside a crontab-like period made of five whitespace-separated fields: an
 * "HH:MM-HH:MM" window, a seven-character weekday mask, and lists of days, months and years.
 * isAllowed checks the weekday, then the time, then the day, month and year, and logs any
 * rejection when scenario logging is on.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class CrontabPeriod extends SRPeriod {
    private int startTime;
    private int endTime;
    private boolean[] dows=new boolean[7];
    private HashSet<Integer> days=new HashSet<>();
    private boolean daysUnlimit=false;
    private HashSet<Integer> months=new HashSet<>();
    private boolean monthsUnlimit=false;
    private HashSet<Integer> years=new HashSet<>();
    private boolean yearsUnlimit=false;

    public CrontabPeriod(c5277Instance _rootInst, ScenarioParam _param) throws ParseException {
        super(_rootInst, _param);

        String[] parts=_param.getValue().split("\\s");

        String[] timeParts=parts[0].split("-");
        String[] hourMinute=timeParts[0].split(":");
        // Each end of the window is stored as minutes since midnight, so "08:30" gives 8*60+30 =
        // 510. Both ends count as inside the window.
        startTime=Integer.parseInt(hourMinute[0])*60+Integer.parseInt(hourMinute[1]);
        hourMinute=timeParts[1].split(":");
        endTime=Integer.parseInt(hourMinute[0])*60+Integer.parseInt(hourMinute[1]);

        // Character i enables weekday i+1, counting from Monday, so "1111100" allows Monday to
        // Friday. Any character other than '1' disables that day.
        for (int dowIndex=0; dowIndex<7; dowIndex++) dows[dowIndex]='1'==parts[1].charAt(dowIndex);

        daysUnlimit=parse(parts[2], days, 1, 31);
        monthsUnlimit=parse(parts[3], months, 1, 12);
        yearsUnlimit=parse(parts[4], years, 2018, 3000);
    }

    /**
     * Fills _result from comma-separated values and "a-b" ranges, where "*" at either end of a
     * range means _min or _max. Returns true, meaning no restriction, when the whole field or any
     * bare element is "*". Example: "1-3,10" gives {1,2,3,10}.
     */
    boolean parse(String _str, HashSet<Integer> _result, int _min, int _max) {
        boolean result=false;
        _result.clear();

        if (_str.trim().equals("*")) {
            result=true;
        } else {
            for (String part: _str.split(",")) {
                if (part.contains("-")) {
                    String[] parts=part.split("-");
                    int min_=parts[0].trim().equals("*")?_min:Integer.parseInt(parts[0].trim());
                    int max_=parts[1].trim().equals("*")?_max:Integer.parseInt(parts[1].trim());
                    for (int index=min_; index<=max_; index++) _result.add(index);
                } else {
                    if (part.trim().equals("*")) {
                        result=true;
                        break;
                    } else {
                        _result.add(Integer.parseInt(part.trim()));
                    }
                }
            }
        }

        return result;
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public boolean isAllowed(Calendar _calendar) {
        boolean result=false;

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Shifting it to Monday=1 … Sunday=7 lets
        // dow-1 index the Monday-first mask.
        int dow=_calendar.get(Calendar.DAY_OF_WEEK)-1;
        if (0==dow) dow=7;
        if (dows[dow-1]) {
            int time=_calendar.get(Calendar.HOUR_OF_DAY)*60+_calendar.get(Calendar.MINUTE);
            // When start is later than end, the window wraps past midnight. "22:00-06:00" gives
            // 1320 and 360, so 12:00 (720) is rejected, while 23:00 (1380) and 05:00 (300) pass.
            if (((startTime<=endTime) && (time<startTime || time>endTime))
                || (startTime>endTime && (time<startTime && time>endTime))) {
                // nothing
            } else {
                // A field marked unlimited skips its set. MONTH is zero-based, so the month check
                // adds 1.
                if (!daysUnlimit && !days.contains(_calendar.get(Calendar.DAY_OF_MONTH))) {
                    // nothing
                } else if (!monthsUnlimit && !months.contains(_calendar.get(Calendar.MONTH)+1)) {
                    // nothing
                } else if (!yearsUnlimit && !years.contains(_calendar.get(Calendar.YEAR))) {
                    // nothing
                } else {
                    result=true;
                }
            }
        }

        if (rootInst.isScenariosLogging()) {
            if (!result) rootInst.log("Out of period range");
        }

        return result;
    }

}
