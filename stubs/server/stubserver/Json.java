// Stand-in replacement of the app's server (for tests and the start command): a tiny JSON writer.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes maps, lists, strings, numbers and booleans as JSON. */
final class Json {

	private Json() {
	}

	/** An ordered JSON object with a chaining put. */
	static final class O extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		O with(String key, Object value) {
			put(key, value);
			return this;
		}
	}

	static O obj() {
		return new O();
	}

	static ArrayList<Object> list() {
		return new ArrayList<Object>();
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : String.valueOf(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
