/*
 * Resolves a showing for a content identity by dispatching on VideoContentType to the DVR, guide
 * or VOD manager singletons, and finds the current guide showing for a station. Recordings are
 * looked up by identity, guide showings by the identity parsed as an integer, and VOD assets are
 * wrapped in a VODShowing with one chosen resource. A NONE or null type yields null.
 */
package com.brivivik.whs.player;

import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODResource;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODResource;
import com.brivivik.whs.model.vod.model.VODShowing;

public class ShowingHelper {

    public static IShowingBase getShowing(String identity,  IStreamingService.VideoContentType contentType) {
        IShowingBase showing = null;
        if (contentType == IStreamingService.VideoContentType.RECORDING) {
            showing = DVRManager.getInstance().recordingForIdentity(identity);
        } else if (contentType == IStreamingService.VideoContentType.SHOWING) {
            // Integer.valueOf throws NumberFormatException when identity is not a decimal integer.
            showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(identity));
        } else if (contentType == IStreamingService.VideoContentType.VOD) {
            VODAsset vodAsset = (VODAsset) VODManager.getInstance().getAssetForIdentity(identity);
            VODResource resourceForShowing = null;
            // The first resource of type VOD_RESOURCE_MOVIE wins; if none matches, the VODShowing
            // gets a null resource.
            for (VODResource resource : vodAsset.getResources()) {
                if (resource.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_MOVIE) {
                    resourceForShowing = resource;
                    break;
                }
            }
            showing = new VODShowing(vodAsset, resourceForShowing);
        }
        return  showing;
    }

    public static IShowingBase getShowing(String identity,  IStreamingService.VideoContentType contentType , String resourceId) {
        IShowingBase showing = null;
        if (contentType == IStreamingService.VideoContentType.RECORDING) {
            showing = DVRManager.getInstance().recordingForIdentity(identity);
        } else if (contentType == IStreamingService.VideoContentType.SHOWING) {
            showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(identity));
        } else if (contentType == IStreamingService.VideoContentType.VOD) {
            VODAsset vodAsset = (VODAsset) VODManager.getInstance().getAssetForIdentity(identity);
            VODResource resourceForShowing = null;
            for (VODResource resource : vodAsset.getResources()) {
                // Matches by suffix in getResources order, so with resourceId "42" the identity
                // "asset/42" matches, and so would an earlier "asset/142".
                if (resource.getIdentity().endsWith(resourceId)) {
                    resourceForShowing = resource;
                    break;
                }
            }
            showing = new VODShowing(vodAsset, resourceForShowing);

        }
        return showing;
    }

    public static IShowingBase checkCurrentShowing(int stationId, long previousTime) {

        // previousTime is divided by 1000 and then cast to int, e.g. 1500000000123 becomes
        // 1500000000; a quotient above Integer.MAX_VALUE keeps only its low 32 bits.
        IShowingBase updatedShowingInfo = GuideManager.getInstance().getCurrentShowingWithChannelId(stationId,(int)(previousTime/1000));
        return updatedShowingInfo;
    }
}
