package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loads the configuration kept for one user name (the "user_config" preferences, keys "name.key") into the
 * app's settings when Home opens: today the map type, which may name the web map pages (11, 12).
 */
public class ConfigLoader {
    private final Context context;

    public ConfigLoader(Context context) {
        this.context = context;
    }

    public void load(String userName) {
        SharedPreferences config = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
        int mapType = config.getInt(userName + ".mapType", 0);
        if (mapType > 0) {
            AppSettings.getInstance(context).setMapType(mapType);
        }
    }
}
