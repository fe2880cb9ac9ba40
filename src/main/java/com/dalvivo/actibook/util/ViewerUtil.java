package com.dalvivo.actibook.util;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Build;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;

import java.io.File;
import java.util.ArrayList;

public class ViewerUtil {

	/**
	 * 選択されたzoom量と、その1つ前に選択されたzoom量との差を割合で取得する。
	 * 
	 * @param last
	 *            1つ前に選択されたzoom量
	 * @param next
	 *            選択されたzoom量
	 * @return next / last。nextが0の場合は0。
	 */
	public static float getPreAndCurrentMagnificationDiff(float last, float next) {

		float differenceRatio = 0;

		if (next != 0) {
			differenceRatio = next / last;
		}

		return differenceRatio;
	}

	/**
	 * 次に設定したい倍率と1つ前の倍率を選択されたzoom量(int)で受け取り、その割合を返す。
	 * 
	 * @param selectedRatioListPosition
	 * @param ratioList
	 * @return
	 */
	public static float getPreAndCurrentMagnificationDiff(
			int selectedRatioListPosition, ArrayList<Float> ratioList) {

		float differenceRatio = 0;

		if (selectedRatioListPosition == 0) {
			/*
			 * 最初はリストの0番を選択するはずなのでそれを前回値にする
			 */
			differenceRatio = ratioList.get(0);
		} else {
			float next = ratioList.get(selectedRatioListPosition);
			float last = ratioList.get(selectedRatioListPosition - 1);

			differenceRatio = next / last;
		}

		return differenceRatio;
	}

	/**
	 * 表示されたページを拡大もしくは縮小させるためのスケールを取得する。
	 * 
	 * @param dw
	 *            画面の幅
	 * @param dh
	 *            画面の高さ
	 * @param w
	 *            本の幅
	 * @param h
	 *            本の高さ
	 * @param orientation
	 *            画面の向き
	 * @param mag
	 *            倍率
	 * @param isSpread
	 *            true:見開き false:見開きではない
	 * @return 拡大もしくは縮小スケール。
	 */
	public static final float getPostScale(float dw, float dh, float w, float h,
			int orientation, float mag, boolean isSpread) {
		float scale;
		{
			float widthScale;
			float heightScale;
			if (orientation == 1 || (double) mag == 1.0D && !isSpread)
				widthScale = dw / w;
			else
				widthScale = dw / (2.0F * w);
			heightScale = dh / h;
			if (!isSpread && orientation == 2) {
				if (Math.abs(widthScale) > Math.abs(heightScale))
					scale = heightScale;
				else
					scale = widthScale;
			} else {
				if (Math.abs(widthScale) > Math.abs(heightScale))
					scale = heightScale;
				else
					scale = widthScale;
			}
			scale *= mag;
		}
		return scale;
	}

	/**
	 * ユーザーによるズーム、スクロールに依存しないものに関して、デフォルトのY方向の移動量を 取得する。
	 * 
	 * @param dh
	 *            画面の高さ
	 * @param h
	 *            現在表示している本の高さ。
	 * @param postScale
	 *            拡大縮小のスケール。
	 * @param orientation
	 *            画面の向き
	 * @param isZoomDefault
	 * @param isSpread
	 * @return　デフォルトのY方向の移動量。
	 */
	public static final float getPostTranslateY(float dh, float h, float postScale,
			int orientation, boolean isZoomDefault, boolean isSpread) {
		float translateY;
		if (orientation == 1)
			translateY = getPortraitMarginHeight(dh, h, postScale) / 2.0F;
		else
			translateY = getLandscapeScrollableAreaHeight(dh, h, postScale);
		return translateY;
	}

	/**
	 * ユーザーによるズーム、スクロールに依存しないものに関して、デフォルトのX方向の移動量を 取得する。
	 * 
	 * @param dw
	 *            画面の幅
	 * @param w
	 *            現在表示している本の幅。
	 * @param postScale
	 *            拡大縮小のスケール。
	 * @param orientation
	 *            画面の向き
	 * @param isZoomDefault
	 * @param isSpread
	 * @return　デフォルトのX方向の移動量。
	 */
	public static final float getPostTranslateX(float dw, float w, float postScale,
			int orientation, boolean isZoomDefault, boolean isSpread) {
		float translateX;
		if (orientation == 1)
			translateX = getPortraitScrollableAreaWidth(dw, w, postScale);
		else if (!isSpread && isZoomDefault)
			translateX = getPortraitScrollableAreaWidth(dw, w, postScale);
		else
			translateX = getLandscapeMarginWidth(dw, w, postScale, isSpread) / 2.0F;
		return translateX;
	}

