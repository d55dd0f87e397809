/*
 * Reads and writes a Date field of a Resource as "yyyy-MM-dd HH:mm:ss" text through the abstract
 * setDate/getDate pair. Text that does not parse becomes a null date, and a null date writes no
 * text.
 */
package cn.cmgame.sdk.xml;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import cn.cmgame.sdk.resource.Resource;

public abstract class DateXmlAdapter extends XmlAdapter {

    public abstract void setDate(Resource resource, Date date);

    public abstract Date getDate(Resource resource);

    @Override
    public void copyValue(Resource target, Resource source) {
        setDate(target, getDate(source));
    }

    /**
     * Created once when the class loads and shared by every DateXmlAdapter subclass.
     */
    static DateFormat dateFormat = createDateFormat();

    static DateFormat createDateFormat() {
        // 日期以UTC时区读写
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // UTC is used regardless of the device time zone, so a written value reads back as the
        // same instant on any device.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    @Override
    public void readXml(Resource resource, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        try {
            setDate(resource, dateFormat.parse(parser.nextText()));
        } catch (ParseException e) {
            setDate(resource, (Date) null);
        }
    }

    @Override
    public void readText(Resource resource, String text)
            throws XmlPullParserException, IOException {
        try {
            setDate(resource, dateFormat.parse(text));
        } catch (ParseException e) {
            setDate(resource, (Date) null);
        }
    }

    @Override
    public void writeXml(Resource resource, XmlSerializer serializer)
            throws IOException {
        Date date = getDate(resource);
        // Null writes nothing, leaving the element empty; reading that back fails to parse and
        // yields null again.
        if (date != null) {
            serializer.text(dateFormat.format(date));
        }
    }

}
