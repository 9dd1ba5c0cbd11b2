/*
 * Caches served ads in a local SQLite database of two tables: one row per ad, and a side table of
 * extra tracking pixels keyed by the owning ad's dbid. insertAd splits an ad's pixel list: the
 * pixel whose URL contains confirm_1x1 (or the only pixel) goes into the ad row together with the
 * list size, and the other pixels go to the side table. getAd and getAllAds read rows back by
 * fixed column positions and rejoin the pixels when the stored count is above one. Every method
 * uses one writable handle, opened in the constructor and released by cleanup, and DBOpenHelper
 * creates the schema on first open and rebuilds it when DB_VERSION changes.
 */
package com.mivorio.adclient.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.data.Data;
import com.mivorio.adclient.android.data.Image;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.data.Text;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class provides interface methods to perform database CRUD operations.
 */
public class DBHelper {

	public static final String DB_NAME = "qw_ad.db";
	public static final String AD_TABLE = "qw_ad";
	public static final String PIXEL_TABLE = "qw_pixel";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops and recreates both
	 * tables and so discards every cached ad.
	 */
	public static final int DB_VERSION = 1;
	
	private static final String CLASSNAME = DBHelper.class.getSimpleName();
	
	/**
	 * Column names shared by the schema, the ContentValues keys and the query strings; in the
	 * pixel table DBID holds the owning ad's dbid and is not unique there.
	 */
	private static final String DBID = "dbid";
	private static final String AD_ID = "ad_id";
	private static final String AD_TYPE = "ad_type";
	private static final String PLACEMENT = "placement";
	private static final String SECTION = "section";
	private static final String CLICK_URL = "click_url";
	private static final String IMAGE_URL = "image_url";
	private static final String IMAGE_TEXT = "image_text";
	private static final String IMAGE_HEIGHT = "image_height";
	private static final String IMAGE_WIDTH = "image_width";
	private static final String DATA_URL = "data_url";
	private static final String DATA_HEIGHT = "data_height";
	private static final String DATA_WIDTH = "data_width";
	private static final String TEXT_BODY = "text_body";
	private static final String TEXT_HEADLINE = "text_headline";
	private static final String AD_TEXT = "ad_text";
	private static final String ACTION_TEXT = "action_text";
	private static final String ISBOT = "isbot";
	private static final String XHOSTED = "xhosted";
	private static final String EXPIRATION_TS = "expiration_ts";
	private static final String BATCHID = "batchid";
	private static final String IMPRESSION_COUNT = "impression_count";
	private static final String LAST_IMPRESSION_TS = "last_impression_ts";
	private static final String CONFIRMATION_PIXEL = "confirmation_pixel";
	private static final String PIXEL_COUNT = "pixel_count";
	private static final String PIXEL = "pixel";
	/**
	 * A null placement or section is stored and queried as this string, so an ad saved with a null
	 * placement is matched by a lookup with a null placement.
	 */
	private static final String NONE = "none";
	/**
	 * A pixel URL containing this substring is treated as the confirmation pixel and kept in the
	 * ad row rather than in the pixel table.
	 */
	private static final String CONFIRM_IMAGE = "confirm_1x1";
	
	/**
	 * The order of this array fixes the cursor indices read in getAd and getAllAds (0 dbid, 6
	 * image_url, 19 expiration_ts, 23 confirmation_pixel, 24 pixel_count and so on), so inserting
	 * or reordering a column means renumbering those reads.
	 */
	private static final String[] AD_COLS = {
		DBID,
		AD_ID,
		AD_TYPE,
		PLACEMENT,
		SECTION,
		CLICK_URL,
		IMAGE_URL,
		IMAGE_TEXT,
		IMAGE_HEIGHT,
		IMAGE_WIDTH,
		DATA_URL,
		DATA_HEIGHT,
		DATA_WIDTH,
		TEXT_BODY,
		TEXT_HEADLINE,
		AD_TEXT,
		ACTION_TEXT,
		ISBOT,
		XHOSTED,
		EXPIRATION_TS,
		BATCHID,
		IMPRESSION_COUNT,
		LAST_IMPRESSION_TS,
		CONFIRMATION_PIXEL,
		PIXEL_COUNT
	};
	