	/**
	 * ユーザーによる操作の影響を受けないデフォルトのX方向の移動量を取得する。
	 * 
	 * @param dw
	 *            画面の幅
	 * @param w
	 *            本の初期幅
	 * @param postScale
	 *            拡大縮小スケール
	 * @param isSpread
	 *            true:見開き false:見開きではない
	 * @return
	 */
	public static final float getLandscapePostTranslationX(float dw, float w,
			float postScale, boolean isSpread) {
		float translateX = getLandscapeMarginWidth(dw, w, postScale, isSpread) / 2.0F;
		return translateX;
	}

	/**
	 * ユーザーによる操作の影響を受けないデフォルトのX方向の移動量を取得する。
	 * 
	 * @param dw
	 * @param w
	 * @param postScale
	 * @param isSpread
	 * @return
	 */
	public static final float getLandscapeMarginWidth(float dw, float w,
			float postScale, boolean isSpread) {
		float marginWidth;
		if (isSpread)
			marginWidth = dw - (2.0F * w) * postScale;
		else
			marginWidth = dw - w * postScale;
		return marginWidth;
	}

	/**
	 * ユーザーによる操作の影響を受けないデフォルトのY方向の移動量を取得する。
	 * 
	 * @param dh
	 * @param h
	 * @param postScale
	 * @return
	 */
	public static final float getPortraitMarginHeight(float dh, float h, float postScale) {
		float marginHeight = dh - h * postScale;
		return marginHeight;
	}

	/**
	 * ポートレート時におけるX方向のマージンを取得する (画面の幅 - (本の幅 * 拡大縮小スケール)) / 2
	 * 
	 * @param dw
	 * @param w
	 * @param postScale
	 * @return
	 */
	public static final float getPortraitScrollableAreaWidth(float dw, float w,
			float postScale) {
		float areaWidth = (dw - w * postScale) / 2.0F;
		return areaWidth;
	}

	/**
	 * ポートレート時におけるY方向の移動量を取得する (画面の高さ - (本の高さ * 拡大縮小スケール)) / 2
	 * 
	 * @param dh
	 * @param h
	 * @param postScale
	 * @return
	 */
	public static final float getPortraitScrollableAreaHeight(float dh,
			float h, float postScale) {
		float areaHeight = (dh - h * postScale) / 2.0F;
		return areaHeight;

	}

	/**
	 * ランドスケープ時におけるX方向の移動量を取得する (画面の幅 - (本の幅 * 拡大縮小スケール)) / 2<br>
	 * 見開きの場合は幅を2倍にする。
	 * 
	 * @param dw
	 * @param w
	 * @param postScale
	 * @param zoomLevel
	 * @param isSpread
	 * @return
	 */
	public static final float getLandscapeScrollableAreaWidth(float dw,
			float w, float postScale, int zoomLevel, boolean isSpread) {
		if (isSpread)
			return (dw - (2.0F * w) * postScale) / 2.0F;
		else
			return (dw - w * postScale) / 2;
	}

	/**
	 * ランドスケープ時におけるY方向の移動量を取得する (画面の高さ - (本の高さ * 拡大縮小スケール)) / 2
	 * 
	 * @param dh
	 * @param h
	 * @param postScale
	 * @return
	 */
	public static final float getLandscapeScrollableAreaHeight(float dh,
			float h, float postScale) {
		float areaHeight = (dh - h * postScale) / 2.0F;
		return areaHeight;
	}

