package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.execution.instructions.StpNames;

/**
 * Implemented by objects that carry the stored process names used by the generated code.
 */
public interface OverrideStpNamesInterface {

    StpNames getStpNames();

    void setStpNames(StpNames stpNames);
}
