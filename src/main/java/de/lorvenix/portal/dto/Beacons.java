package de.lorvenix.portal.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The beacon configuration: beacons by internal id, and the internal id for each
 * "UUID/major/minor" key (UUID upper-cased).
 */
public class Beacons {
    public Map<String, Beacon> map = new HashMap<>();
    /**
     * Look up with the UUID upper-cased, or no entry is found.
     */
    public Map<String, String> extId2intIdMap = new HashMap<>();
}
