/*
 * Overlays invisible, tappable buttons on the book page for the page links of the current page or
 * spread. It keeps them aligned with the page's zoom and pan, can make them flash, and sends taps
 * to music playback, a confirmation dialog or the link list screen. init must run first, because
 * it fetches the shared ViewerState, the MediaState and the "PageLinks" container that the other
 * methods use. getPageLink adds each button and its PageLink in the same order, so container child
 * i and mCurrentPagelinks entry i always describe the same link. changePageLinkScale and
 * displayPageLink depend on that pairing.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.viewer.linklist.LinkListActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class PageLinkAreasView extends AbsoluteLayout {

	private BaseViewerActivity baseViewerActivity;

	/**
	 * The container found in the activity's layout, not this view itself; all link buttons are
	 * added to and removed from it.
	 */
	private AbsoluteLayout mPageLinkArea;
	/**
	 * Kept parallel to mPageLinkArea's children: entry i is the link behind child i.
	 */
	private ArrayList<PageLink> mCurrentPagelinks;
	/**
	 * Only passed on to the link list screen as the "is_download_mode" extra.
	 */
	private Boolean mIsDownloadMode;
	private ViewerState viewerState;
	private MediaState mediaState;

	public PageLinkAreasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageLinkAreasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageLinkAreasView(Context context) {
		super(context);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	private static final String TAG = PageLinkAreasView.class.getSimpleName();

	/**
	 * Must be called before any other method; until then the state, media state and container
	 * fields are null, and only scrollPageLink and destroyPageLink check for that.
	 */
	public void init(BaseViewerActivity baseViewerActivity,
			Boolean IsDownloadMode) {
		this.baseViewerActivity = baseViewerActivity;
		this.mIsDownloadMode = IsDownloadMode;
		this.viewerState = baseViewerActivity.mState;
		AppApplication appApplication = (AppApplication) baseViewerActivity.getApplication();
		this.mediaState = appApplication.getMediaState();
		mPageLinkArea = (AbsoluteLayout) baseViewerActivity.findViewById(AppInfo.getIdIdentifier("PageLinks"));
	}
	/**
	 * The transparent background keeps the button invisible until displayPageLink colours it; size
	 * and position are set later by changePageLinkScale.
	 */
	public Button createPageLink(PageLink pagelink) {
		Button link = new Button(getContext());
		link.setBackgroundColor(Color.argb(0, 0, 0, 0));
		link.setOnTouchListener(new LinkTouchListener(pagelink));
		return link;
	}

	/**
	 * Returns false so the scroll gesture is not consumed, while the link buttons still follow the
	 * page's new translation.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrollPageLink();
		return false;
	}

	/**
	 * Uses the link list cached per book id in the application, and parses the links file again
	 * when it is missing; if that parse fails it returns early and leaves the existing buttons in
	 * place. Links of kind 9 never get a button. In a landscape spread a link is kept if it is on
	 * the spread's left or right page for pageno; otherwise it must be on pageno itself.
	 */
	public void getPageLink(int pageno) {
		AppApplication application = (AppApplication) baseViewerActivity
				.getApplication();
		@SuppressWarnings("unchecked")
		ArrayList<PageLink> pagelinks = (ArrayList<PageLink>) application
				.getPageLinkListMap().get(viewerState.mBookId);
		if (pagelinks == null) {
			DebugUtil.w(TAG,
					"Sorry, Can't find pagelinks, So need paser pagelinks.xml file again.");
			pagelinks = baseViewerActivity.paserPageLinkFile();
			if(pagelinks == null){
				DebugUtil.e(TAG,
				"paser pagelinks.xml file failure.");
				return;
			}
			DebugUtil.i(TAG,
			"paser pagelinks.xml file success.");
		}
		// Clears the highlight of the old buttons and resets the visible flag before they are
		// removed and replaced.
		hidePageLink();
		Iterator<PageLink> iterator = pagelinks.iterator();
		mPageLinkArea.removeAllViews();
		mCurrentPagelinks = new ArrayList < PageLink > ();
		while (iterator.hasNext()) {
			PageLink pagelink = iterator.next();
			if (pagelink.getKind() != 9) {
				if (!viewerState.isPortrait() && viewerState.mIsSpread) {
					if (pagelink.getPageNo() == viewerState
							.getSpreadLeftPageNo(pageno)) {
						mPageLinkArea.addView(createPageLink(pagelink));
						mCurrentPagelinks.add(pagelink);
					}
					if (pagelink.getPageNo() == viewerState
							.getSpreadRightPageNo(pageno)) {
						mPageLinkArea.addView(createPageLink(pagelink));
						mCurrentPagelinks.add(pagelink);
					}
				} else {
					if (pagelink.getPageNo() == pageno) {
						mPageLinkArea.addView(createPageLink(pagelink));
						mCurrentPagelinks.add(pagelink);
					}
				}
			}
		}
	}

    /**
     * Flashes the links on pageNo and on the page before it. Each call scales and scrolls the
     * buttons again.
     */
    public void displayPageLink( int pageNo) {
        displayPageLink(pageNo, false);
        displayPageLink(pageNo - 1, false);
    }
	/**
	 * With isPushMenu true, every current link flashes whatever its page; otherwise only links on
	 * pageNo flash.
	 */
	public void displayPageLink(int pageNo, boolean isPushMenu) {
		changePageLinkScale();
		scrollPageLink();
		viewerState.mIsVisiblePageLink = true;
		int childCount = mPageLinkArea.getChildCount();
		int count = 0;
		try {
			// With REVERSE mode each fade-in and each fade-out is one pass, so n highlights need
			// 2n-1 repeats. For example, "3" gives 5 repeats, which is six one-second passes and
			// three blinks, ending faded out. If reading the count throws, count stays 0 and the
			// count > 0 check below skips the flash.
			count = getPageLinkHighLightCount() * 2 - 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < childCount; i++) {
			// Relies on the child index and list index pairing kept by getPageLink.
			PageLink pagelink =  mCurrentPagelinks.get(i);
			if (pageNo == pagelink.getPageNo() || isPushMenu) {
				int animationTime = 1000;
				AlphaAnimation alpha = new AlphaAnimation(0, 0.9f);
				alpha.setDuration(animationTime);
				alpha.setRepeatCount(count);
				alpha.setRepeatMode(Animation.REVERSE);
				alpha.setFillAfter(true);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the flash finishes, the page links are no longer considered
						// visible.
						viewerState.mIsVisiblePageLink = false;
					}
				});
				if(count > 0) {
				mPageLinkArea.getChildAt(i).setBackgroundColor(
						viewerState.getPageLinkColor());
				mPageLinkArea.getChildAt(i).setAnimation(alpha);
				}
			}
		}
	}

	/**
	 * Does nothing unless the visible flag is set; otherwise it removes each button's colour and
	 * animation.
	 */
	public void hidePageLink() {
		if (viewerState.mIsVisiblePageLink) {
			viewerState.mIsVisiblePageLink = false;
			int childCount = mPageLinkArea.getChildCount();
			for (int i = 0; i < childCount; i++) {
				mPageLinkArea.getChildAt(i).setBackgroundColor(
						Color.argb(0, 0, 0, 0));
				mPageLinkArea.getChildAt(i).setAnimation(null);
			}
		}
	}

	/**
	 * One listener per button, holding the link that button stands for.
	 */
	private class LinkTouchListener implements OnTouchListener {
		private final PageLink pagelink;

		private LinkTouchListener(PageLink pagelink) {
			this.pagelink = pagelink;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int action = motionEvent.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			// Records the down point in the shared state and marks this touch as a possible tap on
			// a link.
			case MotionEvent.ACTION_DOWN:
				viewerState.startChild.set(motionEvent.getX(),
						motionEvent.getY());
				viewerState.mIsChildEvent = true;
				break;
			case MotionEvent.ACTION_UP:
				// Acts only if the touch was not cancelled by moving too far in ACTION_MOVE.
				if (viewerState.mIsChildEvent) {
					// When offline with the book not fully downloaded, it shows a message and
					// returns without passing the event on to the activity.
					if (!NetworkUtil.isConnected(getContext())
							&& !baseViewerActivity.mIsAllDownloadCompleted) {
						showOfflineMessage();
						return false;
					}
					// Remembers the page being left before the link is opened.
					viewerState.mPerPageNo = viewerState.getCurrentPageNo();
					// The intent is built for every kind but is only launched for kinds other than
					// 3.
					final Intent intent = new Intent(getContext(),
							LinkListActivity.class);
					intent.putExtra("book_id", viewerState.mBookId);
					intent.putExtra("author_string", viewerState.mAuthorString);
					intent.putExtra("logdestination",
							viewerState.getLogDestination());
					intent.putExtra("book_url", viewerState.mBookUrl);
					intent.putExtra("hl", viewerState.mBook.getHL());
					intent.putExtra("is_spread",
							viewerState.mIsSpread);
					intent.putExtra("book_csid", viewerState.mBookCsid);
					intent.putExtra("page_no", pagelink.getPageNo());
					intent.putExtra("isPageLink", true);
					intent.putExtra("title", pagelink.getTitle());
					intent.putExtra("kind", pagelink.getKind());
					intent.putExtra("is_config_view",
							viewerState.mIsConfigView);
					intent.putExtra("is_download_completed",
							baseViewerActivity.mIsAllDownloadCompleted);
					intent.putExtra("url", pagelink.getUrl());
					intent.putExtra("ga_id", viewerState.mBook.getGAID());
					intent.putExtra("is_download_mode", mIsDownloadMode);
					intent.putExtra("book_path",
							viewerState.mStorage.getCacheDir());

					// Kinds 2, 3, 4, 7 and 8 get their own handling; any other kind opens the link
					// list screen directly.
					if (pagelink.getKind() == 7 || pagelink.getKind() == 8 ||
							pagelink.getKind() == 4|| pagelink.getKind() == 2||
							pagelink.getKind() == 3) {
						Storage storage = viewerState.mStorage;
						// BGM
						if (pagelink.getKind() == 3) {
							String mpCachePath = storage.getCacheSystemPath(pagelink.getUrl());
							final String sysCachePath = FileCache.replaceSystemFileName(mpCachePath);
							BgmInfo pageLinkMusic = new BgmInfo();

							if (FileCache.isExists(sysCachePath)) {
								pageLinkMusic.setPath(sysCachePath);
							}else {
								String url = viewerState.mBookUrl + "system/"
										+ pagelink.getUrl() + viewerState.mAuthorString;
								pageLinkMusic.setUrl(url);
								mediaState.setUrl(url);
							}
									pageLinkMusic.setBookId(viewerState.mBookId);
									pageLinkMusic.setCurrentPosition(0);
									pageLinkMusic.setType(4);
									pageLinkMusic.setPageNo(pagelink.getPageNo());
									mediaState.setBookId(viewerState.mBookId);
									mediaState.setCurrentPosition(0);
									mediaState.setState(2);
									mediaState.setPath(sysCachePath);
									mediaState.setPageNo(pagelink.getPageNo());
									mediaState.setMediaType(4);
									mediaState.setMovieClicked(false);

									BgmUtil
											.playPageLinkOrLinkMusic(baseViewerActivity,
													pageLinkMusic);
									baseViewerActivity.openMusicBar();
									baseViewerActivity.stopMovie();
									String bookUrl = viewerState.mBookUrl;
									String HL = viewerState.mBook.getHL();
									// Logs the tap as a link event, rebuilt as a Link from the
									// page link's fields.
									Link link = new Link();
									link.setTitle(pagelink.getTitle());
									link.setKind(pagelink.getKind());
									link.setUrl(pagelink.getUrl());
									link.setPage(pagelink.getPageNo());
									baseViewerActivity.mapLogManager.trackLinkEvent(bookUrl, HL, link);
						} else if (pagelink.getKind() == 7 || pagelink.getKind() == 8) {
							baseViewerActivity.startActivityForResult(intent, 0);
						} else if (pagelink.getKind() == 4|| pagelink.getKind() == 2) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									baseViewerActivity);
							if (pagelink.getKind() == 4)
								builder.setMessage(AppInfo.getStringIdentifier(
										"util_viewer_alert_link_mail"));
							else if (pagelink.getKind() == 2)
								builder.setMessage(AppInfo.getStringIdentifier(
										"util_viewer_alert_link_browser"));
							builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											baseViewerActivity
													.startActivityForResult(intent, 0);
										}
									});
							builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							builder.create();
							builder.show();
						}

					} else {
						baseViewerActivity
								.startActivityForResult(intent, 0);
					}
					// After a tap is handled it clears the tap flag and the highlights, then
					// returns true without passing the up event on to the activity.
					viewerState.mIsChildEvent = false;
					hidePageLink();
					return true;
				}
				break;
			// Moving more than 30 pixels from the down point turns the touch into a drag. For
			// example, a move of (20, 25) gives sqrt(400 + 625) ≈ 32, which cancels the tap.
			case MotionEvent.ACTION_MOVE:
				float distanceX = motionEvent.getX() - viewerState.startChild.x;
				float distanceY = motionEvent.getY() - viewerState.startChild.y;
				float lineDistance = (float) Math.sqrt(distanceX * distanceX
						+ distanceY * distanceY);
				if (lineDistance > 30) {
					viewerState.mIsChildEvent = false;
				}
				break;
			}
			// Switches the event to raw screen coordinates so the activity gets positions in its
			// own frame rather than relative to the button, and page gestures keep working over
			// links.
			motionEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
			baseViewerActivity.onTouchEvent(motionEvent);
			return true;
		}
	}

	public void onActionDown(MotionEvent ev) {
	}

	public void onActionPointerDown(MotionEvent ev) {
	}

	/**
	 * Maps each link rectangle from book coordinates to screen pixels. It multiplies by the high
	 * definition ratio, then by the page fit scale mPageSize, then by the current zoom, cutting to
	 * int after each step. For example, x=100 with ratio 1, mPageSize 0.5 and zoom 2 gives 50,
	 * then 100.
	 */
	public void changePageLinkScale() {
		int childCount = mPageLinkArea.getChildCount();
		for (int i = 0; i < childCount; i++) {
			PageLink pagelink =  mCurrentPagelinks.get(i);
			float postScale = viewerState.mPageSize;
			int dy = (int) ViewerUtil.getPostTranslateY(viewerState.mDisplayInfo.getHeightPixels(),
					viewerState.getBookHf(),
					postScale, viewerState.getOrientation(),
					viewerState.isMinScale(), viewerState.mIsSpread);
			int dx = (int) ViewerUtil.getPostTranslateX(viewerState.mDisplayInfo.getWidthPixels(),
					viewerState.getBookWf(),
					postScale, viewerState.getOrientation(),
					viewerState.isMinScale(), viewerState.mIsSpread);
			float currentScale = viewerState.getCurrentScale();
			float scale = 1f;
			// For a high definition book the link coordinates use the base book width. A rendered
			// width of 2000 against a base width of 1000 doubles them.
			if (viewerState.isHasHDBook()) {
				scale = viewerState.getBookWf()
						/ viewerState.mBook.getW();
			}
			int w = (int) (pagelink.getW() * scale * postScale);
			int h = (int) (pagelink.getH() * scale * postScale);
			int x = (int) (pagelink.getX() * scale * postScale);
			int y = (int) (pagelink.getY() * scale * postScale);

			dy = (int) (dy * currentScale);
			dx = (int) (dx * currentScale);
			w = (int) (w * currentScale);
			h = (int) (h * currentScale);
			x = (int) (x * currentScale);
			y = (int) (y * currentScale);
			LayoutParams lp = new LayoutParams(w, h, x, y);
			// In a landscape spread, links on the right page move right by one scaled page width.
			if (viewerState.isLandscape()) {
					if (viewerState.mIsSpread) {
						if (pagelink.getPageNo() == viewerState
								.getSpreadRightPageNo(viewerState
										.getCurrentPageNo())) {
							lp.x = lp.x
									+ (int) (viewerState.getBookWf()
									* postScale * currentScale);
						}
					}
				}
			mPageLinkArea.getChildAt(i).setLayoutParams(lp);
		}
		// Resets the scroll, then applies the page's current pan to the freshly laid out buttons.
		mPageLinkArea.scrollTo(0, 0);
		scrollPageLink();
	}

	/**
	 * Scrolls the container by the negative of the page view's translation so the buttons move
	 * with the page. A translateX of -150 scrolls to x = 150.
	 */
	public void scrollPageLink() {
		if (mPageLinkArea != null) {
			mPageLinkArea.scrollTo(
					(int) -viewerState
							.getCurrentView()
							.getTranslateX(),
					(int) -viewerState
							.getCurrentView()
							.getTranslateY());
		}
	}

	/**
	 * Defaults to 1 when the book gives no value or an empty one. A non-numeric value makes
	 * Integer.valueOf throw, and displayPageLink catches that.
	 */
	final int getPageLinkHighLightCount() {
		int count = 1;
		String numStr = viewerState.mBook.getPageLinkHighLight();
		if (numStr != null && !numStr.equals("")) {
			count = Integer.valueOf(numStr);
		}
		return count;
	}

	/**
	 * Removes every button but leaves mCurrentPagelinks as it is until the next getPageLink.
	 */
	public void destroyPageLink() {
		if (mPageLinkArea != null) {
			mPageLinkArea.removeAllViews();
			mPageLinkArea.destroyDrawingCache();
		}
	}

	/**
	 * A message with a single OK button that only closes the dialog.
	 */
	private void showOfflineMessage() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getContext());
		builder.setMessage(AppInfo
				.getStringIdentifier("offline_msg"));
		builder.setPositiveButton(AppInfo
						.getStringIdentifier("util_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
