/*
 * Groups a record ID, a dmTableId, a metaWrtyType string and a metaDataSourceId string into one
 * value. The constructor sets all four without checks, and only getters follow, so the values
 * never change after creation.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

class ProductBuildOptionComponentRecord {
   private ID _pbocId;
   private ID _dmTableId;
   private String _metaWrtyType;
   private String _metaDataSourceId;

   public ProductBuildOptionComponentRecord( ID pbocId, ID dmTableId, String metaWrtyType, String metaDataSourceId ) {
      _pbocId = pbocId;
      _dmTableId = dmTableId;
      _metaWrtyType = metaWrtyType;
      _metaDataSourceId = metaDataSourceId;
   }

   public ID getPbocId() {
      return _pbocId;
   }

   public ID getDmTableId() {
      return _dmTableId;
   }

   public String getMetaWrtyType() {
      return _metaWrtyType;
   }

   public String getMetaDataSourceId() {
      return _metaDataSourceId;
   }
}
