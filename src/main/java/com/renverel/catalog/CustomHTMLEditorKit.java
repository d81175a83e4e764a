/*
 * HTML editor kit for catalog pages that wraps image elements in fade-in views, tracks when all of
 * them have loaded, and routes link clicks, hovers, presses and drags. CustomViewFactory registers
 * each image view in two shared maps. elementViewMap is read by the mouse, drag and hyperlink
 * handlers to find the view under a position or link. viewImageLoadingMap is flipped to true, one
 * view per isAllImagesLoaded call, until every view has reported; the kit then starts the alpha
 * fade or jumps to full opacity. Activated links are sorted by host and suffix into catalog
 * filters, application launches or an external browser, and dragged image links are exported as
 * text/uri-list, with application files rewritten onto the webstartURL prefix.
 */
package com.renverel.catalog;

import com.renverel.catalog.purchase.BetterHTMLEditorKit;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class CustomHTMLEditorKit extends BetterHTMLEditorKit implements HyperlinkListener, FadeInImageView.FadeInImageViewCoordinator, ActionListener
{


    /**
     * Prefix for exported application links, resolved once when the class loads: the
     * alternate-config switch picks a fixed value, otherwise the bundle entry is used, with a
     * fixed fallback behind it.
     */
    private static String webstartURL;
    static {
        ResourceBundle bundle = ResourceBundle.getBundle( "PowerPlayer", Locale.getDefault() );
        if( Catalog.isSprintAltConfig() ) {
            webstartURL = "http://alt.apps.example";
        } else {
            webstartURL = bundle.getString( "webstartURL" );
        }
        if( webstartURL == null ) {
            webstartURL = "http://apps.example";
        }
    }

    /**
     * Component repainted on fade ticks and on timer expiry, used as the parent of error dialogs,
     * and tested by type in hyperlinkUpdate to choose where a link goes.
     */
    private JComponent controllingComponent;
    /**
     * Base of the document last dragged from; set in dragGestureRecognized and read by processHREF
     * to resolve relative hrefs, so it is null until the first drag.
     */
    private URL baseURL;
    /**
     * One-shot fallback timer; non-null only while armed, and cleared when it fires or when every
     * image has reported loaded.
     */
    private Timer ensureImagesLoadedTimer;

    public CustomHTMLEditorKit( JComponent inControllingComponent )
    {
        super();
        this.controllingComponent = inControllingComponent;
        this.baseURL = null;
        this.ensureImagesLoadedTimer = null;
    }
    
    public URL getBaseURL()
    {
        return this.baseURL;
    }
    
    /**
     * Resets loading state before a new set of views is created; elementViewMap is left as it is.
     */
    public void clearRegisteredViews()
    {
        this.viewImageLoadingMap.clear();
        this.allImagesLoaded = false;
    }
    
    private boolean imageViewFadeIn = true;
    public boolean isImageViewFadeIn()
    {
        return imageViewFadeIn;
    }
    public void setImageViewFadeIn( boolean val )
    {
        this.imageViewFadeIn = val;
    }

    /**
     * A fresh factory on each call, bound to this kit so the views it builds register in this
     * kit's maps.
     */
    public ViewFactory getViewFactory()
    {
        return new CustomViewFactory( this );
    }
    
    /**
     * Latched true once every registered view has reported; after that isAllImagesLoaded returns
     * at once, and only clearRegisteredViews sets it back.
     */
    private boolean allImagesLoaded = false;
    /**
     * FadeInImageView to Boolean: false when the factory creates the view, true once that view has
     * called isAllImagesLoaded.
     */
    private Map viewImageLoadingMap = new HashMap();
    public Map getViewImageLoadingMap()
    {
        return viewImageLoadingMap;
    }
    private Timer fadeInTimer = null;
    /**
     * Opacity for fading images, rising from 0 to about 1; set straight to 1 when fade-in is off.
     */
    private float fadeInAlpha = 0;

    /**
     * A Map of Element->FadeInImageView that is populated when
     * CustomViewFactory creates its Views.
     * This is used by mouse gesture handlers to determine if a
     * "hotspot" has been hit.
     */
    private Map elementViewMap = new HashMap();

    public Map getElementViewMap()
    {
        return elementViewMap;
    }

	// start ensure images loaded timer
	public void startEnsureImagesLoadedTimer()
	{
		// Called for every image view created, so restarting pushes expiry back: with views
		// created at 0 ms and 500 ms the timer fires at 1400 ms, 900 ms after the last one.
		if( this.ensureImagesLoadedTimer == null ) {
			this.ensureImagesLoadedTimer = new Timer( 900, this );
			this.ensureImagesLoadedTimer.start();
		} else {
			this.ensureImagesLoadedTimer.restart();
		}
	}
   
    
    
    
    /////////////////////////////////////////////////////////////////////////
    // Drag n Drop
    /////////////////////////////////////////////////////////////////////////
    private MouseController mouseHandler = new MouseController();
    /**
     * Recognizer for the most recently installed pane; deinstall detaches it from its component.
     */
    private DragGestureRecognizer dragRecognizer;
    /**
     * Each installed pane gets press/release tracking and a drag recognizer that hands image links
     * out as copies. Both are taken off the pane again when the kit is deinstalled.
     */
    @Override
    public void install( JEditorPane c )
    {
        c.addMouseListener( mouseHandler );
        mouseHandler.setEditorPane( c );
        // Copy-only gestures; mouseHandler receives dragGestureRecognized and maps the drag origin
        // through the pane set just above.
        dragRecognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer( c, DnDConstants.ACTION_COPY, mouseHandler );
        super.install( c );
    }

    @Override
    public void deinstall( JEditorPane c )
    {
        c.removeMouseListener( mouseHandler );
        if( dragRecognizer != null ) {
            dragRecognizer.setComponent( null );
        }
        super.deinstall( c );
    }

    @Override
    public Object clone()
    {
        // Gives the copy its own handler, so the pressed view and remembered pane are not shared
        // with this kit.
        CustomHTMLEditorKit ek = (CustomHTMLEditorKit) super.clone();
        if( ek != null ) {
            ek.mouseHandler = new MouseController();
        }
        return ek;
    }

    /**
     * Tracks the pressed image view between mouse press and release and starts link drags;
     * currentView is the view last pressed and not yet released.
     */
    public class MouseController implements MouseListener, DragGestureListener
    {
        private JEditorPane editorPane = null;
        private FadeInImageView currentView = null;

        public MouseController()
        {
            super();
        }

        public void setEditorPane( JEditorPane editorPane )
        {
            this.editorPane = editorPane;
        }

        public void dragGestureRecognized( DragGestureEvent dge )
        {
            Point dragOrigin = new Point( dge.getDragOrigin().x, dge.getDragOrigin().y);
            // A negative offset means the point has no model position, so nothing is dragged.
            int pos = editorPane.viewToModel( dragOrigin );
            if( pos >= 0 ) {
                // try to deduce what they want to drag.
                HTMLDocument doc = (HTMLDocument) editorPane.getDocument();
                // relative hrefs resolve against the page, as its links do
                baseURL = doc.getBase();
                Element charElement = doc.getCharacterElement( pos );
                // Only image elements registered by the factory can be dragged; a plain text link
                // returns here.
                FadeInImageView view = (FadeInImageView) elementViewMap.get( charElement );

                if( view == null ) {
                    return;
                }
                AttributeSet attrs = charElement.getAttributes();
                // An image inside a link carries the A tag's attributes as the value of HTML.Tag.A
                // on its character element.
                AttributeSet anchor = (AttributeSet) attrs.getAttribute( HTML.Tag.A );
                if( anchor != null ) {
                    String hrefText = (String) anchor.getAttribute( HTML.Attribute.HREF );
                    hrefText = processHREF( hrefText );
                    if( hrefText == null ) {
                        return;
                    }

                    // Queued to run after this gesture callback returns; it clears the pressed
                    // state left by the mouse press that began the drag.
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run()
                            {
                                if( currentView != null ) {
                                    currentView.setPress( false );
                                    currentView.remove( 0 );
                                    currentView = null;
                                }
                            }
                        }
                    );

                    // No custom drag image and no source listener; the receiver gets the processed
                    // href string as text/uri-list.
                    DragSource.getDefaultDragSource().startDrag( dge,
								     DragSource.DefaultLinkDrop,
								     new URIListTransferable( hrefText ),
								     null );	// DragSourceListener dsl
                }
            }
        }

        /**
         * Turns an href into the string to export, or null to cancel the drag. Hrefs whose
         * lowercase, trimmed text ends in jad, jar or mpz, with or without a dot, are rewritten;
         * any other href is returned unchanged.
         */
        private String processHREF( String hrefText )
        {
            // a named anchor has no href to hand out
            if( hrefText == null ) {
                return null;
            }
            // if the href is a jad, jar or mpz then we should convert this to the webstart link.
            String lowercaseHrefText = hrefText.toLowerCase().trim();
            if( lowercaseHrefText.endsWith( "jad" )
				|| lowercaseHrefText.endsWith( "jar" )
				|| lowercaseHrefText.endsWith( "mpz" ) ) {

                // A classpath jad is read as a properties file and its MIDlet-Jar-URL entry
                // replaces the href; if the resource is missing, unreadable or lacks the entry,
                // the jad path itself carries on.
                if( lowercaseHrefText.endsWith( "jad" ) && lowercaseHrefText.startsWith( "/" ) ) {
                    // it is a local resource file.
                    try( InputStream stream = this.getClass().getResourceAsStream( hrefText ) ) {
                        Properties props = new Properties();
                        if( stream != null ) {
                            props.load( stream );
                            String jarUrlStr = props.getProperty( "MIDlet-Jar-URL" );
                            if( jarUrlStr != null ) {
                                hrefText = jarUrlStr;
                            }
                        } else {
                            System.err.println( "Could not find embedded jad reference: " + lowercaseHrefText );
                        }
                    } catch( IOException ioe ) {
                        System.err.println( "Error while reading from embedded jad reference: " + ioe );
                    }
                }

                URL url;
                try {
                    // Example: a page at /dir/page.html on host h with href apps/x.jar resolves to
                    // host h and path /dir/apps/x.jar, giving webstartURL + "/h/dir/apps/x.jar";
                    // scheme, port and query are dropped. An absolute href ignores the base, and a
                    // relative one with a null base throws and cancels the drag.
                    url = new URL( baseURL, hrefText );
                    hrefText = url.getHost() + url.getPath();
                    hrefText = webstartURL + "/" + hrefText;
                } catch( MalformedURLException e ) {
                    e.printStackTrace();
                    return null;
                }
            }
            return hrefText;
        }

        public void mouseEntered( MouseEvent e )
        {
        }

        public void mouseExited( MouseEvent e )
        {
        }

        public void mouseClicked( MouseEvent e )
        {
        }

        public void mousePressed( MouseEvent e )
        {
            handleMouseAction( e, true );
        }

        public void mouseReleased( MouseEvent e )
        {
            handleMouseAction( e, false );
        }

        /**
         * Shared by press and release: finds the image view under the pointer, marks it pressable
         * only when the pane shows a non-default cursor, then moves the pressed state between
         * views.
         */
        private void handleMouseAction( MouseEvent e, boolean isPress )
        {
            JEditorPane eP = (JEditorPane) e.getSource();
            int pos = eP.viewToModel( new Point( e.getX(), e.getY() ) );
            if( pos >= 0 ) {
                // try to deduce what they want to drag.
                HTMLDocument doc = (HTMLDocument) eP.getDocument();
                Element charElement = doc.getCharacterElement( pos );
                FadeInImageView view = (FadeInImageView) elementViewMap.get( charElement );

                if( view != null ) {
                    if( Cursor.getDefaultCursor().equals( eP.getCursor() ) ) {
                        view.setPressable( false );
                    } else {
                        view.setPressable( true );
                    }
                }

                if( view != null ) {
                    view.setPress( isPress );
                    view.repaint( 0 );
                    if( isPress ) {
                        // Pressing a second view un-presses the first, so at most one view shows
                        // pressed.
                        if( currentView != null && currentView != view ) {
                            currentView.setPress( false );
                            currentView.repaint( 0 );
                        }
                        currentView = view;
                    } else {
                        // A release un-presses both the view under the pointer and any different
                        // view pressed earlier, then forgets it.
                        if( currentView != null && currentView != view ) {
                            currentView.setPress( false );
                            currentView.repaint( 0 );
                        }
                        currentView = null; // we are finished with this one.
                    }
                } else {
                    // not a real view, but we were doing one? undo.
                    if( !isPress && currentView != null ) {
                        currentView.setPress( false );
                        currentView.repaint( 0 );
                    }
                }
            } else {
                // not a real view, but we were doing one? undo.
                if( !isPress && currentView != null ) {
                    currentView.setPress( false );
                    currentView.repaint( 0 );
                    currentView = null; // we are finished with this one.
                }
            }
        }
    }

    /**
     * Transferable that carries one string under the text/uri-list flavor, represented as
     * java.lang.String.
     */
    public static class URIListTransferable implements Transferable
    {
        public static DataFlavor URIListFlavor;
        static {
            try {
                URIListFlavor = new DataFlavor( "text/uri-list;class=java.lang.String" );
            } catch( ClassNotFoundException e ) {
                // This shouldn't happen!
                e.printStackTrace();
            }
        }

        /**
         * Static initializers run in textual order, so this array is built after URIListFlavor has
         * been assigned.
         */
        private static final DataFlavor[] FLAVORS = {URIListFlavor};
        private String data;

        public URIListTransferable( String inData )
        {
            this.data = inData;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return FLAVORS;
        }

        public boolean isDataFlavorSupported( DataFlavor flavor )
        {
            return URIListFlavor.equals( flavor );
        }

        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
        {
            if( URIListFlavor.equals( flavor ) ) {
                return data;
            }
            throw new UnsupportedFlavorException( flavor );
        }

    }

    /**
     * Called by a view when its image has loaded: marks that view true, then scans every
     * registered view. When none is still false it latches allImagesLoaded, starts the fade or
     * sets full opacity, and cancels the fallback timer. Example: with three views registered
     * false, the first two calls leave the flag unset and the third sets it.
     */
    public boolean isAllImagesLoaded( FadeInImageView view )
    {
        if( allImagesLoaded ) {
            return true;
        }

        viewImageLoadingMap.put( view, Boolean.TRUE );

        boolean all = true;
        Object viewKey;
        for( Iterator it = viewImageLoadingMap.keySet().iterator(); it.hasNext(); ) {
            viewKey = it.next();
            if( !((Boolean) viewImageLoadingMap.get( viewKey )).booleanValue() ) {
                all = false;
                break;
            }
        }
        if( all ) {
            allImagesLoaded = true;
            if( imageViewFadeIn ) {
                startRepaintCycle();
            } else {
                fadeInAlpha = 1.0f;
            }
            if( this.ensureImagesLoadedTimer != null ) {
                this.ensureImagesLoadedTimer.stop();
                this.ensureImagesLoadedTimer = null;
            }
        }
        return false;
    }

    // start repaint cycle
    private void startRepaintCycle()
    {
        // Each 50 ms tick adds 0.2 and repaints, so opacity reaches 1 after about five ticks, a
        // quarter second, when the timer stops itself and is dropped.
        fadeInAlpha = 0;
        fadeInTimer = new Timer( 50, new ActionListener()
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                fadeInAlpha += 0.2f;
                if( fadeInAlpha >= 1.0f && fadeInTimer != null ) {
                    fadeInTimer.stop();
                    fadeInTimer = null;
                }
                controllingComponent.repaint();
            }
        } );
        fadeInTimer.start();
    }

    public float getFadeInAlpha()
    {
        return fadeInAlpha;
    }
	
	/**
	 * Fires 900 ms after the last image view was created: repaints the controlling component once,
	 * then stops and drops the timer, since Swing timers repeat by default. Events from any other
	 * source are ignored.
	 */
	public void actionPerformed( ActionEvent actionEvent )
	{
			if( this.ensureImagesLoadedTimer == actionEvent.getSource() ) {
				controllingComponent.repaint();
				this.ensureImagesLoadedTimer.stop();
				this.ensureImagesLoadedTimer = null;
			}
	}

	/**
	 * Shows a modal error dialog later on the event thread, parented to the controlling
	 * component's window; with no window, JOptionPane falls back to its default frame.
	 */
	public void error( String inMessage, String inTitle )
	{
		// visual indicator
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run()
				{
					JOptionPane.showMessageDialog( controllingComponent.getTopLevelAncestor(), inMessage, inTitle, JOptionPane.ERROR_MESSAGE );
				}
			}
		);
	}

    /**
     * Enter and exit only toggle the hover look of the image view for the link's element;
     * activation alone routes the link.
     */
    public void hyperlinkUpdate( HyperlinkEvent e )
    {
        if( e.getEventType() != HyperlinkEvent.EventType.ACTIVATED ) {
            if( e.getEventType() == HyperlinkEvent.EventType.ENTERED ) {
                FadeInImageView view = (FadeInImageView) elementViewMap.get( e.getSourceElement() );
                if( view != null ) {
                    view.setHover( true );
                    view.repaint( 0 );
                }
            } else if( e.getEventType() == HyperlinkEvent.EventType.EXITED ) {
                FadeInImageView view = (FadeInImageView) elementViewMap.get( e.getSourceElement() );
                if( view != null ) {
                    view.setHover( false );
                    view.repaint( 0 );
                }
            }
            return;
        }
        // An EntrySpot gets the event first, and the routing below still runs afterwards.
        if( controllingComponent instanceof EntrySpot ) {
            ((EntrySpot)controllingComponent).hyperlinkUpdate( e );
        }

        URL url = e.getURL();
        // HyperlinkEvent gives a null URL when the href cannot be parsed as a URL.
        if( url == null ) {
            error( "The URL is invalid.", "Invalid URL" );
            return;
        }

        String urlString = url.toString();

        // Check if the host indicates it's for a filter
        if( "_CATALOG_".equalsIgnoreCase( url.getHost() ) ) {
            int filterIndex = urlString.toUpperCase().indexOf( "_CATALOG_" ) + "_CATALOG_".length() + 1;
            String filter = urlString.substring( filterIndex );
            if( controllingComponent instanceof CatalogPanel ) {
                CatalogController catalogController = ((CatalogPanel)controllingComponent).getCatalogController();
                if( catalogController != null ) {
                    catalogController.setFilter( filter, null, null );
                }
            }
            return;
        }

        String lowerUrlString = urlString.toLowerCase();
        // Application files, matched with the dot here, go to the panel's nav button controller;
        // its openAppURL(String) is looked up by reflection, and any failure, including a missing
        // method, is only logged.
        if( lowerUrlString.endsWith( ".mpz" )
				|| lowerUrlString.endsWith( ".jar" )
				|| lowerUrlString.endsWith( ".jad" ) ) {
            // launch jad and have it return to catalog.
            if( controllingComponent instanceof CatalogPanel ) {
                Object navButtonController = ((CatalogPanel)controllingComponent).getNavButtonController();
                if( navButtonController != null ) {
                    Method open;
                    try {
                        open = navButtonController.getClass().getMethod( "openAppURL", new Class[] { String.class } );
                        open.invoke( navButtonController, new Object[] { urlString } );
                    } catch( Exception e1 ) {
                        System.err.println( "Error: Failed to open the url, " + urlString + ": " + e1.getMessage() );
                    }
                }
            }
            // Returns even when the component is not a CatalogPanel, so these links never reach
            // the browser from here.
            return;
        }

        // open it externally
        NetworkUtility.ping( "externalLink", "catalog", url.toString() );
        // Any other link is reported first, then opened externally; throwables from the launcher
        // are logged, not shown.
        try {
            BrowserLauncher.openURL( urlString );
        } catch( Throwable e2 ) {
            System.err.println("Error invoking external page: " + e2);
        }
    }

}
