/*
 * Shows a drawing that a native library renders into a cached bitmap, opens files through that
 * library on a worker thread, and turns one-finger drags and two-finger pinches into scroll and
 * zoom calls. CallOpenFile either offers to copy an .shx/.shp font into the fonts folder or shows
 * a progress dialog and starts MyCallOpenFile, which wraps SchOpenFile between Load_init and
 * Load_close. The worker thread never touches the UI directly: it sets static flags
 * (MustRegenerateBitmap, ZoomAllAndSetTitle, MustReloadMenu, MustShowErrorMessage) that onDraw
 * consumes on the UI thread. While BlockAllLibraryCalls is set, drawing, bitmap work and touch
 * handling stay away from the library.
 */
package com.evtenia.SchemataCAD;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.evtenia.SchemataCAD_viewer.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The view's static fields hold the bitmap and scroller state shared by every instance, while
 * gesture state is per instance.
 */
class SchemataCAD_View extends View {
	/**
	 * Values stored in mode: NONE between gestures, DRAG after one finger goes down, ZOOM once a
	 * pinch starts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int LONG_CLICK = 3;
	//
	public final double min_move_delta_MM = 1.0; // vzdalenost pro pohyb
	/**
	 * Filled by the library's scroller calls; elements 4 and 5 are read as the scroll position
	 * when a drag starts. It holds zeros until the first update.
	 */
	static int[] ScrollInfo = new int[6];
	/**
	 * A 10x10 placeholder keeps mBitmap non-null, and because CheckBitmapSize never asks for less
	 * than 100x100, the first draw always replaces it.
	 */
	static Bitmap mBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	/**
	 * The last IsDrawing() result; a different value forces CheckBitmapSize to rebuild the bitmap.
	 */
	static int LastDocumentMode = 2;
	//
	static SchemataCADView MyLibrary;
	//

	void UpdateScrollerInfo() {
		// Does nothing until the native library is loaded, so ScrollInfo keeps its previous
		// values.
		if (!SchemataCAD.NativeIsLoaded) return;
		//
		if (mBitmap != null) {
			// bitmap je pripraven
			ScrollInfo = SchemataCADView.ReCreateScroller(0, 1);
		}
	}

	//

	public SchemataCAD_View(SchemataCAD MainActivityFrom) {
		// The activity is kept for dialogs, display metrics, the window title, the menu and
		// restarts.
		super(MainActivityFrom);
		//
		MainActivity = MainActivityFrom;
		//
	}

	//
	SchemataCAD MainActivity;

	/**
	 * ProgressDlg is nulled afterwards, so a second call does nothing.
	 */
	void CloseProgressDialog() {
		if (ProgressDlg != null) {
			//
			SchemataCADView.RealView = null;
			//
			ProgressDlg.dismiss();
			ProgressDlg = null;
		}
	}

	//

