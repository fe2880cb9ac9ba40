/*
 * Builds the bitmap shown for one book cover on a shelf. The four-argument setImageBitmap scales
 * the source image to fit a base cell size, which is worked out from the display width and ratio
 * resources. It then centers the image and aligns it to the bottom of a transparent canvas with a
 * gray outline. After that it may add a new-book badge, a no-cache icon and a selection mark. Each
 * overlay step takes the previous stage's bitmap, and the most-layered result goes to ImageView.
 * Both one-argument setters first drop the drawing cache and clear the drawable.
 */
package com.dalvivo.myapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.DeviceUtil;

public class CoverImageView extends ImageView {
    private Context mContext;
    /**
     * Decoded once per view. Its width also decides where the no-cache icon goes, even when no
     * badge is drawn.
     */
    private Bitmap mNewIcon;
    public static final int REFLECTION_HEIGHT = 30;
    public static final int SHADOW_MARGIN = 40;
    public static final int SHADOW_RADIUS = 15;
    /**
     * Built from the Activity. It supplies the pixel width that both base cover sizes are derived
     * from.
     */
    private DisplayInfo displayInfo;

    /**
     * The context must be an Activity because it is cast for DisplayInfo, so any other context
     * throws ClassCastException here.
     */
    public CoverImageView(Context context) {
        super(context);
        mContext = context;
        // 「ニューブック」画像
        mNewIcon = BitmapFactory.decodeResource(getResources(), AppInfo.getDrawableIdentifier("new_book"));
        //端末情報
        displayInfo = new DisplayInfo((Activity) mContext, 0f);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing to null before assigning makes ImageView treat the call as a change even when
        // the same drawable instance is passed again, so it is laid out and redrawn.
        super.destroyDrawingCache();
        super.setImageDrawable(null);
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Only clears the cached drawing and the current drawable, and shows nothing from the
        // argument. Covers reach the screen through the four-argument overload.
        super.destroyDrawingCache();
        super.setImageDrawable(null);
    }

    /**
     * Places an already scaled bitmap on a transparent ARGB_4444 canvas of base cover size. The
     * bitmap is centered horizontally, flush with the bottom, and outlined with a 2-pixel gray
     * stroke. The input should be no larger than the base size, which the four-argument setter
     * ensures by scaling first.
     */
    private Bitmap createBitmapWithTransparent(Bitmap bitmap) {
        //読み込んだImageViewのサイズ
        int viewWidth = this.getBaseCoverWidth();
        int viewHeight = this.getBaseCoverHeight();
        //読み込んだBitmapのサイズ
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // 透明なcoverを作成
        Bitmap workBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        // 取得したbitmapを透明なcover上に配置表示
        int workX = (viewWidth - bitmapWidth) / 2;
        // Example: a 300x400 view and a 300x300 bitmap give a destination of (0, 100, 300, 400),
        // leaving a transparent band above the cover.
        int workY = viewHeight - bitmapHeight;
        int workXWidth = (viewWidth - bitmapWidth) / 2 + bitmapWidth;
        int workYHeight = viewHeight;

        //作成した透明cover
        Canvas cv = new Canvas(workBitmap);

        Rect imgSrc = new Rect(0, 0, bitmapWidth, bitmapHeight);
        Rect imgDst = new Rect(workX, workY, workXWidth, workYHeight);
        cv.drawBitmap(bitmap, imgSrc, imgDst, null);

        // bitmap に線orラインを描く
        Paint paint = new Paint();

        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        cv.drawRect(imgDst, paint);
        return workBitmap;
    }

