/*
 * Stand-in of the host platform: a filter condition on entity properties. and/or append a nested
 * condition and return this filter; the nests apply in order, each to all that comes before it
 * ("a or b and c" reads as "(a or b) and c"). The store evaluates it (kd.bos.standin.Filters).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return Collections.unmodifiableList(nests);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()).toString() : value);
        JSONArray nestArray = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject nestJson = new JSONObject();
            nestJson.put("op", nest.getOp());
            nestJson.put("f", nest.getFilter().toJson());
            nestArray.add(nestJson);
        }
        json.put("n", nestArray);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray nestArray = json.getJSONArray("n");
        if (nestArray != null) {
            for (int i = 0; i < nestArray.size(); i++) {
                JSONObject nest = nestArray.getJSONObject(i);
                QFilter nested = fromJson(nest.getJSONObject("f"));
                if ("OR".equals(nest.getString("op"))) {
                    filter.or(nested);
                } else {
                    filter.and(nested);
                }
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value instanceof Collection || value instanceof Object[] ? value : "'" + value + "'");
        }
        for (QFilterNest nest : nests) {
            text.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A condition appended by and/or. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
