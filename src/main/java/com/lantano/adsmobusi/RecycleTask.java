package com.lantano.adsmobusi;

/**
 * Main-thread cleanup posted by GifImageView: it recycles the shown bitmap and clears the decoder
 * and thread so a new setGifData can animate again.
 */
final class RecycleTask implements Runnable {

    final GifImageView gifView;

    RecycleTask(GifImageView gifView) {
        this.gifView = gifView;
    }

    @Override
    public final void run() {
        if (gifView.currentBitmap != null && !gifView.currentBitmap.isRecycled()) {
            gifView.currentBitmap.recycle();
        }
        gifView.currentBitmap = null;
        gifView.decoder = null;
        gifView.animationThread = null;
        gifView.recycled = false;
    }

}
