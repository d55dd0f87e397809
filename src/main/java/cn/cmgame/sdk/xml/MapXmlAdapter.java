/*
 * Declares a get/set pair for a Resource's String-to-Integer map; it extends BaseAdapter, not
 * XmlAdapter.
 */
package cn.cmgame.sdk.xml;

import java.util.HashMap;

import cn.cmgame.sdk.resource.Resource;

public abstract class MapXmlAdapter extends BaseAdapter {

    public abstract HashMap<String, Integer> getMap(Resource resource);

    public abstract void setMap(Resource resource, HashMap<String, Integer> map);

}
