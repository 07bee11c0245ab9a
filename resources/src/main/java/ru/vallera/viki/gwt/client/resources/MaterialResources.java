/*
 * Declares a GWT client bundle of four PNG images, each tied to an accessor through its @Source
 * path.
 */
package ru.vallera.viki.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundleWithLookup;
import com.google.gwt.resources.client.ImageResource;

/**
 * Extending ClientBundleWithLookup also lets callers fetch these images by name at runtime.
 */
public interface MaterialResources extends ClientBundleWithLookup {

    /**
     * GWT.create generates the bundle implementation, and callers share this one instance.
     */
    public static final MaterialResources INSTANCE = GWT.create(MaterialResources.class);

    @Source("img/empty_tiles.png")
    ImageResource emptyTiles();

    @Source("img/shop.png")
    ImageResource shop();

    @Source("img/acceptance_hint.png")
    ImageResource acceptance_hint();

    @Source("img/downloader.png")
    ImageResource upgrade_downloader();
}
