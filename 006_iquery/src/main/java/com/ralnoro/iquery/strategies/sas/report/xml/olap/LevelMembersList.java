package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The &lt;Member&gt; elements of one level, in an order that agrees with the order the members
 * take in the tuples, each name once. The level's members sit at one index of the tuples; the
 * tuples are passed in axis order. Under one value of the outer members (the tuple elements
 * before that index) the members of the level form a run; each run is merged into the list: a
 * current pointer marks the last member of the run placed so far, a new member goes right of it,
 * and the pointer goes back to the start when the outer members change.
 */
public class LevelMembersList<E extends Element>
    extends ArrayList<E>
{

    private static final long serialVersionUID = 1L;

    /**
     * Index of this level's members in the tuples.
     */
    private final int _tupleElementIndex;

    /**
     * The tuple passed before the last one, and the last one.
     */
    private TupleInterface _previousTuple = null;

    private TupleInterface _lastTuple = null;

    /**
     * Index of the last member of the current run; -1 before the first.
     */
    private int _current = -1;

    /**
     * @param tupleElementIndex Index of this level's members in the tuples.
     */
    public LevelMembersList(int tupleElementIndex)
    {
        _tupleElementIndex = tupleElementIndex;
    }

    /**
     * Record the tuple whose member of this level is placed next.
     *
     * @param tuple The tuple.
     */
    public void addPassedTuple(TupleInterface tuple)
    {
        _previousTuple = _lastTuple;
        _lastTuple = tuple;
    }

    /**
     * A new run starts (the pointer goes back before the first member) when the outer members of
     * the last tuple differ from those of the tuple before it, or when it is the first tuple.
     *
     * @exception OLAPException if a tuple element cannot be read.
     */
    public void checkResetCurrentPointer()
        throws OLAPException
    {
        boolean sameRun = _previousTuple != null;
        for (int i = 0; sameRun && i < _tupleElementIndex; i++)
        {
            sameRun = _previousTuple.getElement(i).getName().equals(_lastTuple.getElement(i).getName());
        }
        if (!sameRun)
        {
            _current = -1;
        }
    }

    /**
     * @param name A member name.
     * @return The index of the member element with that name attribute, or -1.
     */
    public int containsName(String name)
    {
        for (int i = 0; i < size(); i++)
        {
            if (get(i).getAttribute(AbstractDataElement.ATTRIBUTE_NAME_NAME).equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Insert a new member right of the current one; it becomes the current one.
     *
     * @param element The member element.
     */
    public void insertRightOfCurrent(E element)
    {
        add(++_current, element);
    }

    /**
     * Place a member that is already in the list. Right of the current one, the order agrees:
     * the pointer moves to it. At or left of the current one, it is moved right of the current
     * one (the element given takes its place) and becomes the current one.
     *
     * @param element The member element.
     * @param existingIndex The index of the member of the same name.
     */
    public void insertIfLeftAndUpdate(E element, int existingIndex)
    {
        if (existingIndex > _current)
        {
            _current = existingIndex;
        }
        else
        {
            remove(existingIndex);
            _current--;
            insertRightOfCurrent(element);
        }
    }
}
