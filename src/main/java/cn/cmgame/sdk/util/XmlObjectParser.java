/*
 * Builds a Resource tree from an XmlPullParser, using ResourceDescriptor property maps to decide
 * what each tag and attribute fills in. parse finds the root's descriptor by tag name and
 * readObject fills it: attributes go to XmlAdapter.readText, and child tags go to an XmlAdapter, a
 * recursive nested object or a list. Lists are read by readChildList, which resolves each child's
 * descriptor by its tag name and fills it with readObjectFallback. Every reader shares one parser
 * cursor and returns on its own element's end tag, so the caller's loop carries on from there.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;

import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.BaseAdapter;
import cn.cmgame.sdk.xml.ListHandler;
import cn.cmgame.sdk.xml.NestedElementHandler;
import cn.cmgame.sdk.xml.XmlAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlObjectParser {
	private static final String TAG = "XmlResourceParser";

	private XmlPullParser parser;


	public XmlObjectParser(XmlPullParser p) {
		parser = p;
	}

	/**
	 * Walks events to the end of the document; a start tag that reaches this loop is resolved as a
	 * top-level class, and readObject consumes it up to its end tag. An unknown name throws, and a
	 * document with no start tag returns null.
	 */
	public Object parse() throws XmlPullParserException, IOException {
		Resource result = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String className = parser.getName();

					// find the class for the tag
					ResourceDescriptor desc = Resource.getDescriptorByName(className);
					if (desc == null) {
						throw new XmlPullParserException("Unknown toplevel class '" + className + "'.");
					}
					result = readObject(desc);
					break;
			}
			eventType = parser.next();
		}
		return result;
	}

	private Resource parseNested(ResourceDescriptor desc) throws XmlPullParserException, IOException {
		return readObject(desc);
	}

	/**
	 * Names are lowercased before every lookup in desc.getProperties(), and the same mixed-case
	 * attribute or tag name always leads to the same lookup.
	 */
	private Resource readObject(ResourceDescriptor desc) throws XmlPullParserException, IOException {
		Resource resource = desc.createInstance();
		String tag = parser.getName();
		if (!TextUtils.isEmpty(tag)) {
			tag = tag.toLowerCase();
		}
		// list tags are processed starting from their own start tag
		int eventType;
		// These two list tags stay on their own start tag, so the loop below also applies their
		// attributes and looks up their own name. Any other tag steps past its start tag first, so
		// its own attributes are not read here.
		if ("consumercodelist".equalsIgnoreCase(tag) || "pkgchannellist".equalsIgnoreCase(tag)) {
			eventType = XmlPullParser.START_TAG;
		} else {
			eventType = parser.next();
		}

		String attrName = "", attrValue = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (!TextUtils.isEmpty(name)) {
						name = name.toLowerCase();
					}
					// we are trying to set an attribute
					if (parser.getAttributeCount() > 0) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							attrName = parser.getAttributeName(i);
							if(!TextUtils.isEmpty(attrName)) {
								// attribute names are matched case-insensitively
								attrName  = attrName.toLowerCase(); 
							}
							XmlAdapter adapter = (XmlAdapter) desc.getProperties().get(attrName);
							if (adapter != null) {
								attrValue = parser.getAttributeValue(i);
								adapter.readText(resource, attrValue);
							}
						}
					}
					// A child tag with no property, or with another kind of handler, adds nothing;
					// its content is passed over by the loop.
					BaseAdapter baseAdapter = desc.getProperties().get(name);
					if (baseAdapter instanceof XmlAdapter) {
						XmlAdapter xmlAdapter = (XmlAdapter) baseAdapter;
						xmlAdapter.readXml(resource, parser);
					} else if (baseAdapter instanceof NestedElementHandler) {
						// find out what the type is, and then parse in order to tell the poulation
						// process what to do
						NestedElementHandler ref = (NestedElementHandler) baseAdapter;
						// The nested object is read by a recursive readObject with the handler's
						// type descriptor; an unknown type is only logged, and the child's content
						// is then walked by this loop.
						ResourceDescriptor type = Resource.getDescriptor(ref.getType());
						if (type != null) {
							ref.setNested(resource, parseNested(type));
						} else {
							SdkUtil.logDebug(TAG, "unknown " + ref.getType());
						}
					} else if (baseAdapter instanceof ListHandler) {
						ListHandler childList = (ListHandler) baseAdapter;
						childList.setList(resource, readList());
					}
					break;
				case XmlPullParser.END_TAG:
					// Only the end tag that matches this object's tag ends the read; end tags of
					// deeper elements are passed over.
					if (tag.equalsIgnoreCase(parser.getName())) {
						return resource;
					}
					break;
				default:
					break;
			}
			eventType = parser.next();
		}
		return resource;
	}

	private ArrayList<Resource> readList() throws XmlPullParserException, IOException {
		return readChildList();
	}

	private Resource readNested(ResourceDescriptor desc) throws XmlPullParserException, IOException {
		return readObjectFallback(desc);
	}

	/**
	 * Starts at the current event instead of advancing, so the child's own start tag is handled
	 * first: its attributes are applied and its own name is looked up in its descriptor.
	 */
	private Resource readObjectFallback(ResourceDescriptor desc) throws XmlPullParserException, IOException {

		Resource resource = desc.createInstance();
		String tag = parser.getName();
		if (!TextUtils.isEmpty(tag)) {
			tag = tag.toLowerCase();
		}

		int eventType = parser.getEventType();
		String attrName = "", attrValue = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (!TextUtils.isEmpty(name)) {
						name = name.toLowerCase();
					}

					// we are trying to set an attribute
					if (parser.getAttributeCount() > 0) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							attrName = parser.getAttributeName(i);
							if(!TextUtils.isEmpty(attrName)) {
								// attribute names are matched case-insensitively
								attrName  = attrName.toLowerCase(); 
							}
							XmlAdapter adapter = (XmlAdapter) desc.getProperties().get(attrName);
							if (adapter != null) {
								attrValue = parser.getAttributeValue(i);
								adapter.readText(resource, attrValue);
							}
						}
					}

					BaseAdapter base = desc.getProperties().get(name);
					if (base == null) {
						// no handler for this tag, nothing to do
					} else if (base instanceof XmlAdapter) {
						XmlAdapter adapter = (XmlAdapter) base;
						adapter.readXml(resource, parser);
					} else if (base instanceof NestedElementHandler) {
						// find out what the type is, and then parse in order to tell the poulation
						// process what to do
						NestedElementHandler nested = (NestedElementHandler) base;

						ResourceDescriptor type = Resource.getDescriptor(nested.getType());
						if (type != null) {
							nested.setNested(resource, parseNested(type));
						} else {
							SdkUtil.logDebug(TAG, "unknown " + nested.getType());
						}
					} else if (base instanceof ListHandler) {
						ListHandler childList = (ListHandler) base;
						childList.setList(resource, readList());
					} else {
						SdkUtil.logDebug(TAG, "Totally don't know what to do about this attribute");
						// need to skip over the name to correctly continue
						parser.next();
					}
					break;
				case XmlPullParser.END_TAG:
					if (tag.equalsIgnoreCase(parser.getName())) {
						return resource;
					}
					break;
				default:
			}
			eventType = parser.next();
		}
		return resource;
	}


	/**
	 * Records the list's tag, steps inside it, and turns each start tag at this level into a
	 * Resource, because readChildObject consumes up to that child's end tag. For
	 * <list><a/><b/></list> with known a and b, the result holds two resources.
	 */
	private ArrayList<Resource> readChildList() throws XmlPullParserException, IOException {
		ArrayList<Resource> list = new ArrayList<Resource>();

		String thisTag = parser.getName();
		if (!TextUtils.isEmpty(thisTag)) {
			thisTag = thisTag.toLowerCase();
		}
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					Resource r = readChildObject();
					list.add(r);
					break;
				case XmlPullParser.END_TAG:
					if (thisTag.equalsIgnoreCase(parser.getName())) {
						return list;
					}
					break;
				default:
			}
			eventType = parser.next();
		}
		return list;
	}

	/**
	 * An unknown child tag name throws instead of being skipped, so one unrecognised child stops
	 * the whole parse.
	 */
	private Resource readChildObject() throws XmlPullParserException, IOException {
		String className = parser.getName();
		// find the class for the tag
		ResourceDescriptor desc = Resource.getDescriptorByName(className);
		if (desc == null) {
			throw new XmlPullParserException("Don't know class '" + className + "'.");
		}
		return readNested(desc);
	}
}
