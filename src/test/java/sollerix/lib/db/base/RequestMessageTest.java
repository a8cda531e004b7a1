package sollerix.lib.db.base;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class RequestMessageTest {

    /** The message is the JSON the account server reads: texts escaped, numbers and flags bare, a repeated key replaced in place. */
    @Test
    public void buildsTheServersJson() throws Exception {
        RequestMessage message = new RequestMessage("anna@mail.gr", "userPosition");
        message.put("deviceName", "Quote \" slash \\ tab\t line\n end\u0001");
        message.put("latitude", 37.0745);
        message.put("altitude", 512);
        message.put("time", 1700000000123L);
        message.put("receiveMessages", true);
        message.put("deviceName", "Pixel \"7\"");
        JSONObject json = new JSONObject(message.toString());
        assertEquals(1, json.getInt("version"));
        assertEquals("anna@mail.gr", json.getString("id"));
        assertEquals("userPosition", json.getString("command"));
        JSONObject data = json.getJSONObject("data");
        assertEquals("Pixel \"7\"", data.getString("deviceName"));
        assertEquals(37.0745, data.getDouble("latitude"), 0);
        assertEquals(512, data.getInt("altitude"));
        assertEquals(1700000000123L, data.getLong("time"));
        assertEquals(true, data.getBoolean("receiveMessages"));
        assertEquals(5, data.length());
        assertEquals(true, message.toString().startsWith("{\"version\":1,\"id\":\"anna@mail.gr\",\"command\":\"userPosition\",\"data\":{\"deviceName\":"));

        message.put("deviceName", "line\nbreak\u0001");
        assertEquals("line\nbreak\u0001", new JSONObject(message.toString()).getJSONObject("data").getString("deviceName"));
        // a value not known yet, such as a messaging id, is sent as null
        message.put("cloudMessagingID", null);
        assertEquals(true, new JSONObject(message.toString()).getJSONObject("data").isNull("cloudMessagingID"));
    }
}
