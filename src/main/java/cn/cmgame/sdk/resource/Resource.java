/*
 * Base for objects that map to XML through a ResourceDescriptor for each class, held in two static
 * registries: one by class and one by name. writeXml looks up the descriptor of the runtime class
 * and writes one element per property. It hands each element to the adapter's kind (plain value,
 * list of resources or one nested resource) and recurses into child resources. The copy methods
 * walk the same property map to move values between instances.
 */
package cn.cmgame.sdk.resource;

import android.text.TextUtils;

import cn.cmgame.sdk.xml.BaseAdapter;
import cn.cmgame.sdk.xml.ListHandler;
import cn.cmgame.sdk.xml.NestedElementHandler;
import cn.cmgame.sdk.xml.XmlAdapter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

abstract public class Resource {

    /**
     * This is not a descriptor property, so writeXml and the copy methods never write or copy it.
     */
    private long id;

    private static HashMap<String, ResourceDescriptor> descriptorsByName;
    private static HashMap<Class<? extends Resource>, ResourceDescriptor> descriptorsByClass;
    
    
    static {
        descriptorsByClass = new HashMap<Class<? extends Resource>, ResourceDescriptor>();
        descriptorsByName = new HashMap<String, ResourceDescriptor>();
        // The base descriptor must be registered before any subclass descriptor is built.
        // ResourceDescriptor's constructor looks up each superclass's descriptor and fails on a
        // missing one.
        register(createBaseDescriptor());
        register(cn.cmgame.sdk.response.ApiResponse.createBaseDescriptor());   //API Response
    }
    
    /**
     * Sets the id of this resource.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
    
    public static void register(ResourceDescriptor descriptor) {
        descriptorsByClass.put(descriptor.resourceClass, descriptor);
        // A null name, as the base descriptor has, keeps the class registered but unreachable by
        // name. Names are stored as given, so getDescriptorByName can find only lowercase ones.
        if (descriptor.getResourceName() != null) {
            descriptorsByName.put(descriptor.getResourceName(), descriptor);
        }
    }

    public static ResourceDescriptor getDescriptor(Class<?> cls) {
        return descriptorsByClass.get(cls);
    }

    public static ResourceDescriptor getDescriptorByName(String name) {
        // Null or empty names skip lowercasing. A null name then finds nothing, because register
        // never stores a null key.
        if (!TextUtils.isEmpty(name))
            name = name.toLowerCase();
        return descriptorsByName.get(name);
    }

    public static ResourceDescriptor createBaseDescriptor() {
        return new ResourceDescriptor(Resource.class, null) {
            public Resource createInstance() {
                return null; //no instances of resource allowed
            }
        };
    }

    public final String toXmlString() {
        StringWriter string = new StringWriter();
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(string);
            serializer.startDocument("utf-8", true);
            writeXml(serializer);
            serializer.endDocument();
        } catch (IOException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        }
        return string.toString();
    }

    public final void writeXml(XmlSerializer serializer) throws IOException {
        // The runtime class needs a registered descriptor, otherwise descriptor is null and the
        // next line throws.
        ResourceDescriptor descriptor = getDescriptor(getClass());
        serializer.startTag("", descriptor.getResourceName());
        // Elements come out in HashMap iteration order, not in the order the properties were
        // added.
        for (Map.Entry<String, BaseAdapter> entry : descriptor.getProperties().entrySet()) {
            serializer.startTag("", entry.getKey());
            BaseAdapter adapter = entry.getValue();
            if (adapter instanceof XmlAdapter) {
                ((XmlAdapter) adapter).writeXml(this, serializer);
            } else if (adapter instanceof ListHandler) {
                ListHandler binder = (ListHandler) adapter;
                List<Resource> list = binder.getList(this);
                if (list != null) {
                    ResourceDescriptor itemDescriptor = getDescriptor(binder.getItemClass());
                    // A list gets a wrapper named after the item resource plus "s". For example, a
                    // property "items" holding ExceptionResource entries writes items, then
                    // exceptions, then each exception. A null list leaves the property element
                    // empty.
                    serializer.startTag("", itemDescriptor.getResourceName() + "s");
                    for (Resource object : list) {
                        object.writeXml(serializer);
                    }
                    serializer.endTag("", itemDescriptor.getResourceName() + "s");
                }
            } else if (adapter instanceof NestedElementHandler) {
                NestedElementHandler nested = (NestedElementHandler) adapter;
                Resource object = nested.getNested(this);
                if (object != null) {
                    object.writeXml(serializer);
                }
            }

            serializer.endTag("", entry.getKey());
        }
        serializer.endTag("", descriptor.getResourceName());
    }

    @SuppressWarnings("unchecked")
    public final void shallowCopy(Resource object) {
        // The classes must match exactly, so a subclass instance is also rejected.
        if (object.getClass() != getClass()) {
            throw new UnsupportedOperationException("You can only shallowCopy the same type of resource");
        } else {
            copyFields(object);
        }
    }

    @SuppressWarnings("unchecked")
    public final void copyFromSuperclass(Resource object) {
        Class sup = getClass();
        Class cls = object.getClass();
        // Walks up from this object's class until it reaches the source's class. A plain Resource
        // source skips the walk. Copying an ApiResponse into an ApiResponse matches on the first
        // step.
        if (cls != Resource.class) {
            do {
                if (sup == cls)
                    break;
                if (sup == Resource.class) {
                    throw new UnsupportedOperationException(cls.getName()
                            + " is not a superclass of " + getClass().getName());
                }
                sup = sup.getSuperclass();
            } while (true);
        }
        copyFields(object);
    }

    @SuppressWarnings("unchecked")
    private final void copyFields(Resource object) {
        // Uses the source's descriptor, so only properties known at the source's level are copied.
        // The source's lists and nested resources are passed to the setters as they are and are
        // not cloned here.
        ResourceDescriptor descriptor = getDescriptor(object.getClass());
        for (Map.Entry<String, BaseAdapter> entry : descriptor.getProperties().entrySet()) {
            BaseAdapter adapter = entry.getValue();
            if (adapter instanceof XmlAdapter) {
                XmlAdapter binder = (XmlAdapter) adapter;
                binder.copyValue(this, object);
            } else if (adapter instanceof ListHandler) {
                ListHandler listBinder = (ListHandler) adapter;
                listBinder.setList(this, listBinder.getList(object));
            } else if (adapter instanceof NestedElementHandler) {
                NestedElementHandler nestedBinder = (NestedElementHandler) adapter;
                nestedBinder.setNested(this, nestedBinder.getNested(object));
            }
        }
    }
}
