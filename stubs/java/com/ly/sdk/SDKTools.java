// Stand-in for the LY super-SDK's SDKTools: reads a properties file from the app's assets (empty when missing).
package com.ly.sdk;

import android.content.Context;

import com.ly.sdk.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDKTools {
    public static Map<String, String> getAssetPropConfig(Context context, String assetsPropertiesFile) {
        Map<String, String> configs = new HashMap<>();
        try (InputStream in = context.getAssets().open(assetsPropertiesFile)) {
            Properties props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String name : props.stringPropertyNames()) {
                configs.put(name, props.getProperty(name));
            }
        } catch (IOException e) {
            Log.e("LYSDK", "cannot read " + assetsPropertiesFile, e);
        }
        return configs;
    }
}
