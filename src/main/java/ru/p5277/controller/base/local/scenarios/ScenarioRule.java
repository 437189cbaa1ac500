package ru.p5277.controller.base.local.scenarios;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Base of every scenario rule (reason, factor, period, condition, trigger, inform, control),
 * built from one scenario param.
 */
public abstract class ScenarioRule
{
	protected c5277Instance rootInst;
	protected ScenarioParam param;

	/**
	 * Subclasses read the rule's settings from param; getParam returns this same object, as passed
	 * in.
	 */
	public ScenarioRule(c5277Instance _rootInst, ScenarioParam _param)
	{
		rootInst = _rootInst;
		param = _param;
	}

	public ScenarioParam getParam()
	{
		return param;
	}

	/**
	 * Drops the rule's run-time state, as when its group starts.
	 */
	public abstract void reset();
}
