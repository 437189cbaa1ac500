package ru.p5277.controller.base.local.scenarios;

import c5277_interfaces.enums.ELogType;

import c5277_interfaces.scenarios.SCMeasures;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosExecControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosStopControl;
import ru.p5277.controller.base.local.scenarios.controls.ShellExecControl;
import ru.p5277.controller.base.local.scenarios.factors.BlockerFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.informs.ScriptInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.reasons.EventReason;
import ru.p5277.controller.base.local.scenarios.reasons.MeasuresUpdateReason;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.local.scenarios.reasons.StartScenarioGroupReason;
import ru.p5277.controller.base.local.scenarios.reasons.StopScenarioGroupReason;
import ru.p5277.controller.base.local.scenarios.triggers.SRTrigger;

/**
 * Thread that runs the scenario groups handed to it: it starts and stops them through their
 * state, and takes explicit scenario executions and scenario launcher commands. It wakes every
 * PERIOD ms, or at once on force().
 * <p>Each pass evaluates every enabled scenario of every started group: all its reasons (group
 * start and stop reasons only as its group starts or stops), then, while there is a basis, its
 * conditions, external factors and periods. A firing reason, or a measure event, gives a new
 * basis: the result of those checks. A scenario with a measures update reason has its conditions
 * checked on every pass (so a measure condition sees each datashot) and keeps their current
 * result as its basis; others keep the basis while it holds. The trigger gets the basis on every
 * pass so its delay and repeats progress; without a trigger only a new or changed basis counts.
 * True from the trigger runs the controls and then the informs, false stops the scenario's
 * stoppable audio.
 */
public class ScenarioDispatcher extends Thread
{
	/**
	 * Longest wait between passes, in ms.
	 */
	private static final long PERIOD = 1000;

	private c5277Instance rootInst;
	/**
	 * Read by the loop without a lock, hence volatile.
	 */
	private volatile boolean enabled = true;
	private final Object lock = new Object();
	/**
	 * Set by force() under the lock. It keeps a wake-up that arrives during a pass, so the next
	 * wait is skipped instead of lost.
	 */
	private boolean haveRequest = false;
	/**
	 * Groups handed over by addGroups, kept until they are stopped.
	 */
	private final LinkedList<ScenarioGroup> groups = new LinkedList<>();
	private final LinkedList<Scenario> scenarios = new LinkedList<>();
	private final LinkedList<Command> commands = new LinkedList<>();
	/**
	 * Loop thread only: groups that reached STARTED, the basis last handed on per scenario, and
	 * the devices' measures, a new map only when some datashot changed.
	 */
	private final HashSet<ScenarioGroup> running = new HashSet<>();
	private final HashMap<Scenario, Boolean> bases = new HashMap<>();
	/**
	 * Compared by identity in evaluate and measures(), so it must be replaced and never changed in
	 * place.
	 */
	private HashMap<Long, DeviceMeasures> dms = new HashMap<>();

	public ScenarioDispatcher(c5277Instance _rootInst)
	{
		setName("ScenarioDispatcher");
		rootInst = _rootInst;
	}

	/**
	 * Asks to stop _old and to start _new; either may be null.
	 */
	public void addGroups(ScenarioGroup _new, ScenarioGroup _old)
	{
		synchronized(groups)
		{
			if(null != _old)
			{
				// _old is marked before _new. If the same group is passed as both, it ends as
				// START_REQUEST.
				_old.setState(EScenarioGroupState.STOP_REQUEST);
				// contains() keeps a group from being listed twice when it is requested again.
				if(!groups.contains(_old)) groups.add(_old);
			}
			if(null != _new)
			{
				_new.setState(EScenarioGroupState.START_REQUEST);
				if(!groups.contains(_new)) groups.add(_new);
			}
		}
		force();
	}

	/**
	 * Queues an explicit execution of the scenario.
	 */
	public void execute(Scenario _scenario)
	{
		synchronized(scenarios)
		{
			scenarios.add(_scenario);
		}
		force();
	}

	/**
	 * Queues an EXECUTE command sent to the scenario launcher.
	 */
	public void add_command(Command _command)
	{
		add_commands(Collections.singletonList(_command));
	}

	public void add_commands(Collection<Command> _commands)
	{
		synchronized(commands)
		{
			commands.addAll(_commands);
		}
		force();
	}

