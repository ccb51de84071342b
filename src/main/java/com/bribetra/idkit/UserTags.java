/*
 * Exposes a user's tags as a Map from String to String. Subclasses supply lookup by name and by
 * position, and each map operation here becomes those calls, so reads and writes go straight to
 * the underlying storage. Null keys and values are rejected with NullPointerException, keys that
 * are not String count as absent, and every IDKitException is rethrown wrapped in
 * RuntimeException. AbstractMap builds its remaining operations, such as size and keySet, on the
 * entrySet view, whose iterator walks tags by position from 0 up to getTagCount.
 */
package com.bribetra.idkit;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class UserTags extends AbstractMap<String, String> {

   public abstract String getStringValue(String tagName) throws IDKitException;

   protected abstract boolean hasTag(String tagName) throws IDKitException;
   protected abstract void setStringValue(String tagName, String value) throws IDKitException;
   protected abstract void clearTag(String tagName) throws IDKitException;
   protected abstract int getTagCount() throws IDKitException;
   /**
    * Positions run from 0 to getTagCount minus 1; the entry iterator and the view's clear look
    * tags up this way.
    */
   protected abstract String getTagName(int itemPos) throws IDKitException;

   @Override
   @SuppressWarnings("element-type-mismatch")
   public boolean containsKey(Object key) {
      if (key == null) {
         throw new NullPointerException();
      }

      //there is no tag, if it is the wrong type
      if (!(key instanceof String)) {
         return false;
      }

      // Uses hasTag rather than get, so presence does not depend on what getStringValue returns
      // for the tag.
      try {
         return hasTag((String)key);
      } catch (IDKitException ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   @SuppressWarnings("element-type-mismatch")
   public String get(Object key) {
      if (key == null) {
         throw new NullPointerException();
      }

      //there is no tag, if it is the wrong type
      if (!(key instanceof String)) {
         return null;
      }

      try {
         return getStringValue((String)key);
      } catch (IDKitException ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   public String put(String key, String value) {
      if ((key == null) || (value == null)) {
         throw new NullPointerException();
      }

      // Read before writing so the old value can be returned; with tags {a=1}, put("a", "2")
      // stores 2 and returns 1.
      String prev = get(key);

      try {
         setStringValue(key, value);
         return prev;
      } catch (IDKitException ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   @SuppressWarnings("element-type-mismatch")
   public String remove(Object key) {
      // get throws NullPointerException for a null key and returns null for a non-String key, so
      // the cast below is reached only for a String key whose value is non-null.
      String prev = get(key);
      if (prev != null) {
         try {
            clearTag((String)key);
         } catch (IDKitException ex) {
            throw new RuntimeException(ex);
         }
      }
      return prev;
   }

   @Override
   public Set<Map.Entry<String, String>> entrySet() {
      return new AbstractSet<Map.Entry<String, String>>() {
          @Override
         @SuppressWarnings({"unchecked"})
         public Iterator<Map.Entry<String, String>> iterator() {
            return new Iterator<Map.Entry<String, String>>() {
               private int next = 0;
               // Fixed when the iterator is created; a removal through this iterator steps both
               // next and count back, since the later tags move down one place.
               private int count = size();

               public boolean hasNext() {
                  return next < count;
               }

               public Map.Entry<String, String> next() {
                  if (next >= count) {
                     throw new NoSuchElementException();
                  }

                  //cache values
                  final String name;
                  // Name and value are read now and held by the returned entry, so its getValue
                  // keeps reporting this snapshot even after the stored tag changes.
                  try {
                     name = getTagName(next);
                  } catch (IDKitException ex) {
                     throw new RuntimeException(ex);
                  }

                  final String value;
                  try {
                     value = getStringValue(name);
                  } catch (IDKitException ex) {
                     throw new RuntimeException(ex);
                  }

                  next++;

                  return new Map.Entry<String, String>() {
                        public String getKey() {
                           return name;
                        }

                        public String getValue() {
                           return value;
                        }

                        public String setValue(String value) {
                           // Writes through to the tag storage and returns the value stored before
                           // the write, while getValue still returns the value cached by next().
                           String prev = UserTags.this.get(name);

                           try {
                              setStringValue(name, value);
                           } catch (IDKitException ex) {
                              throw new RuntimeException(ex);
                           }

                           return prev;
                        }

                        @Override
                        public String toString() {
                           return name + "=" + value;
                        }
                     };
               }

               public void remove() {
                  //there was no next?
                  if (next <= 0) {
                     throw new IllegalStateException("next() was not yet called");
                  }
                  // next counts the entries already returned, so the last one sits at position
                  // next-1; its name is read again from storage before the tag is cleared.
                  try {
                     clearTag(getTagName(next-1));
                  } catch (IDKitException ex) {
                     throw new RuntimeException(ex);
                  }
                  next--;
                  count--;
               }
            };
         }

         @Override
         public int size() {
            try {
               // Recomputed on every call, so it reflects tags added or cleared since the view was
               // created.
               return getTagCount();
            } catch (IDKitException ex) {
               throw new RuntimeException(ex);
            }
         }

         @Override
         public boolean contains(Object o) {
            if (o == null) {
               throw new NullPointerException();
            }
            @SuppressWarnings("element-type-mismatch")
            Entry<String, String> e = (Entry<String, String>)o;
            String key = e.getKey();
            String value = e.getValue();

            String currentValue;
            try {
               // An entry is contained when the stored value for its key equals the entry's value,
               // compared with the null-safe equals below.
               currentValue = getStringValue(key);
            } catch (IDKitException ex) {
               throw new RuntimeException(ex);
            }

            return equals(value, currentValue);
         }

         @Override
         public void clear() {
            // Always clears the tag at position 0 and rereads the count, so the loop ends once
            // getTagCount reaches zero; AbstractMap.clear delegates here.
            while (size() > 0) {
               try {
                  clearTag(getTagName(0));
               } catch (IDKitException ex) {
                  throw new RuntimeException(ex);
               }
            }
         }

         @Override
         public boolean remove(Object o) {
            if (o == null) {
               throw new NullPointerException();
            }
            @SuppressWarnings("element-type-mismatch")
            Map.Entry<String, String> e = (Map.Entry<String, String>)o;
            String key = e.getKey();
            String value = e.getValue();

            String currentValue;
            try {
               currentValue = getStringValue(key);
            } catch (IDKitException ex) {
               throw new RuntimeException(ex);
            }

            // The tag is cleared only when the stored value matches; with stored {a=1}, removing
            // the entry a=2 returns false and leaves a in place.
            if (equals(value, currentValue)) {
               try {
                  clearTag(key);
               } catch (IDKitException ex) {
                  throw new RuntimeException(ex);
               }
               return true;
            } else {
               return false;
            }
         }

         // Two nulls count as equal, a null and a non-null do not; otherwise the first object's
         // equals decides.
         private final boolean equals(Object o1, Object o2) {
            return o1 == null ? o2 == null : o1.equals(o2);
         }
      };
   }

}
