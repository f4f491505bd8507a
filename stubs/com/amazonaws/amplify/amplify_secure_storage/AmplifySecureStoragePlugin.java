// Stand-in for the amplify_secure_storage Flutter plugin: keeps the values in plain SharedPreferences
// (no encryption) and serves them through the pigeon host API.
package com.amazonaws.amplify.amplify_secure_storage;

import android.content.Context;
import android.content.SharedPreferences;
import com.amazonaws.amplify.amplify_secure_storage.pigeons.AmplifySecureStoragePigeon;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class AmplifySecureStoragePlugin implements FlutterPlugin, AmplifySecureStoragePigeon {
    private SharedPreferences preferences;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        preferences = binding.getApplicationContext().getSharedPreferences("amplify_secure_storage", Context.MODE_PRIVATE);
        AmplifySecureStoragePigeon.setUp(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public String read(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