	@Override
	public void run()
	{
		rootInst.log(ELogType.INF, toString(), "started");
		while(enabled)
		{
			synchronized(lock)
			{
				try
				{
					// Waits only without a pending request. A timeout or a spurious wake-up just
					// gives an ordinary pass.
					if(!haveRequest) lock.wait(PERIOD);
				}
				catch(InterruptedException ex) {}
				haveRequest = false;
			}
			// After shutdown() no further pass runs.
			if(!enabled) break;

			LinkedList<ScenarioGroup> started = new LinkedList<>();
			LinkedList<ScenarioGroup> starting = new LinkedList<>();
			LinkedList<ScenarioGroup> stopping = new LinkedList<>();
			synchronized(groups)
			{
				// Iterates over a copy because stopped groups are removed from the list inside the
				// loop.
				for(ScenarioGroup group : new LinkedList<>(groups))
				{
					if(EScenarioGroupState.START_REQUEST == group.getState())
					{
						// Scenarios are reset before the group counts as STARTED. The group is in
						// starting for this pass only, so start reasons fire once.
						for(Scenario scenario : group.getScenariosCopy())
							scenario.reset();
						group.setState(EScenarioGroupState.STARTED);
						starting.add(group);
					}
					else if(EScenarioGroupState.STOP_REQUEST == group.getState())
					{
						// Only a group that reached running gets a stop pass. One stopped before
						// its first pass is dropped without stop reasons.
						if(running.remove(group)) stopping.add(group);
						group.setState(EScenarioGroupState.STOPPED);
						groups.remove(group);
					}
					// Placed after both branches, so a group switched to STARTED just above is
					// included.
					if(EScenarioGroupState.STARTED == group.getState()) started.add(group);
				}
			}
			LinkedList<Scenario> toExecute;
			synchronized(scenarios)
			{
				toExecute = new LinkedList<>(scenarios);
				scenarios.clear();
			}
			LinkedList<Command> toRun;
			synchronized(commands)
			{
				toRun = new LinkedList<>(commands);
				commands.clear();
			}

			// Added before any evaluation, so run() already finds groups that start on this pass.
			running.addAll(started);
			// One measures snapshot per pass, shared by every scenario.
			dms = measures();
			for(ScenarioGroup group : started)
				evaluate(group, starting.contains(group) ? StartScenarioGroupReason.class : null);
			// A stopping group is evaluated once more for its stop reasons, then reset.
			for(ScenarioGroup group : stopping)
			{
				evaluate(group, StopScenarioGroupReason.class);
				for(Scenario scenario : group.getScenariosCopy())
				{
					scenario.reset();
					bases.remove(scenario);
				}
			}
			for(Scenario scenario : toExecute)
				run(scenario);
			// The launcher's channel number is the id of the scenario to run.
			for(Command command : toRun)
			{
				Scenario scenario = null;
				for(ScenarioGroup group : started)
					if(null == scenario) scenario = group.getScenarios().get((long)command.getChannelNum());
				command.setResult(null != scenario && run(scenario));
				rootInst.getCommunicator().force();
			}
		}
		// On exit, the remaining groups are marked STOPPED without a stop-reasons pass.
		synchronized(groups)
		{
			for(ScenarioGroup group : groups)
				group.setState(EScenarioGroupState.STOPPED);
			groups.clear();
		}
		rootInst.log(ELogType.INF, toString(), "stopped");
	}

	/**
	 * The devices' measures by device id; the previous map is kept while no datashot changed, so a
	 * measures update reason fires only on new data.
	 */
	private HashMap<Long, DeviceMeasures> measures()
	{
		HashMap<Long, DeviceMeasures> result = new HashMap<>();
		boolean changed = false;
		Project project = rootInst.getConfig().getProject();
		if(null != project)
			for(Device device : project.getDevices().values())
			{
				Datashot shot = device.getDatashot();
				if(null == shot) continue;
				DeviceMeasures dm = dms.get(device.getId());
				if(null == dm || dm.getTimestamp() != shot.getTimestamp())
				{
					dm = new DeviceMeasures(device.getId(), device.getUId(), shot.getTimestamp(), shot.getMeasures());
					changed = true;
				}
				result.put(device.getId(), dm);
			}
		// Example: the same two devices with unchanged timestamps give back the old map, so no
		// update fires. A device losing its datashot changes the size and gives a new map.
		return changed || result.size() != dms.size() ? result : dms;
	}

	private void evaluate(ScenarioGroup _group, Class<?> _groupReason)
	{
		for(Scenario scenario : _group.getScenariosCopy())
		{
			try
			{
				// Disabled scenarios are skipped. An exception in one scenario is logged and the
				// others still run.
				if(!scenario.isDisabled()) evaluate(scenario, _groupReason);
			}
			catch(Exception ex)
			{
				rootInst.log(ELogType.ERR, scenario.toString(), ex);
			}
		}
	}

