package com.brivivik.whs.util;

import com.brivivik.whs.model.guide.img.ImageCache;

/**
 * A view told by the image cache when the image with its id and type changes.
 */
public interface IImageChangeListener
{
    String getImageId();

    ImageCache.ImageType getImageType();

    void imageChanged();
}
