/*
 * Keeps the pending and finished commands in a list of at most 128, alongside one-shot timer tasks
 * that are scheduled per channel. The commands list and the scheduleTasks map are separate locks;
 * scheduleTasks also guards the lazily created timer. A normal add cancels any schedule on the
 * command's channel first, while an add made by a schedule does not. In BY_CLIENT controller mode,
 * finished or failed commands leave the list; in other modes they stay with their result set.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EControllerType;

public class CommandsContainer {
    /**
     * When this is exceeded, checkSize drops commands from the front.
     */
    private int MAX_SIZE = 128;
    
    private c5277Instance rootInst;
    
    private final LinkedList<Command> commands = new LinkedList<>();
    
    private Timer scheduleTimer;
    
    /**
     * The begin task is keyed by channel number, the end task by channel | 0x80 (channel 3 uses 3
     * and 131). Channels must stay below 0x80, or a begin key such as 0x83 equals channel 3's end
     * key.
     */
    private Map<Integer, TimerTask> scheduleTasks = new HashMap<>();
    
    public CommandsContainer(c5277Instance _rootInst) {
        rootInst = _rootInst;
    }
    
    /**
     * True as soon as any command still has a null result.
     */
    public boolean hasOrder() {
        boolean result = false;
        
        synchronized (commands) {
            for(Command command : commands) {
                if(null == command.getResult()) {
                    result = true;
                    break;
                }
            }
            
            return result;
        }
    }
    
    /**
     * Advances every command's retry counter; after its third call a command is marked failed.
     * Failed commands are gathered first because removing from the list inside the for-each would
     * throw ConcurrentModificationException.
     */
    public void decRepeateCntr() {
        synchronized (commands) {
            HashSet<Command> forRemove = new HashSet<>();
            for (Command command : commands) {
                if(!command.hasNextRepeate()) {
                    command.setResult(false);
                
                    if(EControllerType.BY_CLIENT == rootInst.getConfig().getProject().getController().getType()) {
                        forRemove.add(command);
                    }
                }
            }
            
            commands.removeAll(forRemove);
        }
    }
    
    public void addScheduleTask(int _channelNum, TimerTask _beginTT, long _beginDelay, TimerTask _endTT, long _endDelay) {
        synchronized(scheduleTasks) {
            // The end task is kept under the channel number with bit 0x80 set
            TimerTask oldTT = scheduleTasks.put(_channelNum, _beginTT);
            // Without an end task the begin task is also stored under the end key, so a later
            // overwrite or cancel still finds it there.
            TimerTask oldEndTT = scheduleTasks.put(_channelNum | 0x80, null == _endTT ? _beginTT : _endTT);

            // The previous begin and end tasks are both cancelled.
            if(null != oldTT) {
                rootInst.log(ELogType.INF, toString(), "schedule overwriten:"+_beginTT.toString());
                oldTT.cancel();
            }
            if(null != oldEndTT) {
                oldEndTT.cancel();
            }

            // Created on first use and set back to null by shutdown, which cancels it.
            if(null == scheduleTimer) {
                scheduleTimer = new Timer();
            }

            // Both runs are one-shot; the end delay counts from the start, so a begin delay of
            // 1000 and an end delay of 500 fire the end task at 1500 ms.
            scheduleTimer.schedule(_beginTT, _beginDelay);
            if(null != _endTT) {
                scheduleTimer.schedule(_endTT, _beginDelay+_endDelay);
            }
            rootInst.log(ELogType.INF, toString(), "schedule start: "+_beginTT.toString());
        }
    }
    
    /**
     * Drops only the map entries without cancelling, so tasks already on the timer still run.
     */
    public void removeScheduleTasks(int _channelNum) {
        synchronized (scheduleTasks) {
            scheduleTasks.remove(_channelNum);
            scheduleTasks.remove(_channelNum | 0x80);
        }
    }
    
    /**
     * Cancels the schedules for each channel in the batch, releases that lock, then appends the
     * whole batch and trims the list.
     */
    public boolean addAll(Collection<? extends Command> _commands) {
        synchronized (scheduleTasks) {
            for(Command command : _commands) {
                TimerTask tt = scheduleTasks.remove(command.getChannelNum());
                TimerTask endTT = scheduleTasks.remove(command.getChannelNum() | 0x80);
                if(null != tt) {
                    rootInst.log(ELogType.INF, toString(), "cancelling schedule: "+tt.toString());
                    tt.cancel();
                }
                if(null != endTT) {
                    endTT.cancel();
                }
            }
        }
        boolean result;
        synchronized (commands) {
            result = commands.addAll(_commands);
            checkSize();
        }
        return result;
    }
    
    public boolean add(Command _command, boolean _bySchedule) {
        boolean result;
        
        synchronized (commands) {
            // A scheduled add leaves the channel's schedule entries in place; other adds go
            // through add(Command), which cancels them.
            if(_bySchedule) {
                result = commands.add(_command);
                checkSize();
            }
            else {
                // Runs while the commands lock is held and then takes scheduleTasks, so the locks
                // nest in the order commands, then scheduleTasks.
                result = add(_command);
            }
        }
        
        return result;
    }
    
    public boolean add(Command _command) {
        synchronized (scheduleTasks) {
            TimerTask tt = scheduleTasks.remove(_command.getChannelNum());
            TimerTask endTT = scheduleTasks.remove(_command.getChannelNum() | 0x80);
            if(null != tt) {
                rootInst.log(ELogType.INF, toString(), "cancelling schedule: "+tt.toString());
                tt.cancel();
            }
            if(null != endTT) {
                endTT.cancel();
            }
        }
        
        boolean result;
        
        synchronized (commands) {
            result = commands.add(_command);
            checkSize();
        }
        
        return result;
    }
    
    /**
     * Stops the channel's schedule and marks its pending commands failed; those commands stay in
     * the list in every controller mode.
     */
    public void cancel(int _channelNum) {
        synchronized (scheduleTasks) {
            TimerTask tt = scheduleTasks.remove(_channelNum);
            TimerTask endTT = scheduleTasks.remove(_channelNum | 0x80);
            if(null != tt) {
                rootInst.log(ELogType.INF, toString(), "cancelling schedule: "+tt.toString());
                tt.cancel();
            }
            if(null != endTT) {
                endTT.cancel();
            }
        }

        synchronized (commands) {
            for(Command command : commands) {
                if(null == command.getResult() && command.getChannelNum() == _channelNum) {
                    command.setResult(false);
                    rootInst.log(ELogType.INF, toString(), "cancelling command: "+command.toString());
                }
            }
        }
    }
    
    /**
     * A shallow copy that callers can iterate outside the lock; the Command objects are still
     * shared with the list.
     */
    public LinkedList<Command> getCommandsCopy() {
        LinkedList<Command> list;
        
        synchronized (commands) {
            list = new LinkedList<>(commands);
        }
        
        return list;
    }
    
    public void shutdown() {
        synchronized(scheduleTasks) {
            if(null != scheduleTimer) {
                scheduleTimer.cancel();
                // The container outlives a project reload, so the next schedule needs a new timer.
                scheduleTimer = null;
            }
        }
        
        synchronized (commands) {
            commands.clear();
        }
        
    }
    
    /**
     * In BY_CLIENT mode the command is removed and _result is not recorded; otherwise the result
     * is set and the command stays.
     */
    public void setResult(Command _command, boolean _result) {
        if(EControllerType.BY_CLIENT == rootInst.getConfig().getProject().getController().getType()) {
            synchronized (commands) {
                commands.remove(_command);
            }
        }
        else {
            _command.setResult(_result);
        }
    }
    
    public void removeCommands(List<Command> _commands) {
        synchronized (commands) {
            commands.removeAll(_commands);
        }
    }
    
    // Drops the oldest commands above MAX_SIZE and carries the dropped count over to the new head
    private void checkSize() {
        // An empty list (addAll of nothing) has no head to carry the count.
        if(commands.isEmpty()) {
            return;
        }
        // Example: the head already has 2 lost records and the list has 130 entries, so two are
        // removed and the new head gets 4. Callers hold the commands lock.
        int lostRecords = commands.getFirst().getLostRecords();
        
        while(commands.size() > MAX_SIZE) {
            commands.removeFirst();
            lostRecords++;
        }
        
        commands.getFirst().setLostRecords(lostRecords);
    }
}
