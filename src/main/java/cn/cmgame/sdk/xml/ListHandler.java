/*
 * Lets the parser fill and read a list property of a Resource: getList and setList move the items,
 * and getItemClass names their class.
 */
package cn.cmgame.sdk.xml;

import java.util.List;

import cn.cmgame.sdk.resource.Resource;

/**
 * Binds a list of resources of one item class to a field of a Resource.
 */
public abstract class ListHandler extends BaseAdapter {

    public abstract List<Resource> getList(Resource resource);

    public abstract void setList(Resource resource, List<Resource> list);

    public abstract Class<? extends Resource> getItemClass();

}
