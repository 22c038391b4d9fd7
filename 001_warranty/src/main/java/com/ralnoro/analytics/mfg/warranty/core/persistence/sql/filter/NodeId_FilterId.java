/*
 * Pairs a parent node ID with a filter definition ID, both strings set once in the constructor and
 * exposed only through getters, so a pair never changes after creation.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

/**
 * Immutable Node_Id - Filter_Id relation.
 */
class NodeId_FilterId {
   private String _parentNodeId;
   private String _filterDefinitionId;

   NodeId_FilterId( String parentNodeId, String filterDefinitionId ) {
      _parentNodeId = parentNodeId;
      _filterDefinitionId = filterDefinitionId;
   }

   String getParentNodeId() {
      return _parentNodeId;
   }

   String getFilterDefinitionId() {
      return _filterDefinitionId;
   }
}
