package com.ralnoro.iquery.metadata.business;

import java.util.Arrays;
import java.util.Vector;

/**
 * A list of join types, such as the types a join allows.
 */
public class JoinTypeList extends Vector<JoinType>
{
    private static final long serialVersionUID = 1L;

    /** The join types that match rows by a condition: inner, left, right and full. */
    public static final JoinTypeList ALL_JOIN_TYPES = new JoinTypeList(
            JoinType.INNER, JoinType.LEFT, JoinType.RIGHT, JoinType.FULL);

    /**
     * Constructs an empty list.
     */
    public JoinTypeList()
    {
    }

    private JoinTypeList(JoinType... types)
    {
        super(Arrays.asList(types));
    }
}
