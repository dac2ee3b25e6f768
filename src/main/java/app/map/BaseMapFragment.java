package app.map;

/**
 * The base of the three map views. A view calls applyMapType once its SDK map exists, so the map
 * shows the provider and layer chosen for this run.
 */
public abstract class BaseMapFragment extends MapConfig {

    protected void applyMapType() {
        setMapType(getMapProvider(), getMapLayer());
    }
}
