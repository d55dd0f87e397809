/*
 * Binds a boolean field of a Resource to XML text through the abstract setBoolean/getBoolean pair;
 * reading, writing and copying all go through that pair.
 */
package cn.cmgame.sdk.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import cn.cmgame.sdk.resource.Resource;

public abstract class BooleanXmlAdapter extends XmlAdapter {

	public abstract void setBoolean(Resource resource, boolean value);

	public abstract boolean getBoolean(Resource resource);

	@Override
	public void copyValue(Resource target, Resource source) {
		setBoolean(target, getBoolean(source));
	}

	@Override
	public void readXml(Resource resource, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Boolean.parseBoolean never throws: only "true", in any case, gives true, so "1", "yes"
		// or empty text give false.
		setBoolean(resource, Boolean.parseBoolean(parser.nextText()));
	}

	@Override
	public void readText(Resource resource, String text) throws XmlPullParserException,
			IOException {

		setBoolean(resource, Boolean.parseBoolean(text));
	}

	@Override
	public void writeXml(Resource resource, XmlSerializer serializer)
			throws IOException {
		serializer.text(String.valueOf(getBoolean(resource)));
	}

}
