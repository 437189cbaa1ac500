package ru.p5277.controller.base.local.scenarios;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.commands.Command;

/**
 * Thread that runs the scenario groups handed to it: it starts and stops them through their
 * state, and takes explicit scenario executions and scenario launcher commands. It wakes every
 * PERIOD ms, or at once on force().
 */
public class ScenarioDispatcher extends Thread
{
	private static final long PERIOD = 1000;

	private c5277Instance rootInst;
	private volatile boolean enabled = true;
	private final Object lock = new Object();
	private boolean haveRequest = false;
	/**
	 * Groups handed over by addGroups, kept until they are stopped.
	 */
	private final LinkedList<ScenarioGroup> groups = new LinkedList<>();
	private final LinkedList<Scenario> scenarios = new LinkedList<>();
	private final LinkedList<Command> commands = new LinkedList<>();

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
				_old.setState(EScenarioGroupState.STOP_REQUEST);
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
					if(!haveRequest) lock.wait(PERIOD);
				}
				catch(InterruptedException ex) {}
				haveRequest = false;
			}
			if(!enabled) break;

			LinkedList<ScenarioGroup> started = new LinkedList<>();
			synchronized(groups)
			{
				for(ScenarioGroup group : new LinkedList<>(groups))
				{
					if(EScenarioGroupState.START_REQUEST == group.getState())
					{
						for(Scenario scenario : group.getScenariosCopy())
							scenario.reset();
						group.setState(EScenarioGroupState.STARTED);
					}
					else if(EScenarioGroupState.STOP_REQUEST == group.getState())
					{
						group.setState(EScenarioGroupState.STOPPED);
						groups.remove(group);
					}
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

			// RULE EVALUATION GOES HERE (not written yet): evaluate the rules of the groups in
			// 'started', run the scenarios in 'toExecute' and the launcher commands in 'toRun'
			// (and set their results). Until then they are only logged, and no result is set.
			for(Scenario scenario : toExecute)
				rootInst.log(ELogType.INF, toString(), "execute requested, no rule evaluation yet: " + scenario);
			for(Command command : toRun)
				rootInst.log(ELogType.INF, toString(), "launcher command, no rule evaluation yet: " + command);
		}
		synchronized(groups)
		{
			for(ScenarioGroup group : groups)
				group.setState(EScenarioGroupState.STOPPED);
			groups.clear();
		}
		rootInst.log(ELogType.INF, toString(), "stopped");
	}

	/**
	 * Wakes the loop at once.
	 */
	public void force()
	{
		synchronized(lock)
		{
			haveRequest = true;
			lock.notify();
		}
	}

	public void shutdown()
	{
		enabled = false;
		force();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