	/**
	 * 拡大縮小をして良い限界を越えていないかチェックする。
	 * 
	 * @param m
	 *            現在のマトリクス。
	 * @param correctScale
	 *            修正するべきスケール。
	 * @param minScale
	 *            拡大縮小の最小値
	 * @param maxScale
	 *            拡大縮小の最大値
	 * @return true:ある値内に収まっている(最小値と最大値内に収まっている)。false：最小値と最大値の間に収まっていない。
	 */
	public static final boolean canChangeScale(Matrix m, float correctScale,
			float minScale, float maxScale) {
		float nextScale = getNextScale(m, correctScale);
		if (nextScale < minScale || nextScale > maxScale)
			return false;
		else
			return true;
	}

	/**
	 * 現在のマトリクスのスケールに指定スケールを掛けた値を取得する。
	 * 
	 * @param m
	 *            現在のマトリクス。
	 * @param scale
	 *            掛けるスケール。
	 * @return 次のスケール。
	 */
	public static final float getNextScale(Matrix m, float scale) {
		float[] values = new float[9];
		m.getValues(values);
		return values[0] * scale;
	}

	/**
	 * 現在表示しているページを基準に次にスクロールするページナンバーを取得する。<br>
	 * 例) →を選択して2(ページ)→3(ページ)と進む場合、→を選択して2(ページ)の状態で「→を選択」すると2(ページ)→4(ページ)とスクロールできる。
	 * 
	 * @param currentPageNo
	 *            現在のページナンバー。
	 * @param bookMaxPage
	 *            本のページ数
	 * @param course
	 *            移動する方向。1とそれ以外で移動方向が逆になる。-1の場合は移動せずcurrentPageNoを返す。
	 * @param isHorrizontalMove
	 *            現在移動している方向。true:横移動、false:縦移動の選択を指定。
	 * @param spread
	 *            既に見開きの有無は判定されているので、その結果をそのまま渡す。
	 * @param isPortraitEqualsNoSpread
	 *            画面が縦向きかどうか。
	 * @return 次に表示させる(スクロールさせる)ページの番号。
	 */
	public static final int getNextPageNo(int currentPageNo, int bookMaxPage,
			int course, boolean isHorrizontalMove, boolean spread,
			boolean isPortraitEqualsNoSpread) {
		int returnPageNo = currentPageNo;
		if (course != -1) {
			int nextPageNo = 0;
			if (isHorrizontalMove) {
				if (!isPortraitEqualsNoSpread && spread) {
					if (course == 1) {
						nextPageNo -= 2;
					} else {
						nextPageNo += 2;
					}
				} else {
					if (course == 1) {
						nextPageNo -= 1;
					} else {
						nextPageNo += 1;
					}
				}
			} else {
				if (!isPortraitEqualsNoSpread && spread) {
					if (course == 1) {
						nextPageNo += 2;
					} else {
						nextPageNo -= 2;
					}
				} else {
					if (course == 1) {
						nextPageNo += 1;
					} else {
						nextPageNo -= 1;
					}
				}
			}

			// ページ番号の調整(本の先頭か終わりのみ)/////////////////////////////////////////////////////////////////////////
			int adjustedPageNo = currentPageNo + nextPageNo;
			if (adjustedPageNo <= 0) {
				returnPageNo = 1; // 先頭
			} else if (currentPageNo + nextPageNo > bookMaxPage) {
				// 最後のページ
				returnPageNo = bookMaxPage;
			} else {
				returnPageNo = adjustedPageNo;
			}
		}
		return returnPageNo;
	}

	/**
	 * ダミーの縮小拡大スケールを求める
	 * 
	 * @param bookHeight
	 * @param bookWidth
	 * @param scale
	 *            倍率
	 * @return
	 */
	public static final float getDefaultPostScale(int bookHeight,
			int bookWidth, int scale, DisplayInfo info,
			int orientationTatus, boolean spread) {
		float imageHeight = bookHeight * scale;
		float imageWidth = bookWidth * scale;
		float ratio = 1.0F;
		float postScale = getPostScale((float) info.getWidthPixels(),
				(float) info.getHeightPixels(), imageWidth, imageHeight,
				orientationTatus, ratio, spread);
		return postScale;
	}

