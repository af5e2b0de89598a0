package com.galdara.taxi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the app keeps between screens of one order: the drivers that let an offer of it run out.
 */
public class RestoreManager {
    public final BadDrivers mBadDrivers = new BadDrivers();

    public static class BadDrivers {
        private final Map<Integer, Set<Integer>> mDrivers = new HashMap<>();

        public void addDriver(int orderId, int driverId) {
            if (!mDrivers.containsKey(orderId)) {
                mDrivers.put(orderId, new HashSet<Integer>());
            }
            mDrivers.get(orderId).add(driverId);
        }

        public boolean contains(int orderId, int driverId) {
            return mDrivers.containsKey(orderId) && mDrivers.get(orderId).contains(driverId);
        }
    }
}
