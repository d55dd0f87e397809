package cn.cmgame.sdk.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import cn.cmgame.sdk.resource.Resource;

/**
 * Each adapter binds one field of a Resource. Reads go through the subclass setter and writes
 * through its getter. The shown readXml implementations call nextText, so the parser must be on
 * the element's START_TAG.
 */
public abstract class XmlAdapter extends BaseAdapter {

	/**
	 * 从xml解析器读取此item的值
	 * 
	 * @param resource
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
    public abstract void readXml(Resource resource, XmlPullParser parser)
            throws XmlPullParserException, IOException;

    /**
     * 从文本读取此item的值
     * 
     * @param resource
     * @param text
     * @throws XmlPullParserException
     * @throws IOException
     */
    public abstract void readText(Resource resource, String text)
    		throws XmlPullParserException, IOException;

    /**
     * 将此item写入xml
     * 
     * @param resource
     * @param serializer
     * @throws IOException
     */
    public abstract void writeXml(Resource resource, XmlSerializer serializer)
            throws IOException;

    /**
     * 将源资源中此item的值复制到目标资源
     * 
     * @param target
     * @param source
     */
    public abstract void copyValue(Resource target, Resource source);

}
