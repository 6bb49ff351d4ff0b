// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);

    IDataEntityType getParent();
}
