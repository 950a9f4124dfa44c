package com.inet.html.image;

import java.awt.image.ImageObserver;

/**
 * An {@link ImageObserver} of a {@link RemoteImage} that also tells whether it wants to follow the frames of an
 * animated image.
 */
public interface AnimationObserver extends ImageObserver {

    /**
     * Check if the observer wants the updates of every animation frame.
     *
     * @return true to receive the frames of an animation, false to get only the loaded image
     */
    boolean doAnimate();
}
