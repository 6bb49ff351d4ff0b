// Stand-in for the host platform: a query condition. The in-memory store evaluates it for real on
// each row (test): =, !=, <>, >, >=, <, <=, in, not in, like, not like, ftlike, is null,
// is not null, joined with and/or from left to right; dotted paths read through references and
// match when any row of an entry on the way matches.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private Object originValue;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** Parses "1=1", "prop op ?" (one parameter) or "prop op value", joined by or/and (and first) with parentheses. */
    public static QFilter of(String expression, Object... params) {
        String e = expression.trim();
        for (String join : new String[] {" or ", " and "}) {
            List<String> parts = split(e, join);
            if (parts.size() > 1) {
                QFilter f = of(parts.get(0), params);
                for (String part : parts.subList(1, parts.size())) {
                    f = " or ".equals(join) ? f.or(of(part, params)) : f.and(of(part, params));
                }
                return f;
            }
        }
        if (e.startsWith("(") && split(e.substring(1), ")").get(0).length() == e.length() - 2) {
            return of(e.substring(1, e.length() - 1), params);
        }
        if (e.replace(" ", "").equals("1=1")) {
            return new QFilter("1", "=", 1);
        }
        if (e.replace(" ", "").equals("1!=1") || e.replace(" ", "").equals("1=0")) {
            return new QFilter("1", "=", 0);
        }
        String[] ops = {"not in", "is not null", "is null", ">=", "<=", "!=", "<>", "not like", "like", "ftlike", "in", "=", ">", "<"};
        for (String op : ops) {
            int i = e.toLowerCase().indexOf(op.matches("[a-z ]+") ? " " + op : op);
            if (i > 0) {
                String prop = e.substring(0, i).trim();
                String rest = e.substring(i + (op.matches("[a-z ]+") ? op.length() + 1 : op.length())).trim();
                Object v = rest;
                // Any "?" in any part of the expression takes params[0], so parameters after the
                // first are ignored here, unlike the platform's QFilter.of, which binds them in
                // order.
                if (rest.contains("?") && params != null && params.length > 0) {
                    v = params[0];
                } else if (rest.startsWith("'") && rest.endsWith("'")) {
                    v = rest.substring(1, rest.length() - 1);
                }
                return new QFilter(prop, op, v);
            }
        }
        throw new IllegalArgumentException("unsupported filter: " + expression);
    }

    /** The parts of an expression between the joins outside quotes and parentheses. */
    private static List<String> split(String e, String join) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            quoted ^= c == '\'';
            if (!quoted && depth == 0 && e.regionMatches(true, i, join, 0, join.length())) {
                parts.add(e.substring(from, i));
                from = i + join.length();
                i = from - 1;
            } else if (!quoted) {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
        }
        parts.add(e.substring(from));
        return parts;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null");
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null");
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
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

    /** The value as the user gave it (a quick search keeps "FIELDS#TEXT" here). */
    public Object getOriginValue() {
        return originValue != null ? originValue : value;
    }

    public void setOriginValue(Object originValue) {
        this.originValue = originValue;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public List<QFilter> getNests(boolean withSelf) {
        List<QFilter> all = new ArrayList<>();
        if (withSelf) {
            all.add(this);
        }
        for (Object[] n : nests) {
            all.add((QFilter) n[1]);
        }
        return all;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** True when the row meets this condition and its nested ones. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        if ("1".equals(property)) {
            return Integer.valueOf(1).equals(value) == "=".equals(cp);
        }
        List<Object> leaves = new ArrayList<>();
        collect(row, property, leaves);
        if (leaves.isEmpty()) {
            leaves.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        for (Object leaf : leaves) {
            if (matches(leaf)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject row = (DynamicObject) current;
        if (row.values().containsKey(path) || row.getDynamicObjectType().getProperty(path) != null || path.indexOf('.') < 0) {
            Object v = row.get(path);
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                    && ((DynamicObjectCollection) v).get(0).values().containsKey("fbasedataid")) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    out.add(r.get("fbasedataid"));
                }
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()
                && ((DynamicObjectCollection) head).get(0).values().containsKey("fbasedataid")) {
            for (DynamicObject r : (DynamicObjectCollection) head) {
                collect(rest.startsWith("fbasedataid") ? r : r.get("fbasedataid"), rest, out);
            }
            return;
        }
        collect(head, rest, out);
    }

    private boolean matches(Object leaf) {
        Object v = norm(leaf);
        switch (cp) {
            case "is null":
                return isBlank(v);
            case "is not null":
                return !isBlank(v);
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return isBlank(v);
                }
                return eq(v, norm(value));
            case "in":
            case "not in":
                for (Object o : values(value)) {
                    if (eq(v, norm(o))) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "ftlike":
                if (v == null) {
                    return false;
                }
                for (String part : String.valueOf(value).split(",")) {
                    if (v.toString().contains(part.replace("%", ""))) {
                        return true;
                    }
                }
                return false;
            case ">":
                return compare(v, norm(value)) > 0;
            case ">=":
                return compare(v, norm(value)) >= 0;
            case "<":
                return compare(v, norm(value)) < 0;
            case "<=":
                return compare(v, norm(value)) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("zh_CN")) {
            return ((Map<?, ?>) v).get("zh_CN");
        }
        return v;
    }

    private static boolean isBlank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return Long.compare(da == null ? 0 : da.getTime(), db == null ? 0 : db.getTime());
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            b.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value instanceof String ? "'" + value + "'" : value);
        }
        for (Object[] n : nests) {
            b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return b.toString();
    }
}
