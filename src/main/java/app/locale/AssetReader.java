/*
 * Reads a whole file from the app's packaged assets into a String, using the AssetManager taken
 * from the Context given at construction. readAsset returns null when the name is empty, when no
 * context was given, or when opening or reading fails, and it logs each of these cases.
 */
package app.locale;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import logging.Logger;
import logging.LoggerFactory;

public class AssetReader {
    public static final Logger LOG = LoggerFactory.getLogger(AssetReader.class);
    public AssetManager assetManager;

    public AssetReader(Context context) {
        if (context != null) {
            assetManager = context.getAssets();
        }
    }

    public String readAsset(String fileName) {
        String file = null;
        if (TextUtils.isEmpty(fileName)) {
            LOG.log('s', "Ask to read from assets empty file name");
            return null;
        }
        if (assetManager == null) {
            LOG.log('s', "assetManager is null");
            return null;
        }

        try (InputStream inputStream = assetManager.open(fileName)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // The bytes are decoded with the platform default charset.
            file = new String(buffer);
        } catch (IOException e) {
            LOG.log('s', "failed to read file %s ", fileName, e);
        }

        return file;
    }
}
