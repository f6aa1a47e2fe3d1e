/*
 * The request manager that GlideProvider hands out, in the role of the GlideRequests class Glide's
 * annotation processor writes for an app module: every request it builds is a GlideRequest.
 * Glide creates it through the RequestManagerFactory of GeneratedAppGlideModuleImpl.
 */
package com.jalvifen.zenvafen3.config;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                               @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * A file request for a bundled webp asset: only fetched to a file (disk cache of the data,
     * no memory cache), as downloadOnly does.
     */
    @NonNull
    public GlideRequest<File> JustLoadAssetWebP() {
        return (GlideRequest<File>) downloadOnly();
    }
}
