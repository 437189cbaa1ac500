package ru.p5277.controller.base.local.scenarios.triggers;

import java.text.ParseException;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

/**
 * Правило триггера сценария
 */
public abstract class SRTrigger extends ScenarioRule {
  /**
   * Builds the trigger named by the parameter type; NO_TRIGGER gives null, so callers must handle
   * a missing trigger. Unknown types are logged and give no rule.
   */
  public static SRTrigger get(c5277Instance _rootInst,ScenarioParam _sp) throws ParseException {
    switch(_sp.getType()) {
      case NO_TRIGGER: {
        return null;
      }
      case COMMON_TRIGGER: {
        return new CommonTrigger(_rootInst,_sp);
      }
      
      default:
        _rootInst.log("Unsupported trigger type:"+_sp.toString());
        return null;
    }
  }
  
  /**
   * The constructor only passes the arguments to the base rule.
   */
  public SRTrigger(c5277Instance _rootInst,ScenarioParam _param) {
    super(_rootInst,_param);
  }

  /**
   * Метод возвращает отметку необходимости исполнения действия.<br>
   * Возможны варианты:
   * <ul>
   * <li>true - необходимо выполнить действие</li>
   * <li>false - необходимо отменить действие, если оно было выполнено</li>
   * <li>null - действие не изменилось, ничего делать не нужно</li>
   * </ul>
   * @param _execTimestamp - текущее время выполнения
   * @param _needExecute - основание к выполнению действия / null - если основание не было инициировано с последнего прогона.
   * @return Boolean - вышеописанный результат исполнения
   */
  public abstract Boolean isAllowed(long _execTimestamp,Boolean _needExecute);

  /**
   * The default has nothing to reset; triggers with state override it.
   */
  @Override
  public void reset() {
  }
}
