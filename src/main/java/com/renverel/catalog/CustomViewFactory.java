/*
 * View factory that swaps image and comment elements for custom views and leaves every other
 * element to the standard HTML factory. Each image view is registered with the kit before it is
 * returned, so the kit can track loading and find the view under the mouse.
 */
package com.renverel.catalog;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class CustomViewFactory extends HTMLEditorKit.HTMLFactory
{
    public CustomViewFactory( CustomHTMLEditorKit inKit )
    {
        super();
        this.kit = inKit;
    }

    protected CustomHTMLEditorKit kit;
    public View create( Element elem )
    {
        HTML.Tag kind = (HTML.Tag) elem.getAttributes().getAttribute( StyleConstants.NameAttribute );

        if( kind == HTML.Tag.IMG ) {
            FadeInImageView view = new FadeInImageView( elem, kit );
            // The view starts as not loaded, is keyed by its element for hit lookups, and re-arms
            // the kit's 900 ms fallback timer.
            kit.getViewImageLoadingMap().put( view, Boolean.FALSE );
            kit.getElementViewMap().put( elem, view );
            kit.startEnsureImagesLoadedTimer();
            return view;
        }
        if (kind == HTML.Tag.COMMENT ) {
            return new CustomCommentView( elem );
        }
        return super.create( elem );
    }

    // Comment view that takes no space and paints nothing.
    public static class CustomCommentView extends ComponentView
    {

        public CustomCommentView( Element elem )
        {
            super( elem );
        }

        public float getMinimumSpan( int axis )
        {
            return (0.0f);
        }

        public float getPreferredSpan( int axis )
        {
            return (0.0f);
        }

        public float getMaximumSpan( int axis )
        {
            return (0.0f);
        }

        public void paint( Graphics g, Shape allocation )
        {
            return;
        }

        public boolean isVisible()
        {
            return (false);
        }

    }
}
