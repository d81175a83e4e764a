/*
 * Shows a purchase page in a Swing HTML pane, rewrites the page bytes before they are parsed, and
 * turns form submission into a direct POST whose response is shown in the same pane. The
 * constructor builds the pane and close button first, then loads the product's purchase page,
 * whose URL is kept in pageURL for later posts. Every page passes through preprocessData, either
 * through getStream when loaded with setPage or explicitly after a post. Input elements get
 * LocalFormView so a submit closes the cart or collects the enclosing form's hidden and text
 * fields. Clicked links open in an external browser.
 */
package com.renverel.catalog.purchase;

import com.renverel.catalog.BrowserLauncher;
import com.renverel.catalog.NetworkUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * Purchase panel that shows the HTML purchase page,
 * submits its form fields and displays the response.
 */
public class HTMLPurchasePanel extends JPanel implements HyperlinkListener, ActionListener {

  /**
   * States of the byte scanner in preprocessData; one state is held at a time and most paths that
   * finish a tag return to NO_STATE.
   */
  private static final int NO_STATE = 0;
  private static final int TAG = 1;
  private static final int FONT = 2;
  private static final int TD = 3;
  private static final int ATTRIBUTE_TO_REMOVE = 4;
  private static final int SCRIPT_TAG = 5;
  private static final int SCRIPT_DATA = 6;

  private ShoppingCart cart;
  private URL pageURL;
  private JEditorPane browserTextPane;
  private JButton closeButton;

  /**
   * initPanel must run before initData, because initData loads the page into browserTextPane,
   * which initPanel creates.
   */
  public HTMLPurchasePanel(ShoppingCart cart) throws IOException {

    this.cart = cart;
    initPanel();
    initData();
  }

