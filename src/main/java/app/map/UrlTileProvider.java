package app.map;

import android.content.Context;

import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * 256 px map tiles for an AMap tile overlay, from a URL template: {$s} is the server (0 to
 * serverCount - 1), then x, y and zoom in %d. Tiles are kept in the cache folder cacheName; a
 * cache-only provider serves what is there, the other downloads missing tiles and keeps them.
 */
public class UrlTileProvider implements TileProvider {
    private final File cacheDir;
    private final String urlTemplate;
    private final int serverCount;
    private final boolean cacheOnly;

    public UrlTileProvider(Context context, String cacheName, String urlTemplate, int serverCount, boolean cacheOnly) {
        this.cacheDir = new File(context.getCacheDir(), cacheName);
        this.urlTemplate = urlTemplate;
        this.serverCount = serverCount;
        this.cacheOnly = cacheOnly;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        File file = new File(cacheDir, zoom + "_" + x + "_" + y);
        byte[] data = null;
        try {
            if (file.exists()) {
                data = Files.readAllBytes(file.toPath());
            } else if (!cacheOnly) {
                String url = String.format(urlTemplate.replace("{$s}", String.valueOf((x + y) % serverCount)), x, y, zoom);
                try (InputStream in = new URL(url).openStream()) {
                    data = in.readAllBytes();
                }
                cacheDir.mkdirs();
                Files.write(file.toPath(), data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data == null ? NO_TILE : new Tile(getTileWidth(), getTileHeight(), data);
    }

    @Override
    public int getTileWidth() {
        return 256;
    }

    @Override
    public int getTileHeight() {
        return 256;
    }
}
