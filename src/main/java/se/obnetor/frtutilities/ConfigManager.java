package se.obnetor.frtutilities;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's named JSON configs: files/config/&lt;name&gt;.json when present (a downloaded or
 * overridden config), else the bundled asset config/&lt;name&gt;.json. Each call reads the file anew.
 */
public class ConfigManager {

    private static ConfigManager instance;

    private final Context context;
    private final Gson gson = new Gson();

    private ConfigManager(Context context) {
        this.context = context;
    }

    public static synchronized ConfigManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new ConfigManager(appContext);
        }
        return instance;
    }

    /**
     * The config parsed into clazz, or null when neither the file nor the asset exists.
     */
    public <T> T getConfig(String name, Class<T> clazz) {
        String path = "config/" + name + ".json";
        File file = new File(context.getFilesDir(), path);
        try (InputStream input = file.isFile() ? new FileInputStream(file) : openAsset(path)) {
            if (input == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, clazz);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read config " + path, e);
        }
    }

    private InputStream openAsset(String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }
}