	/**
	 * Index 1 of a pixel cursor is the pixel URL.
	 */
	private static final String[] PIXEL_COLS = {
		DBID,
		PIXEL
	};
	
	/**
	 * Begins with " AND" because it is appended after the parenthesized ad-type filter that getAd
	 * builds; its three placeholders take placement, section and the current time, in that order.
	 */
	private static final String SELECT_AD_QUERY = " AND placement = ? AND section = ? AND expiration_ts > ?";
	/**
	 * Used both to find expired rows and, as DELETE_EXPIRED_ADS_QUERY, to delete them, so both
	 * steps select the same rows for one cutoff.
	 */
	private static final String SELECT_EXPIRED_ADS_QUERY = EXPIRATION_TS + " < ?";
	private static final String DELETE_AD_QUERY = DBID + " = ?";
	private static final String UPDATE_AD_QUERY = DBID + " = ?";
	private static final String SELECT_PIXEL_QUERY = DBID + " = ?";
	private static final String DELETE_PIXEL_QUERY = DBID + " = ?";
	private static final String DELETE_EXPIRED_ADS_QUERY = EXPIRATION_TS + " < ?";
	
	private static final String OPEN_PAREN = "(";
	private static final String CLOSE_PAREN = ")";
	private static final String SINGLE_QUOTE = "'";
	/**
	 * Opens a quoted literal that getAd closes with SINGLE_QUOTE after the type name.
	 */
	private static final String AD_TYPE_QUERY_PART = AD_TYPE + " = " + SINGLE_QUOTE;
	private static final String OR = " OR ";
	/**
	 * Newest last_impression_ts first; since insertAd and updateAd stamp the current time, the
	 * most recently written matching ad is read first.
	 */
	private static final String ORDER_BY = LAST_IMPRESSION_TS + " desc";
	
	/**
	 * Shared by every method; set to null by cleanup.
	 */
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;
	
