/*
 * Catalog entry tile that shows an image column and a description and reports clicks to a single
 * ActionListener. A press marks the tile selected, and the matching release, if the pointer has
 * not left in between, sends the entry URL string as the action command. reconfigureForSpotPage
 * replaces the layout, once, with an HTML text pane styled like a label and backed by
 * CustomHTMLEditorKit. Activated links in that pane go to the listener for internal: descriptions
 * and application files, and otherwise open in a browser.
 */
package com.renverel.catalog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class EntrySpot extends SpotPanel implements HyperlinkListener
{
    /**
     * Fixed 40 by 60 size that the image panel reports as its minimum, preferred and maximum size.
     */
    public static final Dimension IMAGE_SIZE = new Dimension(40, 60);
    public EntrySpotImagePanel imagePanel = new EntrySpotImagePanel();
    public JLabel titleLabel;
    public JLabel vendorLabel;
    public JLabel topSideLabel;
    public JLabel bottomSideLabel;
    public JLabel descriptionField;
    public JTextPane pageComponent;
	// Top level URL for entry
    public URL url;

	/**
	 * Sole receiver of clicks and link actions; when null, clicks and internal links are dropped
	 * and application links fall through to the browser.
	 */
	private ActionListener listener;
	/**
	 * Set once the spot has become an HTML page, which makes reconfigureForSpotPage a one-time
	 * switch.
	 */
	private boolean spotPage;

    public EntrySpot()
    {
        super();

        imagePanel.setFocusable( false );

        titleLabel = new JLabel();
        // Fonts derive from the default label font: bold 10 pt title, plain 10 pt vendor, 9 pt for
        // both side labels, 11 pt for the description.
        Font f = titleLabel.getFont().deriveFont( Font.BOLD, 10f );
        titleLabel.setFont( f );
        titleLabel.setFocusable( false );

        vendorLabel = new JLabel();
        f = f.deriveFont( Font.PLAIN, 10f );
        vendorLabel.setFont( f );
        vendorLabel.setFocusable( false );

        topSideLabel = new JLabel();
        f = f.deriveFont( Font.PLAIN, 9f );
        topSideLabel.setFont( f );
        topSideLabel.setHorizontalAlignment( SwingConstants.CENTER );
        topSideLabel.setFocusable( false );

        bottomSideLabel = new JLabel();
        f = f.deriveFont( Font.PLAIN, 9f );
        bottomSideLabel.setFont( f );
        bottomSideLabel.setHorizontalAlignment( SwingConstants.CENTER );
        bottomSideLabel.setFocusable( false );

        descriptionField = new JLabel();
        f = f.deriveFont( Font.PLAIN, 11f );
        descriptionField.setFont( f );
        descriptionField.setFocusable( false );

        initLayout();

        setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        addMouseListener( new SpotMouseListener() );

        this.spotPage = false;
    }
    
    /**
     * Image panel with a fixed size, so the WEST region of the BorderLayout cannot stretch or
     * shrink it; it fills its icon lazily from a delayed image.
     */
    public class EntrySpotImagePanel extends ImagePanel
    {
        RSSCatalogEntry.DelayedImage delayedImage = null;
        public Dimension getMaximumSize()
        {
            return IMAGE_SIZE;
        }
        public Dimension getMinimumSize()
        {
            return IMAGE_SIZE;
        }
        public Dimension getPreferredSize()
        {
            return IMAGE_SIZE;
        }

        public void setDelayedImage( RSSCatalogEntry.DelayedImage delayedImage )
        {
            this.delayedImage = delayedImage;
        }

        public void paintComponent( Graphics g )
        {
            // Checked on each paint until the delayed image reports loaded; once the icon is set,
            // the delayed image is no longer consulted.
            if( this.icon == null && this.delayedImage != null ) {
                // check if it is loaded
                if( this.delayedImage.hasImageLoaded() ) {
                    this.icon = new ImageIcon( this.delayedImage.getImage() );
                } else {
                    this.icon = null;
                }
            }
            super.paintComponent( g );
        }

    }

    public void initLayout()
    {
        this.setLayout( new BorderLayout( 4, 4 ) );

        this.setBorder( new EmptyBorder( 8, 8, 8, 8 ) );

        // The side labels sit above and below the image in the west column; the description takes
        // the remaining center.
        JPanel leftSideMetaLabelPanel = new JPanel(new BorderLayout());
        leftSideMetaLabelPanel.setBorder(new EmptyBorder( 1, 0, 1, 0));
        leftSideMetaLabelPanel.setOpaque(false);
        leftSideMetaLabelPanel.add(topSideLabel, BorderLayout.NORTH);
        leftSideMetaLabelPanel.add(bottomSideLabel, BorderLayout.SOUTH);
        leftSideMetaLabelPanel.add(imagePanel, BorderLayout.CENTER);
        this.add(leftSideMetaLabelPanel, BorderLayout.WEST);
        
        this.add(descriptionField, BorderLayout.CENTER);
    }

	/**
	 * Replaces this spot's layout with an HTML page built from the given markup.
	 */
    public void reconfigureForSpotPage( String html )
    {
        // Repeated calls are ignored because the flag is set only at the end.
        if( this.spotPage ) {
            return;
        }

        // turn off background
        this.setUseBackground( false );

        // Remove the layout
        this.removeAll();
        this.setBorder( null );

        // Use a temporary JLabel to get the font information
        // (must match the JLabel).
        HTMLEditorKit        kit = new CustomHTMLEditorKit( this );
        // The kit takes this spot as its controlling component, so its link handling passes
        // activated links back here and repaints this spot.
        StyleSheet ss = kit.getStyleSheet();
        ss.getStyle( "default" );
        JLabel    label = new JLabel();
        Font      font = label.getFont();
        
        // Literally use a font-family that is the same name, but lowercase,
        // as the JLabel.
        ss.addRule("body { font-size : " + font.getSize() + "pt; }");
        // With the size rule just before it, body text takes the label font's point size and
        // family, so page text matches the spot's label text.
        ss.addRule("body { font-family : " + font.getFamily().toLowerCase() + "; }");
        
        this.pageComponent = new JTextPane();
        
        // This causes the text to display as if a JLabel
        fieldToLabel(this.pageComponent);
        // The kit is set before the content type; JEditorPane only swaps out a kit whose content
        // type differs, so this kit stays and setText parses through CustomViewFactory.
        this.pageComponent.setEditorKit(kit);
        this.pageComponent.setContentType("text/html");
        this.pageComponent.addHyperlinkListener(this);
        this.pageComponent.setBorder(new EmptyBorder( 0, 3, 0, 0 ));
        this.pageComponent.setText( html );
        this.add(this.pageComponent, BorderLayout.CENTER);

        this.spotPage = true;
    }

	public void hyperlinkUpdate( HyperlinkEvent event )
	{
		if( event.getEventType() != HyperlinkEvent.EventType.ACTIVATED ) return;
		try {
			// check if we are internal link
			String description = event.getDescription();
			// Checked before the URL because a description with an unknown scheme such as
			// internal: leaves getURL null.
			if( description != null && description.startsWith("internal:") ) {
				if( this.listener != null ) {
					ActionEvent actionEvent = new ActionEvent( this, 0, description );
					this.listener.actionPerformed( actionEvent );
				}
				return;
			}
			if( event.getURL() == null ) {
				return;
			}
			String urlString = event.getURL().toString().trim();
			String lcUrlString = urlString.toLowerCase().trim();
			// Application files, matched without a dot, go to the listener with the trimmed URL as
			// the command; with no listener they open in the browser like any other link.
			if( lcUrlString.endsWith("jad") || lcUrlString.endsWith("jar") || lcUrlString.endsWith("mpz") ) {
				// launch jad and have it return to catalog.
				if( listener != null ) {
					ActionEvent actionEvent = new ActionEvent( this, 0, urlString );
					listener.actionPerformed( actionEvent );
					return;
				}
			}
			// else fire the link in a browser.
			NetworkUtility.ping( "externalLink", "catalog", urlString );
			BrowserLauncher.openURL( urlString );
		} catch( Throwable e ) {
			// Any failure, from the listener or the launcher, is printed and reported as a browser
			// error.
			e.printStackTrace();
			JOptionPane.showMessageDialog( this.getTopLevelAncestor(), "Could not open web browser", "Error", JOptionPane.ERROR_MESSAGE );
		}
	}

    // Attempts to make the specified text pane display as JLabel
    private void fieldToLabel(JTextComponent pane)
    {
		// Read-only, transparent and borderless, with the label colors and font from the look and
		// feel.
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(null);
        LookAndFeel.installColorsAndFont(pane, "Label.background", "Label.foreground", "Label.font" );
    }

	public JToolTip createToolTip()
	{
		MultiLineToolTip toolTip = new MultiLineToolTip();
		toolTip.setFixedWidth( 275 );
		return toolTip;
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void setActionListener( ActionListener inListener )
	{
		this.listener = inListener;
	}




	// //////////////////////////////////////////////////////////////////////////
	// Local Helper Classes
	// //////////////////////////////////////////////////////////////////////////
	private class SpotMouseListener extends MouseAdapter
	{
		public void mousePressed( final MouseEvent event )
		{
			// selected is inherited state; a press sets it and repaints the pressed look.
			selected = true;
			repaint();
		}

		public void mouseReleased( MouseEvent event )
		{
			// Only a release after a press with no exit in between fires; the work is queued so
			// the pending repaint runs before the listener, and selected is cleared afterwards.
			if( selected ) {
				// run later so that the actual entry spot can repaint
				EventQueue.invokeLater( new Runnable() {
					public void run()
					{
						if( listener != null ) {
							String urlString = null;
							if( url != null ) {
								urlString = url.toString();
							}
							// The command is the entry URL string, or null when url is unset.
							listener.actionPerformed( new ActionEvent( EntrySpot.this, 0, urlString ) );
						}
						selected = false;
						repaint();
					}
				} );
			}
		}

		public void mouseEntered( MouseEvent event )
		{
		}

		public void mouseExited( MouseEvent event )
		{
			// Leaving the tile cancels the pending click.
			selected = false;
			repaint();
		}
	}
}
