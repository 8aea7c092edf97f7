/*
 * Maps ARGB color ints, from Color constants and literal values, to lowercase color names in one
 * shared static HashMap. A later put with the same key replaces the earlier name, so Color.CYAN
 * ends up as "aqua", MAGENTA as "fuchsia", DKGRAY as "darkgrey", GRAY as "grey", LTGRAY as
 * "lightgrey" and GREEN as "lime". Lookups by name are not supported; only int keys work.
 */
package app.miraren.support;

import android.graphics.Color;

import java.util.HashMap;

public class ColorNames {
    public static final HashMap<Integer,String> colorNames = new HashMap<>();
    static{
        colorNames.put(Color.BLACK,"black");
        colorNames.put(Color.DKGRAY,"darkgray");
        colorNames.put(Color.GRAY,"gray");
        colorNames.put(Color.LTGRAY,"lightgray");
        colorNames.put(Color.WHITE,"white");
        colorNames.put(Color.RED,"red");
        colorNames.put(Color.GREEN,"green");
        colorNames.put(Color.BLUE,"blue");
        colorNames.put(Color.YELLOW,"yellow");
        colorNames.put(Color.CYAN,"cyan");
        colorNames.put(Color.MAGENTA,"magenta");
        colorNames.put(Color.CYAN,"aqua");
        colorNames.put(Color.MAGENTA,"fuchsia");
        colorNames.put(Color.DKGRAY,"darkgrey");
        colorNames.put(Color.GRAY,"grey");
        colorNames.put(Color.LTGRAY,"lightgrey");
        colorNames.put(Color.GREEN,"lime");
        colorNames.put(0xFF800000,"maroon");
        colorNames.put(0xFF000080,"navy");
        colorNames.put(0xFF808000,"olive");
        colorNames.put(0xFF800080,"purple");
        colorNames.put(0xFFC0C0C0,"silver");
        colorNames.put(0xFF008080,"teal");
    }
}
