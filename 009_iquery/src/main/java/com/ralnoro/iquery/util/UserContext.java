/*
 * Keeps one user's session together with four lazily created weak-keyed caches, each chosen by a
 * fixed cache-name string. getMap creates the requested cache on first use and returns that same
 * map on later calls. clearMapsAndSession empties and drops every cache and the session, so later
 * getMap calls start with new empty maps.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.services.session.SessionContextInterface;

import java.util.WeakHashMap;

final class UserContext
	{
		private SessionContextInterface _userSession;
	    /**
	     * WeakHashMap holds keys weakly, so an entry can disappear once its key is no longer
	     * referenced elsewhere.
	     */
	    private WeakHashMap _dimensionNameMap;
		private WeakHashMap _dimensionTypeMap;
		private WeakHashMap _uniqueNameHierAllMap;
		private WeakHashMap _isInMeasureMap;
		
		//constructor
		public UserContext()
		{
		}
		
		public UserContext(SessionContextInterface sci)
		{
			this._userSession = sci;
		}
		
		public SessionContextInterface getUserSession()
		{
			return this._userSession;
		}
		
		/**
		 * Returns null for any name other than the four recognized strings; a null cacheName
		 * throws NullPointerException because equals is called on it.
		 */
		public WeakHashMap getMap(final String cacheName)
		{
			WeakHashMap map = null;
			if(cacheName.equals("com.ralnoro.iquery.util.BusinessQueyOLAPUtil_DimensionNameCache")){
				if(this._dimensionNameMap == null){
					this._dimensionNameMap = new WeakHashMap();
				}
				map = this._dimensionNameMap;
			}else if(cacheName.equals("com.ralnoro.iquery.util.BusinessQueyOLAPUtil_DimensionTypeCache")){
				if(this._dimensionTypeMap == null){
					this._dimensionTypeMap = new WeakHashMap();
				}
				map = this._dimensionTypeMap;
			}else if(cacheName.equals("com.ralnoro.iquery.util.BusinessQueyOLAPUtil_UniqueNameHierCache")){
				if(this._uniqueNameHierAllMap == null){
					this._uniqueNameHierAllMap = new WeakHashMap();
				}
				map = this._uniqueNameHierAllMap;
			}else if(cacheName.equals("com.ralnoro.iquery.util.BusinessQueyOLAPUtil_InMeasureDimCache")){
				if(this._isInMeasureMap == null){
					this._isInMeasureMap = new WeakHashMap();
				}
				map = this._isInMeasureMap;
			}
			return map;
		}
		
		public void clearMapsAndSession()
		{
			if(this._dimensionNameMap != null){
				this._dimensionNameMap.clear();
				this._dimensionNameMap = null;
			}
			
			if(this._dimensionTypeMap != null){
				this._dimensionTypeMap.clear();
				this._dimensionTypeMap = null;
			}
			
			if(this._uniqueNameHierAllMap != null){
				this._uniqueNameHierAllMap.clear();
				this._uniqueNameHierAllMap = null;
			}
			
			if(this._isInMeasureMap != null){
				this._isInMeasureMap.clear();
				this._isInMeasureMap = null;
			}
			
			// After this, getUserSession returns null for this instance.
			this._userSession = null;
		}

}
