/*
 * Describes one resource class: its XML element name, a factory for empty instances, and a map
 * from element name to property adapter. That map starts with every ancestor's adapters copied in.
 */
package cn.cmgame.sdk.resource;

import cn.cmgame.sdk.xml.BaseAdapter;

import java.util.HashMap;

public abstract class ResourceDescriptor {
    public Class<? extends Resource> resourceClass;
    private String resourceName;
    private HashMap<String, BaseAdapter> properties;

    /**
     * 遍历父类重新更新ResourceDescriptor
     */
    private void inheritProperties(Class<?> cls) {
        // Stops at Resource. Otherwise it recurses to the top first, so nearer superclasses are
        // copied last and their adapters win on a shared key.
        if (cls == Resource.class)
            return;
        cls = cls.getSuperclass();
        inheritProperties(cls);
        // Every superclass must already have a registered descriptor, or this is null and
        // construction fails.
        ResourceDescriptor descriptor = Resource.getDescriptor(cls);
        for (String key : descriptor.properties.keySet()) {
            properties.put(key, descriptor.properties.get(key));
        }
    }

    public abstract Resource createInstance();
    public ResourceDescriptor(Class<? extends Resource> resourceClass, String resourceName) {
        this.resourceClass = resourceClass;
        this.resourceName = resourceName;
        properties = new HashMap<String, BaseAdapter>();
        inheritProperties(resourceClass);
    }
    public HashMap<String, BaseAdapter> getProperties() {
        return properties;
    }
    public void setProperties(HashMap<String, BaseAdapter> properties) {
        this.properties = properties;
    }
    public String getResourceName() {
        return resourceName;
    }
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
}
