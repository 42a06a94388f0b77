/*
 * Runnable that shows the view's current bitmap, skipping it when it is null or already recycled,
 * so a freed frame is never displayed.
 */
package com.lantano.adsmobusi;

final class FrameUpdater implements Runnable {

    final GifImageView gifView;

    FrameUpdater(GifImageView gifView) {
        this.gifView = gifView;
    }

    @Override
    public final void run() {
        if (gifView.currentBitmap != null && !gifView.currentBitmap.isRecycled()) {
            gifView.setImageBitmap(gifView.currentBitmap);
        }
    }

}
