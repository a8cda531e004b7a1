// Stand-in for the account server (203.0.113.10/wms/mobileApps/trackUser.php): takes the app's
// RequestMessage JSON {"version","id":<e-mail>,"command","data":{...}} and answers
// {"response":"ok"[,"data":{...}]} or {"response":"error","message":...}. Accounts, their devices and the
// positions they send are kept in memory.
package sollerix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AccountServer implements HttpHandler {
    /** The id the app sends for a device registered without an account. */
    private static final String NO_ACCOUNT = "empty";

    private static class Account {
        String password;
        String firstName;
        String lastName;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final List<JSONObject> positions = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** Holds the devices registered without an account. */
    private final Account anonymous = new Account();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(new String(Servers.read(exchange.getRequestBody()), "UTF-8"));
        } catch (Exception e) {
            Servers.sendText(exchange, 400, "text/plain", "not a request message");
            return;
        }
        JSONObject answer;
        synchronized (accounts) {
            answer = answer(request.optString("id").trim().toLowerCase(Locale.ROOT), request.optString("command"),
                    request.optJSONObject("data") == null ? new JSONObject() : request.optJSONObject("data"));
        }
        Servers.sendText(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private JSONObject answer(String mail, String command, JSONObject data) {
        try {
            Account account = NO_ACCOUNT.equals(mail) && "addDevice".equals(command) ? anonymous : accounts.get(mail);
            if ("register".equals(command)) {
                if (!mail.contains("@") || data.optString("password").length() == 0) {
                    return error("An e-mail address and a password are needed");
                }
                if (account != null) {
                    return error("This e-mail address is already registered");
                }
                account = new Account();
                account.password = data.optString("password");
                account.firstName = data.optString("firstName");
                account.lastName = data.optString("lastName");
                accounts.put(mail, account);
                return ok(null);
            }
            if (account == null) {
                return error("Unknown e-mail address");
            }
            if ("login".equals(command)) {
                if (!account.password.equals(data.optString("password"))) {
                    return error("Wrong password");
                }
                JSONObject names = new JSONObject();
                names.put("firstName", URLEncoder.encode(account.firstName, "UTF-8"));
                names.put("lastName", URLEncoder.encode(account.lastName, "UTF-8"));
                return ok(names);
            } else if ("addDevice".equals(command)) {
                String deviceId = data.optString("deviceId");
                if (deviceId.length() == 0) {
                    return error("No device id");
                }
                anonymous.devices.remove(deviceId);
                for (Account other : accounts.values()) {
                    other.devices.remove(deviceId);
                }
                account.devices.put(deviceId, data);
                return ok(null);
            } else if ("removeDevice".equals(command)) {
                return account.devices.remove(data.optString("deviceId")) != null ? ok(null) : error("Unknown device");
            } else if ("userPosition".equals(command)) {
                if (!data.has("latitude") || !data.has("longitude")) {
                    return error("No position");
                }
                account.positions.add(data);
                return ok(null);
            }
            return error("Unknown command " + command);
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        JSONObject result = new JSONObject();
        result.put("response", "ok");
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    private static JSONObject error(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("response", "error");
            result.put("message", message);
        } catch (Exception e) {
            // put only fails on a null key
        }
        return result;
    }

    /**
     * The device ids the account (or "empty") has registered.
     */
    public List<String> getDevices(String mail) {
        synchronized (accounts) {
            Account account = NO_ACCOUNT.equals(mail) ? anonymous : accounts.get(mail.toLowerCase(Locale.ROOT));
            return account == null ? new ArrayList<String>() : new ArrayList<>(account.devices.keySet());
        }
    }

    /**
     * The positions the account has sent, oldest first, as the app sent them (deviceId, latitude,
     * longitude, altitude, time).
     */
    public List<JSONObject> getPositions(String mail) {
        synchronized (accounts) {
            Account account = accounts.get(mail.toLowerCase(Locale.ROOT));
            return account == null ? new ArrayList<JSONObject>() : new ArrayList<>(account.positions);
        }
    }
}
