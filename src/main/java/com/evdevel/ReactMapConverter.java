/*
 * Converts data between React Native bridge types and plain Java maps and lists. toMap and
 * toCollection walk a ReadableMap or ReadableArray by the type the bridge reports for each
 * element. They call each other for nested maps and arrays, so a JavaScript object becomes a
 * HashMap holding Boolean, Double, String, null and nested values. toReadableMap goes the other
 * way but only one level deep: it writes scalars with typed putters and any other non-null value
 * as its string form.
 */
package com.evdevel;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so the class serves only as a holder for these conversions and is never
 * created here.
 */
abstract class ReactMapConverter {
  /**
   * Elements keep their order, and null entries stay as null, so the list indexes match the
   * array's.
   */
  private static Collection toCollection(ReadableArray readableArray) {
    List<Object> list = new ArrayList<>();
    for (int index = 0; index < readableArray.size(); ++index) {
      switch (readableArray.getType(index)) {
        case Null:
          list.add(null);
          break;
        case Boolean:
          list.add(readableArray.getBoolean(index));
          break;
        case Number:
          // The bridge hands numbers over as double, so an integer 3 sent from JavaScript comes
          // out as 3.0.
          list.add(readableArray.getDouble(index));
          break;
        case String:
          list.add(readableArray.getString(index));
          break;
        case Map:
          list.add(toMap(readableArray.getMap(index)));
          break;
        case Array:
          list.add(toCollection(readableArray.getArray(index)));
          break;
        // Any other type aborts the whole conversion, including the outer toMap or toCollection
        // call that reached this array.
        default:
          throw new IllegalArgumentException("Could not convert object at index: " + index + ".");
      }
    }
    return list;
  }

  /**
   * Keys come from the map's key iterator and go into a HashMap, so the original key order is not
   * kept.
   */
  static Map toMap(ReadableMap readableMap) {
    ReadableMapKeySetIterator keySetIterator = readableMap.keySetIterator();
    Map<String, Object> map = new HashMap<>();
    while (keySetIterator.hasNextKey()) {
      String key = keySetIterator.nextKey();
      switch (readableMap.getType(key)) {
        case Null:
          map.put(key, null);
          break;
        case Boolean:
          map.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          map.put(key, readableMap.getDouble(key));
          break;
        case String:
          map.put(key, readableMap.getString(key));
          break;
        case Map:
          // Nested maps are converted through the same method, so the depth of the result matches
          // the input.
          map.put(key, toMap(readableMap.getMap(key)));
          break;
        case Array:
          map.put(key, toCollection(readableMap.getArray(key)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }
    return map;
  }

  /**
   * Every key must be a String or the cast throws ClassCastException. A null value matches no
   * branch, so that key is left out of the result.
   */
  static ReadableMap toReadableMap(Map inputMap) {
    WritableMap outMap = new WritableNativeMap();
    Set<?> set = inputMap.entrySet();
    for (Object item : set) {
      Map.Entry entry = (Map.Entry) item;
      String key = (String)entry.getKey();
      Object value = entry.getValue();
      if (value instanceof Boolean) {
        outMap.putBoolean(key, (Boolean) value);
      }
      else if (value instanceof Double) {
        outMap.putDouble(key, (Double) value);
      }
      else if(value instanceof Integer) {
        outMap.putInt(key, (Integer) value);
      }
      else if (value instanceof Number) {
        outMap.putDouble(key, ((Number)value).doubleValue());
      }
      else if (value instanceof String) {
        outMap.putString(key, (String) value);
      }
      else if (value instanceof Object) {
        outMap.putString(key, value.toString());
      }
    }
    return outMap;
  }
}
