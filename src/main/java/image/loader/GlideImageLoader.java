/*
 * Image engine for the picture library's ImageEngine interface, with Glide doing every load. The
 * plain, GIF, grid and folder loads go straight into ImageViews. The preview overload decodes a
 * bitmap, shows it either in a normal ImageView or in a subsampling view for very tall images, and
 * reports loading state to an optional callback. getInstance creates one shared instance when
 * first asked for it.
 */
package image.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.ixlelin.stock.android.R;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

public class GlideImageLoader implements ImageEngine {
    /**
     * Starts null and is set by getInstance.
     */
    public static GlideImageLoader instance;

    @Override
    public void loadImage(final Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }


    @Override
    public void loadAsGifImage(final Context context, String url, ImageView imageView) {
        Glide.with(context).asGif().load(url).into(imageView);
    }

    @Override
    public void loadGridImage(final Context context, String url, ImageView imageView) {
        // Grid cells are decoded at 200 by 200 pixels and center-cropped, with the placeholder
        // shown while loading.
        Glide.with(context).load(url).override(200, 200).centerCrop().apply(new RequestOptions().placeholder(R.drawable.picture_image_placeholder)).into(imageView);
    }

    @Override
    public void loadFolderImage(final Context context, String url, final ImageView imageView) {
        // Folder covers ask for 180 by 180, and sizeMultiplier 0.5 halves that, so the bitmap
        // loads at about 90 by 90 before the rounded drawable wraps it.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().sizeMultiplier(0.5f).apply(new RequestOptions().placeholder(R.drawable.picture_image_placeholder)).into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap bitmap) {
                Resources resources = context.getResources();
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                // 圆角半径设为 8
                circularBitmapDrawable.setCornerRadius(8.0f);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    @Override
    public void loadImage(Context context, String url, final ImageView imageView, final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback listener) {
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            protected void setResource(Bitmap bitmap) {
                // The loading indicator is hidden before the null check, so it goes even when no
                // bitmap arrived.
                if (listener != null) {
                    listener.onHideLoading();
                }
                if (bitmap != null) {
                    // 判断是否是长图：高度大于宽度的 3 倍
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Example: 100 by 301 counts as long because 301 is more than 300; 100 by 300
                    // does not, and zero sizes never do.
                    boolean result = width > 0 && height > 0 && height > width * 3;

                    // After a bitmap arrives, exactly one of the two views is visible.
                    longImageView.setVisibility(result ? View.VISIBLE : View.GONE);
                    imageView.setVisibility(result ? View.GONE : View.VISIBLE);
                    if (result) {
                        //加载长图
                        longImageView.setQuickScaleEnabled(true);
                        longImageView.setZoomEnabled(true);
                        longImageView.setDoubleTapZoomDuration(100);
                        longImageView.setMinimumScaleType(2);
                        longImageView.setDoubleTapZoomDpi(2);
                        // The bitmap is passed directly, and the null argument means no separate
                        // preview image.
                        longImageView.setImage(ImageSource.bitmap(bitmap),
                                null, new ImageViewState(0.0f, new PointF(0.0f, 0.0f),
                                        0));
                    } else {
                        //普通的图片
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                // setResource(null) leaves both views unchanged but calls onHideLoading, so
                // listeners see a hide just before the show below.
                setResource(null);
                imageView.setImageDrawable(placeholder);

                if (listener != null) {
                    listener.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // On failure onHideLoading fires twice: once from setResource(null) and once
                // below.
                setResource(null);
                imageView.setImageDrawable(errorDrawable);

                if (listener != null) {
                    listener.onHideLoading();
                }

            }
        });
    }

    /**
     * Single instance
     */
    public static GlideImageLoader getInstance() {
        // The unsynchronized check skips the lock once the instance exists, and the inner check
        // stops two threads that both passed it from creating two loaders.
        if (null == instance) {
            synchronized (GlideImageLoader.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }
}