	/**
	 * ダミーのTransxを求める
	 * 
	 * @param bookWidth
	 * @param postScale
	 * @param scale,
	 *            DPI
	 * @return
	 */
	public static final float getDefaultTransX(int bookWidth, float postScale,
			int scale, DisplayInfo info, int orientationTatus) {
		float width = bookWidth * scale;
		float trans_X = getPostTranslateX((float) info.getWidthPixels(),
				width, postScale, orientationTatus, true, false);
		return trans_X;
	}

	/**
	 * ダミーのTransyを求める
	 * 
	 * @param bookHeight
	 *            ,本の高さ
	 * @param postScale,
	 *            縮小拡大スケール
	 * @param scale,
	 *            DPI
	 * @return
	 */
	public static final float getDefaultTransY(int bookHeight,
			float postScale, int scale, DisplayInfo info, int orientationTatus) {
		float height = bookHeight * scale;
		float trans_Y = getPostTranslateY((float) info.getHeightPixels(),
				height, postScale, orientationTatus, true, false);
		return trans_Y;
	}

	/**
	 * スクロール可能なwidthを求める。
	 * 
	 * @param bookW
	 *            ,本の幅
	 * @param scale
	 *            縮小拡大スケール
	 * @return
	 */
	public static float getScrollableAreaWidth(DisplayInfo displayInfo, float bookW,
			Float scale) {
		float scrollAbleAreaWidth = displayInfo.getWidthPixels()
				- (bookW * scale);

		return scrollAbleAreaWidth;
	}

	/**
	 * スクロール可能なheightを求める。
	 * 
	 * @param bookH
	 *            ,本の高さ
	 * @param scale
	 *            縮小拡大スケール
	 * @return
	 */
	public static float getScrollableAreaHeight(DisplayInfo displayInfo, float bookH,
			Float scale) {
		float scrollAbleAreaHeight = displayInfo.getHeightPixels()
				- (bookH * scale);
		return scrollAbleAreaHeight;
	}

	/**
	 * 移動可能な範囲を規定する。
	 * 
	 * @param matrix
	 * @param scrollAbleAreaHeight
	 * @param scrollAbleAreaWidth
	 * @param isImageWidthLargerThanDisplayWidth
	 *            表示している本の幅が画面の幅より大きいか。
	 * @param isImageHeightLargerThanDisplayHeight
	 *            表示している本の高さが画面の高さより大きいか。
	 * @param isMin
	 */
	public static void keepInsideDisplay(Matrix matrix,
			float scrollAbleAreaHeight, float scrollAbleAreaWidth,
			boolean isImageWidthLargerThanDisplayWidth,
			boolean isImageHeightLargerThanDisplayHeight, boolean isMin) {

		/* X方向の移動を制御する */
		if (isImageWidthLargerThanDisplayWidth) { // 画面の幅より表示している本の幅の方が大きい場合は、画面のより本の方が大きくスクロールして端の部分が見えるので、動ける範囲は本の大きさと画面の差分になる。トリムしたときは移動量を変化させれば良い。
			if (MatrixUtil.getTransX(matrix) > 0) {
				// 幅の上限。これ以上移動以降としても許可しない。
				matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
			}

			// 幅の下限。これ以上移動以降としても許可しない
			if (MatrixUtil.getTransX(matrix) < scrollAbleAreaWidth) {
				matrix.postTranslate(scrollAbleAreaWidth
						- MatrixUtil.getTransX(matrix), 0);
			}
		} else { // 画面の方が大きい時は画面の方が大きいので左上から動かすことができる。
			// 幅の上限。これ以上移動以降としても許可しない。
			if (MatrixUtil.getTransX(matrix) < 0) {
				matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
			}
			// 幅の下限。これ以上移動以降としても許可しない
			if (scrollAbleAreaWidth < MatrixUtil.getTransX(matrix)) {
				matrix.postTranslate(scrollAbleAreaWidth
						- MatrixUtil.getTransX(matrix), 0);
			}
		}

		/* Y方向の移動を制御する */
		float overY;
		if (isMin) {
			overY = 0;
		} else {
			overY = 0;
		}

		if (isImageHeightLargerThanDisplayHeight) { // 画面の高さより表示している本の高さの方が大きい場合は、画面のより本の方が大きくスクロールして端の部分が見えるので、動ける範囲は本の大きさと画面の差分になる。トリムしたときは移動量を変化させれば良い。

			// 幅の上限。これ以上移動以降としても許可しない。
			if (overY < MatrixUtil.getTransY(matrix)) {
				matrix.postTranslate(0, overY - MatrixUtil.getTransY(matrix));
			}

			// 幅の下限。これ以上移動以降としても許可しない
			if (MatrixUtil.getTransY(matrix) < scrollAbleAreaHeight - overY) {
				matrix.postTranslate(0, (scrollAbleAreaHeight - overY - MatrixUtil
						.getTransY(matrix)));
			}
		} else { // 画面の方が大きい時は画面の方が大きいので左上から動かすことができる。

			// 幅の上限。これ以上移動以降としても許可しない。
			if (MatrixUtil.getTransY(matrix) < overY) {
				matrix.postTranslate(0, overY - MatrixUtil.getTransY(matrix));
			}
			// 幅の下限。これ以上移動以降としても許可しない
			if (scrollAbleAreaHeight - overY < MatrixUtil.getTransY(matrix)) {
				matrix.postTranslate(0, scrollAbleAreaHeight - overY
						- MatrixUtil.getTransY(matrix));
			}
		}
	}
	


