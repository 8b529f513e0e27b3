/*
 * Backend replacement (see Backend): its in-memory data. Records are JSON objects in numbered tables.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {

    private final Map<String, Map<Integer, JsonObject>> tables = new HashMap<>();
    private int nextId = 1;

    /** Login token → user record. */
    public final Map<String, JsonObject> sessions = new HashMap<>();
    /** Mobile number → the last SMS code sent to it. */
    public final Map<String, String> codes = new HashMap<>();
    /** Upload key → file bytes. */
    public final Map<String, byte[]> files = new HashMap<>();

    public Map<Integer, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Stores the record under a new id, which it also gets as "id". */
    public JsonObject insert(String table, JsonObject record) {
        int id = nextId++;
        record.addProperty("id", id);
        table(table).put(id, record);
        return record;
    }

    public JsonObject get(String table, String id) {
        try {
            return id == null ? null : table(table).get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public List<JsonObject> find(String table, Predicate<JsonObject> where) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : table(table).values()) {
            if (where.test(record)) {
                found.add(record);
            }
        }
        return found;
    }

    public JsonObject first(String table, Predicate<JsonObject> where) {
        List<JsonObject> found = find(table, where);
        return found.isEmpty() ? null : found.get(0);
    }

    public static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }
}
