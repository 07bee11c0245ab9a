/*
 * A GWT entry point that, when the module loads, asks MaterialResources by name for each listed
 * image. It adds one row per name to the page root: the image followed by its name when the lookup
 * yields an ImageResource, otherwise a text saying there is no image. The last name matches no
 * image of the bundle, so its row shows what a failed lookup looks like.
 */
package ru.vallera.example.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.ResourcePrototype;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import ru.vallera.viki.gwt.client.resources.MaterialResources;

/**
 * Shows each image of MaterialResources looked up by its name, and what an unknown name gives.
 */
public class ImagesPage implements EntryPoint {

    @Override
    public void onModuleLoad() {
        for (String name : new String[]{"emptyTiles", "shop", "acceptance_hint", "upgrade_downloader", "no_such_image"}) {
            ResourcePrototype resource = MaterialResources.INSTANCE.getResource(name);
            FlowPanel row = new FlowPanel();
            // instanceof is also false for a null lookup, so an unknown name needs no separate
            // null check.
            if (resource instanceof ImageResource) {
                row.add(new Image((ImageResource) resource));
                row.add(new Label(name));
            } else {
                row.add(new Label(name + ": no image"));
            }
            RootPanel.get().add(row);
        }
    }
}
