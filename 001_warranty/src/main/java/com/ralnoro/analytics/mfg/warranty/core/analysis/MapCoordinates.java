/*
 * Holds a map's id and file name, both fixed at construction. It also holds coordinate XML that
 * code in this package fills in later through the package-private setter; until then,
 * getMapCoordinatesDataXml returns null.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

public class MapCoordinates
{
  // private member data
  ID _mapId = null;
  String _mapFileName;
  String _mapDataXml;

  MapCoordinates( ID mapId, String mapFileName )
  {
    _mapId = mapId;
    _mapFileName = mapFileName;
  }
  
  public ID getMapId()
  {
      return _mapId;
  }
  
  public String getMapFileName()
  {
      return _mapFileName;
  }
  
  public String getMapCoordinatesDataXml()
  {
      return _mapDataXml;
  }
  
  void setMapCoordinatesDataXml( String mapDataXml )
  {
      _mapDataXml = mapDataXml;
  }
}
