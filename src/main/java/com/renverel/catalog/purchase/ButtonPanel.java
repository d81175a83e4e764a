/*
 * Shows a row of buttons built from label strings or Action objects and passes each click on those
 * buttons, plus a STATE_CHANGED event after each relabeling, to listeners chained through
 * AWTEventMulticaster. buttonList keeps the labels in button order. Each button's name, text and
 * action command all equal its label, which getButton and the rename handling rely on. Buttons
 * built from Actions follow later name and enabled changes through ActionChangeListener, and
 * setLabels and that listener never enable a button while the panel is disabled.
 */
package com.renverel.catalog.purchase;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.UIManager;

public class ButtonPanel extends javax.swing.JPanel implements ActionListener, MouseMotionListener {
    public static final String OK = "OK";
    public static final String SAVE = "Save";
    public static final String REFRESH = "Refresh";
    public static final String CLEAR_ALL = "Clear All";
    public static final String CANCEL = "Cancel";
    public static final String YES = "Yes";
    public static final String NO = "No";
    public static final String ADD = "Add";
    public static final String REMOVE = "Remove";
    public static final String STATE_CHANGED = "STATE_CHANGED";

    /**
     * initLayout sets this to the panel itself; every method that adds, finds or enables buttons
     * goes through it.
     */
    protected Container buttonContainer = null;
    protected Vector buttonList = null;
    protected Insets insets = new Insets(5,5,5,5);
    protected FlowLayout buttonPanelLayout = null;
    protected ActionListener actionListener = null;

    /**
     * Starts with three placeholder buttons. The array constructors call this first and then
     * replace them, and the STATE_CHANGED events sent here reach no one, since no listener can be
     * registered yet.
     */
    public ButtonPanel() {
        super();
        buttonList = new Vector();
        initLayout();

        String l[] = new String[] {"One", "Two", "Three"};
        setLabels(l);

    }

    /**
     * Must run before any setLabels call, because buttonContainer is null until it is set here. It
     * also replaces the 5-pixel insets default with whatever the superclass reports.
     */
    protected void initLayout() {
        setInsets(super.getInsets());
        buttonContainer = this;
        buttonPanelLayout = new BetterFlowLayout(FlowLayout.RIGHT);
        buttonContainer.setLayout(buttonPanelLayout);
        ((BetterFlowLayout)buttonPanelLayout).setWidthUniform(true);
    }

    public ButtonPanel(String[] labels) {
        this();
        setLabels(labels);
    }
    public ButtonPanel(Action[] actions) {
        this();
        setLabels(actions);
    }
    
    /**
     * A null array clears the panel. A null element throws IllegalArgumentException after the
     * earlier labels are already added, which leaves a partial row. Example: {"Save","Cancel"}
     * gives two buttons named, titled and commanded "Save" and "Cancel", buttonList [Save,
     * Cancel], then one STATE_CHANGED event.
     */
    public void setLabels(String[] labels) {
        if(labels == null) {
            labels = new String[0];
        }
        buttonContainer.removeAll();
        buttonList = new Vector(labels.length);
        Component currentComponent = null;
        for(int i = 0; i < labels.length; i++) {
            String s = labels[i];
            if(s == null) {
                throw new IllegalArgumentException("ButtonPanel.setButtons: nulls are not allowed.");
            }
            currentComponent = createComponentWithLabel(s.toString());
            buttonList.addElement(s);
            addComponentToPanel(currentComponent);
            // New buttons take the panel's current enabled state, so relabeling a disabled panel
            // gives disabled buttons.
            currentComponent.setEnabled(isEnabled());
        }
        revalidate();
        repaint();
        broadcastEvent(new ActionEvent(this, ActionEvent.ACTION_FIRST, STATE_CHANGED));
    }

    /**
     * Each label is the Action's NAME value, which must be a String or the cast throws
     * ClassCastException.
     */
    public void setLabels(Action[] actions) {
        if(actions == null) {
            actions = new Action[0];
        }
        buttonContainer.removeAll();
        buttonList = new Vector(actions.length);
        Component currentComponent = null;
        for(int i = 0; i < actions.length; i++) {
            Action a = actions[i];
            if(a == null) {
                throw new IllegalArgumentException("ButtonPanel.setButtons: nulls are not allowed.");
            }
            String s = (String)a.getValue(Action.NAME);
            currentComponent = createComponentWithLabel(s);
            buttonList.addElement(s);
            addComponentToPanel(currentComponent);
            currentComponent.setEnabled(isEnabled()?a.isEnabled():false);
            // Reflection lets any component with a public addActionListener(ActionListener) take
            // the Action. One without it is skipped and never runs the Action, though it still
            // gets the change listener below. A JButton ends up notifying both the panel and the
            // Action on each click.
            try {
                Class[] paramTypes = new Class[] {ActionListener.class};
                Method addActionListenerMethod = currentComponent.getClass().getMethod("addActionListener", paramTypes);
                Object[] args = new Object[] {a};
                addActionListenerMethod.invoke(currentComponent, args);
            } catch(NoSuchMethodException nsme) {
            } catch(IllegalAccessException iae) {
                iae.printStackTrace();
            } catch(InvocationTargetException ite) {
                ite.printStackTrace();
            }
            // Each call adds a new listener, so an Action reused across setLabels calls holds one
            // per past button until its next property change unhooks the stale ones.
            a.addPropertyChangeListener(new ActionChangeListener(currentComponent));
        }
        revalidate();
        repaint();
        broadcastEvent(new ActionEvent(this, ActionEvent.ACTION_FIRST, STATE_CHANGED));
    }

