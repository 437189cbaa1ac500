/*
 * Builds the wObject tree for one notification that inform rules pass to the communicator. The
 * constructor writes a sequence number, param id, scenario id and execution time. When it is given
 * a message collection, it also writes an ITEMS entry describing those messages by type.
 * addMeasure and addEventMeasure append to the same tree, creating their arrays on first use, and
 * getWObjs returns that tree itself rather than a snapshot. So values added after getWObjs still
 * show up in the returned object. The sent flag only goes from false to true, through setSent.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.scenarios.info.messages.EmailMessage;
import c5277_interfaces.scenarios.info.messages.IMMessage;
import c5277_interfaces.scenarios.info.messages.Message;
import c5277_interfaces.scenarios.info.messages.PushMessage;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class InformMessage{
    /**
     * Static, so it is shared by every message in the process; each new message takes the next
     * number, starting at 0, no matter which rule created it.
     */
    private static final AtomicLong sn = new AtomicLong(0);
    private long paramId;
    private long locationId;
    private long scenarioId;
    private wArray wMeasures;
    private wArray wEMeasures;
    private boolean isSent = false;
    private wObject wObjs;

    /**
     * Used by SRInform.inform; with no message collection, the tree gets no ITEMS entry.
     */
    public InformMessage(c5277Instance _rootInst, long _paramId, long _locationId, long _scenarioId, long _execTimestamp) throws Exception{
        this(_rootInst, _paramId, _locationId, _scenarioId, _execTimestamp, null);
    }

    public InformMessage(c5277Instance _rootInst, long _paramId, long _locationId, long _scenarioId, long _execTimestamp, Collection<Message> _messages) throws Exception{
        paramId = _paramId;
        locationId = _locationId;
        scenarioId = _scenarioId;
        wObjs = new wObject();
        // The location id is kept only in a field, for getLocationId and toString; it is never
        // written into the tree.
        wObjs.add(new wNumber(wDict.SN, sn.getAndIncrement()));
        wObjs.add(new wNumber(wDict.PARAM_ID, _paramId));
        wObjs.add(new wNumber(wDict.SCENARIO_ID, _scenarioId));
        wObjs.add(new wNumber(wDict.TIME, _execTimestamp));
        // An empty, non-null collection, such as a script that returns true without adding
        // messages, still adds ITEMS holding one empty item.
        if(null != _messages){
            wObject wItems = new wObject(wDict.ITEMS);
            wObjs.add(wItems);
            // Only one item object is created, and each message in the collection appends its own
            // fields to that same item in iteration order.
            wObject wItem = new wObject();
            wItems.add(wItem);
            for(Message message : _messages){
                wItem.add(new wString(wDict.TYPE_ID, message.getType().getLetter()));
                wArray wUsers = new wArray(wDict.USERS);
                wItem.add(wUsers);
                for(Long userId : message.getUsers()){
                    wUsers.add(new wNumber(userId));
                }
                // A type outside these four cases keeps only its type letter and users array.
                switch(message.getType()){
                    case EMAIL:{
                        wItem.add(new wString(wDict.TITLE, ((EmailMessage)message).getTitle()));
                        wItem.add(new wString(wDict.BODY, message.getText()));
                        wArray wattach = new wArray(wDict.ITEMS);
                        wItem.add(wattach);
                        // Each attachment becomes an object with its map key as NAME and its
                        // mapped string as BODY.
                        for(String name : ((EmailMessage)message).getAttach().keySet()){
                            wObject wAttachItem = new wObject();
                            wattach.add(wAttachItem);
                            wAttachItem.add(new wString(wDict.NAME, name));
                            wAttachItem.add(new wString(wDict.BODY, ((EmailMessage)message).getAttach().get(name)));
                        }
                        break;
                    }
                    case IM:{
                        wItem.add(new wString(wDict.TITLE, ((IMMessage)message).getTitle()));
                        wItem.add(new wString(wDict.BODY, message.getText()));
                        break;
                    }
                    case SMS:{
                        wItem.add(new wString(wDict.BODY, message.getText()));
                        break;
                    }
                    case PUSH:{
                        wItem.add(new wString(wDict.TITLE, ((PushMessage)message).getTitle()));
                        wItem.add(new wString(wDict.BODY, message.getText()));
                        break;
                    }
                }
            }
        }
        _rootInst.log("new InformMesage " + toString());
    }

    public wObject getWObjs(){
        return wObjs;
    }

    public long getLocationId(){
        return locationId;
    }

    public boolean isSent(){
        return isSent;
    }

    public void setSent(){
        isSent = true;
    }

    @Override
    public String toString(){
        return "id:" + Long.toString(paramId) + ", location_id:" + Long.toString(locationId) + ", scenario_id:" + Long.toString(scenarioId);
    }

    /**
     * The first call creates the MEASURES array and attaches it to the tree, and later calls
     * append to it in call order. Calling again with the same mid adds a second entry instead of
     * replacing the first.
     */
    public void addMeasure(int _mid, String _value) throws UnsupportedEncodingException{
        if(null == wMeasures){
            wMeasures = new wArray(wDict.MEASURES);
            wObjs.add(wMeasures);
        }
        wObject wItem = new wObject();
        wItem.add(new wNumber(wDict.MID, _mid));
        wItem.add(new wString(wDict.VALUE, _value));
        wMeasures.add(wItem);
    }

    /**
     * Kept in a separate EVENT_MEASURES array, built the same lazy way as MEASURES.
     */
    public void addEventMeasure(int _mid, String _value) throws UnsupportedEncodingException{
        if(null == wEMeasures){
            wEMeasures = new wArray(wDict.EVENT_MEASURES);
            wObjs.add(wEMeasures);
        }
        wObject wItem = new wObject();
        wItem.add(new wNumber(wDict.MID, _mid));
        wItem.add(new wString(wDict.VALUE, _value));
        wEMeasures.add(wItem);
    }
}
