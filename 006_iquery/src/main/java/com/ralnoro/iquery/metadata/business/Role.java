package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The role of a result item in a query.
 */
public class Role extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<Role> _allDefined = new CopyOnWriteArrayList<Role>();

    public static final Role COLUMN = new Role("Role.COLUMN.txt", "COLUMN");
    public static final Role ROW = new Role("Role.ROW.txt", "ROW");
    public static final Role PAGE = new Role("Role.PAGE.txt", "PAGE");
    public static final Role HIDDEN = new Role("Role.HIDDEN.txt", "HIDDEN");
    public static final Role BACKGROUND = new Role("Role.BACKGROUND.txt", "BACKGROUND");

    private Role(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<Role> enumerateSiblings()
    {
        return new AEOEnumerator<Role>(_allDefined);
    }

    @Override
    protected void registerInstance()
    {
        _allDefined.add(this);
    }

    /**
     * @param persistentForm the V1 persistent form
     * @return the value, or <code>null</code> if none has that form
     */
    public static Role fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static Role fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static Role consumeValue(AttributesProvider attrsProvider, String attrName, Role defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }

    /**
     * @param selection the data selection the role is used in
     * @return the role of the items that a query uses but does not return
     */
    public static Role getInactiveRole(BusinessQuery selection)
    {
        return HIDDEN;
    }

    /**
     * @param selection the data selection the role is used in
     * @param role the role, may be <code>null</code>
     * @return whether items of this role are used by the query but not returned
     */
    public static boolean isInactiveRole(BusinessQuery selection, Role role)
    {
        return role != null && role == getInactiveRole(selection);
    }

    /**
     * @param query the query the role is used in
     * @param role the role, may be <code>null</code>
     * @return whether items of this role are returned in the results: every role but the
     *         background one, whose items only filter; the inactive role is among them
     */
    public static boolean isOutputResultRole(BusinessQuery query, Role role)
    {
        return role != null && role != BACKGROUND;
    }

    /**
     * @param persistentForm the persistent form
     * @param defaultValue the value for a <code>null</code> form
     * @return the role, or <code>null</code> for an unknown form
     */
    public static Role fromPersistentForm(String persistentForm, Role defaultValue)
    {
        return persistentForm == null ? defaultValue : fromPersistentForm(persistentForm);
    }
}
