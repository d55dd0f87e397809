package cn.cmgame.sdk.xml;

/**
 * Base of every property handler in a ResourceDescriptor: XmlAdapter for a value, ListHandler for
 * a list of resources, NestedElementHandler for one nested resource.
 */
public abstract class BaseAdapter {

}
