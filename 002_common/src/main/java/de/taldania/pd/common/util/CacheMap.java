/*
 * Caches values stamped with their put time and evicts them lazily: each read first sweeps the
 * map, dropping expired entries and, oldest first, any entries beyond the size limit, while put,
 * putAll and remove do no sweep.
 */
package de.taldania.pd.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class CacheMap<K, V> {
   private final long expireTimeMills;
   private final int maxSize;

   /**
    * Insertion order means sweeps meet the eldest entries first; putting an existing key again
    * renews its timestamp but keeps its position.
    */
   private Map<K, Pair<Long, V>> cache = Collections.synchronizedMap(new LinkedHashMap<>());

   public CacheMap(long expireTimeMills, int maxSize) {
      this.expireTimeMills = expireTimeMills;
      this.maxSize = maxSize;
   }

   // An entry goes while the cache is over its size limit or once it has expired
   private boolean toDelete(Map.Entry<K, Pair<Long, V>> eldest) {
      // Example: with maxSize 2 and four live entries, the sweep drops the first two it visits;
      // with expireTimeMills 1000, an entry stamped exactly 1000 ms ago is dropped.
      return cache.size() > maxSize || System.currentTimeMillis() - eldest.getValue().getLeft() >= expireTimeMills;
   }

   private void refresh() {
      if (!cache.isEmpty()) {
         // The synchronized map's iterators need its lock.
         synchronized (cache) {
            Iterator<Map.Entry<K, Pair<Long, V>>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
               Map.Entry<K, Pair<Long, V>> entry = iter.next();
               if (toDelete(entry)) {
                  iter.remove();
               }
            }
         }
      }
   }

   public void put(K key, V value) {
      cache.put(key, Pair.of(System.currentTimeMillis(), value));
   }

   public void putAll(Map<K, V> entries) {
      for (Map.Entry<K, V> entry : entries.entrySet()) {
         put(entry.getKey(), entry.getValue());
      }
   }

   public Collection<K> getKeys() {
      refresh();
      // Returns the live key view, which later puts and sweeps change.
      return cache.keySet();
   }

   public List<K> getKeysAsList() {
      refresh();
      // This is a copy, so later changes do not affect it.
      return new ArrayList<>(cache.keySet());
   }

   public int size() {
      refresh();
      return cache.size();
   }

   public boolean containsKey(K key) {
      refresh();
      return cache.containsKey(key);
   }

   public V get(K key) {
      refresh();
      Pair<Long, V> value = cache.get(key);
      if (value != null) {
         return value.getRight();
      }
      return null;
   }

   public void remove(K key) {
      // Skips the sweep; an absent key is ignored.
      cache.remove(key);
   }

   @Override
   public String toString() {
      return cache.toString();
   }
}
