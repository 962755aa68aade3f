/*
 * Feeds a ViewPager one ImageView per ad. Each image comes from ImageDownLoader and is stored
 * under Common's image directory. A tap opens OpenUrlActivity at the address with the same index
 * in the second list. setImageUrlList swaps only the image list; the click-through list stays as
 * given to the constructor.
 */
package com.evmelin.wclm1013.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmelin.wclm1013.UI.activity.OpenUrlActivity;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.ImageDownLoader;

import java.util.List;

/**
 * The sliding ads: a page per image. The pager counts on without end and each page shows image
 * position % size, so the first image follows the last; an empty list shows no page.
 */
public class AdsViewPagerAdapter extends PagerAdapter {
    private List<String> mImageUrls;
    private List<String> mToUrls;
    private Activity mContext;
    private ImageDownLoader mImageDownLoader;

    public AdsViewPagerAdapter(List<String> imageUrls, List<String> toUrls, Activity context) {
        this.mImageUrls = imageUrls;
        this.mToUrls = toUrls;
        this.mContext = context;
        mImageDownLoader = new ImageDownLoader(context);
    }

    public void setImageUrlList(List<String> imageUrls) {
        this.mImageUrls = imageUrls;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returning 0 for an empty list means instantiateItem is never asked for a page, so the
        // modulo there never divides by zero.
        return mImageUrls.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the ImageView itself, because instantiateItem returns the view
        // it added.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are built again after setImageUrlList.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example: with 3 images, positions 0, 3 and 6 all show image 0, and position 4 shows
        // image 1.
        final int index = position % mImageUrls.size();
        final ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A cached image comes back at once and is set below. Otherwise the call returns null, and
        // the listener sets the bitmap on the main thread when the download ends.
        Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), mImageUrls.get(index),
                new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, OpenUrlActivity.class);
                // index is final, so the click handler captures the image's slot rather than the
                // large pager position.
                intent.putExtra("url", mToUrls.get(index));
                mContext.startActivity(intent);
            }
        });
        // The view is added here and returned as the key, so destroyItem can remove exactly this
        // object.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
