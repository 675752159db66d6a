package esa.isoc.fd.sky;

import java.util.Map;

/**
 * Encapsulates the storage and reading of a cache of skymaps.
 */
public interface SkyMapCachePersister {
  /**
   * Loads the cached collection of skymap from a file or a previous use.
   * In general, this method does not guarantee there is any stored cache
   * since it could be either the first time it runs or there could be
   * a problem accessing the stored cache. 
   * @return the cached collection or null if it cannot be retrieved 
   */
  Map<Integer,SkyMap> load();

  /**
   * Stores the current map in a file or in whatever store is appropriated.
   */
  void store(Map<Integer,SkyMap> m);
}
