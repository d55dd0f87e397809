/*
 * Models an exception as a resource with a class name, a message and a flag, and builds the
 * descriptor that maps each of them to an XML element, so that Resource.writeXml and the copy
 * methods can handle it. Resource.register must receive this descriptor before writeXml or a copy
 * runs on an instance, because both look the descriptor up by class.
 */
package cn.cmgame.sdk.resource;

import cn.cmgame.sdk.xml.BooleanXmlAdapter;
import cn.cmgame.sdk.xml.StringXmlAdapter;

/**
 * Resource used to describe an exception
 */
public class ExceptionResource extends Resource {

    private String className;
    private String message;
    /**
     * Defaults to false, and a fresh instance from createInstance keeps that value until the XML
     * adapter or the setter changes it.
     */
    private boolean needsDeveloperAttention;

    public ExceptionResource(String className, String message) {
        this.className = className;
        this.message = message;
    }

    public ExceptionResource() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNeedsDeveloperAttention() {
        return needsDeveloperAttention;
    }

    public void setNeedsDeveloperAttention(boolean needsDeveloperAttention) {
        this.needsDeveloperAttention = needsDeveloperAttention;
    }

    public static ResourceDescriptor createBaseDescriptor() {
        // getDescriptorByName finds it by the element name "exception". A list of these is wrapped
        // in that name plus "s", as "exceptions".
        ResourceDescriptor descriptor = new ResourceDescriptor(ExceptionResource.class, "exception") {

            @Override
            public Resource createInstance() {
                return new ExceptionResource();
            }
        };
        // The adapters write the private fields directly and skip the setters. The key "class" is
        // the element name, not the field name.
        descriptor.getProperties().put("class", new StringXmlAdapter() {

            @Override
            public void setString(Resource object, String value) {
                ((ExceptionResource) object).className = value;
            }

            @Override
            public String getString(Resource object) {
                return ((ExceptionResource) object).className;
            }
        });
        descriptor.getProperties().put("message", new StringXmlAdapter() {

            @Override
            public void setString(Resource object, String value) {
                ((ExceptionResource) object).message = value;
            }

            @Override
            public String getString(Resource object) {
                return ((ExceptionResource) object).message;
            }
        });
        descriptor.getProperties().put("needs_developer_attention", new BooleanXmlAdapter() {

            @Override
            public void setBoolean(Resource object, boolean value) {
                ((ExceptionResource) object).needsDeveloperAttention = value;
            }

            @Override
            public boolean getBoolean(Resource object) {
                return ((ExceptionResource) object).needsDeveloperAttention;
            }
        });
        return descriptor;
    }
}
