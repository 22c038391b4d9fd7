package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Holds, for one object element being read, the lists of objects read under each of its
 * relationships. When the element ends, the object consumes them by relationship name
 * ({@link #consumeObject(String)}, {@link #consumeObjects(String, Class)}, ...); the reader then
 * reports any relationship left unconsumed. The holder and its lists are reused by the reader, so
 * the consume methods return new lists.
 */
public class RelatedObjectListsHolder {

    private AbstractBase _object;
    private final ReadingContextV2 _readingContext;
    private final boolean _namesAreInterned;

    private RelatedObjectList[] _rols = new RelatedObjectList[4];
    private boolean[] _consumed = new boolean[4];
    private int _count;

    /**
     * @param object the object whose element is being read.
     * @param readingContext the context of the model being read.
     * @param namesAreInterned true if the relationship names come interned from the parser.
     * @param initialROLs the relationships read from the refN attributes, or null.
     */
    public RelatedObjectListsHolder(AbstractBase object, ReadingContextV2 readingContext,
                                    boolean namesAreInterned, RelatedObjectList[] initialROLs) {
        _readingContext = readingContext;
        _namesAreInterned = namesAreInterned;
        reinitialize(object, initialROLs);
    }

    /** Resets the holder for another object element. */
    public void reinitialize(AbstractBase object, RelatedObjectList[] initialROLs) {
        _object = object;
        for (int i = 0; i < _count; i++) {
            _rols[i] = null;
            _consumed[i] = false;
        }
        _count = 0;
        if (initialROLs != null) {
            for (int i = 0; i < initialROLs.length; i++) {
                if (initialROLs[i] != null) {
                    add(initialROLs[i]);
                }
            }
        }
    }

    /** @return the object whose element is being read. */
    public AbstractBase getObject() {
        return _object;
    }

    public ReadingContextV2 getReadingContext() {
        return _readingContext;
    }

    /** Adds the objects of one more relationship. */
    public void add(RelatedObjectList rol) {
        if (_count == _rols.length) {
            RelatedObjectList[] rols = new RelatedObjectList[_count * 2];
            boolean[] consumed = new boolean[_count * 2];
            System.arraycopy(_rols, 0, rols, 0, _count);
            System.arraycopy(_consumed, 0, consumed, 0, _count);
            _rols = rols;
            _consumed = consumed;
        }
        _rols[_count] = rol;
        _consumed[_count] = false;
        _count++;
    }

    public boolean hasRelatedObjectsToBeConsumed() {
        return getFirstUnconsumedRelationshipName() != null;
    }

    /** @return the name of the first relationship no consume call asked for, or null. */
    public String getFirstUnconsumedRelationshipName() {
        for (int i = 0; i < _count; i++) {
            if (!_consumed[i]) {
                return _rols[i].getRelationshipName();
            }
        }
        return null;
    }

    public int getRelationshipsCount() {
        return _count;
    }

    /** @return the storage array itself; only its first {@link #getRelationshipsCount()} entries are used. */
    public RelatedObjectList[] trustedGetROLsStorage() {
        return _rols;
    }

    /**
     * @return the only object of the relationship (what it provides, for an
     *         {@link ObjectProvider}), or null if the relationship was not read.
     * @throws SAXException if the relationship holds more than one object.
     */
    public Object consumeObject(String relationshipName) throws SAXException {
        List<Object> objs = consume(relationshipName);
        if (objs == null || objs.isEmpty()) {
            return null;
        }
        if (objs.size() > 1) {
            throw new SAXException(IQMetadataResourceBundle.getMessageFormatter(
                "RelatedObjectListsHolder.MoreThanOneObject.fmt.txt", relationshipName).toString());
        }
        return provided(objs.get(0));
    }

    /**
     * Same as {@link #consumeObject(String)}, but gives defaultValue if the relationship was not read.
     */
    public Object consumeObject(String relationshipName, Object defaultValue) throws SAXException {
        List<Object> objs = peek(relationshipName);
        return objs == null ? defaultValue : consumeObject(relationshipName);
    }

    /**
     * @return a new list of the objects of the relationship (what they provide, for
     *         {@link ObjectProvider}s); empty if the relationship was not read.
     * @throws SAXException if an object is not of the expected type.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> consumeObjects(String relationshipName, Class<T> expectedType) throws SAXException {
        List<Object> objs = consume(relationshipName);
        int size = objs == null ? 0 : objs.size();
        List<T> out = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            Object obj = provided(objs.get(i));
            if (obj != null && expectedType != null && !expectedType.isInstance(obj)) {
                throw new SAXException(IQMetadataResourceBundle.getMessageFormatter(
                    "RelatedObjectListsHolder.UnexpectedType.fmt.txt",
                    relationshipName, obj.getClass().getName(), expectedType.getName()).toString());
            }
            out.add((T) obj);
        }
        return out;
    }

    /** Same as {@link #consumeObject(String)}, for objects built by an integrated (foreign) handler. */
    public Object consumeForeignObject(String relationshipName) throws SAXException {
        return consumeObject(relationshipName);
    }

    /** Same as {@link #consumeObjects(String, Class)}, for objects built by an integrated (foreign) handler. */
    public <T> List<T> consumeForeignObjects(String relationshipName, Class<T> expectedType) throws SAXException {
        return consumeObjects(relationshipName, expectedType);
    }

    private List<Object> consume(String relationshipName) {
        for (int i = 0; i < _count; i++) {
            String name = _rols[i].getRelationshipName();
            if (name == relationshipName || !_namesAreInterned && name.equals(relationshipName)) {
                _consumed[i] = true;
                return _rols[i].getObjects();
            }
        }
        return null;
    }

    private List<Object> peek(String relationshipName) {
        for (int i = 0; i < _count; i++) {
            if (_rols[i].getRelationshipName().equals(relationshipName)) {
                return _rols[i].getObjects();
            }
        }
        return null;
    }

    private static Object provided(Object obj) {
        if (obj instanceof ObjectProvider) {
            return ((ObjectProvider) obj).getObject();
        }
        return obj;
    }
}
