package app.miraren.support;

import android.graphics.Color;
import android.os.Bundle;

/**
 * A class that has a Bundle.
 * Provide implementation to read color from the bundle.
 */
public class LightColorReader {
    public final Bundle bundle;
    public LightColorReader(Bundle bundle){
        this.bundle = bundle;
    }

    /**
     * Returns null when the key is absent. Color.parseColor throws for a value it cannot parse.
     */
    public Integer getLightColor(){
        if (this.bundle.containsKey("lightColor")){
            return Color.parseColor(this.bundle.getString("lightColor"));
        }else{
            return null;
        }
    }
}
