/*
 * Reads a double field of a Resource from XML through setDouble/getDouble, and copies it between
 * resources.
 */
package cn.cmgame.sdk.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import cn.cmgame.sdk.resource.Resource;

public abstract class DoubleXmlAdapter extends XmlAdapter {

	public abstract void setDouble(Resource resource, double d);

	public abstract double getDouble(Resource resource);

	@Override
	public void copyValue(Resource target, Resource source) {
		setDouble(target, getDouble(source));
	}

	@Override
	public void readXml(Resource resource, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Empty or non-numeric text throws NumberFormatException.
		setDouble(resource, Double.parseDouble(parser.nextText()));
	}

}
