/*
 * Binds an int field of a Resource to XML text through the abstract setInt/getInt pair for
 * reading, writing and copying.
 */
package cn.cmgame.sdk.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import cn.cmgame.sdk.resource.Resource;

public abstract class IntXmlAdapter extends XmlAdapter {

	public abstract void setInt(Resource resource, int id);

	public abstract int getInt(Resource resource);

	@Override
	public void copyValue(Resource target, Resource source) {
		setInt(target, getInt(source));
	}

	@Override
	public void readXml(Resource resource, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Integer.parseInt throws NumberFormatException on empty text, surrounding spaces or
		// out-of-range values such as "2147483648".
		setInt(resource, Integer.parseInt(parser.nextText()));
	}

	@Override
	public void readText(Resource resource, String text) throws XmlPullParserException,
			IOException {

		setInt(resource, Integer.parseInt(text));
	}

	@Override
	public void writeXml(Resource resource, XmlSerializer serializer)
			throws IOException {
		serializer.text(String.valueOf(getInt(resource)));
	}

}
