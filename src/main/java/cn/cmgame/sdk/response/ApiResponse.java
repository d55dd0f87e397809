/*
 * Response resource with an int status and a string message, written as a "response" element with
 * "status" and "message" children. Resource's static initializer registers its descriptor, so it
 * can be found by class or by name as soon as Resource is loaded.
 */
package cn.cmgame.sdk.response;

import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.IntXmlAdapter;
import cn.cmgame.sdk.xml.StringXmlAdapter;

/**
 * Response resource carrying a status and a message.
 */
public class ApiResponse extends Resource {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static ResourceDescriptor createBaseDescriptor() {
        // Built during Resource's static initializer, after the base descriptor is registered,
        // which the constructor's superclass lookup needs.
        ResourceDescriptor descriptor = new ResourceDescriptor(ApiResponse.class, "response") {

            @Override
            public Resource createInstance() {
                return new ApiResponse();
            }
        };

        // The adapters assign the private fields directly, and status stays 0 when no status
        // element sets it.
        descriptor.getProperties().put("status", new IntXmlAdapter() {
            @Override
            public void setInt(Resource object, int value) {
                ((ApiResponse) object).status = value;
            }

            @Override
            public int getInt(Resource object) {
                return ((ApiResponse) object).status;
            }
        });
        descriptor.getProperties().put("message", new StringXmlAdapter() {

            @Override
            public void setString(Resource object, String value) {
                ((ApiResponse) object).message = value;
            }

            @Override
            public String getString(Resource object) {
                return ((ApiResponse) object).message;
            }
        });
        return descriptor;
    }
}
