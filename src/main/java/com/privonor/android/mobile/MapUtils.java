package com.privonor.android.mobile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

final class MapUtils {

    /**
     * Collects map entries into a map that keeps the stream's order. A repeated key keeps the
     * last value, as Map.put would.
     */
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> toMap() {
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> second, LinkedHashMap::new);
    }

    private MapUtils() {
    }
}
