/*
 * Feeds a grid with one title and one image per list item, reusing row views through a holder kept
 * as each view's tag. For each row, getView sets the title, tags the ImageView with the item's
 * image url, and asks ImageDownLoader for the bitmap under the dial image directory. A returned
 * bitmap is shown at once; otherwise the listener shows it later, but only if the row still
 * carries that url.
 */
package com.evmelin.wclm1013.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.mode.GridItemInfo;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.ImageDownLoader;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private Activity mContext;
    private List<GridItemInfo> mGridItemInfoList;
    private ImageDownLoader mImageDownLoader;

    public GridViewAdapter(Activity context, List<GridItemInfo> gridItemInfoList) {
        this.mContext = context;
        this.mGridItemInfoList = gridItemInfoList;
        // A single downloader serves every getView call and every callback of this adapter.
        mImageDownLoader = new ImageDownLoader(mContext);
    }

    @Override
    public int getCount() {
        return mGridItemInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGridItemInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            // Inflating with a null parent means the grid's layout params are not applied to the
            // row root.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview, null);
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_g_item);
            holder.textView = (TextView) convertView.findViewById(R.id.tv_g_item);
            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A final local lets the anonymous listener reach this row's ImageView.
        final ImageView imageView = holder.imageView;
        GridItemInfo info = mGridItemInfoList.get(position);
        holder.textView.setText(info.getTitle()); // 显示标题
        // The tag marks which url this row currently wants; the listener compares against it.
        imageView.setTag(info.getImageUrl());

        //下载图片
        Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), info.getImageUrl(),
                new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                        // Only while the row still shows this url; a recycled row shows another item.
                        if (url.equals(imageView.getTag())) {
                            imageView.setBackgroundDrawable(drawable);
                        }
                        // This makes the grid rebind its visible rows, so getView runs again for
                        // them, even when the url check failed.
                        notifyDataSetChanged(); // 通知改变列表
                    }
                });
        // A non-null return is shown at once; on null the row shows no image until the listener
        // fires, rather than the image of the item it showed before.
        if (bitmap != null) {
            holder.imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));// 将图片加载到GridView
        } else {
            holder.imageView.setBackgroundDrawable(null);
        }
        return convertView;
    }

    /**
     * Holds the two child views of one row.
     */
    private class Holder {
        private ImageView imageView;    // 图片
        private TextView textView;      // 图片标题
    }

}