    /**
     *
     * 「ニューブック」画像追加
     *
     * @param bitmap
     */
    public void setImageBitmap(Bitmap bitmap, boolean isReaded, boolean isSelected, boolean isDownloadMode) {
        int viewWidth = this.getBaseCoverWidth();
        int viewHeight = this.getBaseCoverHeight();

        Bitmap coverBitmap;
        // Scaling fits the whole image inside the base size and keeps its aspect ratio: a
        // relatively wider image takes the full width, a taller one the full height. Example: with
        // a 300x400 view, a 600x600 source becomes 300x300 and a 300x900 source becomes 133x400.
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        // Bitmapの縦横サイズ
        if ((float) bitmap.getWidth() / bitmap.getHeight() >= (float) viewWidth / viewHeight) {
            bitmapWidth = viewWidth;
            bitmapHeight = (int) ((float) viewWidth / bitmap.getWidth() * bitmap.getHeight());
        } else {
            bitmapWidth = (int) ((float) viewHeight / bitmap.getHeight() * bitmap.getWidth());
            bitmapHeight = viewHeight;
        }
        // Scaling uses no filtering. The padded result always has the base size, which the overlay
        // methods rely on for their positions.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth), (int) (bitmapHeight), false);
        coverBitmap = this.createBitmapWithTransparent(bitmap);
        //「ニューブック」画像が必要
        Bitmap newBitmap = null;
        // The new-book badge is added while the book is unread.
        if (!isReaded) {
            // Gets the padded base-size cover, so the badge is placed relative to the whole cell.
            newBitmap = createNewIconBitmap(coverBitmap, bitmapWidth, bitmapHeight);
        }
        //nocacheアイコン
        Bitmap noCacheBitmap = null;
        // The no-cache icon is drawn only outside download mode and when not selected. It is
        // painted in place onto the latest existing stage, so that bitmap object itself carries
        // the icon afterwards.
        if (!isDownloadMode && !isSelected) {
            if ( newBitmap != null) {
                noCacheBitmap = createNoCacheBitmap(newBitmap, bitmapWidth, bitmapHeight);
            } else {
                noCacheBitmap = createNoCacheBitmap(coverBitmap, bitmapWidth, bitmapHeight);
            }
        }
        //選択画像が必要
        Bitmap seletedBitmap = null;
        // The selection mark is drawn on a copy of the most-layered stage available.
        if (isSelected) {
            if (noCacheBitmap != null) {
                seletedBitmap = createBitmapWithSelected(noCacheBitmap, bitmapWidth, bitmapHeight);
            } else if (newBitmap != null) {
                seletedBitmap = createBitmapWithSelected(newBitmap, bitmapWidth, bitmapHeight);
            } else {
                seletedBitmap = createBitmapWithSelected(coverBitmap, bitmapWidth, bitmapHeight);
            }
        }

        // セットされているcoverのキャッシュがあるので削除
        super.destroyDrawingCache();
        // setImageDrawable(null)を一度呼び出す
        super.setImageDrawable(null);

        // The most complete stage wins: selected, then no-cache, then badge, then the plain cover.
        if (seletedBitmap != null) {
            super.setImageBitmap(seletedBitmap);
        } else if (noCacheBitmap != null) {
            super.setImageBitmap(noCacheBitmap);
        } else if (newBitmap != null) {
            super.setImageBitmap(newBitmap);
        } else {
            super.setImageBitmap(coverBitmap);
        }
    }


