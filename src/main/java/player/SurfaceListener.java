/*
 * Receives a SurfaceTexture to render into, and is told when to release it.
 */
package player;

import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

public interface SurfaceListener {

    void setSurfaceTexture(@NonNull SurfaceTexture surfaceTexture);

    void releaseSurface();
}
