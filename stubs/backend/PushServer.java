/*
 * Stand-in for the push service, which can't be had here: a WebSocket server speaking the part of
 * the Pusher protocol the app's client uses (connection established, subscribe, subscription
 * succeeded, ping and pong, channel events). BackendServer publishes on it.
 */
package backend;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Greets each new connection with a numbered socket id, records the channel it subscribes to and
 * answers pings; publish forwards an event to each connection whose recorded channel matches.
 */
public class PushServer extends WebSocketServer {

    /**
     * Each connection holds one channel here, so a second subscribe replaces the first, whereas
     * Pusher lets one connection keep many channels.
     */
    private final Map<WebSocket, String> channels = new HashMap<WebSocket, String>();
    private int nextSocket = 1;

    public PushServer(InetSocketAddress address) {
        super(address);
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        String data = "{\"socket_id\":\"" + (nextSocket++) + ".1\",\"activity_timeout\":120}";
        send(socket, "pusher:connection_established", null, data);
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String event = message.getString("event");
            Object data = message.opt("data");
            JSONObject dataJson = data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data));
            if (event.equals("pusher:subscribe")) {
                String channel = dataJson.getString("channel");
                channels.put(socket, channel);
                send(socket, "pusher_internal:subscription_succeeded", channel, "{}");
            } else if (event.equals("pusher:unsubscribe")) {
                channels.remove(socket);
            } else if (event.equals("pusher:ping")) {
                send(socket, "pusher:pong", null, "{}");
            }
        } catch (JSONException e) {
            send(socket, "pusher:error", null, "{\"message\":\"bad message\",\"code\":4200}");
        }
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        channels.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    /** How many open connections are subscribed to the channel. */
    public synchronized int subscribers(String channel) {
        int count = 0;
        for (String subscribed : channels.values()) {
            if (subscribed.equals(channel)) {
                count++;
            }
        }
        return count;
    }

    /** Sends an event to every connection subscribed to the channel; data is a JSON text. */
    public synchronized void publish(String channel, String event, String data) {
        for (Map.Entry<WebSocket, String> entry : channels.entrySet()) {
            if (entry.getValue().equals(channel)) {
                send(entry.getKey(), event, channel, data);
            }
        }
    }

    private static void send(WebSocket socket, String event, String channel, String data) {
        try {
            JSONObject message = new JSONObject().put("event", event).put("data", data);
            if (channel != null) {
                message.put("channel", channel);
            }
            if (socket.isOpen()) {
                socket.send(message.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
