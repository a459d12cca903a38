package image.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.luck.picture.lib.PictureExternalPreviewActivity$a$a;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import app.ContextProvider;

import f.c.a.j_2;
import f.c.a.k_2;
import f.c.a.o.p.c.i_2;
import f.c.a.o.p.c.l_2;
import f.c.a.o.p.g.c_2;
import f.c.a.s.f_2;
import f.c.a.s.j.e_2;
import f.h.a.a.n1.b;

/**
 * Shared loader; obtain the single instance through getInstance().
 */
public class GlideImageLoader implements b {
    public static GlideImageLoader instance;

    @Override
    public void a(final Context context, String url, ImageView imageView) {
        f.c.a.b.b(context).a(Drawable.class).a(url).a(imageView);
    }


    @Override
    public void b(final Context context, String url, ImageView imageView) {
        f.c.a.b.b(context).a(c_2.class).a(k_2.l).a(url).a(imageView);
    }

    @Override
    public void c(final Context context, String url, ImageView imageView) {
        // Requests a 200 by 200 size, larger than the 180 by 180 used by d().
        f.c.a.b.b(context).a(Drawable.class).a(url).a(200, 200).b(l_2.c,new i_2()).a(new f_2().a(ContextProvider.picture_image_placeholder)).a(imageView);
    }

    @Override
    public void d(final Context context, String url, final ImageView imageView) {
        ((j_2) f.c.a.b.b(context).d().a(url).a(180, 180).b(l_2.c, new i_2()).a(0.5f)).a(new f_2().a(ContextProvider.picture_image_placeholder)).a(new f.c.a.s.j.b(imageView) {
            @Override
            public void a(Bitmap bitmap) {
                Resources resources = context.getResources();
                e.j.f.l.a circularBitmapDrawable = new e.j.f.l.a(resources, bitmap);
                // 圆角半径设为 8
                if (circularBitmapDrawable.g != 8.0f) {
                    // Runs only when the radius differs from 8. The fields are updated together,
                    // then invalidateSelf() redraws with the new radius.
                    circularBitmapDrawable.k = false;
                    circularBitmapDrawable.d.setShader(circularBitmapDrawable.e);
                    circularBitmapDrawable.g = 8.0f;
                    circularBitmapDrawable.invalidateSelf();
                }
                // The view gets the rounded drawable, not the raw bitmap.
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * A non-null listener must be a PictureExternalPreviewActivity$a$a, or the casts below throw
     * ClassCastException.
     */
    @Override
    public void a(Context context, String url, final ImageView imageView, final SubsamplingScaleImageView longImageView, final f.h.a.a.s1.f_2 listener) {
        f.c.a.b.b(context).d().a(url).a(new e_2(imageView) {
            @Override
            public void a(Object resource) {
                Bitmap bitmap = (Bitmap) resource;
                // The listener's t() runs before the null check, so it is called even when no
                // bitmap arrived.
                if (listener != null) {
                    ((PictureExternalPreviewActivity$a$a) listener).this$1.this$0.t();
                }
                if (bitmap != null) {
                    // 判断是否是长图：高度大于宽度的 3 倍
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Example: a 1080-wide bitmap counts as long only when it is taller than 3240.
                    // Zero or negative sizes never count.
                    boolean result = width > 0 && height > 0 && height > width * 3;

                    // Exactly one of the two views is left visible.
                    longImageView.setVisibility(result ? View.VISIBLE : View.GONE);
                    imageView.setVisibility(result ? View.GONE : View.VISIBLE);
                    if (result) {
                        //加载长图
                        longImageView.setQuickScaleEnabled(true);
                        longImageView.setZoomEnabled(true);
                        longImageView.setDoubleTapZoomDuration(100);
                        longImageView.setMinimumScaleType(2);
                        longImageView.setDoubleTapZoomDpi(2);
                        longImageView.a(new f.h.a.a.z1.f.e_2(bitmap, false),
                                null, new f.h.a.a.z1.f.f_2(0.0f, new PointF(0.0f, 0.0f),
                                        0));
                    } else {
                        //普通的图片
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void b(Drawable errorDrawable) {
                b((Bitmap) null);
                imageView.setImageDrawable(errorDrawable);

                if (listener != null) {
                    PictureExternalPreviewActivity$a$a callback = (PictureExternalPreviewActivity$a$a) listener;
                    // Assumes the list still holds an entry at the pager's current position.
                    int currentItem = callback.this$1.this$0.D.getCurrentItem();
                    f.h.a.a.o1.a localMedia = callback.this$1.this$0.E.get(currentItem);
                    // 只处理当前正在显示的那张图
                    if (TextUtils.equals(callback.val$a, localMedia.b)) {
                        callback.this$1.this$0.B();
                    }
                }
            }

            // This failure path calls t() without the current-item check that the path above
            // applies.
            @Override
            public void a(Drawable errorDrawable) {
                b((Bitmap) null);
                imageView.setImageDrawable(errorDrawable);

                if (listener != null) {
                    ((PictureExternalPreviewActivity$a$a) listener).this$1.this$0.t();
                }

            }
        });
    }

    /**
     * Single instance
     */
    public static GlideImageLoader getInstance() {
        // The lock is taken only while no instance exists yet, so later calls skip
        // synchronization.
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
