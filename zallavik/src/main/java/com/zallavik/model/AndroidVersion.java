/*
 * Static lookup from Android API level to a display name, filled once when the class loads.
 */
package com.zallavik.model;

import java.util.HashMap;
import java.util.Map;

public class AndroidVersion {

    /**
     * The map is public, static and mutable. Levels missing from it, such as 20 or anything above
     * 32, make get return null.
     */
    public static Map<Integer, String> versions = new HashMap<>();

    static {
        versions.put(29, "Android10");
        versions.put(28, "Pie 9.0");
        versions.put(27, "Oreo 8.1.0");
        versions.put(26, "Oreo 8.0.0");
        versions.put(25, "Nougat 7.1");
        versions.put(24, "Nougat 7.1");
        versions.put(23, "Marshmallow 6.0");
        versions.put(22, "Lollipop 5.1");
        versions.put(21, "Lollipop 5.0");
        versions.put(19, "KitKat 4.4");
        versions.put(18, "Jelly Bean 4.3.x");
        versions.put(17, "Jelly Bean 4.2.x");
        versions.put(16, "Jelly Bean 4.1.x");
        versions.put(15, "Ice Cream Sandwich 4.0.3-4.0.4");
        versions.put(14, "Ice Cream Sandwich 4.0.1-4.0.2");
        versions.put(13, "Honeycomb 3.2.x");
        versions.put(12, "Honeycomb 3.1");
        versions.put(11, "Honeycomb 3.0");
        versions.put(10, "Gingerbread 2.3.3");
        versions.put(9, "Gingerbread 2.3");
        versions.put(8, "Froyo 2.2.x");
        versions.put(7, "Eclair 2.1");
        versions.put(6, "Eclair 2.0.1");
        versions.put(5, "Eclair 2.0");
        versions.put(4, "Donut 1.6");
        versions.put(3, "Cupcake 1.5");
        // Levels 1 and 2 share the label "Base".
        versions.put(2, "Base");
        versions.put(1, "Base");
        // From level 30 up, the label only repeats the API level number.
        versions.put(30, "Android Api 30");
        versions.put(31, "Android Api 31");
        versions.put(32, "Android Api 32");
    }
}
