/*
 * Binds a long field of a Resource to XML text through the abstract setLong/getLong pair for
 * reading, writing and copying.
 */
package cn.cmgame.sdk.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import cn.cmgame.sdk.resource.Resource;

public abstract class LongXmlAdapter extends XmlAdapter {

	public abstract void setLong(Resource resource, long id);

	public abstract long getLong(Resource resource);

	@Override
	public void copyValue(Resource target, Resource source) {
		setLong(target, getLong(source));
	}

	@Override
	public void readXml(Resource resource, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Long.parseLong throws NumberFormatException on empty text, spaces or values beyond the
		// long range such as "9223372036854775808".
		setLong(resource, Long.parseLong(parser.nextText()));
	}

	@Override
	public void readText(Resource resource, String text) throws XmlPullParserException,
			IOException {

		setLong(resource, Long.parseLong(text));
	}

	@Override
	public void writeXml(Resource resource, XmlSerializer serializer)
			throws IOException {
		serializer.text(String.valueOf(getLong(resource)));
	}

}
