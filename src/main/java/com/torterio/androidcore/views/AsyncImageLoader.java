/*
 * Loads images by url on a shared thread pool. If ImageIO already stores the picture it is read
 * from storage; otherwise it is fetched over HTTP, saved to storage and put in a soft-reference
 * cache. Each worker posts its result as a message with what 2 to the Handler built in start. That
 * Handler tells every registered listener and sets the drawable on each ImageView still mapped to
 * that url. A url whose download has begun is recorded in mUrls, so overlapping requests download
 * it once. The catch removes it again on failure, and shutdown clears the record.
 */
package com.torterio.androidcore.views;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.torterio.androidcore.BaseApplication;
import com.torterio.androidcore.io.IOUtil;
import com.torterio.androidcore.io.ImageIO;
import com.torterio.androidcore.log.DefalutLogger;
import com.torterio.androidcore.util.BitmapHelper;
import com.torterio.androidcore.util.CommHelper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader {
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	/**
	 * With 4 processors this gives 5 core and 9 maximum threads; the queue has no bound, so the
	 * core threads take every request in turn and execute never refuses one.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	/**
	 * Seconds an idle thread above the core count lives; with the unbounded queue no such thread
	 * is ever started.
	 */
	private static final int KEEP_ALIVE = 1;
	/**
	 * Static, while the other state belongs to the single instance. It is null before start and
	 * after shutdown, and newDownLoadFuture drops requests while it is null.
	 */
	private static ExecutorService mPool;
	/**
	 * shutdown clears this before shutdownNow, so requests still waiting here never run.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Created eagerly, so start runs, and the Handler is built, on whichever thread first touches
	 * this class.
	 */
	private static final AsyncImageLoader mInstance = new AsyncImageLoader();
	/**
	 * Keyed by the picture name from ImageIO.getPicName, not by url; a cleared soft reference
	 * makes getDrawable read storage again.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	/**
	 * Urls whose download has started; a successful url stays here, only a failure or shutdown
	 * removes it.
	 */
	private Vector<String> mUrls = new Vector<String>();
	private Handler mHandler;
	/**
	 * Each listener hears every result and must match the url itself.
	 */
	private List<AsyncImageListener> mListeners = new ArrayList<AsyncImageListener>();
	/**
	 * Holds one url per view, the latest one requested, so a reused view only receives the image
	 * for its current url.
	 */
	private HashMap<ImageView, String> mImageViews = new HashMap<ImageView, String>(
			5);

	private AsyncImageLoader() {
		start();
	}

	public void start() {
		if (mPool == null) {
			mPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
					KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue,
					new ThreadFactory() {

						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							// Runs downloads and decoding one step below normal thread priority.
							t.setPriority(Thread.NORM_PRIORITY - 1);
							return t;
						}
					});
			// The no-argument Handler binds to the looper of the thread running start, so the
			// listener calls and view updates below run on that thread.
			mHandler = new Handler() {

				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case 2:
						if (msg.obj instanceof AsyncImageBean) {
							AsyncImageBean bean = (AsyncImageBean) msg.obj;
							// A second request for a url being downloaded sends nothing itself, so
							// every registered listener and every view still bound to the url
							// hears the result, whichever request started the download.
							noticeListeners(bean.getUrl(), bean.getDrawable());
							// On failure only listeners hear it; mapped views keep whatever they
							// show.
							if (bean.getDrawable() != null) {
								for (Map.Entry<ImageView, String> v_e : mImageViews.entrySet()) {
									if (bean.getUrl().equals(v_e.getValue())) {
										// A throw from one view is logged and the loop goes on to
										// the remaining views.
										try {
											v_e.getKey().setImageDrawable(bean.getDrawable());
										} catch (Throwable e) {
											DefalutLogger.getInstance().OnError(
													"设置图片异常:" + e.getMessage());
											e.printStackTrace();
										}
									}
								}
							}
						}
						break;
					default:
						break;
					}
				};
			};
		}
	}

	public static AsyncImageLoader getInstance() {
		return mInstance;
	}

	/**
	 * Leaves mImageViews and the cache intact; loads are dropped until start is called again,
	 * since getInstance does not restart the pool.
	 */
	public void shutdown() {
		if (mPool != null) {
			sPoolWorkQueue.clear();
			mPool.shutdownNow();
			mPool = null;
		}
		mUrls.clear();
		mListeners.clear();
		
	}

	public void loadWithListener(String url) {
		loadWithListener(url, null);
	}

	/**
	 * The listener is added once and stays registered after its result. Every call queues a task,
	 * even for a url already downloading; that task then does nothing unless the picture is
	 * already in storage.
	 */
	public void loadWithListener(String url, AsyncImageListener listener) {
		if (url == null) {
			return;
		}
		synchronized (mUrls) {
			if (listener != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
			newDownLoadFuture(new AsyncImageBean(url, null, null));
		}

	}

	/**
	 * The view is mapped before queuing, so the Handler can find it when the result arrives; the
	 * view itself is not changed here.
	 */
	public synchronized void loadWithView(String url, ImageView view,
			int defaultRes) {
		if (!CommHelper.checkNull(url) && view != null) {
			mImageViews.put(view, url);
			Drawable defaultDrawable = BitmapHelper.getDrawableFromRes(defaultRes);
			newDownLoadFuture(new AsyncImageBean(url, defaultDrawable, view));
		}

	}

	public synchronized void loadWithView(String url, ImageView view) {
		if (!CommHelper.checkNull(url) && view != null) {
			mImageViews.put(view, url);
			newDownLoadFuture(new AsyncImageBean(url, null, view));
		}

	}

	/**
	 * Returns the url the view was mapped to, or null; afterwards results no longer reach that
	 * view.
	 */
	public String removeImageView(ImageView view) {
		return mImageViews.remove(view);
	}

	public void clearImageView() {
		mImageViews.clear();
		
	}

	/**
	 * Returns the live map, not a copy, so caller changes affect which views the Handler updates.
	 */
	public HashMap<ImageView, String> getImageViews() {
		return mImageViews;
	}

	/**
	 * Example: the first call for "a.png" reads ImageIO and caches it, and later calls return the
	 * cached drawable until memory pressure clears it. A null from storage is cached too and
	 * reloaded on the next call.
	 */
	public Drawable getDrawable(String picName) {
		Drawable drawable = null;
		if (imageCache.containsKey(picName)
				&& imageCache.get(picName).get() != null) {
			drawable = imageCache.get(picName).get();
		} else {
			drawable = ImageIO.getDrawable(picName);
			imageCache.put(picName, new SoftReference<Drawable>(drawable));
		}
		return drawable;
	}

	private void newDownLoadFuture(final AsyncImageBean info) {
		// Dropped requests produce no message, so no listener hears of them.
		if (mPool == null || mPool.isShutdown()) {
			return;
		}
		mPool.execute(new Runnable() {

			@Override
			public void run() {
				String picName = ImageIO.getPicName(info.getUrl());
				// Even a storage hit goes through the Handler, so listeners and views are updated
				// on its thread.
				if (ImageIO.containInStoage(picName)) {
					android.os.Message message = new android.os.Message();
					message.what = 2;
					info.setDrawable(getDrawable(picName));
					message.obj = info;
					mHandler.sendMessage(message);
				
				} else {
					Drawable drawable = null;
					// A second request for a downloading url skips the fetch and sends nothing.
					if (!mUrls.contains(info.getUrl())) {
						mUrls.add(info.getUrl());
						DefalutLogger.getInstance().OnError(
								"开始下载图片："+info.getUrl());
						HttpURLConnection connection = null;
						InputStream inputStream = null;
						try {
							URL imageUrl = new URL(info.getUrl());
							connection = (HttpURLConnection) imageUrl
									.openConnection();
							connection.setDoInput(true);
							// Ten-second read and connect timeouts bound how long a worker thread
							// is tied up by one url.
							connection.setReadTimeout(10000);
							connection.setAllowUserInteraction(true);
							connection.setConnectTimeout(10000);
							inputStream = connection.getInputStream();
							drawable = Drawable.createFromResourceStream(
									BaseApplication.getInstance().getResources(), null, inputStream,
									null);
							Bitmap bitmap = BitmapHelper
									.drawableToBitmap(drawable);
							// A null drawable makes drawableToBitmap above throw, which lands in the
							// catch and turns into a failure message.
							System.out.println("w=" + bitmap.getWidth() + ",h="
									+ bitmap.getHeight());
							// Saving before caching lets later requests take the storage path
							// instead of downloading.
							ImageIO.saveDrawable(drawable, picName);
							imageCache.put(picName, new SoftReference<Drawable>(drawable));
						} catch (Throwable e) {
							e.printStackTrace();
							DefalutLogger.getInstance().OnError(
									"图片下载失败："+info.getUrl());
							drawable = null;
							// Forgetting the url lets a later request download it again;
							// AsyncImageView's retries depend on this.
							mUrls.remove(info.getUrl());
						} finally {
							if (connection != null) {
								connection.disconnect();
							}
							IOUtil.closeStream(inputStream);
						}
						// Sent after success and failure alike; a null drawable makes the
						// listeners receive loadFail.
						android.os.Message message = new android.os.Message();
						message.what = 2;
						info.setDrawable(drawable);
						message.obj = info;
						mHandler.sendMessage(message);
					}
				}

			}
		});
	}

	private void noticeListeners(String url, Drawable drawable) {
		synchronized (mListeners) {
			// Walking backwards means a listener that removes itself during the callback does not
			// shift the entries not yet visited. With three listeners, if the one at index 2
			// removes itself, index 1 still refers to the next unvisited one.
			for (int index = mListeners.size() - 1; index >= 0; index--) {

				if (drawable != null) {
					mListeners.get(index).complete(url, drawable);
				} else {
					mListeners.get(index).loadFail(url);
				}
			}
		}
	}

	public void addListener(AsyncImageListener listener) {
		synchronized (mListeners) {
			// Repeated registration of the same listener is ignored, so each listener is called
			// once per result.
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void removeListener(AsyncImageListener listener) {
		synchronized (mListeners) {
			if (listener != null) {
				mListeners.remove(listener);
			}
		}
	}
}
