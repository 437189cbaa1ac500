/*
 * Runs a background thread that keeps the controller in contact with the server. Each pass chooses
 * one request: registration when there is no serial, login when there is no session id, a download
 * start when a server timestamp differs from the local project or scenarios, and an echo
 * otherwise. It then executes the request and updates retry counters and state from the result.
 * Between passes it waits for the current state's heartbeat period unless force() wakes it, which
 * addOrder does. A successful download start launches a Downloader kept in a per-type map, and its
 * handler removes that entry on done, timeout or cancel.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.LocalProjectOrder;
import ru.p5277.controller.base.local.orders.LocalSCBOrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.requests.DownloadInitRequest;
import ru.p5277.controller.base.local.requests.EchoRequest;
import ru.p5277.controller.base.local.requests.LoginRequest;
import ru.p5277.controller.base.local.requests.LogoutRequest;
import ru.p5277.controller.base.local.requests.RegistrateRequest;
import ru.p5277.controller.base.local.requests.Request;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wObject;

public class Communicator extends Thread {
    /**
     * Per-location cap. When a queue already holds 1024 messages, the oldest is dropped before the
     * new one is added, so the size stays at 1024.
     */
    private static final int MAX_MESSAGE_QUEUE = 1024;
    /**
     * 15 minutes in milliseconds (1000 * 60 * 15 = 900000). Once failures have lasted longer than
     * this since going OFFLINE, the next failed pass switches to SLEEP.
     */
    private static final long OFFLINE_TTL = 1000 * 60 * 15;

    private c5277Instance rootInst;

    private EState state = EState.CONNECTING;
    /**
     * Built from a null id. run() treats this, and a session set to null after INVALID_SESSION, as
     * not logged in, and sends a LoginRequest once a serial exists.
     */
    private Session session = new Session(null);
    /**
     * Starts true, so the first pass consumes it and sends a request without waiting.
     */
    private final AtomicBoolean haveRequest = new AtomicBoolean(true);
    /**
     * Counts passes since the last successful request, incremented before each attempt and reset
     * to 0 on success.
     */
    private int triesCounter = 0;
    private final Map<Long, LinkedList<InformMessage>> imQueue = new HashMap<>();
    private final LinkedList<Order> orders = new LinkedList<>();

    private Data data = null;
    /**
     * 0 means no failure streak has been recorded. The value is set on the first failure reaching
     * three tries and cleared by any success.
     */
    private long offlineTimestamp = 0;
    private volatile boolean enabled = true;
    /**
     * While a content type has an entry here, the timestamp checks still disable the running
     * content but request no new download of that type.
     */
    private final Map<EContentType, Downloader> downloaders = new ConcurrentHashMap<>();
    /**
     * 0 means the server timestamp is not known yet, and the matching check then always returns
     * false.
     */
    private long serverProjectTimestamp = 0;
    private long serverScenariosTimestamp = 0;

    public Communicator(c5277Instance _inst) {
        setName("Communicator");

        rootInst = _inst;
    }

    @Override
    public void start() {
        super.start();
    }

    /**
     * Locks the map while finding or creating the location's list, then locks the list itself.
     * getIms hands that same list out, so other users can synchronize on it too.
     */
    public void addInformMessage(InformMessage _im) {
        synchronized(imQueue) {
            LinkedList<InformMessage> ims = imQueue.get(_im.getLocationId());

            if(null == ims) {
                ims = new LinkedList<>();

                imQueue.put(_im.getLocationId(), ims);
            }

            synchronized(ims) {
                if(MAX_MESSAGE_QUEUE <= ims.size())
                    ims.removeFirst();

                ims.add(_im);
            }
        }
    }

    /**
     * Returns the live queue for the location, not a copy, or null if nothing was ever queued for
     * it.
     */
    public LinkedList<InformMessage> getIms(long _locationId) {
        LinkedList<InformMessage> ims;

        synchronized(imQueue) {
            ims = imQueue.get(_locationId);
        }

        return ims;
    }

    /**
     * Messages are removed by equality from their location's queue. Messages whose location has no
     * queue, or that are no longer queued, are skipped.
     */
    public void setImsInformed(Collection<InformMessage> _ims) {
        synchronized(imQueue) {
            for(InformMessage im:_ims) {
                LinkedList<InformMessage> ims_ = imQueue.get(im.getLocationId());

                if(null != ims_)
                    synchronized(ims_) {
                        ims_.remove(im);
                    }
            }
        }
    }

    public void addOrder(Order _order) {
        // An order queued again (a progress step, a new result) is sent once, with its latest state.
        if(!orders.contains(_order))
            orders.add(_order);

        force();
    }

    public void removeOrders(LinkedList<Order> _orders) {
        orders.removeAll(_orders);
    }

    /**
     * A snapshot lets a caller walk the orders while addOrder appends. The handled ones can later
     * be dropped with removeOrders.
     */
    public LinkedList<Order> getOrdersCopy() {
        return new LinkedList<>(orders);
    }

    @Override
    public void run() {
        while(enabled) {
            /*
             * Ждём период heartbeat текущего состояния (или до вызова force()), если нет ожидающего запроса
             * и это не повтор после ошибки. Первые 3 повтора после ошибок выполняются сразу.
             */
            if(!haveRequest.compareAndSet(true, false) && (0 == triesCounter || 3 < triesCounter)) {
                // Waits in 100 ms slices so that force() or shutdown() ends the wait within one
                // slice. For example, a 30 s heartbeat allows up to 300 slices.
                try {
                    // Heartbeat periods are in seconds. Without a project, SLEEP's period is used
                    // whatever the current state.
                    long delay = (null == rootInst.getConfig().getProject() ? EState.SLEEP.getHeartbeatPeriod() : state.getHeartbeatPeriod()) * 1000;

                    int f = 0;

                    while(enabled && !haveRequest.get() && f < delay / 100) {
                        synchronized(haveRequest) {
                            haveRequest.wait(100);

                            f++;
                        }
                    }
                } catch(Exception ex) {} //InterruptedException только вряд ли будет
            }

            // Checked before counting a try, so a shutdown during the wait sends no further
            // request and goes straight to logout.
            if(!enabled)
                break;

            // Because the counter rises before the request, a failure on a pass where the counter
            // becomes 1 is followed by passes at 2, 3 and 4 with no wait. Only after the fourth
            // consecutive failure, with the counter at 4, does the heartbeat wait apply again.
            triesCounter++;

            rootInst.log(ELogType.INF, toString(), "iteraction");

            try {
                Request request;

                //Получаем новый request
                if(null == rootInst.getConfig().getSerial()) {
                    //Никогда не подключались, шлём регистрацию
                    request = new RegistrateRequest(rootInst);
                } else if(null != session && null != session.getId()) {
                    /*
                     * Есть сессия, смотрим таймстемпы
                     */
                    if(checkProjectTimestamp()) {
                        //Появился новый проект (какие-то конфиги или разметка зон/объектов), запрашиваем его
                        request = new DownloadInitRequest(rootInst, session, EContentType.PROJECT);
                    } else if(checkScenariosTimestamp()) {
                        //Появились новые сценарии, запрашиваем их
                        request = new DownloadInitRequest(rootInst, session, EContentType.SCENARIOS);
                    } else {
                        //Обычный echo-запрос
                        request = new EchoRequest(rootInst, session);
                    }
                } else {
                    //Есть серийник но нет сессии
                    request = new LoginRequest(rootInst);
                }

                // On success, both the retry count and the offline streak are cleared. The state
                // itself is not changed here.
                if(request.exec()) {
                    triesCounter = 0;
                    offlineTimestamp = 0;

                    //Авторизация прошла - сразу же шлём следующий запрос
                    if(request instanceof LoginRequest) {
                        // Marking a request as pending makes the next pass skip the wait, so the
                        // following request is chosen immediately.
                        haveRequest.set(true);

                        continue;
                    }

                    if(request instanceof DownloadInitRequest) {
                        DownloadInitRequest dir = (DownloadInitRequest)request;

                        if(EContentType.PROJECT == dir.getEct()) {
                            // The download uses the session, id and length returned by the start
                            // request. Storing it before start() keeps the timestamp checks from
                            // requesting the same content again.
                            Downloader downloader = new Downloader(rootInst, dir.getSession(), dir.getId(), dir.getLength(), projectHandler);

                            downloaders.put(EContentType.PROJECT, downloader);

                            downloader.start();
                        } else if(EContentType.SCENARIOS == dir.getEct()) {
                            Downloader downloader = new Downloader(rootInst, dir.getSession(), dir.getId(), dir.getLength(), scenariosHandler);

                            downloaders.put(EContentType.SCENARIOS, downloader);

                            downloader.start();
                        }
                    }
                } else {
                    //Разрываем сессию, если ответ "Неправильная сессия"
                    if(EProtocolCode.INVALID_SESSION == request.getRespCode()) {
                        // With the session dropped, the next pass sends a LoginRequest, because
                        // the serial is already set.
                        session = null;
                    } else if(EProtocolCode.INVALID_PARAMS == request.getRespCode() ||
                              EProtocolCode.ABSENT == request.getRespCode() ||
                              EProtocolCode.ACCESS_DENIED == request.getRespCode() ||
                              EProtocolCode.DDOS == request.getRespCode())
                         setState(EState.SLEEP);
                    else if(3 <= triesCounter) {
                        // Only failures with at least three tries count here. The first records
                        // the time and goes OFFLINE; later ones switch to SLEEP once OFFLINE_TTL
                        // has passed. Refusal codes go to SLEEP without touching offlineTimestamp.
                        if(0 == offlineTimestamp) {
                            offlineTimestamp = System.currentTimeMillis();

                            setState(EState.OFFLINE);
                        } else {
                            if(System.currentTimeMillis() - offlineTimestamp > OFFLINE_TTL)
                                setState(EState.SLEEP);
                        }
                    }
                }
            } catch(Exception ex) {
                // An exception still counts as a try, since triesCounter was already raised, but
                // it leaves the state and offline streak unchanged.
                rootInst.log(ELogType.ERR, ex);
            }
        }

        //Если завершаем работу, пытаемся вежливо попрощаться
        try {
            // Logout is attempted only with a session id, and any error is ignored because the
            // thread is ending.
            if(null != session && null != session.getId())
                new LogoutRequest(rootInst, session).exec();
        } catch(Exception ex) {}
    }

    /**
     * Acts only on an actual change. Entering DISABLED also disables the project, if one exists,
     * and the scenarios block.
     */
    public void setState(EState _state) {
        if(state != _state) {
            rootInst.log(ELogType.INF, toString(), "state " + state.toString() + " -> " + _state.toString());

            this.state = _state;

            if(EState.DISABLED == _state) {
                Project project = rootInst.getConfig().getProject();

                if(null != project && !project.isDisabled())
                    project.disable();

                if(!rootInst.getConfig().getScenariosBlock().isDisabled())
                    rootInst.getConfig().getScenariosBlock().disable();
            }
        }
    }

    public EState getEState() {
        return state;
    }

    public long getOfflineTime() {
        // Only OFFLINE and SLEEP report a duration; it is measured from the first failure counted
        // in offlineTimestamp, and is 0 while none is (a SLEEP on a refusal, or a reply since).
        return (EState.OFFLINE != state && EState.SLEEP != state || 0 == offlineTimestamp ? 0 : System.currentTimeMillis() - offlineTimestamp);
    }

    public void setServerProjectTimestamp(long _timestamp) {
        serverProjectTimestamp = _timestamp;
    }

    public void setServerScenariosTimestamp(long _timestamp) {
        serverScenariosTimestamp = _timestamp;
    }

    /*
     * Проверяем наличие нового проекта (конфиги или разметка зон/объектов)
     */
    public boolean checkProjectTimestamp() {
        // This check has a side effect: when a new project applies, the running project is
        // disabled even if a download is already under way, in which case it returns false.
        Project project = rootInst.getConfig().getProject();

        //Выполняему только если либо отличаются timestamp'ы у project, либо это первый прогон, когда рабочий project не был еще создан
        //И только если в данный момент не в загрузке
        if((0 != serverProjectTimestamp && (null == project || project.getTimestamp() != serverProjectTimestamp))) {
            rootInst.log("### server_project_timestamp:" + serverProjectTimestamp + ", project_timestamp:" + (null == project ? "project is null" : project.getTimestamp()));

            // A negative local timestamp blocks the update unless its absolute value equals the
            // server's. For example, local -5 with server 7 returns false, while local -5 with
            // server 5 proceeds.
            if(null == project || 0 <= project.getTimestamp() || serverProjectTimestamp == Math.abs(project.getTimestamp())) {
                //Сперва отключаем всё что работает
                if(null != project && !project.isDisabled())
                    project.disable();

                // Returns true only when no project download is registered, so a running download
                // is not duplicated.
                return !downloaders.containsKey(EContentType.PROJECT);
            }
        }

        return false;
    }

    /*
     * Проверяем наличие новых скриптов
     */
    public boolean checkScenariosTimestamp() {
        if(0 != serverScenariosTimestamp) {
            ScenariosBlock scb = rootInst.getConfig().getScenariosBlock();

            // Uses the same rule as the project check, for instance scenarios at -3 proceed only
            // when the server reports 3. The scenarios block is dereferenced without a null check.
            if(scb.getTimestamp() != serverScenariosTimestamp && (0 <= scb.getTimestamp() || serverScenariosTimestamp == Math.abs(scb.getTimestamp()))) {
                //Отключаем всё что работает
                if(!scb.isDisabled())
                    scb.disable();

                return !downloaders.containsKey(EContentType.SCENARIOS);
            }
        }

        return false;
    }

    public Downloader getDownloader(EContentType _type) {
        return downloaders.get(_type);
    }

    public void addDownaloder(EContentType _type, Downloader _downloader) {
        downloaders.put(_type, _downloader);
    }

    public void removeDownaloder(EContentType _type) {
        downloaders.remove(_type);
    }

    public Session getSession() {
        return session;
    }

    /**
     * The previous session is closed before being replaced.
     */
    public void createSession(Long _session) {
        if(null != session)
            session.close();

        session = new Session(_session);
    }

    /**
     * The flag is set under the same lock run() waits on, so notify() wakes a waiting loop, which
     * then sees the flag and stops waiting.
     */
    public void force() {
        synchronized(haveRequest) {
            haveRequest.set(true);

            haveRequest.notify();
        }
    }

    public void shutdown() {
        // Volatile, so run() sees the change: it exits after the current request or within one 100
        // ms wait slice, then logs out.
        enabled = false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    private final DownloadHandler projectHandler = new DownloadHandler() {
        @Override
        public void done(byte[] _data) {
            try {
                //Разбираем закачанный проект, только если текущего нет или его timestamp не отрицательный
                Project oldProject = rootInst.getConfig().getProject();

                // The download replaces the project only when there is none or its timestamp is
                // non-negative. The pooled order is still queued and the config saved either way.
                if(null == oldProject || oldProject.getTimestamp() >= 0) {
                    IOSWLink wlink = new IOSWLink(new ByteArrayInputStream(_data), null);

                    wObject wobj = wObject.parse(wlink);

                    rootInst.getConfig().setProject(new Project(rootInst, wobj)); //Проект сохраняется в конфиге

                    wlink.close();
                }

                LocalProjectOrder lpo = rootInst.getConfig().poolLpo();

                if(null != lpo)
                    addOrder(lpo);

                rootInst.getConfig().save(); //Сохраняем после загрузки проекта
            } catch(Exception ex) {
                rootInst.log(ex);
            }

            // Removed even after a parse failure, so the next pass can request the project again.
            downloaders.remove(EContentType.PROJECT);
        }

        @Override
        public void timeout() {
            // Clearing the entry lets checkProjectTimestamp request the download again on a later
            // pass.
            downloaders.remove(EContentType.PROJECT);
        }

        @Override
        public void cancelled() {
            downloaders.remove(EContentType.PROJECT);
        }
    };

    private final DownloadHandler scenariosHandler = new DownloadHandler() {
        @Override
        public void done(byte[] _data) {
            try {
                IOSWLink wlink = new IOSWLink(new ByteArrayInputStream(_data), null);

                wObject wobj = wObject.parse(wlink);

                // Unlike the project handler, the scenarios block is replaced without checking the
                // old timestamp.
                rootInst.getConfig().setScenarios(new ScenariosBlock(rootInst, wobj)); //Скрипты сохраняются в конфиге

                wlink.close();

                LocalSCBOrder lso = rootInst.getConfig().poolLso();

                if(null != lso)
                    addOrder(lso);

                rootInst.getConfig().save(); //Сохраняем после закачки
            } catch(Exception ex) {
                rootInst.log(ex);
            }

            // Removed even after a failure, so the next pass can request scenarios again.
            downloaders.remove(EContentType.SCENARIOS);
        }

        @Override
        public void timeout() {
            downloaders.remove(EContentType.SCENARIOS);
        }

        @Override
        public void cancelled() {
            downloaders.remove(EContentType.SCENARIOS);
        }
    };
}
