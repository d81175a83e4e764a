package com.renverel.catalog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NavPanel extends JPanel implements ActionListener {

	private static int navSpacer = 0;
	private static int countLabelVerticalPosition = GridBagConstraints.SOUTH;
	
	// Init spacer from the system property
	static {
		// A value that is not an integer is reported and the spacer stays 0.
		String value = System.getProperty("mpp.catalog.nav.spacer");
		if (value != null) {
			value = value.trim();
			try {
				navSpacer = Integer.parseInt(value);
			} catch (Exception ex) {
				System.err.println("Error: The catalog nav spacer property is not valid: "+value);
			}
		}
		
		// Values other than top, center or bottom are ignored and keep the SOUTH default.
		value = System.getProperty("mpp.catalog.countLabel.vPosition");
		if (value != null) {
			value = value.trim().toLowerCase();
			try {
				if ("top".equals(value)) {
					countLabelVerticalPosition = GridBagConstraints.NORTH; 
				} else if ("center".equals(value)) {
					countLabelVerticalPosition = GridBagConstraints.CENTER; 
				} else if ("bottom".equals(value)) {
					countLabelVerticalPosition = GridBagConstraints.SOUTH; 
				}
			} catch (Exception ex) {
				System.err.println("Error: The catalog count label vertical position property is not valid: " + value);
			}
		}
	}
	
	/**
	 * A clickable image that fires its listener when released, shifts while pressed and fades when
	 * disabled.
	 */
	public static class ImageButtonPanel extends ImagePanel implements MouseListener {
		private boolean clicked;
		private boolean mouseOver;
		private ActionListener actionListener;
		private boolean buttonEnabled;
		
		public ImageButtonPanel(ActionListener actionListener) {
			addMouseListener(this);
			this.clicked = false;
			this.mouseOver = false;
			this.actionListener = actionListener;
			this.buttonEnabled = true;
		}
		
		public void enableButton(boolean enableButton) {
			this.buttonEnabled = enableButton;
			repaint();
		}
		
		public Dimension getMinimumSize() {
			if (icon == null) {
				return super.getMinimumSize();
			} else {
				// Two extra pixels leave room for the pressed image, which is drawn two pixels
				// down and right.
				return new Dimension(icon.getIconWidth() + 2, icon.getIconHeight() + 2);
			}
		}		
		
		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
			mouseOver = true;
			// Appearance depends on clicked and mouseOver together, so moving in or out only needs
			// a repaint while pressed.
			if (clicked) {
				repaint();
			}
		}

		public void mouseExited(MouseEvent e) {
			mouseOver = false;
			if (clicked) {
				repaint();
			}
		}

		public void mousePressed(MouseEvent e) {
			clicked = true;
			repaint();
		}

		/**
		 * The action fires on any release that follows a press on this panel, even outside its
		 * bounds, as long as the button is enabled.
		 */
		public void mouseReleased(MouseEvent e) {
			clicked = false;
			repaint();
			if (buttonEnabled) {
				if (actionListener != null) {
				    // The listener tells the buttons apart by source, so the id and command are
				    // left empty.
				    ActionEvent actionEvent = new ActionEvent(this, 0, null);
					actionListener.actionPerformed(actionEvent);
				}
			}
		}
		
		// The button image is drawn at the panel origin; a pressed button is shifted by two pixels
		protected void drawOurImage(Graphics g, Image image, int x, int y, int width, int height, Color background) {
			if (buttonEnabled) {
				if (clicked && mouseOver) {
					super.drawOurImage(g, image, 2, 2, width, height, background);
				} else {
					super.drawOurImage(g, image, 0, 0, width, height, background);
				}
		    } else {
                // A disabled button is drawn at 40% opacity and never shows the pressed offset.
                Graphics2D g2d = (Graphics2D) g;
                Composite originalComposite = g2d.getComposite();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                super.drawOurImage(g, image, 0, 0, width, height, background);
                g2d.setComposite(originalComposite);
		    }
		}
	}
	
    private JLabel countLabel;

    private ImageButtonPanel leftNavButton;
    private ImageButtonPanel rightNavButton;
    private JLabel leftNavSeperatorLabel;
    private JLabel rightNavSeperatorLabel;
    private CatalogPanel catalogPanel;

    public NavPanel(CatalogPanel catalogPanel) {
    	this.catalogPanel = catalogPanel;
        init();
    }
    
    public JLabel getCountLabel() {
    	return countLabel;
    }

    private void init() {
    	// The spacer becomes a left inset before the count label.
    	this.setBorder(new EmptyBorder(0, navSpacer, 0, 0));	
    	
    	// Only the alternate configuration creates the nav buttons. Otherwise the panel holds just
    	// the count label, and enableNavButton needs the buttons to exist.
    	if (Catalog.isEaAltConfig()) {
    		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    	} else {
            setLayout(new GridBagLayout());
    	}

        setOpaque(false);

        // Create components //
        countLabel = new JLabel();
        countLabel.setFont(countLabel.getFont().deriveFont(9f));
        countLabel.setOpaque(false);
        countLabel.setHorizontalAlignment(JLabel.CENTER);
        if (Catalog.isEaAltConfig()) {
        	countLabel.setPreferredSize(new Dimension(107, 10));
        	countLabel.setHorizontalAlignment(JLabel.LEFT);
        } 
        
        // Add it to the panel
        if (Catalog.isEaAltConfig()) {
        	this.add(countLabel);
        } else {
        	// A weighty of 1.0 lets the label's cell take the full height, so the NORTH, CENTER or
        	// SOUTH anchor takes effect.
        	this.add(countLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,1.0, countLabelVerticalPosition, 
        			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        if (Catalog.isEaAltConfig()) {
            // Create components //
            leftNavButton = new ImageButtonPanel(this);
            rightNavButton = new ImageButtonPanel(this);

            leftNavSeperatorLabel = new JLabel("| ");
            rightNavSeperatorLabel = new JLabel(" | ");

            leftNavButton.setFocusable(false);
            rightNavButton.setFocusable(false);

            String skinDir  = System.getProperty("mpp.skin");
            String leftNavButtonName      = System.getProperty("mpp.skin.catalog.left.nav.button");
            String rightNavButtonName      = System.getProperty("mpp.skin.catalog.right.nav.button");

            URL url;
            Image leftImage;
            Image rightImage;

            // Button images are resolved on the classpath as "/<mpp.skin>/skin/<name>" from the
            // system properties.
            url = getClass().getResource("/" + skinDir  + "/skin/" + leftNavButtonName);
            leftImage = Toolkit.getDefaultToolkit().createImage(url);

            url = getClass().getResource("/" + skinDir  + "/skin/" + rightNavButtonName);
            rightImage = Toolkit.getDefaultToolkit().createImage(url);

            leftNavButton.setImage(leftImage);
            rightNavButton.setImage(rightImage);

            // Add it to the panel //
            this.add(leftNavSeperatorLabel);
            this.add(leftNavButton);
            this.add(rightNavSeperatorLabel);
            this.add(rightNavButton);
        }
    }

    /**
     * The plural is formed by appending "s" to the title name. With zero spots, the text depends
     * on whether the catalog has finished initializing.
     */
    public void updateCountLabel() {
        if (catalogPanel.getSpotCount() == 0) {
            if (!catalogPanel.isInitialized()) {
                countLabel.setText("Catalog Loading");
            } else {
                countLabel.setText("No " + catalogPanel.getTitleName() + "s");
            }
        } else {
            if (catalogPanel.getSpotCount() == 1) {
                countLabel.setText("1 " + catalogPanel.getTitleName());
            } else if (catalogPanel.getSpotCount() <= catalogPanel.getItemsPerPage()) {
                countLabel.setText(catalogPanel.getSpotCount() + " " + catalogPanel.getTitleName() + "s");
            } else {
                // Shows the range on the visible page. For example, with 25 spots, 10 per page and
                // page index 2, this reads "21-25 of 25", capped by the spot count.
                countLabel.setText((catalogPanel.getVisiblePanelIndex() * catalogPanel.getItemsPerPage() + 1) + "-" +
                                   Math.min(((catalogPanel.getVisiblePanelIndex() + 1) * catalogPanel.getItemsPerPage()), catalogPanel.getSpotCount()) +
                                   " of " + catalogPanel.getSpotCount() + " " + catalogPanel.getTitleName() + "s");
            }
        }
    }

    public void enableNavButton(int side, boolean enable) {
        if (SwingConstants.LEFT == side) {
            leftNavButton.enableButton(enable);
        } else if (SwingConstants.RIGHT == side) {
            rightNavButton.enableButton(enable);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // Each nav button is matched by identity to page backward or forward.
        if (evt.getSource() == leftNavButton) {
            catalogPanel.previousPage();
        } else if (evt.getSource() == rightNavButton) {
            catalogPanel.nextPage();
        }
    }

}
