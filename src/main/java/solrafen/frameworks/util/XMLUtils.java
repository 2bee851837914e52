/*
 * Builds single lines of simple XML text as fresh StringBuilders, each indented by one tab per
 * depth level and ended with CRLF, so callers can append them in order.
 */
package solrafen.frameworks.util;

public class XMLUtils {

	public static StringBuilder genEndTag(String tagName, int depth) {
		StringBuilder sb = new StringBuilder();

		// A depth of zero or less adds no indentation.
		for(int i = 0; i < depth; i++) {
			sb.append('\t');
		}

		sb.append("</").append(tagName).append(">\r\n");

		return sb;
	}

	public static StringBuilder genStartTag(String tagName, int depth) {
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < depth; i++) {
			sb.append('\t');
		}

		sb.append('<').append(tagName).append(">\r\n");

		return sb;
	}

	public static StringBuilder genTagPair(String tagName, String value, int depth) {
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < depth; i++) {
			sb.append('\t');
		}

		sb.append('<').
		append(tagName).
		append('>').
		append(value).
		append("</").
		append(tagName).
		append(">\r\n");

		return sb;
	}

}
