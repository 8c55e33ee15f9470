/*
 * Caps a linked map at 32 entries, evicting the eldest after each insertion.
 */
package app.location.support;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedLinkedMap extends LinkedHashMap {
  @Override
  public final boolean removeEldestEntry(Map.Entry entry) {
    return size() > 32;
  }
}
