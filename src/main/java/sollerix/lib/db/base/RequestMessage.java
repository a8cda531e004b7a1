/*
 * Builds a JSON request body by hand. put collects key/value pairs in insertion order, Param
 * renders one pair according to the value's runtime type, and ParamList joins the pairs with
 * commas. toString wraps them with a fixed version, the id and the command. Each message also
 * carries its own RequestClient.
 */
package sollerix.lib.db.base;

import sollerix.lib.net.RequestClient;
import sollerix.lib.net.WebClient;

import java.util.ArrayList;

public class RequestMessage {

    private String command;
    private String id;

    public RequestMessage() {
    }

    public RequestMessage(String id, String command) {
        this();
        this.id = id;
        this.command = command;
    }

    private ParamList params = new ParamList();

    /**
     * Keys stay unique: a repeated key replaces the earlier value in place and keeps its position,
     * e.g. put("a",1), put("b",2), put("a",3) renders "a":3,"b":2.
     */
    public void put(String key, Object value) {

        // overwrite if exists
        for (Param param : params) {
            if (param.key.equals(key)) {
                param.value = value;
                return;
            }
        }
        // add new
        params.add(new Param(key, value));
    }

    public RequestClient getClient() {
        return client;
    }

    /**
     * Field initializers run before any constructor body, so params and client exist on every
     * instance even though they are declared after the constructors.
     */
    private RequestClient client = new RequestClient();

    public static class Param {

        Param() { }

        Param(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        private String key;
        private Object value;

        @Override
        public String toString() {
            String str = "\"" + this.key + "\":";
            if (this.value instanceof String) {
                // Only String values pass through WebClient.escape; the key is written between
                // quotes as given.
                return str + "\"" + WebClient.escape((String)this.value) + "\"";
            } else if (this.value instanceof Boolean) {
                return str + ((Boolean)this.value ? "true" : "false");
            } else if (this.value instanceof Integer) {
                return str + Integer.toString((Integer) this.value);
            } else if (this.value instanceof Long) {
                return str + Long.toString((Long) this.value);
            } else if (this.value instanceof Double) {
                return str + Double.toString((Double) this.value);
            } else if (this.value instanceof Float) {
                return str + Float.toString((Float) this.value);
            } else {
                // Other types are written unquoted through their own toString. A null value is
                // written as JSON null.
                return str + String.valueOf(value);
            }
        }
    }

    public static class ParamList extends ArrayList<Param> {

        public ParamList() { }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Param param : this) {
                // Commas go only between entries, so an empty list renders as "" and the data
                // object as {}.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(param.toString());
            }
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        // Example: id "7", command "ping" and one param n=2 give
        // {"version":1,"id":"7","command":"ping","data":{"n":2}}.
        return "{" +
                    "\"version\":" + Integer.toString(1) + "," +
                    "\"id\":\"" + id + "\"," +
                    "\"command\":\"" + command + "\"," +
                    "\"data\":{" + params.toString() +  "}" +
               "}";
    }

}