	/**
	 * One pass over the scenario's rules; _groupReason is the group reason class that fires now.
	 */
	private void evaluate(Scenario _scenario, Class<?> _groupReason) throws Exception
	{
		long ts = rootInst.getCurrentTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ts);
		StringBuilder log = new StringBuilder();
		Map<Integer, Object> eventMeasures = new HashMap<>();
		// Updated only when the map object is new this pass.
		if(_scenario.getDMs() != dms) _scenario.updateDMs(dms);
		boolean fired = false;
		boolean updated = false;
		SRReason basisReason = null;
		for(ScenarioRule rule : _scenario.getRulesByGroup(EScenarioGroup.REASON))
		{
			SRReason reason = (SRReason)rule;
			Boolean result;
			// Group reasons fire only when their class matches: start on the group's first pass,
			// stop on its stop pass.
			if(reason instanceof StartScenarioGroupReason || reason instanceof StopScenarioGroupReason) result = reason.getClass() == _groupReason;
			else if(reason instanceof EventReason) result = ((EventReason)reason).checkState(ts, calendar, eventMeasures, log);
			else if(reason instanceof MeasuresUpdateReason)
			{
				// A measures update reason never counts as fired. It sets updated and becomes the
				// basis reason, even over a reason seen earlier.
				basisReason = reason;
				updated |= ((MeasuresUpdateReason)reason).checkState(ts, dms);
				continue;
			}
			else result = reason.checkState(ts, calendar, log);
			// Otherwise the first reason seen is the basis reason.
			if(null == basisReason) basisReason = reason;
			if(Boolean.TRUE.equals(result)) log.append("REASON:").append(reason).append(", ");
			fired |= Boolean.TRUE.equals(result);
		}
		Boolean last = bases.get(_scenario);
		boolean state = basisReason instanceof MeasuresUpdateReason;
		// Stops here without a measures reason, without a firing reason, and without a true last
		// basis.
		if(!state && !fired && !Boolean.TRUE.equals(last)) return;
		AtomicBoolean isEvent = new AtomicBoolean(false);
		Map<Integer, MeasureReasonItem> mris = new HashMap<>();
		boolean value = check(_scenario, ts, basisReason, isEvent, mris);
		boolean fresh = fired || isEvent.get();
		// With no new basis, no new measures and no earlier basis, the result is not acted on.
		if(!fresh && !updated && null == last) return;
		value = value && allowed(_scenario, calendar);
		SRTrigger trigger = (SRTrigger)_scenario.getRulesByGroup(EScenarioGroup.TRIGGER).peekFirst();
		// With a trigger or a new basis the value is passed on. Otherwise only a change is: last
		// true and value true give null, last true and value false give false.
		Boolean need = fresh || null != trigger || !Boolean.valueOf(value).equals(last) ? Boolean.valueOf(value) : null;
		// Stored whatever the trigger then decides.
		bases.put(_scenario, value);
		Boolean run = need;
		if(null != trigger)
		{
			// A new basis restarts the trigger's delay.
			if(fresh && value) trigger.reset();
			// need may be null, meaning nothing new for the trigger.
			run = trigger.isAllowed(ts, need);
		}
		log.append("CONDITIONS/FACTORS/PERIOD:").append(value).append(", TRIGGER:").append(need).append("->").append(run);
		// Logs only passes that decided something.
		if(rootInst.isScenariosLogging() && null != run) rootInst.log(ELogType.INF, _scenario.toString(), log);
		if(Boolean.TRUE.equals(run)) act(_scenario, calendar, ts, eventMeasures, mris);
		else if(Boolean.FALSE.equals(run))
			for(ScenarioRule inform : _scenario.getRulesByGroup(EScenarioGroup.INFORM))
				((SRInform)inform).informStop(_scenario);
	}

	/**
	 * All conditions of the scenario; a measure condition gets the measures and _reason.
	 */
	private boolean check(Scenario _scenario, long _ts, SRReason _reason, AtomicBoolean _isEvent, Map<Integer, MeasureReasonItem> _mris)
	{
		boolean result = true;
		for(ScenarioRule rule : _scenario.getRulesByGroup(EScenarioGroup.CONDITION))
			result &= rule instanceof MeasureCondition ? ((MeasureCondition)rule).checkState(_ts, dms, _reason, _isEvent, _mris, new StringBuilder())
					: ((SRCondition)rule).checkState(_ts, new StringBuilder());
		return result;
	}

	/**
	 * External factors, then periods.
	 */
	private boolean allowed(Scenario _scenario, Calendar _calendar)
	{
		for(ScenarioRule rule : _scenario.getRulesByGroup(EScenarioGroup.EXTERNAL_FACTORS))
			if(!((BlockerFactor)rule).isAllowed()) return log(_scenario, "forbidden by " + rule.getParam());
		for(ScenarioRule rule : _scenario.getRulesByGroup(EScenarioGroup.PERIOD))
			if(!((SRPeriod)rule).isAllowed(_calendar)) return log(_scenario, "out of " + rule.getParam());
		return true;
	}

	private boolean log(Scenario _scenario, String _text)
	{
		if(rootInst.isScenariosLogging()) rootInst.log(ELogType.INF, _scenario.toString(), _text);
		return false;
	}

	/**
	 * An explicit run (execute, launcher command): its conditions, factors and periods decide, with
	 * no reason or trigger. Returns true when the scenario acted.
	 */
	private boolean run(Scenario _scenario)
	{
		try
		{
			// Only scenarios of a group that reached STARTED may run explicitly.
			if(_scenario.isDisabled() || !running.contains(_scenario.getScenarioGroup())) return log(_scenario, "not running, not executed");
			long ts = rootInst.getCurrentTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(ts);
			Map<Integer, MeasureReasonItem> mris = new HashMap<>();
			// The first reason, possibly null, is what measure conditions get.
			SRReason reason = (SRReason)_scenario.getRulesByGroup(EScenarioGroup.REASON).peekFirst();
			if(!check(_scenario, ts, reason, new AtomicBoolean(), mris) || !allowed(_scenario, calendar)) return log(_scenario, "conditions not met, not executed");
			act(_scenario, calendar, ts, new HashMap<>(), mris);
			return true;
		}
		catch(Exception ex)
		{
			rootInst.log(ELogType.ERR, _scenario.toString(), ex);
			return false;
		}
	}

	/**
	 * Runs the controls, then the informs, each on its own so that one failing rule stops no other.
	 */
	private void act(Scenario _scenario, Calendar _calendar, long _ts, Map<Integer, Object> _eventMeasures, Map<Integer, MeasureReasonItem> _mris)
	{
		ScenarioGroup group = _scenario.getScenarioGroup();
		for(ScenarioRule rule : _scenario.getRulesByGroup(EScenarioGroup.CONTROL))
		{
			StringBuilder sb = new StringBuilder();
			try
			{
				// Scenarios started by a control run on the next pass.
				if(rule instanceof ScenariosExecControl)
					for(Scenario scenario : ((ScenariosExecControl)rule).order(rootInst, group.getScenarios(), sb))
						execute(scenario);
				else if(rule instanceof ScenariosStopControl) ((ScenariosStopControl)rule).order(rootInst, group.getScenarios(), sb);
				else if(!(rule instanceof ShellExecControl) || rootInst.getShellExecuteAlowed()) ((SRControl)rule).order(rootInst, _calendar, sb);
				log(_scenario, "CONTROL " + rule.getParam() + ": " + sb);
			}
			catch(Exception ex)
			{
				rootInst.log(ELogType.ERR, _scenario.toString(), ex);
			}
		}
		Project project = rootInst.getConfig().getProject();
		// null without a project or for an unknown location id. Informs then get null.
		Location location = null == project ? null : project.getLocations().get(group.getLocationId());
		for(ScenarioRule rule : _scenario.getRulesByGroup(EScenarioGroup.INFORM))
		{
			try
			{
				if(rule instanceof ScriptInform)
				{
					HashMap<Long, SCMeasures> scms = new HashMap<>();
					// Script informs get the measures of every device from this pass.
					for(DeviceMeasures dm : dms.values())
						scms.put(dm.getId(), new SCMeasures(dm.getTimestamp(), dm.getMeasures()));
					((ScriptInform)rule).exec(location, _scenario, _ts, scms, true);
				}
				else ((SRInform)rule).inform(location, _scenario, _ts, _eventMeasures, _mris);
				log(_scenario, "INFORM " + rule.getParam());
			}
			catch(Exception ex)
			{
				rootInst.log(ELogType.ERR, _scenario.toString(), ex);
			}
		}
	}

	/**
	 * Wakes the loop at once.
	 */
	public void force()
	{
		synchronized(lock)
		{
			haveRequest = true;
			// Only the loop thread waits on lock, so a single notify is enough.
			lock.notify();
		}
	}

	public void shutdown()
	{
		// Cleared before force(), so the woken loop sees it and leaves without another pass.
		enabled = false;
		force();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
