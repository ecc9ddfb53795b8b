/*
 * Holds static lookup tables that turn small integer codes into names, labels, resource ids, class
 * names or bracket characters, plus a few helpers for span reuse from Span's pool, HTTP method
 * parsing and string building. The methods share no state except the pool that obtain touches. The
 * page-based methods getIconRes, getTitleRes, getId and getFragmentClass use the same numbering
 * from 1 to 9, so one page code selects matching entries across them. Most tables reject unknown
 * codes with throw null, which raises a NullPointerException, while eventName and tokenName return
 * the text null instead.
 */
package io.github.rosemoe.sora.lang.styling;

import com.belnovo.diodos.meta.R;


/**
 * Declares no instance methods, and every member here is static and called on Span directly.
 */
public interface SpanMerged {

	/**
	 * Maps rule type codes 1 to 33 to their upper-case keyword, and 0, negatives or anything above
	 * 33 throw a NullPointerException.
	 */
	static String getValue(int ruleType) {
		return switch (ruleType) {
			case 1 -> "DOMAIN";
			case 2 -> "DOMAIN-SUFFIX";
			case 3 -> "DOMAIN-KEYWORD";
			case 4 -> "DOMAIN-REGEX";
			case 5 -> "GEOSITE";
			case 6 -> "GEOIP";
			case 7 -> "SRC-GEOIP";
			case 8 -> "IP-ASN";
			case 9 -> "SRC-IP-ASN";
			case 10 -> "IP-CIDR";
			case 11 -> "IP-CIDR6";
			case 12 -> "SRC-IP-CIDR";
			case 13 -> "IP-SUFFIX";
			case 14 -> "SRC-IP-SUFFIX";
			case 15 -> "SRC-PORT";
			case 16 -> "DST-PORT";
			case 17 -> "IN-PORT";
			case 18 -> "DSCP";
			case 19 -> "IN-USER";
			case 20 -> "IN-NAME";
			case 21 -> "IN-TYPE";
			case 22 -> "PROCESS-NAME";
			case 23 -> "PROCESS-PATH";
			case 24 -> "PROCESS-NAME-REGEX";
			case 25 -> "PROCESS-PATH-REGEX";
			case 26 -> "RULE-SET";
			case 27 -> "NETWORK";
			case 28 -> "UID";
			case 29 -> "SUB-RULES";
			case 30 -> "MATCH";
			case 31 -> "AND";
			case 32 -> "OR";
			case 33 -> "NOT";
			default -> throw null;
		};
	}

	/**
	 * Codes 1 to 3 give band labels, so getLabel(2) returns 5 GHz.
	 */
	static String getLabel(int app) {
		return switch (app) {
			case 1 -> "2.4 GHz";
			case 2 -> "5 GHz";
			case 3 -> "6 GHz";
			default -> throw null;
		};
	}


	static int getIconRes(int page) {
		return switch (page) {
			case 1 -> R.drawable.ic_dashboard;
			case 2 -> R.drawable.ic_config;
			case 3 -> R.drawable.ic_proxy;
			case 4 -> R.drawable.ic_baseline_settings;
			case 5 -> R.drawable.ic_baseline_device_hub;
			case 6 -> R.drawable.ic_baseline_play_circle;
			case 7 -> R.drawable.ic_baseline_code;
			case 8 -> R.drawable.ic_service_toggle;
			case 9 -> R.drawable.ic_ai_agent;
			default -> throw null;
		};
	}
	static int getTitleRes(int page) {
        return switch (page) {
            case 1 -> R.string.nav_dashboard;
            case 2 -> R.string.config;
            case 3 -> R.string.proxy;
            case 4 -> R.string.settings;
            case 5 -> R.string.nav_connections;
            case 6 -> R.string.nav_streaming_detection;
            case 7 -> R.string.nav_javascript_override;
            case 8 -> R.string.nav_service_toggle;
            case 9 -> R.string.ai_agent_title;
            default -> throw null;
        };
    }
	/**
	 * Covers only pages 1 and 2, so pages 3 to 9, which are valid for getId, throw here.
	 */
	static String getNavigationItemId(int page) {
		return switch (page) {
			case 1 -> "dashboard";
			case 2 -> "config";
			default -> throw null;
		};
	}

	static String getId(int page) {
        return switch (page) {
            case 1 -> "dashboard";
            case 2 -> "config";
            case 3 -> "proxy";
            case 4 -> "settings";
            case 5 -> "connections";
            case 6 -> "streaming_detection";
            case 7 -> "javascript_override";
            case 8 -> "service_toggle";
            case 9 -> "ai_agent";
            default -> throw null;
        };
	}

	/**
	 * Most pages map to a fully qualified fragment or activity class name, but page 8 returns the
	 * marker SERVICE_TOGGLE, so the result is not always a class name.
	 */
	static String getFragmentClass(int page) {
        return switch (page) {
            case 1 -> "com.belnovo.diodos.fragment.DashboardNewFragment";
            case 2 -> "com.belnovo.diodos.fragment.ConfigFragment";
            case 3 -> "com.belnovo.diodos.fragment.ProxyFragment";
            case 4 -> "com.belnovo.diodos.fragment.SettingsFragment";
            case 5 -> "com.belnovo.diodos.activity.ConnectionsActivity";
            case 6 -> "com.belnovo.diodos.activity.MediaTestActivity";
            case 7 -> "com.belnovo.diodos.activity.JsScriptManagerActivity";
            case 8 -> "SERVICE_TOGGLE";
            case 9 -> "com.belnovo.diodos.agent.AiAgentActivity";
            default -> throw null;
        };
	}