	ProgressDialog CheckProgressDialog(String Title_from_file) {
		// onStop runs when the dialog stops showing, so dismissing it in any way clears IsOpening,
		// which the loader checks to abandon the load.
		final ProgressDialog progressBar = new ProgressDialog(MainActivity) {
			@Override
			public void onStop() {
				SchemataCAD.IsOpening = false;
			}
		};
		//
		boolean IsEnglish = SchemataCAD.IsEnglish();
		//
		progressBar.setTitle(Title_from_file);
		progressBar.setMessage((IsEnglish ? "opening file..." : "otevírá se soubor..."));
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressBar.setCancelable(true);
		// Cancel only clears the flag and closes the dialog; the worker notices at its next
		// IsOpening check.
		progressBar.setButton((IsEnglish ? "Cancel" : "Zrušit"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SchemataCAD.IsOpening = false;
				dialog.dismiss();
			}
		});
		// Shown on the UI thread before the worker starts, so progress updates have a dialog to
		// reach.
		progressBar.show();
		return progressBar;
	}

	//
	public ProgressDialog ProgressDlg = null;
	//

	String LastTitle = "";

	/**
	 * The remembered file and uri are cleared even when the library is not loaded.
	 */
	void CallClose() {
		SchemataCAD.CurrentOpenedFile = "";
		SchemataCAD.CurrentOpenedUri = "";
		if (!SchemataCAD.NativeIsLoaded) return;
		//
		SchemataCADView.SchClose();
	}

	/**
	 * Runs on the UI thread. The display name is what follows the last '/' and then the last '\\',
	 * e.g. "dir/sub\\plan.sch" gives "plan.sch".
	 */
	void CallOpenFile(final String uri_original_path, final String uri_string, final String only_file_path, final RandomAccessFile isr,
			final InputStream iss, final long iss_len) {
		//
		int Ipos = uri_original_path.lastIndexOf('/');
		String NameOnly = uri_original_path;
		if (Ipos >= 0) {
			NameOnly = NameOnly.substring(Ipos + 1);
		}
		Ipos = NameOnly.lastIndexOf('\\');
		final String TitlePub = Ipos >= 0 ? NameOnly.substring(Ipos + 1) : NameOnly;
		//
		boolean IsFontFile = false;
		int iPos = TitlePub.lastIndexOf('.');
		// A dot at index 0 is not taken as an extension, so a name such as ".shx" is opened as a
		// drawing.
		if (iPos > 0) {
			// ext
			String Ext = TitlePub.substring(iPos);
			// Case-insensitive, so "ROMANS.SHX" is treated as a font.
			if (Ext.compareToIgnoreCase(".shx") == 0) {
				IsFontFile = true;
			}
			if (Ext.compareToIgnoreCase(".shp") == 0) {
				IsFontFile = true;
			}
		}
		//
		if (IsFontFile) {
			// The lowercased name becomes the target file name, e.g. "ROMANS.SHX" is stored as
			// "romans.shx".
			final String FontName = TitlePub.toLowerCase();
			//
			final boolean IsEnglish = SchemataCAD.IsEnglish();
			// load just font
			AlertDialog.Builder ask_add = new AlertDialog.Builder(MainActivity);
			ask_add.setTitle((IsEnglish ? "Add font" : "přidat písmo"));
			ask_add.setMessage((IsEnglish ? "Add font " : "Přidat písmo ") + FontName + " ?\n\n" + (IsEnglish ? "Target folder: " : "Cílový adresář: ")
					+ SchemataCAD.PrgDirAndroid11 + "fonts");
			ask_add.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			ask_add.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
					dialog.dismiss();
					// Every button cancels the dialog, and this runs after an Add has copied the font,
					// so the sources are released here whether or not they were read.
					try {
						if (isr != null) isr.close();
						if (iss != null) iss.close();
					} catch (IOException ex) {
					}
				}
			});
			//
			ask_add.setPositiveButton((IsEnglish ? "Add" : "Přidat"), new DialogInterface.OnClickListener() {
				// Copies the font from the source prepared by Load_init into the fonts folder,
				// reporting any failure in a second dialog.
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					dialog.dismiss();
					//
					String FontFullName = SchemataCAD.PrgDirAndroid11 + "fonts";
					File fl = new File(FontFullName);
					// create directory
					String sError = "";
					try {
						if (!fl.exists()) {
							fl.mkdir();
						}
					} catch (Exception ERR) {
						sError = "#105  " + ERR.getMessage();
					}
					// the copy is attempted even if creating the directory failed
					try {
						FontFullName = FontFullName + "/" + FontName;
						// "rw" keeps an older file's length, so a shorter new font would keep its tail
						new File(FontFullName).delete();
						//
						RandomAccessFile oStr = new RandomAccessFile(FontFullName, "rw");
						//
						long sz = Load_init(isr, iss, iss_len, false);
						// Copies sz bytes one per file_read call from the source set up by
						// Load_init.
						long iPos = 0;
						boolean WriteOK = true;
						while (iPos < sz) {
							//
							byte[] bal = new byte[1];
							bal[0] = 0;
							//
							SchemataCADView.file_read(bal, 1);
							try {
								// oStr
								oStr.write(bal[0]);
							} catch (IOException ex) {
								// The first write failure stops the copy and keeps #106.
								sError = "#106  " + ex.getMessage();
								WriteOK = false;
								break;
							}
							//
							iPos++;
						}
						//
						Load_close();
						//
						try {
							oStr.close();
							// A clean close after a full copy clears any earlier message,
							// including a #105 from creating the directory.
							if (WriteOK) {
								sError = "";
							}
						} catch (IOException ex) {
							sError = "#102  " + ex.getMessage();
						}
						//
					} catch (FileNotFoundException ex) {
						// Reached when the target file cannot be opened; Load_init has not run
						// then.
						sError = "#103  " + ex.getMessage();
					}
					if (sError.length() > 0) {
						// error
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity);
						alertDialog.setTitle(FontName);
						alertDialog.setIcon(R.drawable.ic_launcher);
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setMessage((IsEnglish ? "Error - cannot add font " : "Chyba - nelze přidat písmo ") + FontName + "\n\n" + sError);
						alertDialog.show();
					}
				}
			});
			// The method returns here, so font files never reach the progress dialog or the
			// library's open call.
			final AlertDialog alertDialog1 = ask_add.create();
			alertDialog1.show();
			//
			return;
		}
		//
		ProgressDlg = CheckProgressDialog(TitlePub);
		//
		new Thread(new Runnable() {
			// The library load runs off the UI thread, so the progress dialog stays responsive.
			public void run() {
				MyCallOpenFile(TitlePub, uri_string, only_file_path, isr, iss, iss_len);
			}
		}).start();
	}

	/**
	 * Points the library's input at isr and, when a stream is given, reads the whole stream into
	 * SchemataCADView.iss. Returns the byte count, or iss_len when no stream is given. A length
	 * of -1 means unknown: the stream is read in chunks and available() only scales the progress.
	 * Only a load with ShowProgress can be cancelled. Load_close must follow.
	 */
	long Load_init(RandomAccessFile isr, InputStream iss, long iss_len, boolean ShowProgress) {
		//
		SchemataCADView.isf = isr;
		// Cleared so a buffer left from an earlier load is never handed to the library.
		SchemataCADView.iss = null;
		SchemataCADView.iss_pos = 0;
		//
		long max_len = iss_len;
		//
		if (iss != null) {
			// With length -1, available() serves only as an estimate, and 0 if it throws.
			long expected_len = iss_len;
			if (expected_len == -1) {
				// read to buffer first
				try {
					expected_len = iss.available();
				} catch (Exception ERR) {
					expected_len = 0;
				}
			}
			if (expected_len > 0) {
				max_len = 0;
				try {
					// A single read is used only when the length is known and available() already
					// covers it; otherwise the chunked loop below reads the stream.
					if (iss_len != -1 && iss.available() >= expected_len) {
						// Example: iss_len 5000 with available() 5000 gives one 5000-byte array;
						// iss_len -1 leaves max_len at 0 and uses the chunked loop.
						max_len = expected_len;
					}
				} catch (Exception ERR) {
					max_len = 0;
				}
				//
				if (max_len > 0) {
					SchemataCADView.iss = new byte[(int) max_len];
					try {
						new DataInputStream(iss).readFully(SchemataCADView.iss);
					} catch (Exception ERR) {
						SchemataCADView.iss = null;
					}
				}
			}
			else {
				// A non-positive estimate, such as iss_len 0, is kept and the chunked loop reads
				// the stream.
				max_len = expected_len;
			}
			// nez se to podari, tak naplit buffer
			if (SchemataCADView.iss == null) {
				// Reads 100000-byte blocks into a growing buffer until read returns -1; a read
				// exception sets buffer to null, which marks the whole load as failed.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				while (true) {
					int nRead;
					byte[] data = new byte[100000];
					try {
						nRead = iss.read(data);
					} catch (Exception ex1) {
						nRead = -1;
						buffer = null;
					}
					if (nRead < 0) break;
					if (nRead > 0) {
						// pos_now is the size before this block is added. With a known length:
						// 250000 of 1000000 bytes shows 25 of 100. Unknown: 12,345,678 bytes shows
						// (12345 % 10000) = 2345 of 10000.
						if (ShowProgress)
							if (expected_len > 0) {
								//
								long pos_now = buffer.size();
								//
								SchemataCADView.update_progress_my((int) (pos_now * 100 / expected_len), 100);
							}
							else {
								//
								long pos_now = buffer.size();
								//
								SchemataCADView.update_progress_my((int) ((pos_now / 1000) % 10000), 10000);
							}
						// When the progress dialog is cancelled, the partial buffer is kept out of
						// SchemataCADView.iss by the IsOpening check further down.
						if (ShowProgress && !SchemataCAD.IsOpening) break;
						buffer.write(data, 0, nRead);
					}
				}
				//
				if (buffer != null) {
					try {
						buffer.close();
					} catch (Exception ERR) {
						//
					}
				}
				//
				if ((!ShowProgress || SchemataCAD.IsOpening) && buffer != null) {
					// The buffer is published only when the read did not fail and the load was not
					// cancelled.
					SchemataCADView.iss = buffer.toByteArray();
				}
			}
			//
			try {
				// Load_init closes the stream itself, so it cannot be read again afterwards.
				iss.close();
			} catch (Exception c) {
			}
			//
			if (SchemataCADView.iss != null) {
				// The returned length is the real buffered size, which replaces iss_len.
				max_len = SchemataCADView.iss.length;
			}
		}
		//
		return max_len;
	}

	/**
	 * Closes the RandomAccessFile passed to Load_init and drops the buffer so the memory can be
	 * reclaimed.
	 */
	void Load_close() {
		if (SchemataCADView.isf != null) {
			try {
				SchemataCADView.isf.close();
			} catch (Exception c) {
			}
			SchemataCADView.isf = null;
		}
		if (SchemataCADView.iss != null) {
			SchemataCADView.iss = null;
		}
	}

	/**
	 * Computed once from the display's xdpi on the first bitmap rebuild.
	 */
	static int ScrollerSize;
	//

	public void MyCallOpenFile(String uri_original_path, String uri_string, String only_file_path, RandomAccessFile isr, InputStream iss,
			long iss_len) {
		//
		CallClose(); // close current
		// postInvalidate is used because this runs on the worker thread.
		postInvalidate(); // refresh view
		//
		if (!SchemataCAD.NativeIsLoaded) return;
		//
		SchemataCAD.IsOpening = true;
		//
		SchemataCADView.RealView = this;
		//
		SchemataCAD.BlockAllLibraryCalls = true; // no other access to library allowed now
		//
		SchemataCADView.CurrentFileName = only_file_path;
		//
		int res = -1;
		//
		long max_len = Load_init(isr, iss, iss_len, true);
		//
		if (SchemataCAD.IsOpening) {
			// Only reached if the load was not cancelled; otherwise res stays -1 and the restart
			// branch below is taken.
			SchemataCADView.update_progress_my(0, 100);
			//
			res = SchemataCADView.SchOpenFile(uri_original_path, (int) max_len) ;
		}
		//
		Load_close();
		//
		SchemataCAD.BlockAllLibraryCalls = false; // now other access to library allowed
		//
		// res je chybove cislo;
		//
		SchemataCAD.MustRegenerateBitmap = true; // this must be called after openfile
		// The flags set here are consumed by onDraw on the UI thread after postInvalidate.
		SchemataCAD.IsOpening = false;
		//
		SchemataCADView.RealView = null;
		//
		CloseProgressDialog();
		//
		MustReloadMenu = true;
		//
		if (res != 0) {
			// display error message
			if (res < 0) {
				// restart
				MainActivity.finish();
				// A negative result finishes the activity and relaunches the app's launch intent
				// with CLEAR_TOP.
				Intent mStartActivity = MainActivity.getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(MainActivity.getBaseContext().getPackageName());
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.startActivity(mStartActivity);
				return;
			}
			// display error
			//
			MustShowErrorMessage = res;
			// Stored for onDraw, which shows the error on the UI thread.
			ErrorFile = uri_string;
			//
		}
		else {
			// Only a successful open records the file and requests zoom-all on the next draw.
			SchemataCAD.CurrentOpenedFile = only_file_path;
			SchemataCAD.CurrentOpenedUri = uri_string;
			//
			ZoomAllAndSetTitle = true;
		}
		//
		postInvalidate(); // refresh view
	}

	//
	void GenerateBitmap() {
		// Skipped during a load. The language flag passed is the one captured when mBitmap was
		// created, not the current setting.
		if (SchemataCAD.BlockAllLibraryCalls) return;
		//
		if (!SchemataCAD.NativeIsLoaded) return;
		//
		int iBlack = 0;
		if (SchemataCAD.IsBlackBackground) {
			iBlack = 1;
		}
		SchemataCADView.SchDraw(mBitmap, iBlack, SchemataCAD.LinesMinWidth, mBitmap_is_english ? 1 : 0, SchemataCAD.OnlySaturatedColors ? 1 : 0,
				SchemataCAD.ShowHiddenLayers ? 1 : 0);
		//
	}

	//

	public String UpdateDocTitle() {
		// Example: a document title "Plan" gives "Plan - " followed by the app name; an empty
		// title gives just the app name.
		if (!SchemataCAD.NativeIsLoaded) return "";
		//
		String Return = SchemataCADView.GetDocTitle();
		if (Return.length() > 0) {
			Return = Return + " - ";
		}
		Return += getResources().getString(R.string.app_name);
		//
		return Return;
	}

	//

	public void CallPagePrev()
	{
		// Each navigation call changes the library state, refreshes ScrollInfo, renders again and
		// invalidates, so it must run on the UI thread.
		SchemataCADView.SchPagePrev();
		//
		UpdateScrollerInfo();
		//
		GenerateBitmap();
		//
		invalidate(); // refresh
	}

	public void CallPageNext()
	{
		SchemataCADView.SchPageNext();
		//
		UpdateScrollerInfo();
		//
		GenerateBitmap();
		//
		invalidate(); // refresh
	}
	//

	public void CallZoomIn(int NewCenterX, int NewCenterY) {
		SchemataCADView.SchZoomIn(NewCenterX, NewCenterY);
		UpdateScrollerInfo();
		//
		GenerateBitmap();
		//
		invalidate(); // refresh
	}

	//

	public void CallZoomOut(int NewCenterX, int NewCenterY) {
		SchemataCADView.SchZoomOut(NewCenterX, NewCenterY);
		UpdateScrollerInfo();
		//
		GenerateBitmap();
		//
		invalidate(); // refresh
	}
	//

	public void CallZoomAll() {
		SchemataCADView.SchZoomAll();
		UpdateScrollerInfo();
		//
		GenerateBitmap();
		//
		invalidate(); // refresh
	}
	//

	//
	static boolean mBitmap_is_english = true;

	/**
	 * Rebuilds the bitmap when a rebuild is requested, the document mode changes or the view size
	 * changes.
	 */
	void CheckBitmapSize() {
		if (SchemataCAD.BlockAllLibraryCalls) return;
		//
		if (!SchemataCAD.NativeIsLoaded) return;
		//
		int w = getWidth();
		int h = getHeight();
		// Clamped so a view not yet laid out (0x0) still gets a valid 100x100 bitmap.
		if (w < 100) {
			w = 100;
		}
		if (h < 100) {
			h = 100;
		}
		//
		int NewDocumentMode = SchemataCADView.IsDrawing();
		//
		if (SchemataCAD.MustRegenerateBitmap || NewDocumentMode != LastDocumentMode || w != mBitmap.getWidth() || h != mBitmap.getHeight()) {
			SchemataCAD.MustRegenerateBitmap = false;
			//
			if (ScrollerSize == 0) {
				//
				DisplayMetrics dm = new DisplayMetrics();
				MainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// About 0.8 mm in pixels: at 420 xdpi, 420 / 25.4 * 0.8 = 13.2, giving 13, with a
				// minimum of 5.
				ScrollerSize = (int) (dm.xdpi / 25.4 * 0.8); // pomer
				if (ScrollerSize < 5) {
					ScrollerSize = 5; // min
				}
				MarginSize = ScrollerSize;
				if (MarginSize < 5) {
					MarginSize = 5; // min
				}
			}
			LastDocumentMode = NewDocumentMode;
			//
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mBitmap_is_english = SchemataCAD.IsEnglish();
			SchemataCADView.SetScreenSize(w, h, ScrollerSize, MarginSize);
			// Reapplies the current zoom centred on the new bitmap, e.g. a 1080x1920 view is
			// centred at (540, 960).
			SchemataCADView.SetZoom(SchemataCADView.GetZoom(), w / 2, h / 2);

			//
			UpdateScrollerInfo();
			//
			GenerateBitmap();
			//
			invalidate(); // refresh
		}
	}

	static int MarginSize;

	//

	static boolean ZoomAllAndSetTitle = false;

	/**
	 * Set by the worker after a load and consumed once by onDraw.
	 */
	static boolean MustReloadMenu = false;

	/**
	 * Fills grey while the library is busy or absent. Otherwise it does the deferred work in
	 * order, so the bitmap is resized before a zoom-all uses the new screen size, then draws the
	 * cached bitmap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		//
		if (SchemataCAD.BlockAllLibraryCalls) {
			canvas.drawARGB(255, 128, 128, 128);
			return;
		}
		//
		if (!SchemataCAD.NativeIsLoaded) {
			canvas.drawARGB(255, 128, 128, 128);
			return;
		}
		//
		CheckBitmapSize();
		//
		{
			String Title = UpdateDocTitle();
			//
			if (!LastTitle.equals(Title)) {
				LastTitle = Title;
				MainActivity.setTitle(Title);
			}
		}
		//
		if (MustShowErrorMessage != 0) {
			int iError = MustShowErrorMessage;
			// Reset before the dialog is shown so later draws do not show it again.
			MustShowErrorMessage = 0;
			ShowErrorMessage(iError, MustShowErrorString);
		}

		//
		if (ZoomAllAndSetTitle) {
			ZoomAllAndSetTitle = false;
			CallZoomAll();
		}
		//
		if (MustReloadMenu) {
			MustReloadMenu = false;
			MainActivity.ReloadMenu();
		}
		//
		int den = canvas.getDensity();
		// Matching densities stop drawBitmap from scaling a bitmap already sized in view pixels.
		if (den != mBitmap.getDensity()) mBitmap.setDensity(den);
		canvas.drawBitmap(mBitmap, 0, 0, null);
		//
	}

	/**
	 * Passed as Detail for codes 999998 and 999999; this class only reads it.
	 */
	static String MustShowErrorString = null;
	static int MustShowErrorMessage = 0; // lze updatovat v threadu
	//
	static String ErrorFile = "";

	/**
	 * Maps library error codes to text. Codes 999998 and 999999 show Detail, or "?" when it is
	 * null. Unknown codes show only the generic line. Pressing OK always restarts the activity.
	 */
	public void ShowErrorMessage(final int id, String Detail) {
		boolean IsEnglish;
		//
		IsEnglish = SchemataCAD.IsEnglish();
		//
		String txt = (IsEnglish ? "Error" : "Chyba");
		//
		final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(MainActivity);
		mAlertDialog.setTitle(txt);
		{
			switch (id) {
			case 2999:
			case 2001:
				txt = (IsEnglish ? "The viewer can not open the library file (*.kni), but only drawings (*.sch)."
						: "V prohlížeči nelze otevřít knihovny (*.kni), ale pouze výkresy (*.sch).");
				break;
			case 5003:
				txt = (IsEnglish
						? "The DWG file is password protected. Opening encrypted DWG files is not supported."
						: "DWG soubor je zaheslovaný. Otevírání zaheslovaných DWG souborů není podporováno.");
				break;
			case 5005:
				txt = (IsEnglish ? "Unsupported DWG version." : "Nepodporovaná verze formátu DWG.");
				break;
			case 5006:
				txt = (IsEnglish ? "File is too big." : "Soubor je moc velký.");
				break;
			case 5007:
				txt = (IsEnglish ? "File is too big. Out of memory." : "Soubor je moc velký. Došla volná paměť");
				break;
			case 5008:
				txt = (IsEnglish ? "DGN V8 is not supported." : "DGN V8 není podporován.");
				break;
			case 2002:
				txt = (IsEnglish ? "In viewer cannot open a drawing that was saved in a lower version than 4.50 ."
						: "V prohlížeči nelze otevřít výkres, který byl uložen v nižší verzi než 4.50 .");
				break;
			case 2003:
				txt = (IsEnglish
						? "File was created in a newer version of the software. Install a newer version of this viewer."
						: "Soubor byl vytvořen ve vyšší verzi softwaru SchémataCAD. Nainstalujte si novější verzi prohlížeče.");
				break;
			case 2004:
				txt = (IsEnglish ? "The file can not be opened because was created in a demoversion."
						: "Soubor nelze otevřít, protože byl vytvořený v demoverzi. Kontaktujte firmu Vzorek Ltd. pro otevření souboru.");
				break;
			case 999998:
			case 999999:
				txt = Detail;
				if (txt == null) txt = "?";
				//
				break;
			default:
				// Unknown error
				//
				txt = "";
				//
				break;
			}
		}
		//
		String message = (IsEnglish ? "Error, cannot load file. " : "Chyba, nelze otevřít soubor.");
		//
		if (txt.length() > 0) {
			// Example: code 5006 in English gives "Error, cannot load file. ", a blank line, "File
			// is too big.", a blank line and the uri.
			message += "\n\n" + txt;
		}
		//
		message += "\n\n";
		//
		message += (ErrorFile != null ? ErrorFile : "");
		//
		mAlertDialog.setMessage(message);
		//
		mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// For 999998, EnableRead(true) is tried first, and if it returns false
			// MustCall_EnableRead is set; the restart follows in every case.
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				//
				if (id == 999998) {
					// retry from system call - exit
					if (!MainActivity.EnableRead(true)) {
						SchemataCAD.MustCall_EnableRead = true;
					}
				}
				//
				MainActivity.finish();
				Intent mStartActivity = MainActivity.getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(MainActivity.getBaseContext().getPackageName());
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.startActivity(mStartActivity);
			}
		});
		//
		//
		mAlertDialog.show();
	}

	//
	int mode = NONE;
	/**
	 * Becomes true once a gesture passes its movement threshold, after which later moves apply
	 * without rechecking.
	 */
	boolean IsMoveMode = false;
	/**
	 * The scroll position when the drag began, taken from ScrollInfo[4] and [5].
	 */
	int OldScrollerPos_cx = 0;
	int OldScrollerPos_cy = 0;
	int start_x = 0;
	int start_y = 0;
	float mid_x = 0;
	float mid_y = 0;
	/**
	 * Finger distance and library zoom when the pinch began; the new zoom scales from these.
	 */
	double start_dist = 0;
	double start_zoom = 1.0;
	//
	float zoom_pt_0_x = 0;
	/**
	 * Finger positions when the pinch began, used for the 1 mm start threshold.
	 */
	float zoom_pt_0_y = 0;
	float zoom_pt_1_x = 0;
	float zoom_pt_1_y = 0;
	//

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//
		try {
			// Returning false leaves the event unconsumed while the library is unavailable.
			if (!SchemataCAD.NativeIsLoaded) return false;
			// the library is busy with a load, even after its progress dialog was cancelled
			if (SchemataCAD.BlockAllLibraryCalls) return false;
			//
			int iAction = event.getAction() & MotionEvent.ACTION_MASK;
			switch (iAction) {
			case MotionEvent.ACTION_MOVE:
			RePrint: {
				//
				if (mode == ZOOM) {
					//
					float x0 = event.getX(0);
					float x1 = event.getX(1);
					float y0 = event.getY(0);
					float y1 = event.getY(1);
					double newDist = Math.hypot(x0 - x1, y0 - y1);
					// Pinches are ignored while the fingers are 5 mm apart or less.
					if (MM_from_Pixels(newDist) > 5.0) {
						//
						int iOK = 0;
						// if original pixels <> new pixels - close cca finger size
						// or movemode 
						if (IsMoveMode) {
							iOK = 1;
						}
						else {
							//
							double DistMove = MM_from_Pixels(Math.hypot(x0 - zoom_pt_0_x, y0 - zoom_pt_0_y));
							// Before movement starts, either finger must travel more than
							// min_move_delta_MM from where the pinch began.
							if (DistMove > min_move_delta_MM) {
								iOK = 1;
							}
							else {
								double DistMove1 = MM_from_Pixels(Math.hypot(x1 - zoom_pt_1_x, y1 - zoom_pt_1_y));
								if (DistMove1 > min_move_delta_MM) {
									iOK = 1;
								}
							}
						}
						//
						if (iOK != 0) {
							// Example: start_dist 200 px, newDist 300 px, start_zoom 2.0 gives q =
							// 3.0.
							IsMoveMode = true;
							//
							double q = (newDist / start_dist) * start_zoom;
							// zoom around the current midpoint of both fingers
							SchemataCADView.SetZoom(q, (int) ((x0 + x1) * 0.5), (int) ((y0 + y1) * 0.5));
							//
							UpdateScrollerInfo();
							//
							GenerateBitmap();
							//
							invalidate(); // refresh
						}
					}
				}
				else if (mode == DRAG) {
					//
					// dokud nic nepohnulo oknem, neumoz pohyb
					//
					int mDX = (int) (event.getX() - start_x);
					// Offset of the finger from the drag's start point, in pixels.
					int mDY = (int) (event.getY() - start_y);
					double Dist = Math.hypot(mDX, mDY);
					//
					if (!IsMoveMode) {
						double Dist_in_mm = MM_from_Pixels(Dist);
						// A move of 1 mm or less leaves the labelled block, so small jitters do
						// not scroll.
						if (Dist_in_mm <= min_move_delta_MM) {
							break RePrint;
						}
					}
					IsMoveMode = true;
					//
					ScrollInfo = SchemataCADView.SchScrollTo(OldScrollerPos_cx - mDX, OldScrollerPos_cy - mDY);
					GenerateBitmap();
					invalidate(); // refresh
				}
			}
			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				// Lifting any finger ends the gesture; after a pinch, dragging starts again only
				// with a new ACTION_DOWN.
				mode = NONE;
				IsMoveMode = false;
			}
			break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				start_dist = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
				// Fingers 5 mm apart or closer do not start a pinch, and mode stays as it was.
				if (MM_from_Pixels(start_dist) > 5.0) {
					zoom_pt_0_x = event.getX(0);
					zoom_pt_1_x = event.getX(1);
					zoom_pt_0_y = event.getY(0);
					zoom_pt_1_y = event.getY(1);
					mid_x = (zoom_pt_0_x + zoom_pt_1_x) * 0.5f;
					mid_y = (zoom_pt_0_y + zoom_pt_1_y) * 0.5f;
					//
					start_zoom = SchemataCADView.GetZoom();
					mode = ZOOM;
					IsMoveMode = false;
				}
			}
			break;
			case MotionEvent.ACTION_DOWN: {
				//
				if (SchemataCADView.IsDrawing() == 0) {
					// open menu (first)
					MainActivity.openOptionsMenu();
					return true;
				}
				//
				OldScrollerPos_cx = ScrollInfo[4];
				OldScrollerPos_cy = ScrollInfo[5];
				start_x = (int) event.getX();
				start_y = (int) event.getY();
				mode = DRAG;
				IsMoveMode = false;
			}
			break;
			}
			return super.onTouchEvent(event);
		} catch (Exception c) {
			//
		}
		// Any exception, such as reading a second pointer that is gone, is swallowed and the event
		// is reported as unhandled.
		return false;
	}

	//

	double MM_from_Pixels(double ScreenPixels) {
		// Converts with px * 25.4 / xdpi, e.g. 42 px at 420 dpi gives 2.54 mm. A non-positive xdpi
		// returns 0, so no pinch or drag passes its threshold.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		MainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		if (displaymetrics.xdpi <= 0) return 0;
		double val = displaymetrics.xdpi;
		//
		return ScreenPixels * 25.4 / val;
	}
}