	/**
	 * Constructor.
	 * @param context the application context
	 */
	public DBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context, DB_NAME, DB_VERSION);
		// Opening here runs DBOpenHelper.onCreate the first time the database file is created.
		establishDb();
	}
	
	/**
	 * Creates/opens database for write.
	 */
	private void establishDb() {
		if (db == null)
			db = dbOpenHelper.getWritableDatabase();
	}

	/**
	 * Closes database.
	 */
	public void cleanup() {
		// Only the constructor opens the handle, so the other methods have no database to use
		// after this runs.
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Deletes the ad advertisement for the given ad object, wherever exists in database.
	 * @param ad the input ad object
	 */
	public void deleteAd(Ad ad) {
		// One argument serves both tables, because pixel rows carry the owning ad's dbid.
		String[] queryArgs = { Integer.toString(ad.getDbId()) };
		// delete tracking pixels as well
		if (ad.getTrackingPixels().size() > 1)
			db.delete(PIXEL_TABLE, DELETE_PIXEL_QUERY, queryArgs);
		// Pixel rows are deleted only when the ad has more than one pixel, matching insertAd,
		// which writes pixel rows only in that case.
		db.delete(AD_TABLE, DELETE_AD_QUERY, queryArgs);
	}
	
	/**
	 * Deletes all ad advertisements whose expiration date is less than current timestamp from the database.
	 */
	public void deleteExpiredAds() {
		// Taken once so the pixel cleanup and the ad delete use the same cutoff.
		long now = System.currentTimeMillis(); 
		String[] queryArgs = { Long.toString(now) };
		Cursor result = null;
		try {
			// Expired ads are read first to learn their dbids; once the ad rows are gone, their
			// pixel rows could no longer be found.
			result = db.query(true, AD_TABLE, AD_COLS, SELECT_EXPIRED_ADS_QUERY, queryArgs, null, null, null, null);
			int resultCount = result.getCount();
			result.moveToFirst();
			for (int i=0; i<resultCount; i++) {
				String dbId = result.getString(0);
				// delete tracking pixels as well
				String[] dbQueryArgs = {dbId};
				db.delete(PIXEL_TABLE, DELETE_PIXEL_QUERY, dbQueryArgs);
				result.moveToNext();
			}
			// Runs after every pixel delete, with the same queryArgs, so it removes the ads whose
			// pixels were just deleted.
			db.delete(AD_TABLE, DELETE_EXPIRED_ADS_QUERY, queryArgs);
		} catch (SQLException e) {
			// On failure the method returns after logging; rows already deleted stay deleted, and
			// the finally block still closes the cursor.
			Log.v("QuattroWirelessSDK/2.0", CLASSNAME, e);
			return;
		} finally {
			if (result != null && !result.isClosed())
				result.close();
		}
	}

	/**
	 * Retrieves Ad object, along with the related advertisement data, associated with the ad types, placement and section if found, null otherwise.
	 * @param mediaTypes the advertisement media types
	 * @param placement the location on the app where the ad is displayed
	 * @param section the section name, i.e. for news app, it can be sports, business, etc.
	 * @return response object
	 * @see AdResponse
	 */
	public AdResponse getAd(Collection<MediaType> mediaTypes, Placement placement, String section) {
		Log.d("QuattroWirelessSDK/2.0", "getAd from database");
		Cursor c = null;
		Cursor p = null;
		AdResponse response = null;
		long now = System.currentTimeMillis();
		StringBuilder query = new StringBuilder();
		// Builds an OR list in parentheses; for two types named A and B the selection becomes
		// "(ad_type = 'A' OR ad_type = 'B') AND placement = ? AND section = ? AND expiration_ts >
		// ?". Type names are spliced in as literals, while the other three values are bound.
		for (MediaType type : mediaTypes) {
			if (query.length() > 0)
				query.append(OR);
			else
				query.append(OPEN_PAREN);
			query.append(AD_TYPE_QUERY_PART);
			query.append(type.toNamedString()).append(SINGLE_QUOTE);
		}
		query.append(CLOSE_PAREN);
		query.append(SELECT_AD_QUERY);
		// Null placement or section becomes "none", the same substitution insertAd makes, so
		// lookups match stored rows.
		String[] queryArgs = { 
			placement == null ? NONE : placement.toString(),
			section == null ? NONE : section,
			Long.toString(now),
		};

		int cp = 0;
		List<String> trackingPixels = new ArrayList<String>();
		try {
			// Only unexpired ads are selected, and ORDER_BY puts the most recently written one
			// first; only that first row is used.
			c = db.query(true, AD_TABLE, AD_COLS, query.toString(), queryArgs, null, null, ORDER_BY, null);
			Ad ad = new Ad();
			if (c.getCount() > 0) {
				c.moveToFirst();
				ad.setDbId(c.getInt(0));
				ad.setId(c.getString(1));
				ad.setAdType(c.getString(2));
				ad.setClickUrl(c.getString(5));
				ad.setAdText(c.getString(15));
				ad.setActionText(c.getString(16));
				ad.setBot(c.getInt(17) == 1);
				ad.setImpressionCount(c.getInt(21));
				ad.setLastServed(c.getLong(22));
				ad.setExpiry(c.getLong(19));
				// Image takes width before height, so index 9 (image_width) is passed before index
				// 8 (image_height).
				ad.setImage(new Image(c.getString(6), c.getInt(9), c.getInt(8), c.getString(7)));
				ad.setData(new Data(c.getString(10), c.getInt(11), c.getInt(12)));
				ad.setText(new Text(c.getString(13), c.getString(14)));
				// The confirmation pixel from the ad row always comes first in the rebuilt list.
				trackingPixels.add(c.getString(23));
				cp = c.getInt(24);
				// Index 20 is batchid; response stays null when no row matched, and getAd then
				// returns null.
				response = new AdResponse(ad, Status.getSuccess(), c.getString(20));
			}
			if (response != null) {
				// A stored count above one means the remaining pixels are in the pixel table.
				// Example: an ad saved with pixels [a, x/confirm_1x1, c] has count 3 and pixel
				// rows a and c, so it reads back as [x/confirm_1x1, a, c].
				if (cp > 1) {
					String[] pixelQueryArgs = { Long.toString(ad.getDbId()) };
					p = db.query(true, PIXEL_TABLE, PIXEL_COLS, SELECT_PIXEL_QUERY, pixelQueryArgs, null, null, null, null);
					int pc = p.getCount();
					if (pc > 0) {
						p.moveToFirst();
						for (int i=0; i<pc; i++) {
							trackingPixels.add(p.getString(1));
							p.moveToNext();
						}
					}
					ad.setTrackingPixels(trackingPixels);
				} else {
					ad.setTrackingPixels(trackingPixels);
				}
			}
		} catch (SQLException e) {
			// A query failure is logged and the method returns whatever response was built,
			// usually null.
			Log.v("QuattroWirelessSDK/2.0", CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			if (p != null && !p.isClosed())
				p.close();
		}
		return response;
	}
	
	/**
	 * Retrieves all ads from database.
	 * @return response objects
	 * @see AdResponse
	 */
	public List<AdResponse> getAllAds() {
		Log.d("QuattroWirelessSDK/2.0", "getAd from database");
		Cursor c = null;
		Cursor p = null;
		AdResponse response;
		List<AdResponse> responses = new ArrayList<AdResponse>();
		
		int cp = 0;
		try {
			// No selection, so expired ads are returned too, newest last_impression_ts first.
			c = db.query(true, AD_TABLE, AD_COLS, null, null, null, null, ORDER_BY, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
				Ad ad = new Ad();
				// A fresh list for each ad so that pixels don't carry over between rows.
				List<String> trackingPixels = new ArrayList<String>();
				ad.setDbId(c.getInt(0));
				ad.setId(c.getString(1));
				ad.setAdType(c.getString(2));
				ad.setClickUrl(c.getString(5));
				ad.setAdText(c.getString(15));
				ad.setActionText(c.getString(16));
				ad.setBot(c.getInt(17) == 1);
				ad.setImpressionCount(c.getInt(21));
				ad.setLastServed(c.getLong(22));
				ad.setExpiry(c.getLong(19));
				// Same index mapping as getAd: width from index 9, height from index 8.
				ad.setImage(new Image(c.getString(6), c.getInt(9), c.getInt(8), c.getString(7)));
				ad.setData(new Data(c.getString(10), c.getInt(11), c.getInt(12)));
				ad.setText(new Text(c.getString(13), c.getString(14)));
				trackingPixels.add(c.getString(23));
				cp = c.getInt(24);
				response = new AdResponse(ad, Status.getSuccess(), c.getString(20));
				if (cp > 1) {
					String[] pixelQueryArgs = { Long.toString(ad.getDbId()) };
					p = db.query(true, PIXEL_TABLE, PIXEL_COLS, SELECT_PIXEL_QUERY, pixelQueryArgs, null, null, null, null);
					int pc = p.getCount();
					if (pc > 0) {
						p.moveToFirst();
						for (int i=0; i<pc; i++) {
							trackingPixels.add(p.getString(1));
							p.moveToNext();
						}
					}
					// Closed per ad because p is reassigned for the next ad; the finally block
					// covers a cursor left open by an exception.
					p.close();
					ad.setTrackingPixels(trackingPixels);
				} else {
					ad.setTrackingPixels(trackingPixels);
				}
				responses.add(response);
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			Log.v("QuattroWirelessSDK/2.0", CLASSNAME, e);
			// Returns null on a database error, but an empty list when the table simply has no
			// rows.
			return null;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			if (p != null && !p.isClosed())
				p.close();
		}
		return responses;
	}

	/**
	 * Insert advertisement data into database.
	 * @param ad the ad object
	 * @param batchId the batch id to which this ad belongs to
	 * @param placement the location on the app where the ad is displayed
	 * @param section the section name, i.e. for news app, it can be sports, business, etc.
	 * @see #updateAd(Ad, String, Placement, String)
	 */
	public void insertAd(Ad ad, String batchId, Placement placement, String section) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(AD_ID, ad.getId());
			cv.put(AD_TYPE, ad.getAdType());
			cv.put(CLICK_URL, ad.getClickUrl());
			cv.put(AD_TEXT, ad.getAdText());
			cv.put(ACTION_TEXT, ad.getActionText());
			// Booleans are stored by ContentValues as integers, which getAd and getAllAds read
			// back with getInt(17) == 1.
			cv.put(ISBOT, ad.isBot());
			cv.put(XHOSTED, ad.isExternallyHosted());
			cv.put(IMPRESSION_COUNT, ad.getImpressions());
			cv.put(BATCHID, batchId);
			cv.put(PLACEMENT, placement == null ? NONE : placement.toString());
			cv.put(SECTION, section == null ? NONE : section);
			cv.put(EXPIRATION_TS, ad.getExpires());
			// Stamping the write time makes this ad sort first under ORDER_BY.
			cv.put(LAST_IMPRESSION_TS, System.currentTimeMillis());
			if (ad.getImage() != null) {
				cv.put(IMAGE_URL, ad.getImage().getUrl());
				cv.put(IMAGE_TEXT, ad.getImage().getAltText());
				cv.put(IMAGE_HEIGHT, ad.getImage().getHeight());
				cv.put(IMAGE_WIDTH, ad.getImage().getWidth());
			} else {
				// Missing image, data or text parts are stored as empty strings and zero sizes, so
				// reads rebuild empty objects rather than nulls.
				cv.put(IMAGE_URL, "");
				cv.put(IMAGE_TEXT, "");
				cv.put(IMAGE_HEIGHT, 0);
				cv.put(IMAGE_WIDTH, 0);
			}
			if (ad.getData() != null) {
				cv.put(DATA_URL, ad.getData().getUrl());
				cv.put(DATA_HEIGHT, ad.getData().getHeight());
				cv.put(DATA_WIDTH, ad.getData().getWidth());
			} else {
				cv.put(DATA_URL, "");
				cv.put(DATA_HEIGHT, 0);
				cv.put(DATA_WIDTH, 0);
			}
			if (ad.getText() != null) {
				cv.put(TEXT_BODY, ad.getText().getBodyText());
				cv.put(TEXT_HEADLINE, ad.getText().getHeadline());
			} else {
				cv.put(TEXT_BODY, "");
				cv.put(TEXT_HEADLINE, "");
			}
			
			String confirmUrl = "";
			
			List<String> trackingPixels = ad.getTrackingPixels();
			// With several pixels, the one containing confirm_1x1 goes into the ad row; if several
			// match, the last one wins. If none matches, or the list is empty, confirmation_pixel
			// is left out, and since that column is NOT NULL the insert fails and is logged below.
			if (trackingPixels.size() > 1) {
				for (String pixel : trackingPixels) {
					if (pixel.contains(CONFIRM_IMAGE)) {
						confirmUrl = pixel;
						cv.put(CONFIRMATION_PIXEL, confirmUrl);
					}
				}
			} else if (trackingPixels.size() == 1) {
				confirmUrl = trackingPixels.get(0);
				cv.put(CONFIRMATION_PIXEL, confirmUrl);
			}
			// The reader relies on this count to decide whether to query the pixel table.
			cv.put(PIXEL_COUNT, trackingPixels.size());
			
			// The new row id becomes the ad's dbid, which each pixel row stores to link back.
			long id = db.insertOrThrow(AD_TABLE, null, cv);
			
			if (trackingPixels.size() > 1) {
				for (String pixel : trackingPixels) {
					// Pixels holding confirm_1x1 are skipped here because one of them is already
					// stored in the ad row; a single-pixel ad writes nothing to this table.
					if (!pixel.contains(CONFIRM_IMAGE)) {
						ContentValues pix = new ContentValues();
						pix.put(DBID, id);
						pix.put(PIXEL, pixel);
						db.insertOrThrow(PIXEL_TABLE, null, pix);
					}
				}
			}
		} catch (SQLException e) {
			// Any failure, including one on a pixel row after the ad row was written, is only
			// logged.
			Log.e("QuattroWirelessSDK/2.0", CLASSNAME, e);
		}
	}

	/**
	 * Updates advertisement data.
	 * @param ad the ad object
	 * @param batchId the batch id to which this ad belongs to
	 * @param placement the location on the app where the ad is displayed
	 * @param section the section name, i.e. for news app, it can be sports, business, etc.
	 * @see #insertAd(Ad, String, Placement, String)
	 */
	public void updateAd(Ad ad, String batchId, Placement placement, String section) {
		
		if (ad == null)
			return;
		
		String[] queryArgs = {
			Integer.toString(ad.getDbId()),
		};
		
		ContentValues cv = new ContentValues();
		// The row is matched by dbid, so the Ad must carry the dbid read back by getAd or
		// getAllAds; with an unmatched dbid nothing is updated.
		cv.put(DBID, ad.getDbId());
		cv.put(AD_ID, ad.getId());
		cv.put(AD_TYPE, ad.getAdType());
		cv.put(CLICK_URL, ad.getClickUrl());
		cv.put(AD_TEXT, ad.getAdText());
		cv.put(ACTION_TEXT, ad.getActionText());
		cv.put(ISBOT, ad.isBot());
		cv.put(XHOSTED, ad.isExternallyHosted());
		cv.put(IMPRESSION_COUNT, ad.getImpressions());
		cv.put(BATCHID, batchId);
		cv.put(PLACEMENT, placement == null ? NONE : placement.toString());
		cv.put(SECTION, section == null ? NONE : section);
		cv.put(EXPIRATION_TS, ad.getExpires());
		// Refreshing the timestamp moves this ad to the front of later getAd results.
		cv.put(LAST_IMPRESSION_TS, System.currentTimeMillis());
		
		List<String> trackingPixels = ad.getTrackingPixels();
		String confirmUrl = null;
		// Only the confirmation pixel and the count change here; the pixel table is not touched.
		// If no pixel matches confirm_1x1, the stored confirmation_pixel keeps its old value,
		// because update writes only the columns given.
		if (trackingPixels.size() > 1) {
			for (String pixel : trackingPixels) {
				if (pixel.contains(CONFIRM_IMAGE)) {
					confirmUrl = pixel;
					cv.put(CONFIRMATION_PIXEL, confirmUrl);
				}
			}
		} else if (trackingPixels.size() == 1) {
			confirmUrl = trackingPixels.get(0);
			cv.put(CONFIRMATION_PIXEL, confirmUrl);
		}
		cv.put(PIXEL_COUNT, trackingPixels.size());

		if (ad.getImage() != null) {
			cv.put(IMAGE_URL, ad.getImage().getUrl());
			cv.put(IMAGE_TEXT, ad.getImage().getAltText());
			cv.put(IMAGE_HEIGHT, ad.getImage().getHeight());
			cv.put(IMAGE_WIDTH, ad.getImage().getWidth());
		} else {
			cv.put(IMAGE_URL, "");
			cv.put(IMAGE_TEXT, "");
			cv.put(IMAGE_HEIGHT, 0);
			cv.put(IMAGE_WIDTH, 0);
		}
		
		if (ad.getData() != null) {
			cv.put(DATA_URL, ad.getData().getUrl());
			cv.put(DATA_HEIGHT, ad.getData().getHeight());
			cv.put(DATA_WIDTH, ad.getData().getWidth());
		} else {
			cv.put(DATA_URL, "");
			cv.put(DATA_HEIGHT, 0);
			cv.put(DATA_WIDTH, 0);
		}
		
		if (ad.getText() != null) {
			cv.put(TEXT_BODY, ad.getText().getBodyText());
			cv.put(TEXT_HEADLINE, ad.getText().getHeadline());
		} else {
			cv.put(TEXT_BODY, "");
			cv.put(TEXT_HEADLINE, "");
		}
		
		// Unlike insertAd, this call has no catch, so a database exception reaches the caller.
		db.update(AD_TABLE, cv, UPDATE_AD_QUERY, queryArgs);
	}
	
	/**
	 * Creates, opens and upgrades the ad database.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		// ad table schema
		private static final String AD_TABLE_CREATE = 
			"CREATE TABLE " + AD_TABLE +
			" (" +
			DBID + " INTEGER PRIMARY KEY, " +
			AD_ID + " TEXT NOT NULL, " +
			AD_TYPE + " TEXT NOT NULL, " +
			PLACEMENT + " TEXT NOT NULL, " +
			SECTION + " TEXT NOT NULL, " +
			CLICK_URL + " TEXT NOT NULL, " +
			IMAGE_URL + " TEXT, " +
			IMAGE_TEXT + " TEXT, " +
			IMAGE_HEIGHT + " INTEGER, " +
			IMAGE_WIDTH + " INTEGER, " +
			DATA_URL + " TEXT, " +
			DATA_HEIGHT + " INTEGER, " +
			DATA_WIDTH + " INTEGER, " +
			TEXT_BODY + " TEXT, " +
			TEXT_HEADLINE + " TEXT, " +
			AD_TEXT + " TEXT, " +
			ACTION_TEXT + " TEXT, " +
			ISBOT + " INTEGER, " +
			XHOSTED + " INTEGER, " +
			EXPIRATION_TS + " REAL NOT NULL, " +
			BATCHID + " TEXT NOT NULL, " +
			IMPRESSION_COUNT + " INTEGER, " +
			LAST_IMPRESSION_TS + " REAL NOT NULL, " +
			CONFIRMATION_PIXEL + " TEXT NOT NULL, " +
			PIXEL_COUNT + " INTEGER" +
			")";
		
		// tracking pixel schema
		private static final String PIXEL_TABLE_CREATE =
			"CREATE TABLE " + PIXEL_TABLE +
			" (" +
			DBID + " INTEGER, " +
			PIXEL + " TEXT" +
			")";
		
		//DROP TABLE query
		private static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS ";
		
		public DBOpenHelper(Context context, String name, int version) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("QuattroWirelessSDK/2.0", "Creating Database");
			try {
				// The ad table is created before the pixel table; if either statement fails, the
				// error is logged and opening goes on.
				db.execSQL(AD_TABLE_CREATE);
				db.execSQL(PIXEL_TABLE_CREATE);
			} catch (SQLException e) {
				Log.e("QuattroWirelessSDK/2.0", CLASSNAME, e);
			}
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			Log.d("QuattroWirelessSDK/2.0", "Opening Database");
			super.onOpen(db);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("QuattroWirelessSDK/2.0", "upgrading database");
			// Both tables are dropped and recreated empty, so an upgrade keeps no cached ads or
			// pixels.
			db.execSQL(DROP_TABLE_QUERY + PIXEL_TABLE);
			db.execSQL(DROP_TABLE_QUERY + AD_TABLE);
			onCreate(db);
		}
		
	}
	
}