	public static final boolean isXlargeTablet(float dw, float dh, int orientation) {
		boolean flg = false;
		if (Build.DEVICE.equals("SHI03"))
			flg = false;
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) // portrait
			if (dw >= 600.0F)
				flg = true;
			else
				flg = false;
		else if (dw >= 1024.0F)
			flg = true;
		else
			flg = false;
		return flg;
	}


	/**
	 * HD版divに必要なimageファイル数を取得
	 * @param book
	 * @return
	 */
	public static int[] calculateHDImageCount(Book book) {
		int[] divFilesCount = { 0, 0 };
		if (book != null 
				&& !book.getZoomhdFolder().equals("")
				&& !book.getDivW().equals("") 
				&& !book.getDivH().equals("")) {
			// 横にに必要なファイル数を算出　W
			divFilesCount[0] = (int) Math.ceil(book.getW() * 4.0F
					/ Float.parseFloat(book.getDivW()));
			// 縦に必要なファイル数を算出 H
			divFilesCount[1] = (int) Math.ceil(book.getH() * 4.0F
					/ Float.parseFloat(book.getDivH()));
		}
		return divFilesCount;
	}

	/**
	 * SD版divに必要なimageファイル数を取得
	 * @param book
	 * @return
	 */
	public static int[] calculateSDImageCount(Book book) {
		int[] divFilesCount = {0, 0};
		if (book != null 
				&&!book.getZoomsdFolder().equals("")
				&& !book.getDivW().equals("") 
				&& !book.getDivH().equals("")) {
			float mag = Float.parseFloat(book.getZoomsdFolder());
			// 横にに必要なファイル数を算出　W
			divFilesCount[0] = (int) Math.ceil(book.getW() * mag
					/ Float.parseFloat(book.getDivW()));
			// 縦に必要なファイル数を算出 H
			divFilesCount[1] = (int) Math.ceil(book.getH() * mag
					/ Float.parseFloat(book.getDivH()));
		}
		return divFilesCount;
	}
	
	
	/**
	 * キャッシュがOFFの場合に、SDカードと本体にある本のキャッシュから、指定したファイル以外を削除する。
	 */
	public static void deleteCasheFileOfBookFromBookShelfForNoCache (Storage storage, String csa, int csi) {
		// キャッシュフォルダ
		File cacheSDCardBookFolder = new File(storage.getSDCardCacheDir(csa, csi));
		File cacheBodyBookFolder = new File(storage.getBodyCacheDir(csa, csi));
		
		// キャッシュは消して良くないファイル
		final String[] needlessName = {
				"cover.jpg", 
				"cover2.jpg", 
				"ibook.xml",
				"ibook_hd.xml",
				"link.xml",
				"pagelink.xml",
				"icontent.xml",
				"pages.xml",
				"filelist.xml"
		};
		FileUtil.deleteFileDistinctSpecifiedFilesForNoCache (cacheSDCardBookFolder, needlessName);
		FileUtil.deleteFileDistinctSpecifiedFilesForNoCache (cacheBodyBookFolder, needlessName);
	}
}
