package com.ralnoro.sap.shared.visual.swing;

import com.ralnoro.workspace.WsAbstractTableModel;

import java.sql.ResultSet;

/**
 * Load a WsAbstractTableModel from a <code>ResultSet</code>.
 * 
 */

public interface JdbcResultModelLoader
{
    /**
     * Loads the model data from the given result set.
     * 
     * @param rs
     */
    public void loadModel(final ResultSet rs);
    
    /**
    * A load state listener may be informed when model creation succeeds or fails along with
    * notice of successful model data load.
    */
    interface LoadStateListener {
        /**
         * Receives the model once it is created, which is before its data load is complete.
         */
        void modelCreated(WsAbstractTableModel model);
        void modelComplete();
        /**
         * Receives the exception when model creation fails.
         */
        void notifyFailure(Exception ex);
    }
    
    /**
     * Tune into the model's creation and data load completion.
     * 
     * @param l
     */
    public void addLoadStateListener(LoadStateListener l);
    
}
