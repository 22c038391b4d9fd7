package com.ralnoro.iquery.execution2;

/**
 * One member drilled into in a multidimensional result: its level, its caption and its unique
 * name.
 */
public class DrillPath {

    private final String _levelName;
    private final String _memberName;
    private final String _memberUniqueName;

    public DrillPath(String levelName, String memberName, String memberUniqueName) {
        _levelName = levelName;
        _memberName = memberName;
        _memberUniqueName = memberUniqueName;
    }

    public String getLevelName() {
        return _levelName;
    }

    public String getMemberName() {
        return _memberName;
    }

    public String getMemberUniqueName() {
        return _memberUniqueName;
    }
}
