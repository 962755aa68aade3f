/*
 * Pulls one value out of a server XML answer. It walks pull-parser events to the first start tag
 * with the given name and returns that element's trimmed text.
 */
package com.evmelin.wclm1013.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class ParseXML {

	// The text of the first element named tag, or "" when there is none.
	public static String parseResponseXML(String xml, String tag) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// A null or malformed xml, or a matching element that has child elements, ends in the
			// catch, so callers see the same "" as for a missing tag.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
		} catch (Exception e) {
			Log.i("ParseXML", "解析失败 = " + e, true);
		}
		return "";
	}
}
