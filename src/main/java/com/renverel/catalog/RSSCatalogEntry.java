/*
 * Turns one parsed RSS item into a catalog entry. The item title becomes the entry key, the title,
 * vendor and description become MIDlet properties, and the link is returned as the descriptor URL.
 * An item with an image URL gets a DelayedImage, which serves as either the icon or the
 * advertisement depending on its type, while the URL-based image getters return null. DelayedImage
 * loads on demand, either on a background thread that repaints the catalog panel when done or
 * directly in getImage. loadImage is synchronized so both paths share one result.
 */
package com.renverel.catalog;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The representation of an RSS entry in the catalog.
 */
public class RSSCatalogEntry extends CatalogEntry {
	/**
	 * Image type codes held by DelayedImage; NONE marks an image that has no URL to load.
	 */
	private static final int NONE = 0;
	private static final int ICON = 1;
	private static final int ADVERT = 2;
	
	private URL      link;
	private Date     publishedDate;
	private List     categories;
	private DelayedImage delayedImage;
	private String   spotPage;
	/**
	 * Passed through to DelayedImage, which checks the image cache before downloading only when
	 * this is set.
	 */
	private boolean  cachedFeed;
	private Catalog	 catalog;

	public RSSCatalogEntry(RSSItem item, boolean cachedFeed, Catalog catalog) throws IOException {
		this.cachedFeed = cachedFeed;
		this.catalog = catalog;
		
		key = item.getTitle();
		createProperties(item);
		if (item.getImageURL() != null) {
			delayedImage = new DelayedImage(item.getImageURL(), item.getImageType(), item.getImageWidth(), item.getImageHeight());
		}
		link = item.getLink();
		categories = item.getCategories();
		publishedDate = item.getPublishedDate();
		spotPage = item.getSpotPage();
	}

	/**
	 * MIDlet-Name always holds the title; vendor and description are added only when present.
	 */
	private void createProperties(RSSItem item) {
		props = new Properties();
		props.put("MIDlet-Name", item.getTitle());
		if (item.getVendor() != null) {
			props.put("MIDlet-Vendor", item.getVendor());
		}
		if (item.getDescription() != null) {
			props.put("MIDlet-Description", item.getDescription());
		}
	}
	
	public List getCategories() {
		return categories;
	}

	@Override
	public Date getLastUpdated() {
		return publishedDate;
	}
	
	public String getSpotPage() {
		return spotPage;
	}
	
	public DelayedImage getIconImage() {
		// An image acts as either icon or advert, never both, and type NONE makes both getters
		// return null.
		if ((delayedImage != null) && (ICON == delayedImage.getImageType())) {
			return delayedImage;
		} else {
			return null;
		}
	}

	public DelayedImage getAdvertisementImage() {
		if ((delayedImage != null) && (ADVERT == delayedImage.getImageType())) {
			return delayedImage;
		} else {
			return null;
		}
	}

	/**
	 * Images are reached through the DelayedImage getters, so the URL getters here return null.
	 */
	@Override
	public URL getIconURL() {
		return null;
	}

	@Override
	public URL getAdvertisementURL() {
		return null;
	}

	@Override
	public URL getDescriptorURL() {
		return link;
	}

	@Override
	protected URL childURL(String id) {
		return null;
	}
	
	public class DelayedImage {
		private URL imageURL;
		private int imageType;
		private int imageWidth;
		private int imageHeight;
		private volatile Thread loadingThread;
		private volatile Image image = null;
		
		/**
		 * Any type other than advert, including null, gives an icon.
		 */
		public DelayedImage(URL url, String type, int width, int height) {
			imageURL = url;
			imageWidth = width;
			imageHeight = height;
			imageType = ICON;
			if ("advert".equals(type)) {imageType = ADVERT;}
		}

		public int getImageType() {return imageType;}
		public int getImageWidth() {return imageWidth;}
		public int getImageHeight() {return imageHeight;}
		
		/** @return whether the image is immediately ready for display */
		public boolean hasImageLoaded() {
			// The first miss starts one loader thread and returns false; while it runs, later
			// calls see loadingThread set and start no other. When it finishes, the thread clears
			// the field and repaints the catalog panel, which prompts the painter to ask again.
			if (image == null) {
				if (loadingThread == null) {
					loadingThread = new Thread() {
						@Override public void run() {
								loadImage();
								loadingThread = null;
								catalog.getCatalogController().panel.repaint();
							}
						};
					loadingThread.start();
				}
				return false;
			} else {
				int width = image.getWidth(null);
				// A Toolkit image reports width -1 until its size is known, so it does not count
				// as ready yet.
				if (width < 0) {
					return false;
				} else {
					return true;
				}
			}
		}
		
		/**
		 * Loads on the caller's thread if needed, so it can block on the network; it returns null
		 * when there is no URL.
		 */
		public Image getImage() {
			// The image has not yet been loaded
			if ((image == null) && (imageURL != null)) {
				loadImage();
			}
			return image;
		}
		
		private synchronized void loadImage() {
			// The loading thread and getImage may both have found no image; the second one to
			// get here finds it loaded.
			if (image != null) {
				return;
			}
			if (imageURL == null) {
				// If we can't load an image, change to the no-image type
				imageType = NONE;
				return;
			}
			// A failed cache read falls through to the download below.
			if (cachedFeed) {
				// Check if we have a cached image
				URL imageCacheURL = Catalog.fetchCacheImageURL(imageURL);
				if (imageCacheURL != null) {
					try {
						image = Catalog.loadImage(imageCacheURL);
					} catch (IOException e) {
						image = null;
					}
				}
			}
			if (image == null) {
				try {
					// A downloaded image is handed to cacheImage so the cache lookup above can
					// find it.
					image = Catalog.loadImage(imageURL);
					if (image != null) {
						Catalog.cacheImage(imageURL, image);
					}
				} catch (IOException e) {
					// On a download error, the bundled blank.png replaces both URL and image, so
					// later calls return early and don't retry the download.
					imageURL = getClass().getResource("blank.png");
					image = Toolkit.getDefaultToolkit().createImage(imageURL);
				}
			} else {
				// Only an image read from the cache updates the stored size; a downloaded one
				// keeps the width and height given by the feed.
				imageWidth = image.getWidth(null);
				imageHeight = image.getHeight(null);
			}
		}
		
	}
}
