/*
 * Plays audio files for scenarios by starting one external player process per call. Stoppable
 * playback is kept in a map keyed by scenario id, so a scenario has at most one tracked process. A
 * new stoppable play ends the previous one, and stop or stopAll end them on demand. Non-stoppable
 * playback is never looped and never tracked, so it runs until the file ends. All map access is
 * guarded by the map's own lock.
 */
package ru.p5277.controller.base.services;

import c5277_interfaces.enums.ELogType;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;

public class AudioManager {
    private c5277Instance rootInst;

    private final String PATH = "audio/";
    private final String PLAYER = "mplayer";
    private final HashMap<Long, Process> stoppableProceses = new HashMap<>();
    public AudioManager(c5277Instance _rootInst) {
        rootInst = _rootInst;
    }

    public void play(Scenario _scenario, String _filename, boolean _loop, boolean _stoppable, int _volume) {
        try {
            // Looping is allowed only for tracked processes, because an untracked looping player
            // could not be stopped through this class.
            if (!_stoppable) _loop = false;

            // This string only feeds the log line; for a.mp3 at volume 50 with looping it reads
            // mplayer audio/a.mp3 -volume 50 -loop 0.
            String cmd = PLAYER + " " + PATH + _filename + " -volume " + Integer.toString(_volume) + (_loop ? " -loop 0" : "");
            if (rootInst.isScenariosLogging()) rootInst.log("^^^Playing for scenario:" + _scenario + ", cmd:" + cmd);

            // Arguments passed separately so the file name cannot add player options
            String[] cmdArgs = _loop
                    ? new String[]{PLAYER, PATH + _filename, "-volume", Integer.toString(_volume), "-loop", "0"}
                    : new String[]{PLAYER, PATH + _filename, "-volume", Integer.toString(_volume)};
            // The player's output is discarded and its input closed, so no pipe fills or stays open.
            Process process = new ProcessBuilder(cmdArgs).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();

            if (_stoppable) {
                synchronized (stoppableProceses) {
                    stop(_scenario);
                    // The key set is copied first, so entries can be removed while walking it
                    // without a ConcurrentModificationException. Any error here is ignored, so the
                    // new process is still recorded.
                    try {
                        // Drop finished processes
                        for (Long key : new LinkedList<Long>(stoppableProceses.keySet())) {
                            Process tracked = stoppableProceses.get(key);
                            if ((null != tracked) & !tracked.isAlive() && (null != tracked)) stoppableProceses.remove(key);
                        }
                    } catch (Exception ignore) {;}

                    stoppableProceses.put(_scenario.getId(), process);
                }
            }
        } catch (Exception ex) {rootInst.log(ELogType.ERR, ex);}
    }
    /**
     * Destroys and forgets the tracked process of the scenario, if there is one; otherwise it does
     * nothing.
     */
    public void stop(Scenario scenario) {
        synchronized (stoppableProceses) {
            Process oldProcess = stoppableProceses.get(scenario.getId());
            if (null != oldProcess) {
                oldProcess.destroy();
                stoppableProceses.remove(scenario.getId());
                if (rootInst.isScenariosLogging()) rootInst.log("^^^ Stop playing for scenario:" + scenario);
            }
        }
    }
    /**
     * Ends every tracked process and empties the map; untracked, non-stoppable playback keeps
     * running.
     */
    public void stopAll() {
        synchronized (stoppableProceses) {
            for (Process process : stoppableProceses.values()) process.destroy();
            stoppableProceses.clear();
        }
    }
}
