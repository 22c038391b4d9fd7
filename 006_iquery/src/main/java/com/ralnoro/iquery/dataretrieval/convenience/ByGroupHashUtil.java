package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keys derived from the attribute values of an entity (a data selection with its prompt and
 * by-group values).
 */
public final class ByGroupHashUtil {

    private ByGroupHashUtil() {
    }

    /**
     * @return the attribute values of the entity that are not by-group values, as
     * "name=value" pairs in name order separated by ";" (empty for a null entity), so two
     * entities with the same values give the same text.
     */
    public static String extractNonBygroupValuePairsAsText(EntityInterface entity) throws RemoteException {
        StringBuilder text = new StringBuilder();
        if (entity == null || entity.getAttributeDescriptors() == null) {
            return text.toString();
        }
        Map<String, Object> values = new TreeMap<String, Object>();
        for (AttributeDescriptorInterface descriptor : entity.getAttributeDescriptors()) {
            String name = descriptor.getName();
            if (name != null && !name.startsWith(ByGroupCreator.ENTITYATTRIBUTE_DATAITEM_ID)) {
                values.put(name, entity.getAttribute(name));
            }
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        return text.toString();
    }
}
