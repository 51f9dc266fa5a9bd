/*
 * Turns each image Glide loads into a circle, using the source bitmap's own size rather than the
 * size Glide asks for. All instances count as equal, so Glide treats them as one transformation.
 */
package com.example.timeout;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * @Describe:Glide圆形转换
 */

public class CenterCropCircleTransform extends CenterCrop {
    private static final String ID = "com.example.timeout.CenterCropCircleTransform";

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The outWidth and outHeight arguments are ignored here.
        return circleCrop(pool, toTransform);
    }

    private static Bitmap circleCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // The diameter is the shorter side, so a 300x200 source gives a 200x200 circle.
        int size = Math.min(source.getWidth(), source.getHeight());         //取出h,w中的小值
        return TransformationUtils.circleCrop(pool, source, size, size);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal to every other, matching hashCode below, which uses the constant
        // ID.
        return o instanceof CenterCropCircleTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        ;
    }
}
