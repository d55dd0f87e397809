/*
 * Looks up Android resources of the host package by name instead of through generated ids. init
 * stores the Resources and the package name from a context. Each getter then calls getIdentifier
 * with one of the ResourceType strings, and returns 0 before init, after destroy, or when the name
 * is not found. The string, drawable and plural helpers turn that id into a value, each with its
 * own fallback.
 */
package cn.cmgame.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceHelper {

    private static Resources resources;
    private static String packageName;

    /**
     * The values are the resource type names that getIdentifier expects.
     */
    public static final class ResourceType {
        public static final String ANIM = "anim";
        public static final String COLOR = "color";
        public static final String DRAWABLE = "drawable";
        public static final String DIMEN = "dimen";
        public static final String MENU = "menu";
        public static final String ID = "id";
        public static final String LAYOUT = "layout";
        public static final String PLURALS = "plurals";
        public static final String STRING = "string";
        public static final String ARRAY = "array";
        public static final String STYLE = "style";
        public static final String XML = "xml";
        public static final String RAW = "raw";
    }

    public static int getMenuId(String name) {
        // 0 is never a valid resource id, and getIdentifier also returns 0 for unknown names, so
        // callers test for it.
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.MENU, packageName);
    }

    public static int getAnimId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.ANIM, packageName);
    }

    public static int getColorId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.COLOR, packageName);
    }

    public static int getDrawableId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.DRAWABLE, packageName);
    }

    public static int getDimenId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.DIMEN, packageName);
    }

    public static int getLayoutId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.LAYOUT, packageName);
    }

    /**
     * Package-private, unlike its siblings, and used by getQuantityString.
     */
    static int getPluralsId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.PLURALS, packageName);
    }

    public static int getIdResId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.ID, packageName);
    }

    public static int getStringId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.STRING, packageName);
    }

    /**
     * Before init the name comes back wrapped in "!!" so it shows on screen. An unknown name gives
     * an empty string instead, unlike getStringOrMarked, which marks that case too.
     */
    public static String getStringSafe(String name) {
        if (resources == null) {
            return "!!" + name + "!!";
        }
        int id = getStringId(name);
        if (id == 0) {
            return "";
        } else {
            return resources.getString(id);
        }
    }

    public static int getArrayId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.ARRAY, packageName);
    }

    public static int getStyleId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.STYLE, packageName);
    }

    public static int getXmlId(String name) {
        return resources == null ? 0 : resources.getIdentifier(name, ResourceType.XML, packageName);
    }

    /**
     * the drawable
     * 
     * @param name
     *            the name
     * @return the drawable
     */
    public static Drawable getDrawable(String name) {
        // Returns null both before init and for an unknown name.
        if (resources == null) {
            return null;
        }
        int id = getDrawableId(name);
        return id == 0 ? null : resources.getDrawable(id);
    }

    public static String getStringOrMarked(String name) {
        if (resources == null) {
            return "!!" + name + "!!";
        }

        int id = getStringId(name);
        // An unknown name "title" yields "!!title!!".
        return id == 0 ? "!!" + name + "!!" : resources.getString(id);
    }

    public static String getQuantityString(String name, int quantity, Object[] args) {
        if (resources == null) {
            return "!!" + name + "!!";
        }

        int id = getPluralsId(name);
        // args fill the format placeholders of the plural form chosen for quantity.
        return id == 0 ? "!!" + name + "!!" : resources.getQuantityString(id, quantity, args);
    }

    /**
     * After this call every lookup falls back as it did before init, until init runs again.
     */
    static void destroy() {
        resources = null;
        packageName = null;
    }

    public static void init(Context context) {
        // Keeps this context's Resources, so lookups follow that context's configuration.
        resources = context.getResources();
        packageName = context.getPackageName();
    }
}