	/**
	 * The number is appended after the third string, not first, so concatParts(5, a, b, c, d)
	 * yields abc5d.
	 */
	static String concatParts(int number, String first, String second, String third, String last) {
        return new StringBuilder(first).append(second).append(third).append(number).append(last).toString();
	}

	static String networkName(int networkType) {
        return switch (networkType) {
            case 1 -> "NONE";
            case 2 -> "WIFI";
            case 3 -> "MOBILE";
            default -> throw null;
        };
	}

	/**
	 * Unknown codes, including 0, return the four-letter string null rather than throwing.
	 */
	static String eventName(int eventType) {
        return switch (eventType) {
            case 1 -> "Alias";
            case 2 -> "Comment";
            case 3 -> "DocumentEnd";
            case 4 -> "DocumentStart";
            case 5 -> "MappingEnd";
            case 6 -> "MappingStart";
            case 7 -> "Scalar";
            case 8 -> "SequenceEnd";
            case 9 -> "SequenceStart";
            case 10 -> "StreamEnd";
            case 11 -> "StreamStart";
            default -> "null";
        };
	}

	/**
	 * Uses its own numbering, so 1 is Alias here as in eventName, but 8 is DocumentEnd rather than
	 * SequenceEnd.
	 */
	static String tokenName(int token) {
        return switch (token) {
            case 1 -> "Alias";
            case 2 -> "Anchor";
            case 3 -> "BlockEnd";
            case 4 -> "BlockEntry";
            case 5 -> "BlockMappingStart";
            case 6 -> "BlockSequenceStart";
            case 7 -> "Directive";
            case 8 -> "DocumentEnd";
            case 9 -> "DocumentStart";
            case 10 -> "FlowEntry";
            case 11 -> "FlowMappingEnd";
            case 12 -> "FlowMappingStart";
            case 13 -> "FlowSequenceEnd";
            case 14 -> "FlowSequenceStart";
            case 15 -> "Key";
            case 16 -> "Scalar";
            case 17 -> "StreamEnd";
            case 18 -> "StreamStart";
            case 19 -> "Tag";
            case 20 -> "Comment";
            case 21 -> "Value";
            default -> "null";
        };
	}

	/**
	 * Types 1 and 3 both give a brace and types 2 and 4 both give a square bracket, and getEnd
	 * uses the same grouping for the matching closer.
	 */
	static char getBegin(int bracketType) {
        return switch (bracketType) {
            case 1 -> '{';
            case 2 -> '[';
            case 3 -> '{';
            case 4 -> '[';
            default -> throw null;
        };
	}

	static char getEnd(int bracketType) {
        return switch (bracketType) {
            case 1 -> '}';
            case 2 -> ']';
            case 3 -> '}';
            case 4 -> ']';
            default -> throw null;
        };
	}

	/**
	 * Returns a Span with the given style and column, recycling a pooled instance when one
	 * exists.
	 */
	static Span obtain(long style, int column) {
		// Span.obtain reuses a pooled span when one is available and otherwise creates a new one;
		// it takes column before style, the reverse of this method's parameter order.
		return Span.obtain(column, style);
	}

	/**
	 * Returns the whole buffer text, so earlier contents of buf are included, not just the
	 * appended character.
	 */
	static String appendPrintable(Object parser, char ch, StringBuffer buf) {
        // The parser's printable form: line breaks, tabs and quotes as escapes, control and
        // non-ASCII chars as \\u escapes, anything else as the char itself.
        String c;
        if (ch == '\n') c = "\\n";
        else if (ch == '\r') c = "\\r";
        else if (ch == '\t') c = "\\t";
        else if (ch == '\'') c = "\\'";
        else if (ch > 127 || ch < 32) c = "\\u" + Integer.toHexString(ch);
        else c = String.valueOf(ch);
        buf.append(c);
        return buf.toString();
	}

	/**
	 * Returns quietly for null and throws ClassCastException for any non-null argument.
	 */
	static void requireNull(Object stringBuffer) {
        if (stringBuffer == null) return;
        throw new ClassCastException();
    }

	/**
	 * Returns 0 for null and for any name that parseMethod rejects, so callers get 0 instead of an
	 * exception.
	 */
	static int _lookup(String method) {
        if (method == null) return 0;
		try {
			return SpanMerged.parseMethod(method);
		} catch (IllegalArgumentException ignore) {}

		return 0;
	}

	static int parseMethod(String name) { 
        if (name == null) throw new NullPointerException("Name is null");
		// The string switch matches exactly, so case matters: GET gives 1, but get throws
		// IllegalArgumentException.
		return switch (name) {
			case "GET" -> 1;
			case "PUT" -> 2;
			case "POST" -> 3;
			case "DELETE" -> 4;
			case "HEAD" -> 5;
			case "OPTIONS" -> 6;
			case "TRACE" -> 7;
			case "CONNECT" -> 8;
			case "PATCH" -> 9;
			case "PROPFIND" -> 10;
			case "PROPPATCH" -> 11;
			case "MKCOL" -> 12;
			case "MOVE" -> 13;
			case "COPY" -> 14;
			case "LOCK" -> 15;
			case "UNLOCK" -> 16;
			default -> throw new IllegalArgumentException( "No enum constant fi.iki.elonen.NanoHTTPD.Method." + name);
		};
	}

}
