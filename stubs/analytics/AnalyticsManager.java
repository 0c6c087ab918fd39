/*
 * Stand-in for the mobile analytics manager behind com.torvitro.hitmeup.api.Analytics, whose
 * service can't be had here: events are queued and submitting only empties the queue.
 */
package analytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {

    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public static class SessionClient {
        private boolean paused;

        public void pauseSession() {
            paused = true;
        }

        public void resumeSession() {
            paused = false;
        }
    }

    public static class EventClient {
        private final List<String> queue = new ArrayList<String>();

        public synchronized void recordEvent(String name, String key, Object value) {
            queue.add(key == null ? name : name + " " + key + "=" + value);
        }

        public synchronized void submitEvents() {
            queue.clear();
        }
    }
}
