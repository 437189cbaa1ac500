package ru.p5277.controller.base.data;

import c5277_interfaces.PnPInfo;

import java.util.HashMap;

import ru.pp.w5277c.wprot.wObject;

/**
 * Обработчик событий для приложения.
 * 
 */
public interface InformEventHandler {
    
	/**
	 * Событие получения данных.
	 * @param _timestamp Временная метка
	 * @param _measures Измерения
	 */
    public void measuresEvent(long _timestamp, HashMap<Integer, Object> _measures);
    
	/**
	 * Событие Plug-n-play контроллера.
	 * @param _pnpInfo Информация о контроллере
	 */
    public wObject pnpEvent(PnPInfo _pnpInfo);
	
}
