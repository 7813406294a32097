/*
 * Hands out ModelCache instances: one shared default and one per name, created lazily on first
 * request with the same constructor arguments as the default, then reused.
 */
package com.github.droidfu.cachefu;

import com.cyvelor.utils.Maps;

import java.util.Map;

public class ModelCacheManager {

	private static final String TAG = "ModelCacheManager";

	private static Map<String, ModelCache> mNamedCache = Maps.newHashMap();	
	private static ModelCache mDefaultCache = new ModelCache(100, 10L, 5);
	
	public static ModelCache getCache(String cacheName){
		if(!mNamedCache.containsKey(cacheName)){
			mNamedCache.put(cacheName, new ModelCache(100, 10L, 5));
		}
		return mNamedCache.get(cacheName);		
	}
	
	public static ModelCache getDefaultCache(){
		return mDefaultCache;
	}
}
