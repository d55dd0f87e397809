/*
 * Binds a String field of a Resource to XML text through the abstract setString/getString pair for
 * reading, writing and copying.
 */
package cn.cmgame.sdk.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import cn.cmgame.sdk.resource.Resource;

public abstract class StringXmlAdapter extends XmlAdapter {

	public abstract void setString(Resource resource, String string);

	public abstract String getString(Resource resource);

	@Override
	public void copyValue(Resource target, Resource source) {
		setString(target, getString(source));
	}

	@Override
	public void readXml(Resource resource, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		setString(resource, parser.nextText());
	}

	@Override
	public void readText(Resource resource, String text) throws XmlPullParserException,
			IOException {
		// The literal text "null" is stored as an empty string; readXml has no such rule, so the
		// two paths can store different values.
		setString(resource, "null".equals(text) ? "" : text);
	}

	@Override
	public void writeXml(Resource resource, XmlSerializer serializer)
			throws IOException {
		String string = getString(resource);
		// A null string writes nothing, so readXml reads it back as an empty string, not null.
		if (string != null) {
			serializer.text(string);
		}
	}

}
