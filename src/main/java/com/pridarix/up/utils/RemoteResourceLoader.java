/*
 * Keeps one shared loader that fetches a band's image configuration and downloads the images it
 * names. loadAssetConfiguration enqueues an ImageResourceRequest for the band. On a non-null
 * result it posts to the handler, rebuilds the synchronized resources list from the hero and
 * troubleshoot URLs, and posts a second message that calls downloadResources. downloadResources
 * enqueues one ImageRequest per listed resource and drops each entry whose image was displayed.
 * The downloading flag stays set while requests are outstanding, and both entry points skip their
 * work while it is set.
 */
package com.pridarix.up.utils;

import android.app.Activity;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.ImageResourceRequest;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ImageResource;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteResourceLoader {

    private class BandResource {
        String url;
        String name;
    }

    private static RemoteResourceLoader instance;

    /**
     * Pending downloads, read and changed both from handler messages and from image callbacks,
     * hence the synchronized wrapper.
     */
    List<BandResource> resources = Collections.synchronizedList(new ArrayList<BandResource>());

    private final boolean enabled = false;
    private static final String LOG_TAG = "RemoteResourceLoader";

    /**
     * True from the first enqueued image request until the last callback; loadAssetConfiguration
     * does nothing while it is set.
     */
    AtomicBoolean downloading = new AtomicBoolean(false);

    private RemoteResourceLoader() {

    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static RemoteResourceLoader getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new RemoteResourceLoader();
            return instance;
        }
    }

    public void addResources(List<BandResource> resources) {

        // Entries with a null or empty URL are skipped.
        for (BandResource resource : resources) {
            if ((resource.url != null) && (resource.url.length() > 0)) {
                this.resources.add(resource);
            }
        }
    }

    public void downloadResources(final Activity activity) {

        JBLog.debug(LOG_TAG, "downloadResources");

        int totalResources = resources.size();

        JBLog.debug(LOG_TAG, "total resource urls found =" + totalResources);

        // An empty list clears the flag, so a later loadAssetConfiguration call is not blocked.
        if (totalResources == 0) {

            downloading.set(false);
            JBLog.debug(LOG_TAG, "downloadResources >> no urls. Hence return without downloading images");
            return;
        }

        int size = totalResources;
        // Counts the callbacks still to come, one per resource present when the loop starts.
        final AtomicInteger pending = new AtomicInteger(totalResources);
        // Requests are only enqueued when none are outstanding; otherwise this call returns
        // without touching the list.
        if (!downloading.get()) {

            downloading.set(true);

            for (final BandResource bandResource : resources) {

                JBLog.debug(LOG_TAG, "Processing url =" + bandResource);

                size--;
                // Each request captures how many were submitted after it. The flag clears once
                // every submitted request has called back, in whatever order callbacks
                // arrive.
                final int remaining = size;

                ImageRequest request = new ImageRequest(activity, bandResource.url, new ImageRequest.ImageListener() {

                    @Override
                    public void onImageReady(boolean isDisplayed) {

                        JBLog.debug(LOG_TAG, "downloadResources >> ImageRequest onImageReady =" + isDisplayed);

                        // Only displayed images leave the list, so entries whose image was not
                        // displayed stay for the next downloadResources call.
                        if (isDisplayed) {
                            resources.remove(bandResource);
                        }

                        if (pending.decrementAndGet() == 0) {
                            downloading.set(false);
                        }
                    }
                },Utils.getDensityValue(activity), bandResource.name);

                JBLog.error(LOG_TAG, "downloadResources >> url download request submit");
                request.enqueue();
            }
        }
    }

    public void clearCachedImages() {

        // These cached file names match the resource names given to the image requests in
        // loadAssetConfiguration.
        ImageResource.delete();
        ImageRequest.deleteCachedFile("hero_image");
        ImageRequest.deleteCachedFile("troubleshoot_image");
    }

    public void loadAssetConfiguration(final JBand jBand, final Activity activity, final UpHandler handler) {

        JBLog.debug(LOG_TAG, "loadAssetConfiguration > ");
        if (!downloading.get()) {

            new ImageResourceRequest(activity, new TaskHandler(activity) {

                @Override
                public void handleResult(Object result, ArmstrongTask currentTask) {

                    final ImageResource imageResource = (ImageResource) result;
                    if (imageResource != null) {
                        JBLog.debug(LOG_TAG, "loadAssetConfiguration > handleResult > post to proccess urls");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Cleared first, so the list holds only the URLs from this
                                // configuration, at most two.
                                resources.clear();

                                String configUrlString = ImageResource.getImageResource().getHero_image();
                                if ((configUrlString != null) && (!configUrlString.isEmpty())) {
                                    JBLog.error(LOG_TAG, "loadAssetConfiguration > found downloadResource url1");
                                    BandResource configUrl = new BandResource();
                                    configUrl.url = configUrlString;
                                    configUrl.name = "hero_image";
                                    resources.add(configUrl);
                                }

                                configUrlString = ImageResource.getImageResource().getTroubleshoot_image();
                                if ((configUrlString != null) && (!configUrlString.isEmpty())) {
                                    JBLog.error(LOG_TAG, "loadAssetConfiguration > found downloadResource url2");
                                    BandResource configUrl = new BandResource();
                                    configUrl.url = configUrlString;
                                    configUrl.name = "troubleshoot_image";
                                    resources.add(configUrl);
                                }

                                // Downloading runs in its own later handler message, after the
                                // list has been rebuilt.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadResources(activity);
                                    }
                                });
                            }
                        });
                    }
                }
            }, jBand.getBid(),Utils.getDensityName(activity)).enqueue();
        }
    }
}
