package external;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Base for a message link that queues outgoing and incoming messages until the link and the app
 * state can handle them.
 */
public abstract class MySurveyExternalConnection {
    protected MySurveyAppState_Connected m_appState;

    protected MySurveyAppState_Connected appState() {
        return m_appState;
    }

    private final List<Runnable> m_delayedOutMessages = new LinkedList<>();
    private final List<Map<String, String>> m_delayedInMessages = new LinkedList<>();

    private final Map<String, CompletableFuture<Map<String, String>>> m_currentPendingMessages = new HashMap<>();
    private boolean m_cachedReadyState;
    private boolean m_cachedConnectedState;

    public MySurveyExternalConnection() {
        // Binds to the current app state; connect runs from the constructor, so subclass fields
        // are not yet initialised when isReady or hasConnected are first called.
        this(MySurveyAppState_Connected.getCurrent());
    }

    public MySurveyExternalConnection(MySurveyAppState_Connected appState) {
        connect(appState);
    }

    public void connect(MySurveyAppState_Connected appState) {
        m_appState = appState;
        onConnected();
    }

    /**
     * Notifies the app state only when readiness or connection changed since the last check,
     * unless forceEvent is set.
     */
    protected void checkStates(boolean forceEvent) {
        boolean ready = false, conn = false;
        if (isReady() != m_cachedReadyState) {
            m_cachedReadyState = isReady();
            ready = true;
        }

        if (hasConnected() != m_cachedConnectedState) {
            m_cachedConnectedState = hasConnected();
            conn = true;
        }

        if (m_appState != null && (forceEvent || ready || conn))
            m_appState.onConnectionStateChange(isReady(), hasConnected());
    }

    /**
     * When connected to a server:
     * <ul>
     * <li>All output messages are sent</li>
     * <li>All input messages are accepted</li>
     * <li>Status is sent</li>
     * </ul>
     */
    protected void onConnected() {
        if (hasConnected()) {
            // Queued outgoing messages are flushed only when ready; otherwise they stay queued for
            // the next connect.
            synchronized (m_delayedOutMessages) {
                if (isReady()) {
                    m_delayedOutMessages.forEach(Runnable::run);

                    m_delayedOutMessages.clear();
                }
            }

            synchronized (m_delayedInMessages) {
                if (m_appState != null) {
                    // Incoming messages received before an app state was set are delivered in
                    // arrival order.
                    m_delayedInMessages.forEach(m_appState::AcceptParams);

                    m_delayedInMessages.clear();
                }
            }

            if (m_appState != null)
                m_appState.sendStatus();
        }
        // Always forces a state event, even when not connected.
        checkStates(true);
    }

	protected abstract boolean hasPeers();
	
    /**
     * Connect to a server on this port
     *
     * @param port The port to use
     * @throws Exception This will raise an exception on some connections
     */
    public abstract void connect(int port) throws Exception;

    /**
     * Disconnect from the server
     *
     * @throws Exception If there was an error while disconnecting
     */
    public abstract void disconnect() throws Exception;

    /**
     * Send an answer to a query
     *
     * @param messageID The ID of received message
     * @param answerMap The answer to send back
     */
    public abstract void sendAnswer(String messageID, Map<String, String> answerMap);

    /**
     * Send a message <b>without answer</b>
     *
     * @param messageMap The message to send
     * @return If the message could be sent
     */
    public abstract boolean sendMessageWithoutAnswer(Map<String, String> messageMap);

    /**
     * Send a message and wait for answer
     *
     * @param messageMap The message to send
     * @return The ID of the message just sent (This will be used to identify an answer)
     */
    public abstract String sendMessageWithAnswer(Map<String, String> messageMap);

    /**
     * @return If this server can transmit data
     */
    public abstract boolean isReady();

    public abstract boolean hasConnected();

    public void onReceiveAnswer(String messageID, Map<String, String> answerMap) {
        CompletableFuture<Map<String, String>> fut;
        // An unknown ID, such as a duplicate or late answer, is ignored.
        synchronized (this.m_currentPendingMessages) {
            fut = this.m_currentPendingMessages.get(messageID);
        }

        if (fut == null)
            return;

        // A future that is already complete ignores further answers.
        if (!fut.isDone()) {
            // An answer containing "errorMessage" fails the future with a TimeoutException
            // carrying that text.
            if (answerMap.containsKey("errorMessage"))
                fut.completeExceptionally(new TimeoutException(answerMap.get("errorMessage")));
            else
                fut.complete(answerMap);
        }
    }

    public void onReceiveMessageWithoutAnswer(Map<String, String> messageMap) {
        if (m_appState != null)
            m_appState.AcceptParams(messageMap);
        else
            synchronized (m_delayedInMessages) {
                m_delayedInMessages.add(messageMap);
            }
    }

    /**
     * Accept a message and answer it through the app state
     *
     * @param messageID  The ID of received message
     * @param messageMap The message received
     */
    public void onReceiveMessageWithAnswer(String messageID, Map<String, String> messageMap) {
        if (m_appState != null && m_appState.isReady()) {
            // Handled on its own thread so the receiving side is not blocked; errors are only
            // logged, and no answer is sent if the link is no longer ready.
            new Thread(() -> {
                try {
                    RvConfigurationManager mgr = new RvConfigurationManager();
                    m_appState.AcceptParams(messageMap, mgr);
                    Map<String, String> answer = mgr.toMap();
                    if(isReady()) sendAnswer(messageID, answer);
                } catch (Throwable t) {
                    Rvlog.logger.error(Rvlog.toString(t));
                }
            }).start();
        } else {
            // When the app state cannot answer, the peer receives ready=false, or nothing if the
            // link itself is not ready.
            if(!isReady()) return;
            Map<String, String> answer = new HashMap<>();
            answer.put("ready", "false");
            sendAnswer(messageID, answer);
        }
    }

    public CompletableFuture<Void> sendMessageWithAnswerThen(Map<String, String> args, Consumer<Map<String, String>> then) {
        CompletableFuture<Map<String, String>> ret = new CompletableFuture<>();
        // While not ready, the send is replayed by onConnected and its result completes this
        // future.
        if (!isReady())
            m_delayedOutMessages.add(() -> sendMessageWithAnswerThen(args, ret::complete).whenComplete((v, t) -> {
                if (t != null)
                    ret.completeExceptionally(t);
            }));
        else
            synchronized (m_currentPendingMessages) {
                // Sending and registering happen under one lock, so an answer looked up under that
                // lock finds the future once it is registered.
                String id = sendMessageWithAnswer(args);

                m_currentPendingMessages.put(id, ret);
            }
        // The consumer runs only on a successful answer; a failure propagates to the returned
        // future.
        return ret.thenAccept(then);
    }
}
