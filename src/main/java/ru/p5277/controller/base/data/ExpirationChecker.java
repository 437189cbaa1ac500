/*
 * Periodic task that finds enabled devices whose last OK data is older than the project's
 * expiration time, using lastDataTimestamp from each device's Datashot.
 */
package ru.p5277.controller.base.data;

import c5277_interfaces.enums.ELogType;

import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;

/**
 * Задача проверки устаревания данных устройств.
 *  
 */
public class ExpirationChecker extends TimerTask {
	//Экземпляр
    private c5277Instance inst;
	//Таймер
    private Timer timer = new Timer(true);
    
	/**
	 * Конструктор.
	 * @param _inst Экземпляр
	 */
    public ExpirationChecker(c5277Instance _inst) {
        super();
        inst = _inst;
    }

    @Override
    public void run() {
        try {
            // The long literal makes the product long; an expiration time of 5 subtracts 300000
            // from the current time.
            long timestamp = inst.getCurrentTime() - ( inst.getConfig().getProject().getExpirationTime() * 60 * 1000l );
            for(Device device : inst.getConfig().getProject().getDevices().values()) {
                // A device never set to OK keeps lastDataTimestamp at 0, so it always falls below
                // the cutoff.
                if(device.getEnabled() && device.getDatashot().getLastDataTimestamp() < timestamp) {
                    //TODO сброс значений для данного устройства
                }
            }
        }
        catch(Exception ex) {
            // The exception is caught so it does not escape run(), where it would end the Timer
            // thread.
            ex.printStackTrace();
            inst.log(ELogType.ERR, ex);
        }
    }
    
}