    /**
     * Builds a new array from buttonList, so changing the result leaves the panel alone. Labels
     * renamed through an Action show their new name.
     */
    public String[] getLabels() {
        String result[] = new String[buttonList.size()];
        int i = 0;
        for(Enumeration e = buttonList.elements(); e.hasMoreElements();) {
            result[i++] = e.nextElement().toString();
        }
        return result;
    }

    /**
     * Matches on the component name, which createComponentWithLabel sets to the label. With
     * duplicate labels the first one in layout order wins, and an unknown or null name gives null.
     */
    public Component getButton(String name) {
        if(name == null) {
            return null;
        }
        int count = buttonContainer.getComponentCount();
        for(int i = 0; i < count; i++) {
            Component c = buttonContainer.getComponent(i);
            if(name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    protected Component createComponentWithLabel(String buttonLabel) {
        JButton button = new JButton();
        button.setName(buttonLabel);
        button.setText(buttonLabel);
        button.setActionCommand(buttonLabel);
        button.addActionListener(this);
        return button;
    }

    protected void addComponentToPanel(Component component) {
        buttonContainer.add(component);
    }

    
    public void setAlignment(int alignment) {
        buttonPanelLayout.setAlignment(alignment);
        buttonContainer.doLayout();
    }

    public int getAlignment() {
        return buttonPanelLayout.getAlignment();
    }

    /**
     * Negative gaps are ignored and the old gap kept, here and in setVgap. Unlike setAlignment,
     * these setters start no relayout.
     */
    public void setHgap(int hgap) {
        if(hgap < 0) {
            return;
        }
        buttonPanelLayout.setHgap(hgap);
    }

    public int getHgap() {
        return buttonPanelLayout.getHgap();
    }

    public void setVgap(int vgap) {
        if(vgap < 0) {
            return;
        }
        buttonPanelLayout.setVgap(vgap);
    }

    public int getVgap() {
        return buttonPanelLayout.getVgap();
    }
    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    public Insets getInsets() {
        return insets;
    }

    /**
     * Gives every child the same state, overriding each Action's own enabled value.
     */
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        int count = buttonContainer.getComponentCount();
        for(int i = 0; i < count; i++) {
            buttonContainer.getComponent(i).setEnabled(e);
        }
    }

    public void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    protected void broadcastEvent(ActionEvent e) {
        if(actionListener != null) {
            actionListener.actionPerformed(e);
        }
    }

    /**
     * Clicks arrive here unchanged, so listeners read the clicked label from getActionCommand.
     */
    public void actionPerformed(ActionEvent e) {
        broadcastEvent(e);
    }

    ////////////
    // TESTING
    public static void main(String[] args) {
        // Demo: shows the default One/Two/Three panel with One disabled, then prints the bean
        // property names the Introspector finds. A failure to set the look and feel is ignored.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
        }
        javax.swing.JFrame frame = new javax.swing.JFrame();
        java.awt.BorderLayout layout = new java.awt.BorderLayout(20,20);
        ButtonPanel p = new ButtonPanel();
        frame.getContentPane().setLayout(layout);
        frame.getContentPane().add(p, java.awt.BorderLayout.CENTER);
        frame.setLocation(50, 50);
        p.setAlignment(16);
        p.getButton("One").setEnabled(false);
        frame.pack();
        frame.setVisible(true);
        try {
            java.beans.BeanInfo bi = java.beans.Introspector.getBeanInfo(ButtonPanel.class);
            java.beans.PropertyDescriptor props[] = bi.getPropertyDescriptors();
            for(int i = 0; i < props.length; i++) {
                System.out.println(props[i].getName());
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    public void mouseMoved(java.awt.event.MouseEvent e) {
    }
    public void mouseDragged(java.awt.event.MouseEvent e) {
    }

    /**
     * Ties one component to one Action. It reads the enclosing panel's isEnabled and buttonList.
     */
    public class ActionChangeListener implements PropertyChangeListener {
        Component theComponent = null;
        public ActionChangeListener(Component c) {
            theComponent = c;
        }
        public void propertyChange(java.beans.PropertyChangeEvent event) {
            // A button that setLabels has since replaced lets go of its action.
            if(!isAncestorOf(theComponent)) {
                ((Action)event.getSource()).removePropertyChangeListener(this);
                return;
            }
            String propertyName = event.getPropertyName();
            // On a rename, the old label is replaced at its first position in buttonList. Example:
            // renaming "Save" to "Store" turns [Save, Cancel] into [Store, Cancel]. If the old
            // name is absent, indexOf gives -1 and setElementAt throws
            // ArrayIndexOutOfBoundsException.
            if(propertyName.equals(Action.NAME)) {
                String newValue = (String)event.getNewValue();
                if(theComponent instanceof AbstractButton) {
                    AbstractButton b = (AbstractButton)theComponent;
                    String currentName = b.getName();
                    b.setText(newValue);
                    b.setName(newValue);
                    b.setActionCommand(newValue);
                    buttonList.setElementAt(newValue, buttonList.indexOf(currentName));
                }
            }
            else if(propertyName.equals("enabled")) {
                Boolean newValue = (Boolean)event.getNewValue();
                theComponent.setEnabled(isEnabled()?newValue.booleanValue():false);
            }
        }
    }

}
