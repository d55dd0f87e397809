/*
 * Lets the parser read and set a single nested Resource property, whose class getType names.
 */
package cn.cmgame.sdk.xml;

import cn.cmgame.sdk.resource.Resource;

/**
 * Binds one nested resource of the given type to a field of a Resource.
 */
public abstract class NestedElementHandler extends BaseAdapter {

    public abstract Class<? extends Resource> getType();

    public abstract Resource getNested(Resource resource);

    public abstract void setNested(Resource resource, Resource nested);

}
