// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The host's database: an in-memory JSON tree, read from and written back to one data file. Top-level
 * keys are entity names holding arrays of records; keys starting with "$" are the host's own data.
 * A record's JSON object {"ref": entity, "id": n} is a reference, resolved to a copy of that record at
 * load; JSON arrays are entry collections.
 */
public class DataStore {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .enable(SerializationFeature.INDENT_OUTPUT);
    private static final JsonNodeFactory NODES = JsonNodeFactory.withExactBigDecimals(true);
    private static ObjectNode root = NODES.objectNode();
    private static long nextId;

    public static void read(Path file) throws IOException {
        loadJson(new String(java.nio.file.Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8));
    }

    public static void write(Path file) throws IOException {
        java.nio.file.Files.write(file, toJson().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static void loadJson(String json) {
        try {
            root = (ObjectNode) MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        nextId = maxId(root) + 1;
    }

    public static String toJson() {
        try {
            return MAPPER.writeValueAsString(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ObjectNode snapshot() {
        return root.deepCopy();
    }

    /**
     * Rollback in this stub swaps the whole tree for a copy taken by snapshot(), so every save
     * made in between is lost, whatever entity it touched.
     */
    public static void restore(ObjectNode snapshot) {
        root = snapshot;
    }

    /** Copies of every record of the entity, references resolved. */
    public static List<DynamicObject> records(String entityName) {
        List<DynamicObject> result = new ArrayList<>();
        for (JsonNode record : root.path(entityName)) {
            result.add(toObject(record, new MainEntityType(entityName), new HashSet<>()));
        }
        return result;
    }

    public static void save(String entityName, DynamicObject object) {
        assignIds(object);
        ObjectNode node = toNode(object);
        keepReferences(entityName, node);
        ArrayNode records = root.withArray(entityName);
        for (int i = 0; i < records.size(); i++) {
            if (key(records.get(i).get("id")).equals(key(object.getPkValue()))) {
                records.set(i, node);
                return;
            }
        }
        records.add(node);
    }

    /**
     * The stored array and its resolved copies are walked in step, so the n-th copy decides
     * whether the n-th node is removed. The filters must all match, so an empty filter array
     * removes every record.
     */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        Iterator<JsonNode> it = root.withArray(entityName).iterator();
        for (DynamicObject record : records(entityName)) {
            it.next();
            if (Arrays.stream(filters).allMatch(f -> f.test(record))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public static String displayName(String entityName) {
        return root.path("$names").path(entityName).asText(entityName);
    }

    /** The properties seen on the entity's stored records. */
    public static Map<String, Object> fields(String entityName) {
        Map<String, Object> fields = new LinkedHashMap<>();
        root.path(entityName).forEach(r -> r.fieldNames().forEachRemaining(n -> fields.put(n, n)));
        return fields;
    }

    /** The current user: the data file's "$user" reference, or null. */
    public static DynamicObject currentUser() {
        JsonNode user = root.path("$user");
        return user.has("ref") ? resolve(user.get("ref").asText(), user.get("id"), new HashSet<>()) : null;
    }

    public static JsonNode links() {
        return root.path("$links");
    }

    /** For each given record that some stored record (entries too) references, the first referencing entity. */
    public static Map<Object, BaseDataCheckRefrenceResult> references(String entityName, Object[] pks, List<String> ignore) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        root.fields().forEachRemaining(e -> {
            if (!e.getKey().startsWith("$") && !ignore.contains(e.getKey())) {
                e.getValue().forEach(r -> findReferences(r, entityName, pks, e.getKey(), result));
            }
        });
        return result;
    }

    private static void findReferences(JsonNode node, String entityName, Object[] pks, String from,
                                       Map<Object, BaseDataCheckRefrenceResult> result) {
        if (node.isObject() && entityName.equals(node.path("ref").asText(null))) {
            for (Object pk : pks) {
                if (key(pk).equals(key(node.get("id")))) {
                    result.putIfAbsent(pk, new BaseDataCheckRefrenceResult(from));
                }
            }
        }
        node.forEach(child -> findReferences(child, entityName, pks, from, result));
    }

    /** A value's comparable form: numbers by value, references by their id. */
    public static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof JsonNode) {
            value = ((JsonNode) value).isNumber() ? ((JsonNode) value).decimalValue() : ((JsonNode) value).asText();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    public static String formatDate(Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date).replace(".000", "");
        return text.endsWith(" 00:00:00") ? day.format(date) : text;
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 19 ? "yyyy-MM-dd HH:mm:ss.SSS" : text.length() > 10
                    ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static DynamicObject toObject(JsonNode node, MainEntityType type, Set<String> resolving) {
        DynamicObject object = new DynamicObject(type);
        node.fields().forEachRemaining(e -> object.set(e.getKey(), toValue(e.getKey(), e.getValue(), object, resolving)));
        if (type != null) {
            defaults(type.getName()).forEach(object.getValues()::putIfAbsent);
        }
        return object;
    }

    /** The entity's defaults: 0 for the properties its stored records hold as amounts, false for flags. */
    private static Map<String, Object> defaults(String entityName) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        root.path(entityName).forEach(r -> r.fields().forEachRemaining(e -> {
            if (e.getValue().isNumber() && !"id".equals(e.getKey())) {
                defaults.put(e.getKey(), toValue(e.getKey(), NODES.numberNode(0), null, null));
            } else if (e.getValue().isBoolean()) {
                defaults.put(e.getKey(), false);
            }
        }));
        return defaults;
    }

    /** A bare id on a property that the entity's stored records hold as a reference is saved as one; 0 as none. */
    private static void keepReferences(String entityName, ObjectNode node) {
        for (Map.Entry<String, JsonNode> property : node.properties()) {
            JsonNode id = property.getValue();
            for (JsonNode record : root.path(entityName)) {
                JsonNode ref = record.path(property.getKey()).path("ref");
                if ((id.isNumber() || id.isTextual()) && ref.isTextual()) {
                    property.setValue("0".equals(key(id)) || id.asText().isEmpty() ? NODES.nullNode()
                            : NODES.objectNode().put("ref", ref.asText()).set("id", id));
                    break;
                }
            }
        }
    }

    private static Object toValue(String name, JsonNode value, DynamicObject owner, Set<String> resolving) {
        if (value.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(owner);
            value.forEach(row -> rows.add(toObject(row, null, resolving)));
            return rows;
        } else if (value.isObject() && value.has("ref")) {
            return resolve(value.get("ref").asText(), value.get("id"), resolving);
        } else if (value.isObject()) {
            return toObject(value, null, resolving);
        } else if (value.isBoolean()) {
            return value.booleanValue();
        } else if (value.isIntegralNumber() && name.toLowerCase().endsWith("id")) {
            return value.longValue();
        } else if (value.isNumber()) {
            return value.decimalValue();
        } else if (value.isTextual() && value.asText().matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?)?")) {
            return parseDate(value.asText());
        }
        return value.isNull() ? null : value.asText();
    }

    /**
     * A reference to an id that is not in the file, or one met again while it is still being
     * resolved (a cycle), gives a bare object that holds only its id.
     */
    private static DynamicObject resolve(String entityName, JsonNode id, Set<String> resolving) {
        String ref = entityName + "#" + key(id);
        for (JsonNode record : root.path(entityName)) {
            if (key(record.get("id")).equals(key(id)) && resolving.add(ref)) {
                DynamicObject object = toObject(record, new MainEntityType(entityName), resolving);
                resolving.remove(ref);
                return object;
            }
        }
        DynamicObject object = new DynamicObject(new MainEntityType(entityName));
        object.set("id", toValue("id", id, object, resolving));
        return object;
    }

    private static ObjectNode toNode(DynamicObject object) {
        ObjectNode node = NODES.objectNode();
        object.getValues().forEach((name, value) -> node.set(name, toNode(value)));
        return node;
    }

    private static JsonNode toNode(Object value) {
        if (value instanceof DynamicObjectCollection) {
            ArrayNode rows = NODES.arrayNode();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toNode(row)));
            return rows;
        } else if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.getDataEntityType() == null) {
                return toNode(object);
            }
            return NODES.objectNode().put("ref", object.getDataEntityType().getName()).set("id", toNode(object.getPkValue()));
        } else if (value instanceof Date) {
            return NODES.textNode(formatDate((Date) value));
        } else if (value instanceof Long || value instanceof Integer) {
            return NODES.numberNode(((Number) value).longValue());
        } else if (value instanceof Number) {
            return NODES.numberNode(new BigDecimal(value.toString()));
        }
        return value == null ? NODES.nullNode() : value instanceof Boolean ? NODES.booleanNode((Boolean) value)
                : NODES.textNode(value.toString());
    }

    /**
     * New ids count up from one past the largest id found anywhere in the file at load, and entry
     * rows get their ids the same way.
     */
    private static void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || "0".equals(key(id))) {
            object.set("id", nextId++);
        }
        object.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(DataStore::assignIds));
    }

    private static long maxId(JsonNode node) {
        long max = node.path("id").asLong(0);
        for (JsonNode child : node) {
            max = Math.max(max, maxId(child));
        }
        return max;
    }
}
