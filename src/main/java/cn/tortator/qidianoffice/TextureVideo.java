/*
 * Plays a video URI with MediaPlayer drawn into this TextureView's SurfaceTexture, and can clip
 * the picture to rounded corners through the view outline. A player is opened only once both a
 * source and a surface exist. setVideoURI opens at once if the texture is available; otherwise
 * onSurfaceTextureAvailable opens it later. open tears down any earlier player, binds a new one to
 * a fresh Surface and prepares it asynchronously. The prepared flag is set by the prepared
 * callback and cleared by release, and it gates start, seekTo and the getters.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/** MediaPlayer rendered into a TextureView so the video can be clipped to rounded corners. */
public class TextureVideo extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Called from the player's video-size callback with the width and height the player reports.
     */
    public interface SizeListener { void onVideoSize(int w, int h); }

    private Uri source;
    private MediaPlayer player;
    private Surface surface;
    /**
     * True only between the player's prepared callback and the next release. MediaPlayer rejects
     * start, seekTo and position queries before preparation, so those methods check this flag.
     */
    private boolean prepared;
    /**
     * Read by the outline provider each time the outline is rebuilt, so a later resize reuses the
     * current radius.
     */
    private float cornerRadius;
    private int videoW, videoH, viewW, viewH;
    private SizeListener sizeListener;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;

    public TextureVideo(Context c) { super(c); setSurfaceTextureListener(this); }

    public void setSizeListener(SizeListener l) { sizeListener = l; }

    /** Clip the actual movie surface. */
    public void setCornerRadius(float r) {
        cornerRadius = r;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                // Before the first layout the size is zero, so no outline is set; onSizeChanged
                // invalidates it once real dimensions arrive.
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerRadius);
                }
            }
        });
        setClipToOutline(true);
        invalidateOutline();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewW = w; viewH = h;
        // The round rect depends on the view size, so a resize must rebuild it; with no radius set
        // there is no custom outline to refresh.
        if (cornerRadius > 0f) invalidateOutline();
    }

    public void setVideoURI(Uri u) {
        source = u;
        // A new source cancels any earlier preparation even while the surface is not yet
        // available.
        prepared = false;
        if (isAvailable()) open();
    }

    private void open() {
        // Drops any previous player and Surface first, so opening a second URI does not leave two
        // players bound to the texture.
        release();
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The Surface is kept in a field so that release can free it together with the player.
            player.setSurface(surface = new Surface(getSurfaceTexture()));
            player.setDataSource(getContext(), source);
            player.setOnPreparedListener(mp -> {
                prepared = true;
                if (onPrepared != null) onPrepared.onPrepared(mp);
            });
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                videoW = w; videoH = h;
                if (sizeListener != null) sizeListener.onVideoSize(w, h);
            });
            player.setOnCompletionListener(mp -> {
                if (onCompletion != null) onCompletion.onCompletion(mp);
            });
            // Returning true marks the error as handled, which stops MediaPlayer from also calling
            // the completion listener; with no onError set, every error is treated as handled.
            player.setOnErrorListener((mp, w, e) -> onError == null || onError.onError(mp, w, e));
            player.prepareAsync();
        } catch (Exception ignored) { }
    }

    public void start() {
        // A call made before preparation finishes is ignored, not queued, so playback should be
        // started from the prepared listener.
        if (player != null && prepared) player.start();
    }

    public void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    public void stopPlayback() {
        release();
    }

    public void seekTo(int ms) {
        if (player != null && prepared) player.seekTo(ms);
    }

    /**
     * These three report 0 or false while no prepared player exists.
     */
    public int getDuration() { return player != null && prepared ? player.getDuration() : 0; }
    public int getCurrentPosition() { return player != null && prepared ? player.getCurrentPosition() : 0; }
    public boolean isPlaying() { return player != null && prepared && player.isPlaying(); }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { onPrepared = l; }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { onCompletion = l; }
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) { onError = l; }

    private void release() {
        // Cleared first so the guarded methods stop using the player while it is torn down.
        prepared = false;
        if (player != null) {
            try { player.reset(); player.release(); } catch (Exception ignored) { }
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
        // Finishes a setVideoURI call that arrived before the texture existed.
        if (source != null) open();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
        release();
        // Returning true lets TextureView release the SurfaceTexture itself; the player and
        // Surface bound to it were already freed above.
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
}
