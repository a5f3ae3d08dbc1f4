/*
 * Builds the content database from a gzip-compressed XML asset, streaming it with a pull parser
 * for one requested language. Category and object elements become Category and Item records, and
 * media elements inside a matching images, audios or videos list become Media records. Open
 * records sit on a stack, their fields fill from child elements, and each is written to the
 * database when its end tag arrives. When the external cache is writable, each committed record's
 * icon, itinerary and media URLs are queued once each on a five-thread pool, and the call waits
 * for those downloads before returning.
 */
package com.fenlara.lib.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.map2app.NubesITA.R;
import com.fenlara.lib.SplashScreen;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.util.Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DbGenerator {
    /**
     * Thrown by generate when the languages list closes with no entry matching the requested
     * language; DbHelper.setup catches it.
     */
    public static class UnsupportedLanguageException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnsupportedLanguageException(String message) {
            super(message);
        }
    }
    private final static String TAG = "DbGenerator";
    private static final String LANGCONTAINER = "languagesBackoffice";
    private static final String LANGITEM = "languageBackoffice";
    private static final String OBJECT = "object";
    private static final String CATEGORY = "category";
    private static final String ITINERARY = "itinerary";
    private static final String IMAGES = "images";
    private static final String AUDIOS = "audios";
    private static final String VIDEOS = "videos";
    private static final String MEDIA = "media";
    private static final String TITLE = "title";
    private static final String SUMMARY = "summary";
    private static final String DESCRIPTION = "content";
    private static final String PHONE = "telephone";
    private static final String HOURS = "hours";
    private static final String PRICE = "price";
    private static final String EMAIL = "email";
    private static final String RATING = "rating";
    private static final String SDATE = "startDate";
    private static final String EDATE = "endDate";
    private static final String URL = "url";
    private static final String RSS = "rss";
    private static final String CAPTION = "caption";
    private static final String STREET = "street";
    private static final String CITY = "city";
    private static final String ZIPCODE = "zipcode";
    private static final String COUNTRY = "country";
    private static final String MORE = "more";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    private static final String AKEY = "key";
    private static final String APARENT = "parentKey";
    private static final String ALANG = "lang";
    private static final String ALISTTYPE = "listtype";
    private static final String AITEMTYPE = "type";

    private static final String ICON = "icon";
    private static final String ICONFULL = "full";
    private static final String ICONSQUARE = "square";
    private static final String ICONMAP = "map";
    private static final String BANNER = "banner";
    private static final String MEDIAFULL = "full";
    private static final String MEDIASQUARE = "square";

    private static final String AEXTENSION = "extension";
    private static final String ACTYPE = "contentType";
    private static final String ATHUMB = "thumb";
    private static final String ADURATION = "duration";

    /**
     * Suffixes that sizeAwareUrl puts in place of a URL's trailing =s plus digits, chosen per use:
     * icons, banners, media thumbnails and full media.
     */
    private static final String SIZE_ICONFULL = "=s320";
    private static final String SIZE_ICONSQUARE = "=s150";
    private static final String SIZE_ICONMAP = "=s72";
    private static final String SIZE_BANNER = "=s320";
    private static final String SIZE_IMAGETHUMB = "=s150";
    private static final String SIZE_IMAGEFULL = "=s640";


    /**
     * Size of the fixed download pool, so at most five cache downloads run at once while parsing
     * continues.
     */
    private static final int IMAGES_NTHREADS = 5;

    /**
     * Inserts rows into db as each record closes, so the tables must already exist (DbHelper drops
     * and recreates them first). Returns only after every queued download task has ended.
     */
    public static void generate(Context context, String lang, SQLiteDatabase db) throws UnsupportedLanguageException {
        long startTime = System.currentTimeMillis();
        // Progress is reported only when the caller is the splash screen; any other Context parses
        // silently.
        SplashScreen splashScreenContext = null;
        if(context instanceof SplashScreen){
        	splashScreenContext = (SplashScreen) context;
        }
        InputStream data = null;
        AssetManager assetManager = context.getAssets();
        try {
            // On IOException data stays null and the error is only printed.
            data = new GZIPInputStream(assetManager.open("xmldata"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Holds the currently open Category, Item and Media objects, innermost last; the top is
        // the record that child elements fill in.
        LinkedList<Object> stack = new LinkedList<Object>();
        boolean downloadAssets = false;
        // Without a writable external cache, parsing and inserts still happen but nothing is
        // queued for download.
        if(context.getExternalCacheDir() != null && context.getExternalCacheDir().canWrite()){
        	downloadAssets = true;
        }else{
        	Log.w("Unable to use cache directory");
        }
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(IMAGES_NTHREADS);
        // Used only as a set of URLs already queued (values are null), so a URL shared by many
        // records is downloaded once.
        Map<String, Object> downloaded = new HashMap<String, Object>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the stream's encoding itself.
            parser.setInput(data, null);
            int eventType = parser.getEventType();
            int itemcounter = 0;
            // Holds "image", "audio" or "video" while inside a media list in the requested
            // language; media tags seen while it is null are ignored.
            String currentmedia = null;
            // Stays false until a languageBackoffice entry equal to lang is read; until then every
            // other start tag is skipped.
            boolean gotLanguage = false;
            // Both flags mark being inside an icon or itinerary element, so their child tags are
            // read as icon sizes or the itinerary value.
            boolean isIcon = false;
            boolean isItinerary = false;
            int loops = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	// Counts parser events, not records, so the splash update fires every 100 events
            	// of any kind.
            	loops++;
            	// Update progress bar
            	if(splashScreenContext != null && loops % 100 == 0){
            		SplashScreen.update(R.string.splash_loaddb);
            	}
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        Log.d(TAG, "Start Document");
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (!gotLanguage) {
                            if (name.equalsIgnoreCase(LANGITEM)) {
                                // nextText advances to this element's end tag, and the next() at
                                // the loop's end moves past it, so the END_TAG case never sees
                                // tags read this way.
                                String cLang = parser.nextText();
                                Log.d(TAG, "Got lang: " + cLang + ", requested: " + lang);
                                if (cLang.equalsIgnoreCase(lang)) {
                                    gotLanguage = true;
                                }
                            }
                        } else if (name.equalsIgnoreCase(CATEGORY) || name.equalsIgnoreCase(OBJECT)) {
                            BaseItem object;
                            if (name.equalsIgnoreCase(CATEGORY)) {
                                object = new Category();
                            } else {
                                object = new Item();
                            }
                            // Depth is the number of entries already open, so a top-level record
                            // gets 0 and its direct children get 1.
                            object.depth = stack.size();
                            object.key = parser.getAttributeValue(null, AKEY);
                            object.parent = parser.getAttributeValue(null, APARENT);
                            itemcounter++;
                            // Position is a running count over all categories and objects in
                            // document order, starting at 1.
                            object.position = itemcounter;
                            // Folds the list type and item type attributes into one code; see
                            // compactType.
                            object.type = compactType(parser.getAttributeValue(null, ALISTTYPE), parser.getAttributeValue(null, AITEMTYPE));
                            stack.addLast(object);
                        } else if (currentmedia != null && name.equalsIgnoreCase(MEDIA)) {
                            Media media = new Media();
                            media.type = currentmedia;
                            // A media record takes its enclosing record's key. The parent's
                            // counters are raised before the parent is committed, since the parent
                            // closes after its media.
                            BaseItem parentitem = (BaseItem) stack.getLast();
                            media.key = parentitem.key;
                            if (media.type.equals("image")) {
                                parentitem.nimages++;
                            }
                            if (media.type.equals("audio")) {
                                parentitem.naudios++;
                            }
                            if (media.type.equals("video")) {
                                parentitem.nvideos++;
                            }
                            stack.addLast(media);
                        } else if (stack.size() > 0) {
                            String cLang = parser.getAttributeValue(null, ALANG);
                            Object currentobj = stack.getLast();
                            // Tags carrying a lang attribute are localized: only the requested
                            // language is read, and tags in other languages fall through both
                            // branches and are ignored.
                            if (cLang != null && cLang.equalsIgnoreCase(lang)) {
                                // A media list must itself carry the requested lang; otherwise
                                // currentmedia stays null and its media children are never pushed.
                                if (name.equalsIgnoreCase(IMAGES)) {
                                    currentmedia = "image";
                                } else if (name.equalsIgnoreCase(AUDIOS)) {
                                    currentmedia = "audio";
                                } else if (name.equalsIgnoreCase(VIDEOS)) {
                                    currentmedia = "video";
                                }
                                if (currentobj instanceof BaseItem) {
                                    BaseItem current = (BaseItem) currentobj;
                                    if (name.equalsIgnoreCase(TITLE)) {
                                        current.title = parser.nextText();
                                    } else if (name.equalsIgnoreCase(SUMMARY)) {
                                        current.summary = parser.nextText();
                                    }
                                    if (currentobj instanceof Category) {
                                        Category currentCat = (Category) currentobj;
                                        if (name.equalsIgnoreCase(RSS)) {
                                            currentCat.url = parser.nextText();
                                        } else if (name.equalsIgnoreCase(DESCRIPTION)) {
                                            currentCat.description = parser.nextText();
                                        }
                                    } else if (currentobj instanceof Item) {
                                        Item currentItem = (Item) currentobj;
                                        if (name.equalsIgnoreCase(URL)) {
                                            currentItem.url = parser.nextText();
                                        } else if (name.equalsIgnoreCase(DESCRIPTION)) {
                                            currentItem.description = parser.nextText();
                                        } else if (name.equalsIgnoreCase(PRICE)) {
                                            currentItem.price = parser.nextText();
                                        } else if (name.equalsIgnoreCase(HOURS)) {
                                            currentItem.hours = parser.nextText();
                                        } else if (name.equalsIgnoreCase(STREET)) {
                                            currentItem.street = parser.nextText();
                                        } else if (name.equalsIgnoreCase(CITY)) {
                                            currentItem.city = parser.nextText();
                                        } else if (name.equalsIgnoreCase(COUNTRY)) {
                                            currentItem.country = parser.nextText();
                                        } else if (name.equalsIgnoreCase(MORE)) {
                                            currentItem.more = parser.nextText();
                                        }
                                    }
                                }
                            } else if (cLang == null) {
                                if (currentobj instanceof BaseItem) {
                                    BaseItem current = (BaseItem) currentobj;
                                    if (name.equalsIgnoreCase(ICON)) {
                                        isIcon = true;
                                    } else if (isIcon) {
                                        if (name.equalsIgnoreCase(ICONFULL)) {
                                            current.iconFull = sizeAwareUrl(parser.nextText(), SIZE_ICONFULL);
                                        }
                                        if (name.equalsIgnoreCase(ICONSQUARE)) {
                                            current.iconSquare = sizeAwareUrl(parser.nextText(), SIZE_ICONSQUARE);
                                        }
                                        if (name.equalsIgnoreCase(ICONMAP)) {
                                            current.iconMap = sizeAwareUrl(parser.nextText(), SIZE_ICONMAP);
                                        }
                                    } else if (currentobj instanceof Category) {
                                        Category currentCat = (Category) currentobj;
                                        if (name.equalsIgnoreCase(BANNER)) {
                                            currentCat.banner = sizeAwareUrl(parser.nextText(), SIZE_BANNER);
                                        } else if (name.equalsIgnoreCase(ITINERARY)) {
                                            isItinerary = true;
                                        } else if (isItinerary) {
                                            currentCat.itinerary = parser.nextText();
                                        }
                                    } else if (currentobj instanceof Item) {
                                        Item currentItem = (Item) currentobj;
                                        if (name.equalsIgnoreCase(LATITUDE)) {
                                            // Float.parseFloat throws NumberFormatException on
                                            // empty or non-numeric text, and this method does not
                                            // catch it.
                                            current.latitude = Float.parseFloat(parser.nextText());
                                        } else if (name.equalsIgnoreCase(BANNER)) {
                                            currentItem.banner = sizeAwareUrl(parser.nextText(), SIZE_BANNER);
                                        } else if (name.equalsIgnoreCase(LONGITUDE)) {
                                            current.longitude = Float.parseFloat(parser.nextText());
                                        } else if (name.equalsIgnoreCase(RATING)) {
                                            current.rating = strToInt(parser.nextText());
                                        } else if (name.equalsIgnoreCase(SDATE)) {
                                            current.startDate = BaseItem.parseDate(parser.nextText());
                                        } else if (name.equalsIgnoreCase(EDATE)) {
                                            current.endDate = BaseItem.parseDate(parser.nextText());
                                        } else if (name.equalsIgnoreCase(EMAIL)) {
                                            currentItem.email = parser.nextText();
                                        } else if (name.equalsIgnoreCase(PHONE)) {
                                            currentItem.telephone = parser.nextText();
                                        } else if (name.equalsIgnoreCase(ZIPCODE)) {
                                            currentItem.zip = parser.nextText();
                                        }
                                    }
                                } else if (currentobj instanceof Media) {
                                    Media media = (Media) currentobj;
                                    if (name.equalsIgnoreCase(CAPTION)) {
                                        media.caption = parser.nextText();
                                    } else if (name.equalsIgnoreCase(MEDIAFULL)) {
                                        media.extension = parser.getAttributeValue(null, AEXTENSION);
                                        media.contentType = parser.getAttributeValue(null, ACTYPE);
                                        // The thumb attribute of full and a square element fill
                                        // the thumbnail only while it is unset, so whichever comes
                                        // first wins.
                                        if (media.thumb == null) {
                                            media.thumb = sizeAwareUrl(parser.getAttributeValue(null, ATHUMB), SIZE_IMAGETHUMB);
                                        }
                                        // A missing or non-numeric duration becomes 0 through
                                        // strToInt.
                                        media.duration = strToInt(parser.getAttributeValue(null, ADURATION));
                                        media.url = sizeAwareUrl(parser.nextText(), SIZE_IMAGEFULL);
                                    } else if (name.equalsIgnoreCase(MEDIASQUARE) && media.thumb == null) {
                                        media.thumb = sizeAwareUrl(parser.nextText(), SIZE_IMAGETHUMB);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (!gotLanguage) {
                            if (name.equalsIgnoreCase(LANGCONTAINER)) {
                                // Reached when the languages list ends without a match; the
                                // exception leaves the loop, and the finally block still shuts
                                // down the pool and closes the stream.
                                throw new UnsupportedLanguageException("Unsupported language: " + lang);
                            }
                        } else if (name.equalsIgnoreCase(ICON)) {
                            isIcon = false;
                        } else if (name.equalsIgnoreCase(ITINERARY)) {
                            isItinerary = false;
                        } else if (name.equalsIgnoreCase(CATEGORY) || name.equalsIgnoreCase(OBJECT) || (currentmedia != null && name.equalsIgnoreCase(MEDIA))) {
                            Object finalObj = stack.removeLast();
                            // The popped record is written before its parent, which is still open
                            // on the stack.
                            commit(finalObj, db);
                            if(downloadAssets){
                            	download(downloaded, finalObj, executor, context);
                            }
                        }
                        // The list end tag clears currentmedia even when that list's lang did not
                        // match.
                        if (name.equalsIgnoreCase(IMAGES) || name.equalsIgnoreCase(AUDIOS) || name.equalsIgnoreCase(VIDEOS)) {
                            currentmedia = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
            Log.d(TAG, "Parsing complete.");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // shutdown stops new submissions but lets every queued task run, which the wait loop
            // below depends on.
            executor.shutdown();
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {}
            }
        }
        // Progress runs from 60% to 90% as the queue drains: with 60 tasks left x is -0.5, so 60
        // queued gives 60%, 30 gives 75% and 0 gives 90%.
        BlockingQueue<Runnable> queue = executor.getQueue();
		int totalItemsLeft = queue.size();
		double x = totalItemsLeft != 0 ? -30d / totalItemsLeft : 0;
		// Polls every 500 ms so the splash bar can update; an interrupt is swallowed and the wait
		// continues until every task ends.
		while(!executor.isTerminated()){
            try {
            	executor.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {}
			if(splashScreenContext != null){
				int percent = (int) (x * queue.size() + 90);
				SplashScreen.update(R.string.splash_download, 100, percent);
			}
		}
		System.gc();
		Tracking.timingDbGen(System.currentTimeMillis() - startTime, context);
    }

    /**
     * Returns 0 for null, empty or non-numeric input instead of throwing, since Integer.parseInt
     * throws NumberFormatException for all three.
     */
    private static int strToInt(String src) {
        int i = 0;
        try {
            i = Integer.parseInt(src);
        } catch (NumberFormatException e) {
        }
        return i;
    }
    
	/**
	 * Gathers the icon URLs and the itinerary for records, or the file and thumbnail for media,
	 * and queues each non-null URL not yet in downloaded. Runs only on the parsing thread, which
	 * owns the map.
	 */
	private static void download(Map<String, Object> downloaded, Object obj, ExecutorService executor, Context context) {
		List<String> itemsToDownload = new LinkedList<String>();
		if (obj instanceof BaseItem) {
			itemsToDownload.add(((BaseItem) obj).iconFull);
			itemsToDownload.add(((BaseItem) obj).iconSquare);
			itemsToDownload.add(((BaseItem) obj).iconMap);
			if(obj instanceof Category){
				itemsToDownload.add(((Category) obj).itinerary);
			}
		} else if (obj instanceof Media) {
			itemsToDownload.add(((Media) obj).url);
			itemsToDownload.add(((Media) obj).thumb);
		}
		for (String url : itemsToDownload) {
			if (url != null && !downloaded.containsKey(url)) {
				executor.execute(getDownloadRunnable(url, context));
				downloaded.put(url, null);
			}
		}
	}

	/**
	 * Each task caches the URL and, if the cache still lacks it afterwards, tries exactly once
	 * more.
	 */
	private static Runnable getDownloadRunnable(final String uri,
			final Context context) {
		return new Runnable() {
			@Override
			public void run() {
				AssetHelper.cacheMedia(context, uri);
				if(!AssetHelper.cacheExists(context, uri)){
					Log.d(TAG, "Retrying caching: " + uri);
					AssetHelper.cacheMedia(context, uri);
				}
			}
		};
	}

	/**
	 * Objects that are neither BaseItem nor Media are ignored.
	 */
	private static void commit(Object obj, SQLiteDatabase db) {
        if (obj instanceof BaseItem) {
            ((BaseItem) obj).insert(db);
        } else if (obj instanceof Media) {
            ((Media) obj).insert(db);
        }
    }

    /**
     * Without a list type, item types 0, 1 and 2 map to 7, 8 and 9. With one, list type -1 gives
     * 0, then item type 1 gives 1, then list types 0 to 3 give 2 to 5. For example listtype "2"
     * with type "1" gives 1, but with type "0" gives 4. Any other pair is logged and gives 0.
     */
    private static int compactType(String listtype, String itemtype) {
        int ltype, itype;
        // itemtype is required: null or non-numeric text makes Integer.parseInt throw
        // NumberFormatException, which is not caught here.
        itype = Integer.parseInt(itemtype);
        if (listtype == null) {
            if (itype == 0) {
                return 7;
            } else if (itype == 1) {
                return 8;
            } else if (itype == 2) {
                return 9;
            }
        } else {
            ltype = Integer.parseInt(listtype);
            if (ltype == -1) {
                return 0;
            } else if (itype == 1) {
                return 1;
            } else if (ltype == 0) {
                return 2;
            }else if (ltype == 1) {
                return 3;
            }else if (ltype == 2) {
                return 4;
            }else if (ltype == 3) {
                return 5;
            }
        }
        Log.e(TAG, "Unsupported type for: " + listtype + ", " + itemtype);
        return 0;
    }
    
    /**
     * Null stays null, and URLs without the ggpht marker are returned unchanged apart from a log
     * line.
     */
    private static String sizeAwareUrl(String url, String size){
    	if(url != null){
	    	if(url.contains("ggpht")){
    			// Drops a trailing =s plus digits and appends the size, so a URL ending "abc=s512"
    			// with "=s150" becomes "abc=s150"; a URL with no such suffix just gets the size
    			// appended.
    			url = url.replaceAll("=s[0-9]*$", "") + size;
	    	}else{
	    		Log.d(TAG, "Url not density aware: " + url);
	    	}
    	}
    	return url;
    }
}
