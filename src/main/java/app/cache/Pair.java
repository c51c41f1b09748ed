package app.cache;

import java.io.Serializable;
import java.util.Map;

/**
 * Pair<KEY,V>
 * 
 * <p>
 * An immutable map entry (key-value pair).
 * </p>
 * 
 * <p>
 * This Pair class doesn't allow modifying the value using the
 * <code>setValue()</code> method. It throws a
 * <code>UnsupportedOperationException</code>.
 * </p>
 * 
 * @see java.util.Map
 */
public class Pair<KEY, V> implements Map.Entry<KEY, V>, Serializable {
  /**
   * Fixed so serialized pairs stay readable. Changing it breaks deserializing existing data.
   */
  private static final long serialVersionUID = 7138329143949025153L;
  /**
   * Immutability is shallow. A mutable key or value can still change, and the hash code changes
   * with it.
   */
  private final KEY key;
  private final V value;

  /**
   * Creates an immutable entry for the given key and value.
   * 
   * @param key
   *          the key.
   * @param value
   *          the value.
   */
  public Pair(KEY key, V value) {
    this.key = key;
    this.value = value;
  }

  /**
   * Null-safe equality of two objects.
   * 
   * @param t
   *          the first object.
   * @param u
   *          the second object.
   * @return true if t and u are both null or equal
   */
  private static boolean equalObjects(Object t, Object u) {
    return t == null ? u == null : t.equals(u);
  }

  /**
   * Compares the specified object with this entry. Returns true if the object
   * is an entry with identical key and value. This defines the equals
   * method to ensure the correct operation of Map classes.
   * 
   * @param object
   *          the object to compare.
   * @return true if the object is an equivalent map entry, false otherwise.
   */
  @Override
  public boolean equals(Object object) {
    boolean result = false;
    if (object instanceof Map.Entry) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
      // Any Map.Entry with equal key and value matches, so a Pair can equal a HashMap entry.
      result = equalObjects(key, entry.getKey()) && equalObjects(value, entry.getValue());
    }
    return result;
  }

  /**
   * Gets the key from this entry.
   * 
   * @return the key.
   */
  public KEY getKey() {
    return key;
  }

  /**
   * Gets the value from this entry.
   * 
   * @return the value.
   */
  public V getValue() {
    return value;
  }

  /**
   * Gets the hash code of this key value pair. Returns the XOR'ed result of
   * the hash codes of the key and value.
   * 
   * @return the hash code of this key value pair.
   */
  @Override
  public int hashCode() {
    // XOR keeps the hash consistent with other Map.Entry types. Equal key and value give 0, e.g.
    // Pair("a", "a").
    return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
  }

  /**
   * Not supported; this entry is immutable.
   * 
   * @param object
   *          the value to set.
   * @return never returns.
   * @throws UnsupportedOperationException
   *           should always be thrown. This class supports an immutable
   *           map entry, therefore this method should always fail.
   */
  public V setValue(V object) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a prettyprinted representation of this key value pair, showing the
   * key and value separated by an equal sign.
   * 
   * @return a prettyprinted representation of this key value pair.
   */
  @Override
  public String toString() {
    // A null key or value prints as "null".
    return key + "=" + value;
  }
}
