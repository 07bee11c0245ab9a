/*
 * Checks by reflection that each method declared on MaterialResources names, as its first @Source
 * path, a file beside the class that decodes as an image, and that there are exactly four such
 * methods. Every declared method must carry @Source, because the annotation is read without a null
 * check.
 */
package ru.vallera.viki.gwt.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Method;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.gwt.resources.client.ClientBundle;

class MaterialResourcesTest {

    @Test
    void everyNamedImageIsThere() throws Exception {
        int images = 0;
        for (Method method : MaterialResources.class.getDeclaredMethods()) {
            String source = method.getAnnotation(ClientBundle.Source.class).value()[0];
            URL url = MaterialResources.class.getResource(source);
            assertNotNull(url, source);
            // ImageIO.read returns null for data it cannot decode, so this also catches a file
            // that exists but is not an image.
            assertNotNull(ImageIO.read(url), source);
            images++;
        }
        assertEquals(4, images);
    }
}