    /**
     * Draws the selected mark at its native size on a mutable copy, leaving the input unchanged.
     * The mark's left edge sits at the cover's left margin, (viewWidth - bitmapWidth) / 2, and its
     * bottom sits at the view's bottom. The icon resource is decoded again on every call.
     */
    private Bitmap createBitmapWithSelected(Bitmap coverBitmap, int bitmapWidth, int bitmapHeight) {
        //ImageViewのサイズ
        int viewWidth = this.getBaseCoverWidth();
        int viewHeight = this.getBaseCoverHeight();

        //選択のimg
        Bitmap selectedIcon = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("selected"));
        Bitmap newBitmap = coverBitmap.copy(coverBitmap.getConfig(), true);
        Canvas cv = new Canvas(newBitmap);
        //選択のbm
        int selectedWidth = selectedIcon.getWidth();
        int selectedHeight = selectedIcon.getHeight();
        //選択をcanvasに描き
        Rect selectedSrc = new Rect(0, 0, selectedWidth, selectedHeight);
        Rect selectedDst = new Rect((viewWidth - bitmapWidth) / 2,
                viewHeight - selectedHeight,
                (viewWidth - bitmapWidth) / 2 + selectedWidth,
                viewHeight);
        cv.drawBitmap(selectedIcon, selectedSrc, selectedDst, null);
        return newBitmap;
    }

    /**
     * Paints the no-cache icon directly onto the given bitmap, which must be mutable, and returns
     * that same object. The icon sits at the view's bottom, and its horizontal slot depends on
     * whether it fits beside the new-book badge.
     */
    public Bitmap createNoCacheBitmap(Bitmap newBitmap, int bitmapWidth, int bitmapHeight) {
        //ImageViewのサイズ
        int viewWidth = this.getBaseCoverWidth();
        int viewHeight = this.getBaseCoverHeight();
        //nocacheアイコンのサイズ
        Bitmap nocacheIcon = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("nocache"));
        int nocacheWidth = nocacheIcon.getWidth();
        int nocacheHeight = nocacheIcon.getHeight();

        //「nocache」画像をcanvasに描きのrect
        Rect nocacheSrc = new Rect(0, 0, nocacheWidth, nocacheHeight);
        Rect nocacheDst = null;
        // If badge width plus icon width is less than the cover width, the icon goes at the
        // cover's left edge; otherwise it is placed just left of the badge slot at the right edge.
        // Example: view 300, cover 200, badge 60, icon 50 gives 110 < 200, so x runs 50 to 100.
        // With cover 100 it spans 90 to 140.
        if (mNewIcon.getWidth() + nocacheWidth < bitmapWidth) {
            nocacheDst = new Rect((viewWidth - bitmapWidth) / 2,
                    viewHeight - nocacheHeight,
                    (viewWidth - bitmapWidth) / 2 + nocacheWidth,
                    viewHeight);
        } else {
            nocacheDst = new Rect(viewWidth - (viewWidth - bitmapWidth) / 2 - mNewIcon.getWidth() - nocacheWidth,
                    viewHeight - nocacheHeight,
                    viewWidth - (viewWidth - bitmapWidth) / 2 - mNewIcon.getWidth(),
                    viewHeight);
        }
        Canvas cv = new Canvas(newBitmap);
        cv.drawBitmap(nocacheIcon, nocacheSrc, nocacheDst, null); //nocache
        return newBitmap;
    }

    /**
     * 表紙画像の基準幅
     *
     * @return　BaseCoverWidth
     */
    private int getBaseCoverWidth() {
        float book_image_width_rate;
        float book_shelf_cell_margin_left_rate;
        int book_shelf_colspan;
        float flowerPixels;
        // Ratios and the column count come from orientation-specific string resources parsed as
        // numbers, so a non-numeric value throws NumberFormatException. Both orientations read the
        // same display width.
        if (DeviceUtil.isPortrait(getContext())) {
            book_image_width_rate = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_image_portrait_width_ratio")));
            book_shelf_cell_margin_left_rate = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_shelf_portrait_margin_left_ratio")));
            book_shelf_colspan = Integer.parseInt(getResources().getString(AppInfo.getStringIdentifier("book_shelf_colspan_portrait")));
            flowerPixels = displayInfo.getWidthPixels();
        } else {
            book_image_width_rate = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_image_landscape_width_ratio")));
            book_shelf_cell_margin_left_rate = Float.parseFloat(getResources().getString(AppInfo.getStringIdentifier("book_shelf_landscape_margin_left_ratio")));
            book_shelf_colspan = Integer.parseInt(getResources().getString(AppInfo.getStringIdentifier("book_shelf_colspan_landscape")));
            flowerPixels = displayInfo.getWidthPixels();
        }
        // The left margin ratio is removed from both sides. Example: width 1080, margin 0.05,
        // ratio 0.9, 3 columns gives 1080 - 108 = 972, then 972 x 0.9 = 874.8, truncated to 874,
        // and integer division by 3 gives 291.
        float w = flowerPixels - flowerPixels * book_shelf_cell_margin_left_rate * 2;
        return (int) (w * book_image_width_rate) / book_shelf_colspan;
    }

    /**
     * 表紙画像の基準高さ
     *
     * @return　BaseCoverHeight
     */
    private int getBaseCoverHeight() {
        float book_shelf_cell_margin_top_rate;
        float book_image_height_rate;
        if (DeviceUtil.isPortrait(getContext())) {
            book_shelf_cell_margin_top_rate = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_shelf_cell_portrait_height_ratio")));
            book_image_height_rate = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_image_portrait_hight_ratio")));
        } else {
            book_shelf_cell_margin_top_rate = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_shelf_cell_landscape_height_ratio")));
            book_image_height_rate = Float.parseFloat(getContext().getString(AppInfo.getStringIdentifier("book_image_landscape_hight_ratio")));
        }
        // Height is the display width times the cell height ratio times the image height ratio.
        // Example: 1080 with 0.5 and 0.8 gives 432.
        return (int) (displayInfo.getWidthPixels() * book_shelf_cell_margin_top_rate * book_image_height_rate);
    }

    /**
     * Copies the given bitmap onto a new ARGB_4444 canvas of its own size and draws the badge at
     * native size in the cover's bottom-right corner, leaving the input unmodified. Here viewWidth
     * and viewHeight are the given bitmap's size, which equals the base size for the padded cover.
     */
    public Bitmap createNewIconBitmap(Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
        //読み込んだImageViewのサイズ
        int viewWidth = bitmap.getWidth();
        int viewHeight = bitmap.getHeight();
        // 透明なcoverを作成
        Bitmap workBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        //作成した透明cover
        Canvas cv = new Canvas(workBitmap);

        //表紙画像をcanvasに描き
        Rect bookImgSrc = new Rect(0, 0, viewWidth, viewHeight);
        Rect bookImgDst = new Rect(0, 0, viewWidth, viewHeight);
        cv.drawBitmap(bitmap, bookImgSrc, bookImgDst, null);

        int newIconWidth = mNewIcon.getWidth();
        int newIconHeight = mNewIcon.getHeight();
        //「new_book」画像をcanvasに描き
        //表紙右下角に「ニューブック」画像を描き
        Rect newSrc = new Rect(0, 0, newIconWidth, newIconHeight);
        // The badge's right edge lines up with the cover's right edge. Example: view 300, cover
        // 200, badge 60 places it at x 190 to 250.
        Rect newDst = new Rect(viewWidth - (viewWidth - bitmapWidth) / 2 - newIconWidth,
                viewHeight - newIconHeight,
                (viewWidth - bitmapWidth) / 2 + bitmapWidth,
                viewHeight);
        cv.drawBitmap(mNewIcon, newSrc, newDst, null); //new_book
        return workBitmap;
    }
}
