/*
 * Removes, refreshes and re-fetches the locally cached files of a book, shows the alert dialogs
 * that go with those actions, and builds the query string that marks a book as a sample.
 * reloadBook compares the stored history entry with the incoming URL and query string and may
 * rewrite the local ibook.xml from the server. It may also clear the book's SD-card and body cache
 * directories through deleteCacheFileOfBook, and it reports what happened in a BookReloadResult.
 * The directory clean-up methods delegate the recursive work to FileUtil.
 */
package com.dalvivo.actibook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class BookUtil {
	
	/**
	 * Works only on a book already in the history list; with no matching entry it returns the
	 * result untouched. Callers read the result's flags to learn whether the sample-to-full
	 * switch, the xml rewrite or a contents reset took place.
	 */
	public static BookReloadResult reloadBook(Activity activity, Storage storage,
			String url, String bookId, int contentVersion, String authorString,
			String iBookXMLFilePath, String dxmlEncKey) {
		BookReloadResult result = new BookReloadResult();
		HistoryBookModel model = HistoryBookModel.getInstance(activity);
		ArrayList<HistoryBook> historyBooks = model.getHistoryBooks();
		HistoryBook historyBook = null;
		// The loop does not break, so if several entries share the id the last one wins.
		for(int i = 0; i < historyBooks.size(); i++) {
			if(historyBooks.get(i).getId().equals(bookId)) {
				historyBook = historyBooks.get(i);
			}
		}
		// Entered unless the stored query string is a full-version one and the new one is a sample
		// (both non-empty), so a full copy never falls back to its sample. For example, stored
		// "?bookprm=a" with new "?sample=1" skips everything.
		if(historyBook != null
				&& (historyBook.getAuthorString() == null ||
					historyBook.getAuthorString().equals("") ||
					authorString == null ||
					authorString.equals("") ||
					historyBook.getAuthorString().contains("sample=") ||
					!authorString.contains("sample="))) {
			// Stored string has "sample=" and new one lacks it, so the sample files are dropped
			// before the full version is read.
			if(historyBook.getAuthorString() != null &&
				!historyBook.getAuthorString().equals("") &&
				authorString != null &&
				!authorString.equals("") &&
				historyBook.getAuthorString().contains("sample=") &&
				!authorString.contains("sample=")) {
				// サンプル版から製品版に切り替わった場合
				deleteCacheFileOfBook(activity, storage, bookId, contentVersion, FileUtil.DELETE_BODY_SD);
				result.setSampleBookReloaded(true);
			}
			else if(!FileCache.isExists(iBookXMLFilePath)) {
		        // ibook.xml が存在しない場合
		        if(FileCache.isExists(storage.getCachePathRetry(bookId, contentVersion, "ibook.xml")) && historyBook.isHavingDownloadMode()) {
		            // 再試行ファイルが存在し、ダウンロードモード所持の場合
		            result.setContentsReloaded(false);
		        }
		        else {
		            // それ以外は削除
		            deleteCacheFileOfBook(activity, storage, bookId, contentVersion, FileUtil.DELETE_BODY_SD);
		        }
		    }
			else {
				// The remote address is the book URL plus the query string; for example, url
				// "…/book/" with authorString "?sample=1" gives "…/book/ibook.xml?sample=1".
				String newIBookXMLFilePath = url + "ibook.xml" + authorString;
				// 書籍情報の取得
				BookXMLParser parser = new BookXMLParser(newIBookXMLFilePath);
				// A null list skips all further work, including the shared-map update.
				ArrayList<Book> newBookListArray = parser.parse(iBookXMLFilePath, dxmlEncKey, historyBook.isDrm());
				if(newBookListArray != null) {
					Book newBook = newBookListArray.get(0);
					AppApplication app = AppApplication.getInstance();
					// The parsed list replaces the application-wide entry for this book before any
					// later check decides whether to refresh files.
					app.getBookListMap().put(bookId, newBookListArray);
					
					// The xml is rewritten unless the book is download-only and its download
					// already finished.
					if(!newBook.isDownloadOnly() || !historyBook.getIsDownloadCompleted()) {
						result.setIBookXMLReloaded(true);
	
						//サーバより取得したibook.xmlをローカルに上書き保存する
						// 古い ibook.xml ファイルを削除
						FileUtil.deleteFile(new File(iBookXMLFilePath));
	
						// The old file is already gone at this point. If saving throws, the method
						// clears the xml flag and returns, skipping the URL and key checks.
						try {
							FileCache.saveXMLFile(iBookXMLFilePath, url + "ibook.xml" + authorString, dxmlEncKey, historyBook.isDrm());
						}catch(Exception e) {
							e.printStackTrace();
							result.setIBookXMLReloaded(false);
							return result;
						}

						// A changed book URL means the cached content belongs to another location,
						// so both cache areas are cleared.
						if(!historyBook.getBookUrl().equals(url)) {
							// URLが変更になっている場合
							deleteCacheFileOfBook(activity, storage, bookId, contentVersion, FileUtil.DELETE_BODY_SD);
							result.setContentsReloaded(true);
						}
						else {
							// The freshly saved file is parsed again so its Xmlkey can be compared
							// with the one stored in the history entry.
							ArrayList<Book> newArrBook = new BookXMLParser(newIBookXMLFilePath).parse(iBookXMLFilePath, dxmlEncKey, historyBook.isDrm());
							if(newArrBook != null) {
								Book book = newArrBook.get(0);
								if(!historyBook.getXmlkey().equals(book.getXmlkey())) {
									// キーが変更になっている場合
									deleteCacheFileOfBook(activity, storage, bookId, contentVersion, FileUtil.DELETE_BODY_SD);
									result.setContentsReloaded(true);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Only the OK button reports back; dismissing the dialog another way calls nothing on the
	 * confirmable.
	 */
	public static void showReloadConfirmDialog(Context context, final BookReloadConfirmable confirmable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_confirm_reload"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	confirmable.BookReloadConfirmed();
            }
        });

        // Back-key dismissal is allowed because there is no negative button to close the dialog.
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

	/*
	 * ファイルが削除されてしまっている時に出るメッセージダイアログ
	 */
	public static void showDeletedFileDialog(
			Context context,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnClickListener offClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
        // Yes, no and cancel each go to their own listener, so the caller sees which way the
        // dialog ended.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(AppInfo.getStringIdentifier("outer_alert_book_deleted_dialog_message"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_yes"), onClickListener);
        alertDialogBuilder.setNegativeButton(AppInfo.getString("util_no"), offClickListener);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

	public static void showDownloadFileNotFoundDialog(Context context, final DialogInterface.OnClickListener onClickListener) {
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	    alertDialogBuilder.setMessage(AppInfo.getStringIdentifier("outer_alert_bookdata_not_found"));
	    alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), onClickListener);
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    // Only a touch outside is blocked; the dialog stays cancelable, so the back key still
	    // closes it without calling the listener.
	    alertDialog.setCanceledOnTouchOutside(false);
	    alertDialog.show();
	}
	
	/**
	 * Accepts FileUtil.DELETE_SD, DELETE_BODY or DELETE_BODY_SD. The activity argument is not read
	 * here.
	 */
	public static void deleteCacheFileOfBook(Activity activity, Storage storage, String bookId, int contentVersion, int deleteType) {
		String SDCardCacheDir = storage.getSDCardCacheDir(bookId, contentVersion);
		String bodyCacheDir = storage.getBodyCacheDir(bookId, contentVersion);
		// 削除しない側へペン画像を退避
		if(deleteType == 0) {
			// With type 0 only the SD copy goes, so its penimage folder is first copied into body
			// to survive; type 1 does the reverse. Type 2 removes both sides and copies nothing.
			Storage.copyDirectory(SDCardCacheDir + "/penimage", bodyCacheDir + "/penimage");
		}
		else if(deleteType == 1) {
			Storage.copyDirectory(bodyCacheDir + "/penimage", SDCardCacheDir + "/penimage");
		}

		if(deleteType == FileUtil.DELETE_SD || deleteType == FileUtil.DELETE_BODY_SD) {
			// SDカード上の書籍ファイルを削除
			File orgFile = new File(SDCardCacheDir);
			// The directory is renamed to a "_dele" sibling before removal, so the original path
			// is free at once even if the recursive delete stops part-way.
			File trashFile = new File(SDCardCacheDir + "_dele");
			try {
				// A leftover "_dele" folder from an earlier interrupted run would block the
				// rename, so it is removed first.
				if(trashFile.exists()) {
					FileUtil.deleteFile(trashFile);
				}
				if(orgFile.renameTo(trashFile)) {
					FileUtil.deleteFile(trashFile);
				}
				else {
					// When the rename fails, the original directory is deleted in place.
					FileUtil.deleteFile(orgFile);
				}
			} catch(Exception e) {
				FileUtil.deleteFile(orgFile);
			}
		}

		// Same rename-then-delete sequence as above, applied to the body cache directory.
		if(deleteType == FileUtil.DELETE_BODY || deleteType == FileUtil.DELETE_BODY_SD) {
			// body上の書籍ファイルを削除
			File orgFile = new File(bodyCacheDir);
			File trashFile = new File(bodyCacheDir + "_dele");
			try {
				if(trashFile.exists()) {
					FileUtil.deleteFile(trashFile);
				}
				if(orgFile.renameTo(trashFile)) {
					FileUtil.deleteFile(trashFile);
				}
				else {
					FileUtil.deleteFile(orgFile);
				}
			} catch(Exception e) {
				FileUtil.deleteFile(orgFile);
			}
		}
	}

	/**
	 * Behaves like the five-argument version with DELETE_BODY_SD, but skips the penimage copy.
	 */
	public static void deleteCacheFileOfBook(Activity activity, Storage storage, String bookId, int contentVersion) {
		String SDCardCacheDir = storage.getSDCardCacheDir(bookId, contentVersion);
		String bodyCacheDir = storage.getBodyCacheDir(bookId, contentVersion);
		
		// SDカード上の書籍ファイルを削除
        File orgFile = new File(SDCardCacheDir);
		File trashFile = new File(SDCardCacheDir + "_dele");
		try {
			if(trashFile.exists()) {
				FileUtil.deleteFile(trashFile);
			}
			if(orgFile.renameTo(trashFile)) {
				FileUtil.deleteFile(trashFile);
			}
			else {
				FileUtil.deleteFile(orgFile);
			}
		} catch(Exception e) {
			FileUtil.deleteFile(orgFile);
		}
		// body上の書籍ファイルを削除
		orgFile = new File(bodyCacheDir);
		trashFile = new File(bodyCacheDir + "_dele");
		try {
			if(trashFile.exists()) {
				FileUtil.deleteFile(trashFile);
			}
			if(orgFile.renameTo(trashFile)) {
				FileUtil.deleteFile(trashFile);
			}
			else {
				FileUtil.deleteFile(orgFile);
			}
		} catch(Exception e) {
			FileUtil.deleteFile(orgFile);
		}
	}
	
	
	/**
	 * Unlike deleteCacheFileOfBook, paths come from StorageUtil rather than a Storage instance,
	 * and the cover images are kept.
	 */
	public static void deleteCasheFileOfBookFromBookShelf(String bookId, int contentVersion, int deleteType) {
		
		// deleteType = 0:SDカード上のファイルのみ削除
		//            = 1:body上のファイルのみ削除
		//            = 2:全て削除
		
		if(deleteType == FileUtil.DELETE_SD || deleteType == FileUtil.DELETE_BODY_SD) {
			// SDカードキャッシュディレクトリ
			String filePath = StorageUtil.getSDCardCacheDir(bookId, contentVersion);
			File file = new File(filePath);
			// Because the covers stay, the directory itself survives whenever either cover file
			// remains.
			FileUtil.deleteFileDistinctSpecifiedFiles(file,new String[]{"cover.jpg","cover2.jpg"});
		}

		if(deleteType == FileUtil.DELETE_BODY || deleteType == FileUtil.DELETE_BODY_SD) {
			// body
			String filePath = StorageUtil.getBodyCacheDir(bookId, contentVersion);
			File file = new File(filePath);
			FileUtil.deleteFileDistinctSpecifiedFiles(file,new String[]{"cover.jpg","cover2.jpg"});
		}	
	}

	/**
	 * Same as the three-argument version with DELETE_BODY_SD.
	 */
	public static void deleteCasheFileOfBookFromBookShelf(String bookId, int contentVersion) {
		
		// SDカードキャッシュディレクトリ
		String filePath = StorageUtil.getSDCardCacheDir(bookId, contentVersion);
		File file = new File(filePath);
		FileUtil.deleteFileDistinctSpecifiedFiles(file,new String[]{"cover.jpg","cover2.jpg"});

		// body
		filePath = StorageUtil.getBodyCacheDir(bookId, contentVersion);
		file = new File(filePath);
		FileUtil.deleteFileDistinctSpecifiedFiles(file,new String[]{"cover.jpg","cover2.jpg"});
		
	}	
	
	/**
	 * OK and cancel are reported separately; there is no negative button.
	 */
	public static void showAddBookDialog(Context context, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(AppInfo.getStringIdentifier("outer_alert_book_add_dialog_message"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), onClickListener);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	public static void showOfflineAlert(final Activity activity) {
		AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
		builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the dialog also finishes the calling activity, so the user leaves the
				// screen that needed a connection.
				dialog.dismiss();
				activity.finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
    /**
     * Parameters are appended in the fixed order bookprm, authprm, sample, each only if present.
     * The "sample=" text that reloadBook looks for comes from here.
     */
    public static String initAuthorString(Uri uri) {
		ArrayList<String> querys = new ArrayList<String>();
		if(uri.getQueryParameter("bookprm") != null) {
			querys.add("bookprm=" + uri.getQueryParameter("bookprm"));
		}
		if(uri.getQueryParameter("authprm") != null) {
			querys.add("authprm=" + uri.getQueryParameter("authprm"));
		}
		if(uri.getQueryParameter("sample") != null) {
			querys.add("sample=" + uri.getQueryParameter("sample"));
		}
		String authorString = "";
		// With no parameters the result is the empty string. With bookprm=a and sample=1 the loop
		// gives "?bookprm=a&sample=1".
		if(querys.size() > 0) {
			authorString = "?";
			for(Iterator<String> it = querys.iterator(); it.hasNext();) {
				authorString += it.next();
				if(it.hasNext()) {
					authorString += "&";
				}
			}
		}
		return authorString;
    }
    
}
