/*
 * Stand-in for the platform: one property of an entity type. Its kind is one of long, string,
 * date, boolean, decimal, combo, ref (a reference to a row of refEntity), multiref (a list of
 * references, each in an "fbasedataid" row) or entry (a list of rows of the entry type).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String kind;

    private final String refEntity;

    private final LocaleString displayName;

    private DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, String refEntity, String displayName) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        if ("entry".equals(kind) || "multiref".equals(kind)) {
            entryType = new DynamicObjectType(name);
        }
        if ("multiref".equals(kind)) {
            entryType.addProperty(new DynamicProperty("fbasedataid", "ref", refEntity, null));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /**
     * The referenced entity of a ref property; null for other kinds.
     */
    public String getRefEntity() {
        return "ref".equals(kind) ? refEntity : null;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public Object emptyValue() {
        switch (kind) {
            case "long":
                return 0L;
            case "boolean":
                return false;
            case "decimal":
                return BigDecimal.ZERO;
            case "string":
            case "combo":
                return "";
            case "entry":
            case "multiref":
                return new DynamicObjectCollection(entryType, null);
            default:
                return null;
        }
    }

    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "long":
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getLong("id");
                }
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "boolean":
                return toBoolean(value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "string":
            case "combo":
                return value.toString();
            case "ref":
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
            default:
                return value;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }
}
