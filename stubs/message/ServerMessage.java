package message;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the calling SDK's server message: a type and its JSON data.
 */
public class ServerMessage {
    private final String type;
    public JSONObject data;

    public ServerMessage(String type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public ServerMessage(String type, Map<String, ?> data) {
        this(type, new JSONObject(data));
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + data;
    }
}