  private void initPanel() throws IOException {

    BetterHTMLEditorKit kit = new BetterHTMLEditorKit() {

      public ViewFactory getViewFactory() {
        return new CustomViewFactory();
      }
    };

    // Reads the whole stream into memory so preprocessData can blank bytes in place before the
    // editor kit parses them; the result has the same length as the data read. Only setPage loads
    // pass through here, not setText.
    browserTextPane = new JEditorPane() {
      protected InputStream getStream(URL url) throws IOException {

        InputStream in = super.getStream(url);

        int read;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        try {
          while ((read = in.read(buffer, 0, 1024)) != -1) {
            out.write(buffer, 0, read);
          }
        } finally {
          in.close();
        }

        out.flush();
        out.close();

        byte[] data = out.toByteArray();

        preprocessData(data);

        return new ByteArrayInputStream(data);
      }
    };

    browserTextPane.setEditorKit(kit);
    browserTextPane.setContentType("text/html");
    browserTextPane.addHyperlinkListener(this);
    browserTextPane.setEditable(false);
    JScrollPane scroller = new JScrollPane(browserTextPane);

    //build the close button
    closeButton = new JButton("Close");
    closeButton.setOpaque(false);
    closeButton.addActionListener(this);
    // Margins are narrowed to 5 on the left and right so the button stays compact in the
    // right-aligned row.
    Font font = closeButton.getFont().deriveFont(PurchasePanel.DEFAULT_FONT_SIZE);
    closeButton.setFont(font);
    Insets i = closeButton.getMargin();
    i.left = 5;
    i.right = 5;
    closeButton.setMargin(i);

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 1));
    panel.add(closeButton);
    panel.setOpaque(false);

    this.setLayout(new BorderLayout(0, 3));
    this.add(scroller, BorderLayout.CENTER);
    this.add(panel, BorderLayout.SOUTH);
    this.setBorder(new EmptyBorder(1, 1, 0, 1));
     this.setOpaque(false);
  }

  /**
   * Inputs get LocalFormView so submissions are intercepted, line breaks get a fixed 3-unit
   * height, text runs are drawn two points smaller, and other tags use the standard views.
   */
  private final class CustomViewFactory extends HTMLEditorKit.HTMLFactory {

    public View create(Element element) {

      HTML.Tag tag = (HTML.Tag) element.getAttributes().getAttribute(StyleConstants.NameAttribute);
      View view = null;
      if (tag == HTML.Tag.INPUT) {
        view = new LocalFormView(element);
      } else if (tag == HTML.Tag.BR) {
        view = new InlineView(element) {

          public float getPreferredSpan(int axis) {

            if (View.Y_AXIS == axis) {
              return 3.0f;
            } else {
              return super.getPreferredSpan(axis);
            }
          }
        };
      } else if (tag == HTML.Tag.CONTENT) {
        view = new InlineView(element) {

          private Font ourFont;

          // Text that trims to nothing or to a lone ">" gets a size-zero font so it takes no
          // space; any other text uses the inherited font minus 2, so a 12-point run becomes
          // 10-point. The chosen font is cached in ourFont for getFontMetrics.
          public Font getFont() {

            boolean chooseZeroSized = false;
            getElement().getParentElement();
            getElement().getAttributes();
            int start = getElement().getStartOffset();
            int length = getElement().getEndOffset() - start;
            Document doc = getElement().getDocument();
            try {
              String content = doc.getText(start, length).trim();
              if ("".equals(content) || ">".equals(content)) {
                chooseZeroSized = true;
              }
            } catch (BadLocationException e) {
              e.printStackTrace();
            }

            Font f = super.getFont();
            if (chooseZeroSized) {
              ourFont = f.deriveFont(0f);
            } else {
              ourFont = f.deriveFont(f.getSize() - 2f);
            }
            return ourFont;
          }

          protected FontMetrics getFontMetrics() {

            // updates ourFont
            getFont();
            Container c = this.getContainer();
            FontMetrics fontMetrics;
            if (c != null) {
              fontMetrics = c.getFontMetrics(ourFont);
            } else {
              fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(ourFont);
            }
            return fontMetrics;
          }
        };
      } else {
        view = super.create(element);
      }
      return view;
    }
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only activation (a click) is handled; hover enter and exit events are ignored. Failures are
    // printed rather than thrown, so the panel stays usable.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      URL url = e.getURL();

      if (url == null) {
        System.err.println("Invalid URL");
        return;
      }
      String urlString = url.toString();
      try {
        BrowserLauncher.openURL(urlString);
      } catch (Throwable ex) {
        System.err.println("Error invoking external page: " + ex);
      }
    }
  }

  /**
   * Blanks selected bytes with spaces so the HTML parser ignores them. Only the first attribute of
   * a font or td tag is examined, and a color or width attribute found there is removed. For
   * "<font color=red>", the tag name ends at the space, startOffset moves to the 'c', "=" switches
   * to ATTRIBUTE_TO_REMOVE, "red" is read, and at '>' the span "color=red" is spaced out. On Java
   * 1.4 script blocks are blanked as well.
   */
  private void preprocessData(byte data[]) {

    int state = NO_STATE;
    StringBuffer tagName = null;
    StringBuffer attributeName = null;
    int startOffset = -1;
    boolean is14 = false;
    // Script removal applies only when java.version starts with "1.4".
    if (System.getProperty("java.version").startsWith("1.4")) {
      is14 = true;
    }

    for (int i = 0; i < data.length; i++) {
      // Each byte is cast to a char on its own, so multi-byte characters are never matched as
      // letters here.
      char c = (char) data[i];

      //spin-wheel state machine.  run through each character
      // and interpret what state and actions have to be taken..
      //this is a simple, efficient way to remove offending tags/attributes
      //from the HTML data stream.
      switch (state) {

        case NO_STATE:

          if (c == '<') {
            state = TAG;
            tagName = new StringBuffer();
            // The position of '<' is kept so a script block can be blanked from the start of its
            // tag.
            startOffset = i;
          }
          break;

        case TAG:
          if (Character.isLetterOrDigit(c)) {
            tagName.append(c);
          } else if (c == '/' || c == '>') {
            // a script tag without attributes goes straight to its data
            state = (c == '>' && is14 && tagName.toString().equalsIgnoreCase("script")) ? SCRIPT_DATA : NO_STATE;
            tagName = null;

          } else if (Character.isWhitespace(c) && tagName.length() > 0) {

            String s = tagName.toString();
            if (s.equalsIgnoreCase("font")) {
              state = FONT;
              attributeName = new StringBuffer();
            } else if (s.equalsIgnoreCase("td")) {
              state = TD;
              attributeName = new StringBuffer();
            } else if (s.equalsIgnoreCase("script") && is14) {
              state = SCRIPT_TAG;
            } else {
              state = NO_STATE;
              tagName = null;
            }
          }

          break;

        case FONT:
        case TD:
          if (Character.isLetterOrDigit(c)) {
            attributeName.append(c);
            // startOffset moves to the first letter of the attribute name, so the removed span
            // starts at the name, not at '<'.
            if (attributeName.length() == 1) {
              startOffset = i;
            }
          } else if (c == '/' || c == '>') {
            state = NO_STATE;
            tagName = null;
            attributeName = null;
          } else if (c == '=' || (Character.isWhitespace(c) && attributeName.length() > 0)) {

            String s = attributeName.toString();
            //see if we need to remove this attribute
            if ((s.equalsIgnoreCase("color") && state == FONT) ||
                    (s.equalsIgnoreCase("width") && state == TD)) {
              state = ATTRIBUTE_TO_REMOVE;
              attributeName = new StringBuffer();
            } else {
              state = NO_STATE;
              tagName = null;
              attributeName = null;
            }
          }
          break;

        case ATTRIBUTE_TO_REMOVE:

          // The value ends at '/', '>' or whitespace after at least one character; the terminator
          // itself is kept, so the tag stays closed.
          if (c == '/' || c == '>' || (Character.isWhitespace(c) && attributeName.length() > 0)) {
            spaceOut(data, startOffset, i);
            state = NO_STATE;
            tagName = null;
            attributeName = null;
          } else {
            attributeName.append(c);
          }
          break;

        case SCRIPT_TAG:
          if (c == '>') {
            state = SCRIPT_DATA;
          }
          break;
        // Blanking runs from the script tag's '<' through the next '>' seen after the opening tag
        // closes; for "<script>x</script>" at offset 0 that is spaceOut(data, 0, 18).
        case SCRIPT_DATA:

          if (c == '>') {
            if (is14) {
              //only applicable for 1.4
              spaceOut(data, startOffset, i + 1);
            }
            state = NO_STATE;
          }
          break;
      }
    }


  }

  /**
   * Blanks the half-open range start to end-1 in place.
   */
  private void spaceOut(byte data[], int start, int end) {
    for (int i = start; i < end; i++) {
      data[i] = ' ';
    }
  }

  public final class LocalFormView extends FormView {

    public LocalFormView(Element e) {
      super(e);
    }

    /**
     * A submit button whose onclick mentions both "window" and "close" closes the cart instead of
     * posting.
     */
    protected void submitData(String data) {
      byte lastPage[] = null;

      Element elem = getElement();


      //first off, we're going to intercept close operations
      if ("submit".equals(elem.getAttributes().getAttribute(HTML.Attribute.TYPE))) {
        String onClick = (String) elem.getAttributes().getAttribute("onclick");

        if (onClick != null && onClick.indexOf("window") >= 0 && onClick.indexOf("close") >= 0) {
          //close the window.
          cart.close();
          return;
        }
      }

      //establish what to submit and to where? (can't really choose)
      Element formElement = null;
      elem = getElement();
      // Walks up the element tree to the nearest enclosing form, whose fields are then collected.
      while (elem != null) {
        AttributeSet atts = elem.getAttributes();
        Object tag = atts.getAttribute(StyleConstants.NameAttribute);
        if (tag == HTML.Tag.FORM) {

          formElement = elem;
          break;
        }
        elem = elem.getParentElement();
      }

      final Map map = new HashMap();
      // an input outside any form posts no fields
      if (formElement != null) {
        findInput(formElement, map);
      }
      // Fields are posted to pageURL, the page first loaded, whatever the form names as its
      // action. The response must be preprocessed here because setText does not pass through
      // getStream.
      lastPage = ContentGenerator.postToURL(pageURL, map);
      preprocessData(lastPage);

      try {
        // Builds a slash-joined string of URL-encoded provisioning server, product ID, product
        // name and the MIDlet-Vendor property, adding the version only when the product has one,
        // and passes it to NetworkUtility.ping.
        String s = URLEncoder.encode(cart.getProvisioningServer(), "UTF-8") + "/" +
                URLEncoder.encode(cart.getProduct().getID(), "UTF-8") + "/" +
                URLEncoder.encode(cart.getProduct().getName(), "UTF-8") + "/" +
                URLEncoder.encode(cart.getAppProperties().getProperty("MIDlet-Vendor"), "UTF-8");
        if (cart.getProduct().getVersion() != null) {
          s += "/" + URLEncoder.encode(cart.getProduct().getVersion(), "UTF-8");
        }
        NetworkUtility.ping("buy", "purchaseAttempt", s);
      } catch (UnsupportedEncodingException e1) {
        //should not happen...
      }

      final byte page[] = lastPage;
      // The response is shown through invokeLater so the text pane is updated on the Swing event
      // thread; the bytes are decoded with the platform default charset.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          loadPage(new String(page));
        }
      });
    }

    private void loadPage(String page) {
      browserTextPane.setText(page);
    }

    /**
     * Depth-first collection of input fields: a hidden input contributes its value attribute, a
     * text input contributes the current text of its document model, and other input types are
     * skipped. If two fields share a name, the later one in the tree overwrites the earlier one in
     * the map.
     */
    private void findInput(Element elem, Map map) {

      AttributeSet atts = elem.getAttributes();
      Object tag = atts.getAttribute(StyleConstants.NameAttribute);
      if (tag == HTML.Tag.INPUT) {
        try {
          if ("hidden".equals(elem.getAttributes().getAttribute(HTML.Attribute.TYPE))) {
            String attName = (String) elem.getAttributes().getAttribute(HTML.Attribute.NAME);
            String attVal = (String) elem.getAttributes().getAttribute(HTML.Attribute.VALUE);
            map.put(attName, attVal);
          } else if ("text".equals(elem.getAttributes().getAttribute(HTML.Attribute.TYPE))) {
            String attName = (String) elem.getAttributes().getAttribute(HTML.Attribute.NAME);
            Document doc = (Document) elem.getAttributes().getAttribute(StyleConstants.ModelAttribute);
            String attVal = doc.getText(0, doc.getLength());
            map.put(attName, attVal);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (!elem.isLeaf()) {
        for (int i = 0; i < elem.getElementCount(); i++) {
          findInput(elem.getElement(i), map);
        }
      }

    }

    /**
     * Image inputs follow the same path as submit buttons.
     */
    protected void imageSubmit(String data) {
      //just submit data.
      submitData(data);
    }
  }


  /**
   * A load failure is only printed, leaving the pane empty; pageURL is kept even if setPage
   * throws, so later posts still use it.
   */
  private void initData() {
    try {
      pageURL = ContentGenerator.getBangoPurchasePage(cart.getProduct());
      browserTextPane.setPage(pageURL);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public void actionPerformed(ActionEvent ae) {
    // Closing goes through the cart, the same call the intercepted close button in the page makes.
    if (ae.getSource() == closeButton) {
      cart.close();
    }
  }
}
