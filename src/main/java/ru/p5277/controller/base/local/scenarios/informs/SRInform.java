/*
 * Base class for inform rules. The constructor parses a comma-separated parameter into the ids
 * named in a base64 text, a list of audio file names, the letters of the delivery methods and the
 * audio options. Then inform plays audio and/or queues an InformMessage with the requested values
 * on the communicator. get turns the parameter type into a concrete subclass, and NOBODY_INFORM or
 * an unknown type gives null. informStop stops audio only for stoppable audio rules.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;

public abstract class SRInform extends ScenarioRule{
    protected static final String AUDIO_SIGN = "A";
    protected static final String PUSH_SIGN = "P";
    protected static final String EMAIL_SIGN = "E";
    protected static final String SMS_SIGN = "S";
    protected static final String TELEGRAM_SIGN = "T";

    /**
     * These letters are matched against the sixth field, not against methods, so ASTOP_SIGN does
     * not clash with SMS_SIGN.
     */
    protected static final String ASTOP_SIGN = "S";
    protected static final String ALOOP_SIGN = "L";

    protected String[] filenames;
    protected String methods = "";
    protected int volume = 100;
    protected boolean audioLoop = false;
    protected boolean audioStoppable = false;
    protected final Set<Integer>requestedEMids = new HashSet<>();
    protected final Set<Integer>requestedMids = new HashSet<>();

    public SRInform(c5277Instance _rootInst, ScenarioParam _param) throws Exception{
        super(_rootInst, _param);
        // Field layout: [0] class name, which only ScriptInform uses; [1] base64 text; [2] base64
        // comma-separated file names; [3] method letters; [4] volume; [5] audio flags. With fewer
        // than three fields, the constructor throws ArrayIndexOutOfBoundsException.
        String[] parts = _param.getValue().split(",");
        String text = new String(Utils.parseBase64Binary(parts[1]), "UTF-8");
        // Takes the hex digits after "EID", so "EID1A" requests event mid 26. A hex run too long
        // for int throws NumberFormatException out of the constructor.
        final Matcher eventMidMatcher = Pattern.compile("EID[0-9a-fA-F]+").matcher(text);
        // find(pos) searches from pos again each time, and moving pos to the match end keeps
        // tokens from overlapping.
        for(int pos = 0; eventMidMatcher.find(pos); pos = eventMidMatcher.end()){
            requestedEMids.add(Integer.parseInt(text.substring(eventMidMatcher.start() + 3, eventMidMatcher.end()), 16));
        }
        // The lookbehind skips "ID" preceded by "E", so EID tokens are not counted twice; "ID0F"
        // requests mid 15.
        final Matcher midMatcher = Pattern.compile("(?<!E)ID[0-9a-fA-F]+").matcher(text);
        for(int pos = 0; midMatcher.find(pos); pos = midMatcher.end()){
            requestedMids.add(Integer.parseInt(text.substring(midMatcher.start() + 2, midMatcher.end()), 16));
        }
        filenames = new String(Utils.parseBase64Binary(parts[2]), "UTF-8").split(",");
        // Without a fourth field, methods stays empty, so inform neither plays audio nor queues a
        // message.
        if(4 <= parts.length){
            methods = parts[3];
        }
        // Volume and flags are read only together, so five fields leave parts[4] unused; a volume
        // that is not a number keeps 100.
        if(6 <= parts.length){
            try{
                volume = Integer.parseInt(parts[4]);
            } catch(Exception e){
            }
            audioLoop = parts[5].contains(ALOOP_SIGN);
            audioStoppable = parts[5].contains(ASTOP_SIGN);
        }
    }

    public static SRInform get(c5277Instance _rootInst, ScenarioParam _sp) throws Exception{
        switch(_sp.getType()){
            case NOBODY_INFORM:
                return null;
            case ONLY_ME_INFORM:
                return new OnlyMeInform(_rootInst, _sp);
            case EVERYBODY_INFORM:
                return new EverybodyInform(_rootInst, _sp);
            case GROUP_INFORM:
                return new GroupInform(_rootInst, _sp);
            case SCRIPT_INFORM:
                return new ScriptInform(_rootInst, _sp);
            default:
                _rootInst.log("Unsupported inform type:" + _sp.toString());
                return null;
        }
    }
    
    public boolean inform(Location _location, Scenario _scenario, long _execTimestamp, Map<Integer, Object> _eventMeasuresByMid, Map<Integer, MeasureReasonItem> _mrisByMid)
            throws Exception{
        // Built even when only audio is configured, so it is logged and uses up a sequence number
        // without ever being queued.
        InformMessage im = new InformMessage(rootInst, param.getId(), _location.getId(), _scenario.getId(), _execTimestamp);
        if(methods.contains(AUDIO_SIGN)){
            //Play audio
            int index = (1 == filenames.length ? 0 : new Random().nextInt(filenames.length));
            rootInst.getAudioManager().play(_scenario, filenames[index].trim(), audioLoop, audioStoppable, volume);
        }
        if(methods.contains(SMS_SIGN) || methods.contains(EMAIL_SIGN) || methods.contains(PUSH_SIGN) || methods.contains(TELEGRAM_SIGN)){
            // Requested mids that have no reason item are left out, while missing event mids below
            // are still sent with the text "null".
            if(!requestedMids.isEmpty()){
                for(Integer mid : requestedMids){
                    MeasureReasonItem mri = _mrisByMid.get(mid);
                    if(null != mri){
                        im.addMeasure(mid, null == mri.getLastValueStr()? "null" : mri.getLastValueStr());
                    }
                }
            }
            if(!requestedEMids.isEmpty()){
                for(Integer mid : requestedEMids){
                    Object value = _eventMeasuresByMid.get(mid);
                    im.addEventMeasure(mid, null == value ? "null" : value.toString());
                }
            }
            // Queued only when a text method letter is present; audio alone never reaches the
            // communicator.
            rootInst.getCommunicator().addInformMessage(im);
        }
        // Always true on return; any failure leaves this method as an exception instead.
        return true;
    }

    public void informStop(Scenario _scenario){
        if(audioStoppable && methods.contains(AUDIO_SIGN)){
            rootInst.getAudioManager().stop(_scenario);
        }
    }
    
    @Override
    public void reset(){
    }
}
